/*
 * Records occupant animation data for a visualization file, one frame per writeFrame call. Each
 * frame first diffs the current agents and assisting relations against the previous frame through
 * the OccTracker and RelationTracker. When agents were added or removed or tracked objects
 * changed, a block goes to the interleaved block writer: new shared objects, added and removed
 * agents, and relation changes. Then every agent's per-frame state is written to the main stream,
 * its position is indexed by time, and the tracker update is closed. An agent with a vehicle body
 * gets a second row under a tracker-assigned vehicle id, and shapes, groups and animation states
 * are referenced by tracker ids rather than written inline.
 */
package inferno.sim.output;

import inferno.data2.Occupant;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.IRelation;
import inferno.sim.IRelation$AssistedBy;
import inferno.sim.IRelation$Assisting;
import inferno.sim.KB;
import inferno.sim.ObjectTracker;
import inferno.sim.OccAgent;
import inferno.sim.OccTracker;
import inferno.sim.OccTracker$Changes;
import inferno.sim.OccTracker$CylShape;
import inferno.sim.OccTracker$IPolyShape;
import inferno.sim.OccTracker$ITrackerObj;
import inferno.sim.OccTracker$ITrackerShape;
import inferno.sim.OccTracker$ITrackerSharedObj;
import inferno.sim.OccTracker$RealisticShape;
import inferno.sim.OccTracker$TrackedAnimInfo;
import inferno.sim.OccTracker$TrackedBehavior;
import inferno.sim.OccTracker$TrackedGroup;
import inferno.sim.OccTracker$TrackedProfile;
import inferno.sim.OccTracker$ValueChanges;
import inferno.sim.VehicleBody;

import java.awt.Color;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Serializable together with its trackers; readObject re-prepares the block writer after default
 * deserialization.
 */
public class OccVisWriter extends AVisWriter implements Serializable
   {
   static final long serialVersionUID = 1L;
   
   // write in blocks of 134k or so
   private static final int DEFAULT_AGENT_BLOCK_SIZE = 134000;
   
   /**
    * Format version handed to the base writer together with FLAGS; the field order written by the
    * methods below belongs to this version.
    */
   private static final int VERSION = 21;
   private static final int FLAGS = 0;
   
   /**
    * Property tags for agent descriptions: writeAgentDesc emits tag-value pairs and ends the list
    * with OCCPROP_DONE, so a reader loops until it sees 0. The tags marked deprecated are not
    * written by this class.
    */
   public static final int OCCPROP_DONE = 0;
   public static final int OCCPROP_RADIUS = 1;
   @Deprecated
   public static final int OCCPROP_COLOR = 2;
   public static final int OCCPROP_SEED = 3;
   public static final int OCCPROP_MODELID = 4;
   public static final int OCCPROP_HEIGHT = 5;
   public static final int OCCPROP_OPTIONS = 6;
   public static final int OCCPROP_MAXVEL = 7;
   public static final int OCCPROP_SHAPE = 8;
   public static final int OCCPROP_VISIBILITY = 9;
   public static final int OCCPROP_VIRTUALID = 10;
   @Deprecated
   public static final int OCCPROP_GROUP_COLOR = 11;
   @Deprecated
   public static final int OCCPROP_GROUP_TEMPLATE_COLOR = 12;
   @Deprecated
   public static final int OCCPROP_BEHAVIOR_COLOR = 13;
   @Deprecated
   public static final int OCCPROP_PROFILE_COLOR = 14;
   public static final int OCCPROP_IS_HUMANOID = 15;
   public static final int OCCPROP_REALISTIC_SHAPE = 16;
   
   /**
    * Bitmask of view types allowed for a human when neither viewer has an avatar. Bits 2 to 6 come
    * from the ordinals of disks, spheres, cylinder, diamond and flag, giving 4+8+16+32+64 = 124.
    * The value -1 used below sets every bit, allowing all view types.
    */
   public static final int VIS_HUMAN_NO_H_AVATAR_NO_V_AVATAR =
      getFlags(ViewType.VT_MARKER_DIAMOND, 
         ViewType.VT_MARKER_FLAG, 
         ViewType.VT_SIMPLE_CYL, 
         ViewType.VT_SIMPLE_DISKS,
         ViewType.VT_SIMPLE_SPHERES);
   public static final int VIS_HUMAN_NO_H_AVATAR_V_AVATAR = -1;
   public static final int VIS_HUMAN_H_AVATAR_NO_V_AVATAR = -1;
   public static final int VIS_HUMAN_H_AVATAR_V_AVATAR = -1;

   /**
    * Vehicle rows allow no view types (0) unless both viewers have avatars; in that case the two
    * MD5 bits (ordinals 0 and 1) give 3.
    */
   public static final int VIS_VEHICLE_NO_H_AVATAR_NO_V_AVATAR = 0;
   public static final int VIS_VEHICLE_NO_H_AVATAR_V_AVATAR = 0;
   public static final int VIS_VEHICLE_H_AVATAR_NO_V_AVATAR = 0;
   public static final int VIS_VEHICLE_H_AVATAR_V_AVATAR = getFlags(ViewType.VT_MD5_CASUAL, ViewType.VT_MD5_GENERIC);

   /**
    * Ors together 1 shifted left by each ordinal, so the masks depend on the declaration order of
    * ViewType.
    */
   private static int getFlags(ViewType ... types)
      {
      int res = 0;
      for(ViewType t : types)
         res |= 1 << t.ordinal();
      return res;
      }

   /**
    * Only the case with neither avatar restricts humans; the other three cases return -1, which
    * allows every view type.
    */
   public static int getHumanoidFlags(boolean humanViewerHasAvatar, boolean viewerHasAvatar)
      {
      if(humanViewerHasAvatar && viewerHasAvatar)
         return VIS_HUMAN_H_AVATAR_V_AVATAR;
      else if(humanViewerHasAvatar)
         return VIS_HUMAN_H_AVATAR_NO_V_AVATAR;
      else if(viewerHasAvatar)
         return VIS_HUMAN_NO_H_AVATAR_V_AVATAR;
      else
         return VIS_HUMAN_NO_H_AVATAR_NO_V_AVATAR;
      }

   public static int getVehicleFlags(boolean humanViewerHasAvatar,
                                     boolean viewerHasAvatar)
      {
      if(humanViewerHasAvatar && viewerHasAvatar)
         return VIS_VEHICLE_H_AVATAR_V_AVATAR;
      else if(humanViewerHasAvatar)
         return VIS_VEHICLE_H_AVATAR_NO_V_AVATAR;
      else if(viewerHasAvatar)
         return VIS_VEHICLE_NO_H_AVATAR_V_AVATAR;
      else
         return VIS_VEHICLE_NO_H_AVATAR_NO_V_AVATAR;
      }
   
   /**
    * Picks the human or the vehicle table. The private overload passes !viaVehicle as isHuman, so
    * an occupant's own row always uses the human table.
    */
   public static int getVisFlags(boolean isHuman,
                                 boolean humanViewerHasAvatar,
                                 boolean viewerHasAvatar)
      {
      return isHuman
         ? getHumanoidFlags(humanViewerHasAvatar, viewerHasAvatar) :
         getVehicleFlags(humanViewerHasAvatar, viewerHasAvatar);
      }
   
   /**
    * Bit set in the OCCPROP_OPTIONS value when the occupant's behavior contains a
    * ControlledOccGoal.
    */
   public static final int OPT_CONTROLLED = 0x1 << 0;
   
   /**
    * Bit 0 of the per-frame state byte, set while the agent is awaiting assistance.
    */
   public static final byte STATE_NEEDS_ASSISTANCE = (byte)(0x1 << 0);

   /**
    * Facing direction treated as zero rotation; convertRotation measures each agent's heading from
    * this negative-Y vector.
    */
   public static final Vector3d OCC_ROT_REF = GeomConstants.VEC3D_YNEG;
   
   /**
    * Carries agent and shared-object state between frames. It yields the added and removed lists
    * and the changes, assigns object and vehicle ids, and gets endUpdate after each frame.
    */
   private final OccTracker d_occs;
   /**
    * Diffs one frame's assisting relations against the previous frame's.
    */
   private final RelationTracker d_relations;
   /**
    * Receives the change blocks from writeAgentData, sized by DEFAULT_AGENT_BLOCK_SIZE.
    */
   private final InterleavedBlockWriter d_agentDataBlockWriter;

   public OccVisWriter(String file, KB kb) throws FileNotFoundException
      {
      super(file, VERSION, FLAGS);
      d_occs = new OccTracker(kb);
      d_relations = new RelationTracker();
      d_agentDataBlockWriter = new InterleavedBlockWriter(DEFAULT_AGENT_BLOCK_SIZE);
      }

   /**
    * After default deserialization the block writer is told to deserialize itself, so it can be
    * written to again.
    */
   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
      {
      stream.defaultReadObject();
      d_agentDataBlockWriter.deserialize();
      }

   /**
    * Initializes the block writer while the header is written, ahead of the beginWrite call in
    * writeAgentData.
    */
   @Override
   protected void writeCustomHeaderData(KB kb, DataOutputStream dos) throws IOException
      {
      d_agentDataBlockWriter.init();
      }

   /**
    * Order matters here. Both trackers are diffed before anything is written, and the change block
    * comes before the per-frame record. The stream position is taken just before the agent update,
    * so writeFrameIx points at its start. endUpdate runs last, with the removed agents. IO errors
    * are printed, not propagated.
    */
   public void writeFrame(KB kb, double t, List<OccAgent> allOccs)
      {
      DataOutputStream dos = getStream();
      try
         {
         // Relations are rebuilt from the current agents so RelationTracker can split them into
         // added and removed against the last frame.
         Set<Relation> allRelations = getRelations(allOccs);
         List<OccAgent> add = new ArrayList<>();
         List<OccAgent> remove = new ArrayList<>();
         List<Relation> addRelations = new ArrayList<>();
         List<Relation> removeRelations = new ArrayList<>();
         OccTracker$Changes changes = d_occs.beginUpdate(allOccs, add, remove);
         d_relations.beginUpdate(allRelations, addRelations, removeRelations);
         writeAgentData(t, add, remove, changes, addRelations, removeRelations);
         long pos = getPos();
         writeAgentUpdate(dos, d_occs, t, d_occs.getObjs());
         writeFrameIx(t, pos);
         d_occs.endUpdate(remove);
         }
      catch(IOException exc)
         {
         exc.printStackTrace();
         }
      }

   private void writeAgentData(double t,
                               List<OccAgent> add,
                               List<OccAgent> remove,
                               OccTracker$Changes changes,
                               List<Relation> addRelations,
                               List<Relation> removeRelations) throws IOException
      {
      // Nothing is written to the block writer when no agent was added or removed and the tracker
      // reports no changes.
      if(add.isEmpty() && remove.isEmpty() && changes.isEmpty())
         return;
      d_agentDataBlockWriter.beginWrite();
      // The DataOutputStream wraps the block writer, so every write below lands in the current
      // block.
      DataOutputStream dos = new DataOutputStream(d_agentDataBlockWriter);
      long pos1 = d_agentDataBlockWriter.getPos();
      // block marker, overwritten with 1 once the block has been written
      dos.writeByte(0);
      dos.writeFloat((float)t);
      // Shared objects go first, so the agent descriptions that follow can refer to their ids.
      writeTrackedObjs(dos, d_occs, changes.addedTrackedObjs);
      writeAgentsAdded(dos, d_occs, add, changes.addedVehicleProxies);
      writeAgentsRemoved(dos, d_occs, remove, changes.removedVehicleProxies);
      writeAgentsChanged(dos, d_occs);
      writeRelationsAdded(dos, addRelations);
      writeRelationsRemoved(dos, removeRelations);
      // Seeking back to pos1 and then restoring pos2 flips only the marker and leaves the end of
      // the block intact; a block cut off midway keeps the 0.
      long pos2 = d_agentDataBlockWriter.getPos();
      d_agentDataBlockWriter.setPos(pos1);
      dos.writeByte(1);
      d_agentDataBlockWriter.setPos(pos2);
      d_agentDataBlockWriter.endWrite();
      }

   /**
    * Coordinates are narrowed to float, as in every position this format writes.
    */
   private static void writePoint(DataOutput dos, Point3d p) throws IOException
      {
      dos.writeFloat((float)p.x);
      dos.writeFloat((float)p.y);
      dos.writeFloat((float)p.z);
      }

   /**
    * Each shape starts with an empty name string, then its ShapeType ordinal. Cylinders add radius
    * and height. Polygons add height, a point count and only x and y per point. Realistic shapes
    * add the model name, an offset and the human flag. For example, a 4-point polygon takes
    * 4+4+4+32 bytes after the name.
    */
   public static void writeShape(DataOutput dos, OccTracker$ITrackerShape shape) throws IOException
      {
      writeString(dos, "");
      if(shape instanceof OccTracker$CylShape)
         {
         dos.writeInt(ShapeType.CYL.ordinal());
         OccTracker$CylShape cs = (OccTracker$CylShape)shape;
         dos.writeFloat((float)cs.radius);
         dos.writeFloat((float)cs.height);
         }
      else if(shape instanceof OccTracker$IPolyShape)
         {
         dos.writeInt(ShapeType.POLY.ordinal());
         OccTracker$IPolyShape ps = (OccTracker$IPolyShape)shape;
         dos.writeFloat((float)ps.getHeight());
         Point3d[] points = ps.getPoints();
         dos.writeInt(points.length);
         for(Point3d p : points)
            {
            dos.writeFloat((float)p.x);
            dos.writeFloat((float)p.y);
            }
         }
      else if(shape instanceof OccTracker$RealisticShape)
         {
         dos.writeInt(ShapeType.REALISTIC.ordinal());
         OccTracker$RealisticShape rs = (OccTracker$RealisticShape)shape;
         writeString(dos, rs.model);
         writePoint(dos, rs.offset);
         dos.writeBoolean(rs.isHuman);
         }
      else
         assert false;
      }

   /**
    * Colors occupy slots 0 to getMaxNumColors()-1. The count written first covers only the
    * non-null slots, and each entry carries its own index, so a reader can place entries despite
    * empty slots.
    */
   private static void writeSharedObj(DataOutput dos, OccTracker$ITrackerSharedObj obj) throws IOException
      {
      writeString(dos, obj.getName());
      int nc = obj.getMaxNumColors();
      List<Object> colors = new ArrayList<>();
      int ncWritten = 0;
      for(int i = 0; i < nc; ++i)
         {
         Object c = obj.getColor(i);
         colors.add(c);
         if(c != null)
            ++ncWritten;
         }
      dos.writeInt(ncWritten);
      for(int i = 0; i< nc; ++i)
         writeColor(dos, i, colors.get(i));
      }

   /**
    * Group colors use fixed indices: 0 is the group color and 1 the template color, which falls
    * back to the group color when none is set. The social-distancing flag follows.
    */
   private static void writeGroup(DataOutput dos, OccTracker$TrackedGroup g) throws IOException
      {
      writeString(dos, g.getName());
      writeColor(dos, 0, g.obj.color);
      writeColor(dos, 1, g.obj.templateColor != null ? g.obj.templateColor : g.obj.color);
      dos.writeBoolean(g.obj.respectSocialDist);
      }

   /**
    * Writes the animation state's byte value, then the tag count and each tag string.
    */
   private static void writeAnimInfo(DataOutput dos, OccTracker$TrackedAnimInfo a) throws IOException
      {
      dos.writeByte(a.state.nvalue);
      dos.writeInt(a.tags.size());
      for(String s : a.tags)
         writeString(dos, s);
      }
   
   /**
    * The count goes first, then each object as its type-ordinal byte followed by the body for its
    * kind. The instanceof checks are tried in order, starting with shapes, so the first match
    * decides which body is written.
    */
   public static void writeTrackedObjs(DataOutput dos, OccTracker occs, Collection<? extends OccTracker$ITrackerObj> objs) throws IOException
      {
      dos.writeInt(objs.size());
      for(OccTracker$ITrackerObj obj : objs)
         {
         dos.writeByte(obj.getType().ordinal());
         if (obj instanceof OccTracker$ITrackerShape)
            writeShape(dos, (OccTracker$ITrackerShape)obj);
         else if (obj instanceof OccTracker$TrackedGroup)
            writeGroup(dos, (OccTracker$TrackedGroup)obj);
         else if (obj instanceof OccTracker$ITrackerSharedObj)
            writeSharedObj(dos, (OccTracker$ITrackerSharedObj)obj);
         else if (obj instanceof OccTracker$TrackedAnimInfo)
            writeAnimInfo(dos, (OccTracker$TrackedAnimInfo)obj);
         else
            assert false;
         }
      }

   /**
    * Native streams use their own string encoding. Otherwise each character goes out as two UTF-16
    * bytes followed by a zero char, so an empty string becomes just the two-byte terminator.
    */
   private static void writeString(DataOutput dos, String name) throws IOException
      {
      if(dos instanceof INativeStream)
         ((INativeStream)dos).writeString(name);
      else
         {
         dos.writeChars(name);
         dos.writeChar(0);
         }
      }

   private static VehicleBody getVehicle(OccAgent a)
      {
      return OccTracker.getVehicleBody(a);
      }

   /**
    * The count includes the vehicle entries, because each vehicle pair writes a second description
    * for the same agent under its vehicle id.
    */
   public static void writeAgentsAdded(DataOutputStream dos,
                                       OccTracker occs,
                                       Collection<? extends OccAgent> added,
                                       Collection<Pair<OccAgent, Integer>> addedVehicles)
      throws IOException
      {
      // write number of added agents, vehicles included
      dos.writeInt(added.size() + addedVehicles.size());
      // write all the added agents
      for(OccAgent occ : added)
         writeAgentDesc(dos, occ, occs, false);

      // write all the added vehicles
      for(Pair<OccAgent, Integer> vehicle : addedVehicles)
         {
         OccAgent occ = vehicle.v1;
         assert getVehicle(occ) != null;
         writeAgentDesc(dos, occ, occs, true);
         }
      }

   /**
    * Writes three zero counts, so the changed-agents section is present in every block but always
    * empty.
    */
   public static void writeAgentsChanged(DataOutputStream dos, OccTracker occs) throws IOException
      {
      dos.writeInt(0);
      dos.writeInt(0);
      dos.writeInt(0);
      }

   /**
    * Dispatches on the runtime color type. Each typed overload writes an int index and three float
    * components; byte-based colors are converted with theUtil.toCCf.
    */
   private static void writeColor(DataOutput dos, int index, Object color) throws IOException
      {
      if (color instanceof Point3f)
         writeColor(dos, index, (Point3f)color);
      else if (color instanceof Color3b)
         writeColor(dos, index, (Color3b)color);
      else if (color instanceof Color)
         writeColor(dos, index, (Color)color);
      else
         assert false;
      }

   /**
    * A null color writes nothing, not even its index; this is why the callers count only non-null
    * colors.
    */
   private static void writeColor(DataOutput dos, int index, Point3f color) throws IOException
      {
      if(color != null)
         {
         dos.writeInt(index);
         dos.writeFloat(color.x);
         dos.writeFloat(color.y);
         dos.writeFloat(color.z);
         }
      }
   
   /**
    * Writes the upper three rows in row-major order, 12 floats. The assertion requires the dropped
    * bottom row to be 0,0,0,1, so the affine transform can be rebuilt from what is written.
    */
   private static void writeMatrix4x3f(DataOutput dos, Matrix4d matrix) throws IOException
      {
      assert matrix.m30 == 0 && matrix.m31 == 0 && matrix.m32 == 0 && matrix.m33 == 1;
      for(int col = 0; col < 3; ++col)
         for(int col2 = 0; col2 < 4; ++col2)
            dos.writeFloat((float)matrix.getElement(col, col2));
      }

   private static void writeColor(DataOutput dos, int index, Color3b color) throws IOException
      {
      if(color != null)
         {
         dos.writeInt(index);
         dos.writeFloat(theUtil.toCCf(color.x));
         dos.writeFloat(theUtil.toCCf(color.y));
         dos.writeFloat(theUtil.toCCf(color.z));
         }
      }

   /**
    * AWT components are 0 to 255; the byte cast turns values above 127 negative, so they reach
    * toCCf in the same signed-byte form that Color3b fields hold.
    */
   private static void writeColor(DataOutput dos, int index, Color color) throws IOException
      {
      if(color != null)
         {
         dos.writeInt(index);
         dos.writeFloat(theUtil.toCCf((byte)color.getRed()));
         dos.writeFloat(theUtil.toCCf((byte)color.getGreen()));
         dos.writeFloat(theUtil.toCCf((byte)color.getBlue()));
         }
      }

   /**
    * Writes the row id (the vehicle id for a vehicle row, the occupant id otherwise) and the name,
    * then tag-value pairs ending with OCCPROP_DONE. Shape ids come from the tracker, not from
    * inline shape data.
    */
   protected static void writeAgentDesc(DataOutputStream dos,
                                        OccAgent occ,
                                        OccTracker occs,
                                        boolean viaVehicle)
      throws IOException
      {
      Occupant occupant = occ.getOcc();
      VehicleBody vb = getVehicle(occ);
      dos.writeInt(viaVehicle ? occs.getVehicleId(occ) : occupant.id);
      writeString(dos, occupant.name);
      
      Pair<OccTracker$ITrackerShape, Boolean> shapeObj = OccTracker.getTrackerShape(occ, viaVehicle, false);
      Pair<OccTracker$ITrackerShape, Boolean> visHumanShapeObj = OccTracker.getTrackerShape(occ, viaVehicle, true);

      // A row is humanoid only for the occupant itself, never for its vehicle row, and only when
      // the human-visual shape lookup reports it.
      boolean human = !viaVehicle && visHumanShapeObj.v2;
      dos.writeInt(OCCPROP_IS_HUMANOID);
      dos.writeBoolean(human);

      dos.writeInt(OCCPROP_SEED);
      dos.writeLong(occupant.rseed);
      
      assert shapeObj.v1 != null;
      dos.writeInt(OCCPROP_SHAPE);
      dos.writeInt(occs.getObjId(shapeObj.v1));

      // The realistic shape is optional and is written only when the lookup returned one.
      if(visHumanShapeObj.v1 != null)
         {
         dos.writeInt(OCCPROP_REALISTIC_SHAPE);
         dos.writeInt(occs.getObjId(visHumanShapeObj.v1));
         }
      
      dos.writeInt(OCCPROP_MAXVEL);
      dos.writeFloat(occ.getOcc().maxVel);
      // OCCPROP_OPTIONS is left out entirely when no option bit is set.
      int opts = 0;
      if(isControlled(occ))
         opts |= OPT_CONTROLLED;
      if(opts != 0)
         {
         dos.writeInt(OCCPROP_OPTIONS);
         dos.writeInt(opts);
         }
      dos.writeInt(OCCPROP_VISIBILITY);
      dos.writeInt(getVisFlags(viaVehicle, occ, vb));
      // Vehicle rows also carry the occupant's own id, which links the vehicle row to the occupant
      // row.
      if(viaVehicle)
         {
         dos.writeInt(OCCPROP_VIRTUALID);
         dos.writeInt(occupant.id);
         }
      dos.writeInt(OCCPROP_DONE);
      }

   /**
    * Passes !viaVehicle as isHuman, so occupant rows use the human table and vehicle rows the
    * vehicle table. The avatar flags come from the occupant and from the vehicle body.
    */
   private static int getVisFlags(boolean viaVehicle, OccAgent occ, VehicleBody vb)
      {
      return getVisFlags(!viaVehicle, occ.getOcc().avatar != null, vb != null && vb.avatar != null);
      }

   /**
    * Removed occupants are identified by occupant id; removed vehicles are identified by the
    * Integer held in each pair.
    */
   public static void writeAgentsRemoved(DataOutputStream dos,
                                         OccTracker occs,
                                         Collection<? extends OccAgent> removed,
                                         Collection<Pair<OccAgent, Integer>> removedVehicles) throws IOException
      {
      // write number of removed agents, vehicles included
      dos.writeInt(removed.size() + removedVehicles.size());
      // write all the removed agents
      for(OccAgent occ : removed)
         dos.writeInt(occ.getOcc().id);
      // write all the removed vehicles
      for(Pair<OccAgent, Integer> vehicle : removedVehicles)
         {
         dos.writeInt(vehicle.v2);
         }
      }

   /**
    * Each relation is written as a type byte and the ids of its two agents; for assisting
    * relations the helper comes first.
    */
   public static void writeRelationsAdded(DataOutputStream dos,
                                          Collection<? extends Relation> relations) throws IOException
      {
      dos.writeInt(relations.size());
      for(Relation r : relations)
         {
         dos.writeByte(r.type);
         dos.writeInt(r.occ1.getId());
         dos.writeInt(r.occ2.getId());
         }
      }

   public static void writeRelationsRemoved(DataOutputStream dos,
                                            Collection<? extends Relation> relations) throws IOException
      {
      dos.writeInt(relations.size());
      for(Relation r : relations)
         {
         dos.writeByte(r.type);
         dos.writeInt(r.occ1.getId());
         dos.writeInt(r.occ2.getId());
         }
      }
   
   /**
    * True as soon as any behavior goal is a ControlledOccGoal; an empty behavior list yields
    * false.
    */
   private static boolean isControlled(OccAgent occ)
      {
      for(IGoal goal : occ.getOcc().behavior)
         if(goal instanceof ControlledOccGoal)
            return true;
      return false;
      }

   /**
    * Writes a table of distinct terrain transforms and speeds, then one frame row per agent plus
    * one per vehicle.
    */
   public static void writeAgentUpdate(DataOutputStream dos,
                                       OccTracker occs,
                                       double tcur,
                                       Collection<? extends OccAgent> allOccs) throws IOException
      {
      Map<TerrainInfo, Integer> xforms = new LinkedHashMap<>();
      // putIfAbsent receives xforms.size() evaluated before insertion, so new keys get consecutive
      // indices in first-seen order. Agents on terrains A, B, A give A=0, B=1 and a two-entry
      // table.
      allOccs.stream().forEach(a -> xforms.putIfAbsent(getTerrainInfo(a), xforms.size()));
      dos.writeInt(xforms.size());
      for(TerrainInfo xform : xforms.keySet())
         {
         dos.writeFloat(xform.speed);
         // A null transform is written as identity, so every table entry has 12 floats.
         writeMatrix4x3f(dos, xform.xform != null ? xform.xform : GeomConstants.IDENTITY4d);
         }
      List<OccAgent> allVehicles = theUtil.filter(allOccs, a -> getVehicle(a) != null);
      // This count matches the loop below: an agent with a vehicle body gets its own row followed
      // immediately by its vehicle row.
      dos.writeInt(allOccs.size() + allVehicles.size());
      for(OccAgent occ : allOccs)
         {
         writeAgentFrame(dos, occs, xforms, tcur, occ, false);
         if(getVehicle(occ) != null)
            writeAgentFrame(dos, occs, xforms, tcur, occ, true);
         }
      }

   /**
    * Built fresh on each call. Equal values match through TerrainInfo.equals, which lets
    * writeAgentFrame find the index assigned in writeAgentUpdate.
    */
   private static TerrainInfo getTerrainInfo(OccAgent a)
      {
      return new TerrainInfo(a.getOcc().xform, a.getOcc().terrainSpeed);
      }

   /**
    * Speed relative to the terrain. Idle animations report 0; otherwise it is the velocity
    * magnitude minus the terrain speed, clamped at 0. Velocity 1.5 on terrain speed 0.5 gives 1.0,
    * and velocity 0.3 gives 0.
    */
   private static float calcSpeed(OccAgent occ, boolean viaVehicle, boolean isIdle)
      {
      if(isIdle)
         return 0;
      Occupant occupant = occ.getOcc();
      float v = (float)occupant.vel.length();
      if(v >= occupant.terrainSpeed)
         return v - occupant.terrainSpeed;
      return 0;
      }

   private static void write(DataOutputStream dos, Tuple3f p) throws IOException
      {
      dos.writeFloat(p.x);
      dos.writeFloat(p.y);
      dos.writeFloat(p.z);
      }

   private static void write(DataOutputStream dos, float x, float y, float z) throws IOException
      {
      dos.writeFloat(x);
      dos.writeFloat(y);
      dos.writeFloat(z);
      }

   private static void writef(DataOutputStream dos, Tuple3d p) throws IOException
      {
      dos.writeFloat((float)p.x);
      dos.writeFloat((float)p.y);
      dos.writeFloat((float)p.z);
      }

   private static void writef(DataOutputStream dos, Quat4d q) throws IOException
      {
      dos.writeFloat((float)q.x);
      dos.writeFloat((float)q.y);
      dos.writeFloat((float)q.z);
      dos.writeFloat((float)q.w);
      }

   /**
    * Computes, through Util3D.shortestArcN about the +Z axis, the rotation from ref to the agent's
    * heading flattened onto the XY plane. A squared length within 1e-12 of zero makes from and to
    * the same vector.
    */
   public static Quat4d convertRotation(Vector3d orientation, Vector3d ref)
      {
      final Vector3d from = ref;
      // orientation flattened to the xy plane and normalized; ref when the orientation is zero
      final Vector3d to;
      if(theUtil.eq0(orientation.lengthSquared(), 1e-12))
         to = ref;
      else
         {
         to = new Vector3d(orientation);
         to.z = 0;
         // z is zeroed before normalizing, so only the horizontal heading affects the rotation.
         // For example, (1,0,5) becomes (1,0,0).
         double invLen = 1.0 / Math.sqrt(to.x * to.x + to.y * to.y);
         to.x *= invLen;
         to.y *= invLen;
         }
      final Vector3d axis = GeomConstants.VEC3D_ZPOS;
      return Util3D.shortestArcN(
         from,
         to,
         axis,
         1e-5);
      }

   /**
    * Writes three raw bytes. Float colors go through toCCb and AWT colors are cast, so every
    * stored type reaches the reader in byte form. A value of any other type writes nothing.
    */
   private static void writeColorB(DataOutputStream dos, Object color) throws IOException
      {
      if (color instanceof Color3b)
         {
         Color3b c = (Color3b)color;
         dos.writeByte(c.x);
         dos.writeByte(c.y);
         dos.writeByte(c.z);
         }
      else if (color instanceof Point3f)
         {
         Point3f c = (Point3f)color;
         dos.writeByte(theUtil.toCCb(c.x));
         dos.writeByte(theUtil.toCCb(c.y));
         dos.writeByte(theUtil.toCCb(c.z));
         }
      else if (color instanceof Color)
         {
         Color c = (Color)color;
         dos.writeByte((byte)c.getRed());
         dos.writeByte((byte)c.getGreen());
         dos.writeByte((byte)c.getBlue());
         }
      }

   private static void writeColorB(DataOutputStream dos, Object color, Color3b defaultColor) throws IOException
      {
      if (color == null)
         {
         assert defaultColor != null;
         writeColorB(dos, defaultColor);
         }
      else
         writeColorB(dos, color);
      }
      
   /**
    * Writes the tracker's id for the object instead of the object itself.
    */
   private static void writeTrackedObjId(DataOutput dos, OccTracker occs, OccTracker$ITrackerObj obj) throws IOException
      {
      dos.writeInt(occs.getObjId(obj));
      }
   
   /**
    * Field order of a frame row: id, position, rotation quaternion (x,y,z,w), terrain table index,
    * speed, animation time and id, state bits, then group, behavior and profile ids, color bytes,
    * the humanoid flag, both shape ids, view flags, social distance and tSlowMaxContinuousCurrent.
    */
   protected static void writeAgentFrame(DataOutputStream dos,
                                         OccTracker occs,
                                         Map<TerrainInfo, Integer> xforms,
                                         double tcur,
                                         OccAgent occ,
                                         boolean viaVehicle) throws IOException
      {
      Occupant occupant = occ.getOcc();

      Pair<OccTracker$ITrackerShape, Boolean> shapeObj = OccTracker.getTrackerShape(occ, viaVehicle, false);
      Pair<OccTracker$ITrackerShape, Boolean> visHumanShapeObj =
         OccTracker.getTrackerShape(occ, viaVehicle, true);

      boolean isHuman = !viaVehicle && visHumanShapeObj.v2;

      // Yields this agent's current animation info value and its time t; both are written below.
      OccTracker$ValueChanges changes = occs.updateValueChanges(tcur, occ, !isHuman);

      dos.writeInt(viaVehicle ? occs.getVehicleId(occ) : occupant.id);
      writef(dos, occupant.displayLoc.p);
      
      // Normalized only when longer than 0.01. Shorter vectors are passed on unchanged, and
      // convertRotation treats essentially zero ones as the reference direction.
      Vector3d orientation = new Vector3d(occupant.displayOrient);
      if(orientation.length() > .01)
         orientation.normalize();
      writef(dos, convertRotation(orientation, OCC_ROT_REF));

      // -1 marks a terrain missing from the table. Within writeAgentUpdate every agent's entry has
      // already been added.
      dos.writeInt(xforms.getOrDefault(getTerrainInfo(occ), -1));
      OccTracker$TrackedAnimInfo anim = changes.animInfo.value;
      dos.writeFloat(calcSpeed(occ, viaVehicle, anim.state.idle));
      dos.writeFloat((float)changes.animInfo.t);
      writeTrackedObjId(dos, occs, anim);
      byte state = 0;
      if(occ.isAwaitingAssistance())
         state |= STATE_NEEDS_ASSISTANCE;
      dos.writeByte(state);

      // Group, behavior and profile are wrapped in fresh tracker objects so getObjId can look up
      // the matching shared object; the argument is null when the agent has none.
      writeTrackedObjId(dos, occs, occupant.occupantGroup != null ?
         new OccTracker$TrackedGroup(occupant.occupantGroup) : null);

      BehaviorSim curBehavior = OccTracker.getCurrentBehavior(occupant);
      writeTrackedObjId(dos, occs, curBehavior != null ? new OccTracker$TrackedBehavior(curBehavior) : null);

      writeTrackedObjId(dos, occs, occupant.parentProfile != null ?
         new OccTracker$TrackedProfile(occupant.parentProfile) : null);

      // getColor prefers the queue's color while the agent waits at a service point.
      Color3b color = getColor(occ);
      writeColorB(dos, color, color);
      
      dos.writeBoolean(isHuman);
      
      dos.writeInt(occs.getObjId(shapeObj.v1));
      dos.writeInt(occs.getObjId(visHumanShapeObj.v1));
      // Cast to short: -1 (all views) becomes 0xFFFF, and the mask 124 fits unchanged.
      dos.writeShort((short)getVisFlags(viaVehicle, occ, getVehicle(occ)));
      dos.writeFloat(occupant.socialDist);
      dos.writeFloat((float)occ.getStats().tSlowMaxContinuousCurrent);
      }

   /**
    * An agent waiting at a service point of its queue path takes the queue's color; every other
    * agent uses visColor.
    */
   private static Color3b getColor(OccAgent occ)
      {
      QPath p = occ.getOcc().qpath;
      if(p != null)
         {
         QServicePoint sp = p.getParentQueue().getService(occ, true);
         if(sp != null && sp.getIsOccupantWaiting())
            return toColor3b(p.getParentQueue().getColor());
         }
      return occ.getOcc().visColor;
      }

   private static Color3b toColor3b(Color c)
      {
      return new Color3b((byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue());
      }

   /**
    * Both sides of an assisting pair may report it, as AssistedBy on the helped agent and
    * Assisting on the helper. Both map to (helper, helped), so the set keeps a single Relation.
    * Insertion order follows the agent list.
    */
   public static Set<Relation> getRelations(Collection<OccAgent> occs)
      {
      Set<Relation> res = new LinkedHashSet<>();
      for(OccAgent occ : occs)
         for(IRelation rel : occ.getRelations())
            {
            if(rel instanceof IRelation$AssistedBy)
               {
               IRelation$AssistedBy abRel = (IRelation$AssistedBy)rel;
               res.add(new Relation(Relation.OCCRELATION_ASSISTING, abRel.agentHelping, occ));
               }
            else if(rel instanceof IRelation$Assisting)
               {
               IRelation$Assisting aRel = (IRelation$Assisting)rel;
               res.add(new Relation(Relation.OCCRELATION_ASSISTING, occ, aRel.agentBeingHelped));
               }
            }
      return res;
      }

   /**
    * Identity-based: agents are compared with == and hashed with identityHashCode, so two
    * Relations match only when they name the very same agent instances.
    */
   public static class Relation implements Serializable
      {
      static final long serialVersionUID = 1L;
      public static final byte OCCRELATION_ASSISTING = 0;
      public byte type;
      public OccAgent occ1;
      public OccAgent occ2;
      
      public Relation(byte type, OccAgent occ1, OccAgent occ2)
         {
         this.type = type;
         this.occ1 = occ1;
         this.occ2 = occ2;
         }
      
      @Override
      public boolean equals(Object obj)
         {
         return obj == this || obj instanceof Relation && 
            ((Relation)obj).type == type && 
            ((Relation)obj).occ1 == occ1 && 
            ((Relation)obj).occ2 == occ2;
         }
      
      @Override
      public int hashCode()
         {
         return 0x9223ffa + type + System.identityHashCode(occ1) + System.identityHashCode(occ2);
         }

      }

   /**
    * Diffs Relation sets between frames using Relation's equals and hashCode.
    */
   public static class RelationTracker extends ObjectTracker<Relation, Void>
      {
      private static final long serialVersionUID = 1L;

      public RelationTracker()
         {
         super(false);
         }
      }

   /**
    * writeShape writes these ordinals, so their order is part of the file format.
    */
   enum ShapeType
      {
      POLY,
      CYL,
      REALISTIC
      }

   /**
    * Key for the shared terrain table: equal transform matrices with the same speed collapse into
    * one entry.
    */
   static class TerrainInfo
      {
      public final Matrix4d xform;
      public final float speed;
      public TerrainInfo(Matrix4d xform, float speed)
         {
         this.xform = xform;
         this.speed = speed;
         }

      @Override
      public int hashCode()
         {
         return Objects.hash(speed, xform);
         }

      @Override
      public boolean equals(Object obj)
         {
         if (obj == this)
            return true;
         if (obj == null || !obj.getClass().equals(getClass()))
            return false;
         TerrainInfo that = (TerrainInfo)obj;
         return speed == that.speed &&
            Objects.equals(xform, that.xform);
         }
      }

   /**
    * Ordinals are bit positions in the visibility masks, so moving an entry changes the meaning of
    * every mask.
    */
   public enum ViewType
      {
      VT_MD5_GENERIC,
      VT_MD5_CASUAL,
      VT_SIMPLE_DISKS,
      VT_SIMPLE_SPHERES,
      VT_SIMPLE_CYL,
      VT_MARKER_DIAMOND,
      VT_MARKER_FLAG
      }
   }
