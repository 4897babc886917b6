/*
 * Represents an egress room as a face/edge Model. The room also carries occupancy settings (speed
 * modifier, predefined and custom tags, capacity, material) and a map of connected egress objects
 * grouped by top-level type. Connecting and disconnecting objects updates that map and fires
 * change events. Geometry operations (add, subtract, addBoundary, subdivide, setModel, setGeom)
 * install a new or edited model and then fire topology and geometry change events; the geometry
 * event drops the cached display model and the cached self-overlap flag. Display and Inferno
 * output are rebuilt from the model, with door and corridor shared edges inserted and blockages
 * intersected. Java serialization restores the transient connection map empty, and readTopology
 * refills it from several stream layouts chosen by file version.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.RoomObjectIsectInfo;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinDispProps$EgressType;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Several mutators wrap their events in pauseUpdates/resumeUpdates so listeners see one batch; a
 * new mutator that fires more than one event should keep that pairing, with resumeUpdates after
 * the last event.
 */
public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable, IDirectDependent<MerlinData>, ISurrogate
{
	@Serial
	static final long serialVersionUID = 1L;
	
	public static final Logger LOGGER = Logger.getLogger(EgressRoom.class.getSimpleName());

	/**
	 * Passed to RoomUtil.cleanup by the two-argument constructor and by getInfernoGeom; the
	 * single-argument constructor passes 0 instead.
	 */
	public static final int DEFAULT_CLEANUP_OPTIONS = 23;

	public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";
	public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
	public static final Object CLEARED = "CopPolyNavGeom.CLEARED";

	/**
	 * Order matters: getTopType files an object under the first entry its class is assignable to,
	 * so every key of d_topology is one of these classes.
	 */
	private static final Class<? extends IEgressObj>[] s_topTypes= new Class[] {EgressAgent.class, IEgressConnector.class,
			EgressCorridor.class, EgressRoom.class, GotoWaypoint.class, QueueService.class, QueuePathNode.class,
			Attractor.class, OccTarget.class, EgressBlockage.class, CreateAttractor.class};
	/**
	 * Set form of s_topTypes, used for exact-key membership tests in getTop and
	 * getConnections(Class).
	 */
	private static final Set<Class<? extends IEgressObj>> s_topTypesSet = Sets.fromArrayLHS(s_topTypes);

	/**
	 * These are the keys handled by getProperty and setProperty below; any key not matched there
	 * falls through to AEgressComp.
	 */
	public static final PropertyDefs<EgressRoom> PROP_TYPES = new PropertyDefs<>(EgressRoom.class, AEgressComp.PROP_TYPES,
			PROP_CAPACITY, PROP_CAPACITY_ENABLED, AREA, OCC_COUNT, SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER,
			OCC_TAGS, CUSTOM_OCC_TAGS, PREDEFINED_OCC_TAGS, REFUGE_AREA, MerlinData.MATERIAL);

	static
	{
		// REFUGE_AREA has no field of its own: getRefugeArea and setRefugeArea read and rewrite
		// the SAFE entry in d_tags.
		PROP_TYPES.markWrapperProps(REFUGE_AREA, MerlinData.ENABLED);
		
		PROP_TYPES.registerDependency(MerlinData.MATERIAL, GeomUtil.newMatDependency());

		// Custom occ tags need special dependency handling
		PROP_TYPES.registerDependency(CUSTOM_OCC_TAGS, TagsUtil.getTagCallback(CUSTOM_OCC_TAGS));
	}

	/**
	 * Returned for SpeedModifier.PROP_TYPE_FILTER; it accepts every speed-modifier type except
	 * CONSTANT.
	 */
	public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES = Filters.reject(SpeedModifier.Type.CONSTANT);

	/**
	 * For convenience.
	 */
	private static final Matrix4d s_identity;
	static
	{
		s_identity = new Matrix4d();
		s_identity.setIdentity();

		PROP_TYPES.registerCompositeScenarioProperty(PROP_CAPACITY, PROP_CAPACITY_ENABLED);
	}

	/**
	 * The room's walkable model. add, subtract and subdivide build a merged clone and swap it in,
	 * while addBoundary edits this model in place before calling separate.
	 */
	@SkipDep private Model d_geometry;

	private SpeedModifier d_speedModifier;
	/**
	 * Lazy cache for overlapsSelf, where null means not yet computed. markOverlapDirty resets it
	 * when the area changes, and restoreFrom copies it from the snapshot.
	 */
	private Boolean d_overlapsSelf = null;

	/**
	 * Soft cache of the display model built by getDisplayGeom. It is null after deserialization,
	 * cloning or markDisplayDirty, and may be cleared by the garbage collector; any of these just
	 * triggers a rebuild.
	 */
	@SkipDep private transient SoftReference<Model> d_displayGeom;
	/**
	 * setRefugeArea copies this set before editing it, because the initial emptySet and sets
	 * passed in from outside may not accept changes.
	 */
	private Set<String> d_tags; // Background tags only
	private Set<Tag> d_customTags = Collections.emptySet(); // Never null, start out empty

	/**
	 * Default capacity is a constant count of 50 and starts disabled; setCapacity replaces the
	 * whole object.
	 */
	private IOccCount d_capacity = new ConstOccCount(50);
	private boolean d_capacityEnabled = false;

	@SkipDep private IMaterial d_material;

	/**
	 * Maps each top-level type to the connected objects of that type. It is transient, so
	 * readObject and clone install an empty map and readTopology or connectTo fills it. removeTop
	 * drops emptied entries, which keeps the isEmpty and size checks in getConnections meaningful.
	 */
	@SkipDep private transient Map<Class<? extends IEgressObj>, Set<IEgressObj>> d_topology;

	/**
	 * Identity-based, insertion-ordered sets: distinct objects that are equal by equals() are all
	 * kept, and iteration order follows connection order.
	 */
	private static Function<Class<? extends IEgressObj>, Set<IEgressObj>> newSet = c -> new LinkedIdentityHashSet<>();

	/**
	 * An empty model with cleanup options 0.
	 */
	public EgressRoom(String name)
	{
		this(name, new Model(), 0);
	}

	public EgressRoom(String name, Model model)
	{
		this(name, model, DEFAULT_CLEANUP_OPTIONS);
	}

	public EgressRoom(String name, Model geom, int cleanupOptions)
	{
		super(name);
		d_geometry = geom;
		// cleanup returns its result rather than editing the argument, so the result must be
		// assigned back.
		d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, Predicates.alwaysTrue());

		d_speedModifier = null;

		d_topology = new ListMap<>();

		// defaults
		d_speedModifier = SpeedModifier.DEFAULT;

		d_tags = Collections.emptySet();
	}

	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Fills the non-transient fields; the topology map is transient and must be recreated
		// before readTopology adds to it.
		in.defaultReadObject();

		d_topology = new ListMap<>();

		// The field may be missing from the stream and read as null.
		if (d_customTags == null) d_customTags = Collections.emptySet();
	}

	@Override
	public Point3d astarGetTestPoint()
	{
		// Returns an interior point of the first face that yields one, or the origin when no face
		// does, for example for an empty model.
		for (Face face : d_geometry.getFaces())
		{
			Point3d pt = d_geometry.findPointInFace(face);
			if (pt != null) return pt;
		}
		return new Point3d();
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d pt)
	{
		// A directly connected object gives its shared point. Otherwise the method scans every
		// connection for the shared point nearest pt and returns at once on a squared distance of
		// 1e-12 or less, which is a distance of 1e-6. With no connections it falls back to an
		// interior test point.
		if (isConnected(obj)) return astarGetSharedPt(obj);

		Point3d bestPt = null;
		double bestPtDsq = Double.POSITIVE_INFINITY;
		for (Set<IEgressObj> set : d_topology.values())
		{
			for (IEgressObj other : set)
			{
				Point3d ptTmp = astarGetSharedPt(other);
				double ptTmpDsq = pt.distanceSquared(ptTmp);
				if (ptTmpDsq < bestPtDsq)
				{
					bestPtDsq = ptTmpDsq;
					bestPt = ptTmp;
					if (ptTmpDsq <= 1e-12) return bestPt;
				}
			}
		}

		return bestPt == null ? astarGetTestPoint() : bestPt;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj obj)
	{
		// Delegates to the other object; the room defines no shared point of its own.
		return obj.astarGetSharedPt(this);
	}

	public Set<String> getPredefinedOccTags()
	{
		return d_tags;
	}
	
	public void setPredefinedOccTags(Set<String> tags)
	{
		// Equal sets return early so no change event fires.
		if (theUtil.setsEqual(tags, d_tags)) return;
		d_tags = tags;
		changedEvt();
	}

	public boolean getRefugeArea()
	{
		// A room is a refuge exactly when its predefined tags contain the SAFE tag name.
		return d_tags.contains(PredefTags.SAFE.name);
	}

	public void setRefugeArea(boolean refugeArea)
	{
		// Routes the new set through setProperty, which reaches setPredefinedOccTags. That call
		// sees an equal set and returns without an event, so the explicit event below names both
		// affected keys. That event fires even when the tag was already in the requested state.
		final String tag = PredefTags.SAFE.name;
		if (refugeArea && !d_tags.contains(tag))
		{
			d_tags = new HashSet<>(d_tags);
			d_tags.add(tag);
		}
		else if (!refugeArea && d_tags.contains(tag))
		{
			d_tags = new HashSet<>(d_tags);
			d_tags.remove(tag);
		}
		setProperty(PREDEFINED_OCC_TAGS, d_tags);
		changedEvt(new Object[] {PREDEFINED_OCC_TAGS, REFUGE_AREA});
	}

	public Set<Tag> getCustomOccTags()
	{
		return d_customTags;
	}

	public void setCustomOccTags(Set<Tag> customTags)
	{
		if (theUtil.setsEqual(customTags, d_customTags)) return;
		d_customTags = customTags;
		changedEvt();
	}

	@Override
	public Set<String> getOccTags()
	{
		// Builds a fresh set with the predefined tags first, then the custom tags as strings; a
		// name found in both appears once.
		LinkedHashSet<String> allTags = new LinkedHashSet<>(d_tags);
		allTags.addAll(TagsUtil.tagsAsStrings(d_customTags));
		return allTags;
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException
	{
		// Writes the whole map, which the newest branch of readTopology reads back in one object.
		out.writeObject(d_topology);
	}

	@Override
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Before VER_0018 the stream holds separate sets of agents, connectors and corridors, plus
		// one more generic set only at exactly VER_0006. Up to VER_0108 it holds a single mixed
		// set. From VER_0108 on it holds the map itself. Streams before VER_0152 also carry
		// blockage topology in an older form, read through MerlinOIS, so the stream must be a
		// MerlinOIS in that case.
		if (MerlinOIS.isPrior(in, MerlinIO$Version.VER_0018))
		{
			d_topology.clear();
			// We need some special-casing.
			((Set<EgressAgent>)in.readObject()).forEach(this::addTop);
			((Set<IEgressConnector>)in.readObject()).forEach(this::addTop);
			((Set<EgressCorridor>)in.readObject()).forEach(this::addTop);
			if (MerlinOIS.isVersion(in, MerlinIO$Version.VER_0006))
			{
				theUtil.filter(((Set<IEgressObj>)in.readObject()), IEgressObj.class).forEach(this::addTop);
			}
		}
		else
		{
			if (MerlinOIS.isPrior(in, MerlinIO$Version.VER_0108))
			{
				d_topology.clear();
				((Set<IEgressObj>)in.readObject()).forEach(this::addTop);
			}
			else
			{
				d_topology = (Map<Class<? extends IEgressObj>, Set<IEgressObj>>)in.readObject();
			}

			if (MerlinOIS.isPrior(in, MerlinIO$Version.VER_0152))
			{
				((MerlinOIS)in).readPre152BlockageTopology(this);
			}
		}
	}

	private void addTop(IEgressObj obj)
	{
		// Creates the type's set on first use; adding an object that is already present leaves the
		// set unchanged.
		d_topology.computeIfAbsent(getTopType(obj), newSet).add(obj);
	}
	
	private void removeTop(IEgressObj obj)
	{
		Class<? extends IEgressObj> key = getTopType(obj);
		Set<IEgressObj> set = d_topology.get(key);
		// The entry is removed only when this call emptied it, so keys never map to empty sets.
		if (set != null && set.remove(obj) && set.isEmpty()) d_topology.remove(key);
	}
	
	/**
	 * Returns the first s_topTypes entry assignable from the object's class. It returns null when
	 * none matches; the assert reports this only when assertions are enabled.
	 */
	private static Class<? extends IEgressObj> getTopType(IEgressObj obj)
	{
		Class<?> clazz = obj.getClass();
		for (Class<? extends IEgressObj> key : s_topTypes)
		{
			if (key.isAssignableFrom(clazz)) return key;
		}
		assert(false);
		return null;
	}

	@Override
	public boolean getOccupantsAllowed()
	{
		return true;
	}

	/**
	 * Clears the display cache and the overlap cache as flagged, then fires the generic change
	 * event.
	 */
	private void changedEvt(boolean geomChanged, boolean areaChanged)
	{
		if (geomChanged) markDisplayDirty();
		if (areaChanged) markOverlapDirty();
		changedEvt();
	}

	/**
	 * Uses one flag for both geometry and area.
	 */
	private void changedEvt(boolean areaChanged)
	{
		changedEvt(areaChanged, areaChanged);
	}

	@Override
	public Object getRestoreObj()
	{
		// The snapshot has its own copy of the model and an empty topology map.
		return clone(false, true, null);
	}

	@Override
	public void restoreFrom(Object data)
	{
		// Updates are paused because restoreFrom fires several events (topology, capacity, enabled
		// flag, geometry) that listeners should see together.
		pauseUpdates();
		super.restoreFrom(data);
		markTopoDirty();
		EgressRoom other = (EgressRoom)data;

		// The snapshot's model is cloned again, so the snapshot can be restored more than once
		// without sharing geometry.
		d_geometry = other.d_geometry.clone();
		d_overlapsSelf = other.d_overlapsSelf;

		d_speedModifier = other.d_speedModifier;

		d_tags = other.d_tags;
		d_customTags = other.d_customTags;
		d_material = other.d_material;

		setCapacity(other.getCapacity());
		setCapacityEnabled(other.getCapacityEnabled());

		// Passes true for geometry but false for area, so the display cache is dropped while the
		// restored overlap flag is kept.
		changedEvt(true, false);
		resumeUpdates();
	}

	/**
	 * Call this when the display geometry of the room changes, so display properties (including bounds) get recomputed.
	 */
	private void markDisplayDirty()
	{
		d_displayGeom = null;
	}

	private void markOverlapDirty()
	{
		d_overlapsSelf = null;
	}


	@Override
	public boolean surrogateEquals(Object obj)
	{
		return surrogateEqualsHelper(obj);
	}

	private int surrogateHashCode()
	{
		// Mixes capacity, area, bounding box and speed modifier into the inherited hash with
		// multiplier 31.
		int result = 31 * super.hashCode() + theUtil.hashCode(getCapacity());
		result = 31 * result + theUtil.hashCode(getArea());
		result = 31 * result + theUtil.hashCode(d_geometry.getBoundingBox());
		result = 31 * result + theUtil.hashCode(d_speedModifier);
		return result;
	}

	@Override
	protected boolean surrogateEqualsHelper(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof EgressRoom)) return false;

		EgressRoom room = (EgressRoom)obj;
		// Geometry is compared only by total area and bounding box, so two rooms with different
		// outlines but the same area and box count as equal here.
		return super.surrogateEqualsHelper(room)
				&& getCapacity().equals(room.getCapacity())
				&& getArea().equals(room.getArea())
				&& d_geometry.getBoundingBox().equals(room.d_geometry.getBoundingBox())
				&& Objects.equals(d_speedModifier, room.d_speedModifier)
				&& theUtil.surrogateSetsEqual(d_tags, room.d_tags)
				&& theUtil.surrogateSetsEqual(d_customTags, room.d_customTags)
				;
				
	}

	public EgressRoom clone(boolean cloneState, boolean cloneGeom, @SuppressWarnings("unused") Map<IMerlinObj, IMerlinObj> data)
	{
		// super.clone copies fields shallowly. Without cloneGeom the copy shares this room's
		// model. The topology and display cache are always reset so the copy starts unconnected.
		EgressRoom eroom = (EgressRoom)super.clone();
		if (cloneGeom) eroom.d_geometry = d_geometry.clone();
		eroom.d_topology = new ListMap<>();
		eroom.markDisplayDirty();
		return eroom;
	}

	@Override
	public EgressRoom clone()
	{
		// A full copy with its own model.
		return clone(true, true, null);
	}

	@Override
	public boolean updateTopo()
	{
		// Nothing to do here
		return false;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> cls)
	{
		// Rooms never refuse a connection, whatever the type.
		return true;
	}

	private void markTopoDirty()
	{
		// Fires only an event; the d_topology map itself is not touched.
		changedEvt(new Object[] {MerlinData.TOPOLOGY});
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return s_topTypes;
	}

	public boolean isConnected(IEgressObj obj)
	{
		Class<? extends IEgressObj> key = getTopType(obj);
		if (key == null) return false;
		// Looks only under the object's own top type; an object whose class matches no entry is
		// reported as unconnected.
		return d_topology.getOrDefault(key, Collections.emptySet()).contains(obj);
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		// When exactly one type is present, the stored set itself is returned rather than a
		// flattened copy.
		if (d_topology.isEmpty()) return Collections.emptyList();
		if (d_topology.size() == 1) return d_topology.values().iterator().next();
		return theUtil.flatMap(d_topology.values(), Function.identity());
	}

	@Override
	public void connectTo(IEgressObj obj)
	{
		// Doors and corridors change how the room is drawn (getDisplayGeom inserts their shared
		// edges), so they clear the caches; other objects only raise a CONNECTION event.
		boolean connectorOrCorridor = obj instanceof IEgressConnector || obj instanceof EgressCorridor;

		addTop(obj);

		if (connectorOrCorridor) // physically moved AND topology changed
		{
			changedEvt(connectorOrCorridor);
		}
		else // topology changed only
		{
			changedEvt(new Object[] {MerlinData.CONNECTION});
		}
	}

	@Override
	public void disconnectFrom(IEgressObj obj)
	{
		// The same event split as connectTo, for removal.
		boolean connectorOrCorridor = obj instanceof IEgressConnector || obj instanceof EgressCorridor;

		removeTop(obj);

		if (connectorOrCorridor) // physically moved AND topology changed
		{
			changedEvt(connectorOrCorridor);
		}
		else // topology changed only
		{
			changedEvt(new Object[] {MerlinData.CONNECTION});
		}
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> results)
	{
		// Do nothing here
	}

	public SpeedModifier getSpeedModifier()
	{
		return d_speedModifier;
	}

	public void setSpeedModifier(SpeedModifier sm)
	{
		// Passes false, so neither the display cache nor the overlap cache is cleared; a speed
		// change affects neither.
		if (Objects.equals(d_speedModifier, sm)) return;
		d_speedModifier = sm;
		changedEvt(false);
	}

	@Override
	public Model getModel()
	{
		return d_geometry;
	}

	@Override
	public boolean isModelCached()
	{
		return true;
	}

	/**
	 * The given model is stored as is, not cloned, so later edits by the caller reach this room.
	 */
	public void setModel(Model model)
	{
		d_geometry = model;
		markTopoDirty();
		changedEvt(true);
	}

	public boolean getModificationsAllowed()
	{
		return true;
	}

	/**
	 * Merges another room's faces into a copy of this one. Faces of each room are tagged with a
	 * temporary group, the models are merged, and every edge that borders faces of both tags is a
	 * shared edge. With no shared edge the method returns false and the room is unchanged.
	 * Otherwise shared edges in group 1 or GROUP_ROOM are reset to group 0, the temporary face
	 * tags are removed, and the merged model replaces this one.
	 */
	public boolean add(EgressRoom room)
	{
		Model thisModel = d_geometry.clone();
		Model roomModel = room.d_geometry.clone();

		// To perform the merge we use two groups.
		// Any edge of a face in 'this' will be in group GROUP_THIS.
		// Any edge of a face from 'room' will be in group GROUP_ROOM.
		// Both groups from a single face are possible for shared edges.
		int GROUP_THIS = Integer.MAX_VALUE;
		int GROUP_ROOM = Integer.MAX_VALUE - 1;
		for (Face face : roomModel.getFaces())
		{
			face.addGroup(GROUP_ROOM);
		}
		for (Face face : thisModel.getFaces())
		{
			face.addGroup(GROUP_THIS);
		}

		thisModel.merge(roomModel);

		List<Edge> edgesToRelease = new ArrayList<>();
		// Shared edges connect to faces of both group GROUP_THIS and group GROUP_ROOM.
		for (Edge edge : thisModel.getEdges())
		{
			// Is this a phantom rotation edge?
			if (edge.faces.size() <= 1) continue;

			boolean thisFound = false;
			boolean roomFound = false;
			for (Face face : edge.faces)
			{
				if (face.partOfGroup(GROUP_THIS)) thisFound = true;
				if (face.partOfGroup(GROUP_ROOM)) roomFound = true;
			}
			if (!thisFound || !roomFound)
			{
				// Not shared.  Keep it around.
				continue;
			}

			// Shared edge
			edgesToRelease.add(edge);
		}

		// Rooms that only overlap or lie apart, with no common edge, are not merged.
		if (edgesToRelease.isEmpty())
		{
			return false;
		}

		int[] gg = new int[] {0};
		for (Edge edge : edgesToRelease)
		{
			if (!edge.partOfGroup(1)
					&& !edge.partOfGroup(GROUP_ROOM))
			{
				// Not part of room edges, connecting to room.
				// Leave as is.
				continue;
			}
			// Every reset edge gets the same one-element array instance, {0}.
			edge.groups = gg;
		}

		// The temporary tags must be removed before the model is kept, or later group lookups
		// would see them.
		int[] grp = new int[] {GROUP_THIS, GROUP_ROOM};
		for (Face face : thisModel.getFaces())
		{
			face.removeGroups(grp);
		}

		d_geometry = thisModel;

		// Pauses updates so the topology and geometry events arrive as one batch.
		pauseUpdates();
		markTopoDirty();
		changedEvt(true);
		resumeUpdates();

		return true;
	}

	public boolean sub(EgressRoom room)
	{
		// Face-based subtraction: only the faces merged in from the other room are deleted.
		return subtract(room.getModel(), false);
	}

	/**
	 * Volume-based subtraction: also deletes this room's faces whose interior point lies inside m,
	 * or that have no interior point.
	 */
	public boolean subVolume(Model m)
	{
		return subtract(m, true);
	}

	/**
	 * Faces carrying GROUP_SUB came from the merged-in model and are always deleted. In volume
	 * mode, a face of this room is deleted if it has no interior point or that point is contained
	 * in model2.
	 */
	private static boolean delFace(Model thisModel, Model model2, Face face, boolean useVolume)
	{
		if (face.partOfGroup(GROUP_SUB))
		{
			// Face of model 2, so delete it.
			return true;
		}
		else if (useVolume)
		{
			Point3d pt = thisModel.findPointInFace(face);
			return pt == null || model2.contains(pt);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Builds the same merged model as subtract, but only reports the faces without changing the
	 * room.
	 */
	public List<Face> haveCommonFaces(Model model2, boolean useVolume)
	{
		Model model2Orig = model2.clone();
		Model model2New = model2Orig;

		// We need to mark all the faces of model2 as being part of a group.
		// A generic group index is used.
		int group = GROUP_SUB;
		int[] grp = new int[] {group};

		for (Face face : model2New.getFaces())
		{
			face.groups = grp;
		}

		Model thisModel = d_geometry.clone();

		// Add to this, to create one model.
		thisModel.merge(model2New);

		List<Face> toDel = new ArrayList<>();
		return haveCommonFaces(thisModel, model2New, useVolume, toDel);
	}

	/**
	 * Adds every face to delete to toDel, and returns only those deleted faces that are also in
	 * group 0.
	 */
	private List<Face> haveCommonFaces(Model model1, Model model2, boolean useVolume, List<Face> toDel)
	{
		List<Face> ret = new ArrayList<>();

		for (Face face : model1.getFaces())
		{
			if (!delFace(model1, model2, face, useVolume)) continue;
			toDel.add(face);
			if (face.partOfGroup(0)) ret.add(face);
		}
		return ret;
	}

	/**
	 * Tags a copy of model2 with GROUP_SUB, merges it into a copy of this model, and deletes the
	 * faces chosen by delFace. The untagged model2 serves as the containment test in volume mode.
	 * The method returns false and leaves the room unchanged when none of the deleted faces is in
	 * group 0.
	 */
	public boolean subtract(Model model2, boolean useVolume)
	{
		Model model2Orig = model2.clone();
		Model model2New = model2Orig;

		// We need to mark all the faces of model2 as being part of a group.
		// A generic group index is used.
		int group = GROUP_SUB;
		int[] grp = new int[] {group};

		for (Face face : model2New.getFaces())
		{
			face.groups = grp;
		}

		Model thisModel = d_geometry.clone();

		// Add to this, to create one model.
		thisModel.merge(model2New);

		List<Face> toDel = new ArrayList<>();
		List<Face> ret = haveCommonFaces(thisModel, model2, useVolume, toDel);
		if (ret.isEmpty()) return false;

		// Delete the faces of model2 and the faces of 'this' that lie inside model2.
		for (Face face : toDel)
		{
			thisModel.deleteFace(face, true, true);
		}

		// After deletion, each edge with a single face that is not internal to that face is on the
		// new outer boundary and is put in group 1.
		grp = new int[] {1};

		for (Edge edge : thisModel.getEdges())
		{
			if (edge.faces.size() == 1 && !edge.faces.get(0).isInternalEdge(edge))
			{
				edge.groups = grp;
			}
		}

		// The new model is swapped in only inside the paused block, together with its events.
		pauseUpdates();
		d_geometry = thisModel;
		markTopoDirty();
		changedEvt(true);
		resumeUpdates();

		return true;
	}

	/**
	 * Temporary group that marks added or merged geometry. Every method that sets it either
	 * deletes the tagged items or replaces the tag before the model is kept.
	 */
	private static final int GROUP_SUB = Integer.MAX_VALUE;

	private static LineSeg3D toLineSeg3D(LineSeg seg)
	{
		return new LineSeg3D(seg.p1, seg.p2);
	}

	/**
	 * Collects the segments where enabled or disabled doors and corridors attach to this room,
	 * with endpoints passed through Util3D.round so that door edges and model edges that differ
	 * only by tiny float error compare equal. The predicate accepts a linear edge whose vertex
	 * locations or curve endpoints match a collected segment. It rejects every edge when nothing
	 * is attached.
	 */
	public Predicate<Edge> getInUseEdgeFilter()
	{
		Set<LineSeg3D> inUseEdges = new LinkedHashSet<>();
		BiFunction<Point3d, Point3d, LineSeg3D> roundSeg = (p1, p2) -> new LineSeg3D(Util3D.round(p1, 9), Util3D.round(p2, 9));
		Consumer<LineSeg3D> addSeg = seg -> inUseEdges.add(roundSeg.apply(seg.p1, seg.p2));

		for (EgressDoor door : theUtil.filter(getDoors(), EgressDoor.class))
		{
			if (door.getRoom1() == this) addSeg.accept(door.getEdge1());
			if (door.getRoom2() == this) addSeg.accept(door.getEdge2());
		}

		for (EgressCorridor corridor : getCorridors())
		{
			EgressCorridor$DoorInfo door1 = corridor.getDoor1();
			EgressCorridor$DoorInfo door2 = corridor.getDoor2();
			if (door1.getRoom() == this) addSeg.accept(toLineSeg3D(door1.getEdge()));
			if (door2.getRoom() == this) addSeg.accept(toLineSeg3D(door2.getEdge()));
		}

		if (inUseEdges.isEmpty()) return Predicates.alwaysFalse();
		else
			return new Predicate<Edge>()
			{
				@Override
				public boolean test(Edge edge)
				{
					if (!edge.curve.isLinear()) return false;
					return inUseEdges.contains(roundSeg.apply(edge.v1.loc, edge.v2.loc)) ||
							inUseEdges.contains(roundSeg.apply(edge.curve.get(0), edge.curve.get(1)));
				}
			};
	}

	public Model cleanup(Model m)
	{
		// The filter comes from the current connections, so topology should be up to date first;
		// the static cleanup below calls updateTopology before cleaning.
		return RoomUtil.cleanup(m, RoomUtil.CLEANUP_ALL, getInUseEdgeFilter());
	}

	public void cleanupModel()
	{
		setModel(cleanup(getModel()));
	}


	public static void cleanup(MerlinData mdata, Collection<? extends EgressRoom> rooms)
	{
		if (rooms.isEmpty()) return;
		// Updates topology first so every room's in-use edge filter reflects current door and
		// corridor connections.
		mdata.updateTopology();
		rooms.forEach(r -> r.cleanupModel());
	}

	@Override
	public boolean isWalkable(Point3d pt)
	{
		// A point is walkable exactly when it lies on some face of the model.
		return d_geometry.findFace(pt) != null;
	}

	/**
	 * Number of rooms should increase by one for each cut.  The list contains only this room if no cut was made.
	 *
	 * @return EgressRoom objects that have been split if the boundary splits the room.
	 */
	public List<EgressRoom> addBoundary(Collection<? extends ICurve> curves, double tolerance)
	{
		// The curves are inserted into this model as edges tagged GROUP_SUB. New edges that border
		// no face are deleted. New edges that border faces become group 1, which drops the
		// temporary tag. separate then splits the room along the cuts.
		int group = GROUP_SUB;
		d_geometry.addEdges(group, toParms(curves, tolerance));

		// Remove any edges that don't separate faces (i.e. the cutting edges.)
		List<Edge> edgesToDel = new ArrayList<>();
		int groupToUse = 1;
		int[] grp = new int[] {groupToUse};
		for (Edge edge : d_geometry.getEdges())
		{
			boolean isNew = edge.partOfGroup(group);
			if (isNew && edge.faces.isEmpty()) edgesToDel.add(edge);
			else if (isNew) edge.groups = grp;
		}

		for (Edge edge : edgesToDel) d_geometry.deleteEdge(edge, true);

		markTopoDirty();
		changedEvt(true);
		return separate();
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getRoomGeom());
	}

	/**
	 * @return a new EgressModelGeom object.
	 */
	public EgressModelGeom getRoomGeom()
	{
		return getGeom(true);
	}

	public EgressModelGeom getGeom(boolean drawAllFaces)
	{
		// Uses the in-use edge filter from current connections and the boundary edge filter; flag
		// bit 2 is added when modifications are allowed, which this class always reports.
		Predicate<Face> faceFilter = drawAllFaces ? Filters.acceptAll(Face.class) : getFaceFilter();

		int flags = 1;
		if (getModificationsAllowed()) flags |= 2;

		return new EgressModelGeom(d_geometry, getInUseEdgeFilter(), faceFilter, getBoundaryEdgeFilter(), flags);
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		setGeom(node.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom)
	{
		// Any geometry other than EgressModelGeom is ignored without an event; an accepted model
		// is stored without cloning.
		if (!(geom instanceof EgressModelGeom)) return;

		EgressModelGeom model = (EgressModelGeom)geom;
		d_geometry = model.model;
		markTopoDirty();
		changedEvt(true);
	}

	private IPrimProps getFaceProps(IMerlinDispProps props)
	{
		return props.getFaceProps(this, IMerlinDispProps$EgressType.ROOM, d_material, getColor(), getOpacity());
	}

	private IPrimProps getBoundaryProps(IMerlinDispProps props)
	{
		return props.getEdgeProps(this, IMerlinDispProps$EgressType.BOUNDARY, null, getOpacity());
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Non-Merlin display properties get an empty result. The display model is read from the
		// soft cache, or rebuilt by cloning the room model and inserting the shared edges of
		// enabled doors and corridors. Those inserted edges are first tagged GROUP_SUB and then
		// moved to group 0.
		if (!(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		IMerlinDispProps merlinProps = (IMerlinDispProps)props;

		Model model = null;
		if (d_displayGeom != null) model = d_displayGeom.get();
		if (model == null)
		{
			model = d_geometry.clone();

			// Add rotation edge(s) for each shared edge between this room and a door/corridor.
			List<LineSeg3D> segs = new ArrayList<>();
			for (IEgressConnector conn : getDoors(true))
			{
				segs.addAll((Collection<? extends LineSeg3D>) conn.getSharedEdges(this));
			}
			for (EgressCorridor corr : getCorridors(true))
			{
				segs.addAll((Collection<? extends LineSeg3D>) corr.getSharedEdges(this));
			}
			if (!segs.isEmpty())
			{
				model.addEdges(GROUP_SUB, segs);

				int[] gg = new int[] {0};
				for (Edge e : model.getEdges())
				{
					if (e.partOfGroup(GROUP_SUB)) e.groups = gg;
				}
			}

			d_displayGeom = new SoftReference<>(model);
		}

		int flags = 5;
		if (getModificationsAllowed()) flags |= 2;

		// In-use edges are all rejected here, unlike getGeom, which filters them by connection.
		EgressModelGeom emodel = new EgressModelGeom(model, Filters.rejectAll(Edge.class), getFaceFilter(),
				getBoundaryEdgeFilter(), flags);

		// The face and boundary counts size the two property blocks, which are added face block
		// first, then boundary block.
		int nFace = emodel.getNumPrims(1);
		int nBndry = emodel.getNumPrims(2);

		IPrimProps fprops = getFaceProps(merlinProps);
		IPrimProps bprops = getBoundaryProps(merlinProps);

		PropsBuilder pb = new PropsBuilder();
		pb.add(fprops, nFace);
		pb.add(bprops, nBndry);
		IPropsSrc pprops = pb.finalizeProps();

		IGeomNode node = GeomUtil.finalizeTexCoords(GeomNodeUtil.newNode(emodel), pprops);
		return new DisplayGeom(node, pprops);
	}

	/**
	 * Subclasses may override this method, specifying a filter for which faces to draw.
	 */
	protected Predicate<Face> getFaceFilter()
	{
		return Filters.acceptAll();
	}

	@Override
	public void getInfernoGeom(final List<InfernoGeom> geoms, IMerlinDispProps props)
	{
		// Take the union of this room and any rooms connected by enabled doors/docks.
		final ArrayList<EgressRoom> eroomsToMerge = new ArrayList<>(1);
		// Builds the exported geometry on a full clone so this room is untouched. Blockages are
		// intersected against the clone's model first. Each enabled door may supply an extra room:
		// the two rooms are subtracted from each other so they do not overlap, then the extra room
		// is merged into the clone. Cleanup follows, and the blockage ids from the intersection
		// are paired with the cleaned model.
		final EgressRoom eroom = clone();

		final RoomBlockageInfo isect = intersectBlockages(eroom.d_geometry, getTop(EgressBlockage.class));

		for (IEgressConnector conn : getDoors())
		{
			if (!conn.isEnabled()) continue; // form of filtering

			EgressRoom eroomOther = conn.getExtraGeom(this);
			if (eroomOther != null) eroomsToMerge.add(eroomOther);
		}

		for (EgressRoom eroomOther : eroomsToMerge)
		{
			eroom.sub(eroomOther); // geometrically process so they do not overlap
			// Uses this room's own model, which the loop does not modify, not the clone's.
			eroomOther.sub(this); // geometrically process so they do not overlap
			eroom.add(eroomOther); // merge the geometry
		}

		// Run cleanup!
		Model mdl = eroom.getModel();
		mdl = RoomUtil.cleanup(mdl, DEFAULT_CLEANUP_OPTIONS, Predicates.alwaysTrue(), true);
		eroom.setModel(mdl);
		RoomBlockageInfo blkgInfo = new RoomBlockageInfo(isect.blkgIdMap, mdl);

		EgressModelGeom egeom = eroom.getGeom(true);

		// The open and boundary entries share one EgressModelGeom and differ only in type and
		// properties.
		geoms.add(new InfernoGeom(this, InfernoType.OPEN, egeom, getFaceProps(props)));

		geoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, egeom, getBoundaryProps(props)));

		// Add blockages
		for (Map.Entry<EgressBlockage, Integer> entry : blkgInfo.blkgIdMap.entrySet())
		{
			entry.getKey().getInfernoGeom(geoms::add, props, this, blkgInfo);
		}
	}

	/**
	 * Pairs a model with the face group id assigned to each blockage within it.
	 */
	public static class RoomBlockageInfo implements Serializable
	{
		@Serial
		private static final long serialVersionUID = 1L;

		public final Model model;
		public final Map<EgressBlockage, Integer> blkgIdMap;

		public RoomBlockageInfo(Map<EgressBlockage, Integer> blkgIdMap, Model model)
		{
			this.blkgIdMap = blkgIdMap;
			this.model = model;
		}

		public int getFaceId(EgressBlockage blkg)
		{
			// Returns -1 for a blockage that has no group in this model.
			return blkgIdMap.getOrDefault(blkg, -1);
		}

		public Collection<Face> getFaces(EgressBlockage blkg)
		{
			Integer i = blkgIdMap.get(blkg);
			if (i == null) return Collections.emptyList();
			// Returns the faces of the blockage's group, or an empty list when the blockage has no
			// group.
			return model.getFaces(i);
		}
	}


	/**
	 * Separate rooms connected by edges that are at the same location.  The biggest room is element 0 of the
	 * return list.
	 *
	 * @return A list of the room(s) represented by this room.  Note that doors are not checked, i.e. if 2 rooms
	 *   connect through a door then they are considered separate.
	 */
	public List<EgressRoom> separate()
	{
		// With zero or one piece, this room itself is returned, not a copy.
		List<Model> models = RoomUtil.separate(d_geometry);
		if (models.size() <= 1) return Arrays.asList(this);

		// Copy properties
		List<EgressRoom> ret = new ArrayList<>(models.size());
		for (Model m : models)
		{
			// Starts from a shallow clone, which keeps capacity, speed modifier and material, and
			// then gives it its own piece of the model.
			EgressRoom eroom = clone(false, false, null);
			eroom.d_geometry = m;
			eroom.setVisible(isVisible());
			eroom.setColor(getColor());
			eroom.setOpacity(getOpacity());
			eroom.setPredefinedOccTags(getPredefinedOccTags());
			eroom.setCustomOccTags(getCustomOccTags());

			ret.add(eroom);
		}

		// Move the biggest room to element 0.
		int idx = getBiggestRoom(ret);
		EgressRoom eroom = ret.get(idx);
		ret.remove(idx);
		ret.add(0, eroom);

		return ret;
	}

	private static int getBiggestRoom(List<EgressRoom> rooms)
	{
		// Starts below any real area, so the first room always wins the first comparison. Ties
		// keep the earlier index: for areas 5, 8 and 8 the result is index 1.
		UnitDouble biggest = new UnitDouble(-1, SIUS.unit(4));
		int idx = 0;
		for (int i = 0; i < rooms.size(); ++i)
		{
			UnitDouble area = rooms.get(i).getArea();
			if (area.compareTo(biggest) > 0)
			{
				biggest = area;
				idx = i;
			}
		}

		return idx;
	}

	public boolean overlapsSelf()
	{
		// Computed on first use after a reset, with the elapsed time printed to standard output
		// each time.
		if (d_overlapsSelf == null)
		{
			theTimer timer = new theTimer();
			d_overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
			double a = timer.curr();
			System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), a);
		}

		return d_overlapsSelf;
	}

	public Set<IEgressConnector> getDoors(boolean skipDisabled)
	{
		// Connectors that are not AEgressComp have no enabled flag to check and are always kept.
		if (skipDisabled)
			return theUtil.filter(getDoors(), conn -> !(conn instanceof AEgressComp) || ((AEgressComp)conn).isEnabled());
		return getDoors();
	}

	public Set<IEgressConnector> getDoors()
	{
		return getTop(IEgressConnector.class);
	}

	public Set<EgressCorridor> getCorridors(boolean skipDisabled)
	{
		if (skipDisabled)
			return theUtil.filter(getCorridors(), corr -> corr.isEnabled());
		return getCorridors();
	}

	public Set<EgressCorridor> getCorridors()
	{
		return getTop(EgressCorridor.class);
	}

	@Override
	public Set<EgressAgent> getOccupants()
	{
		return getTop(EgressAgent.class);
	}

	@Override
	public Set<GotoWaypoint> getWaypoints()
	{
		return getTop(GotoWaypoint.class);
	}

	private <T extends IEgressObj> Set<T> getTop(Class<T> cls)
	{
		// cls must be an exact key: a subtype of a key finds nothing here, while
		// getConnections(Class) handles broader classes. The result is a read-only view of the
		// live set, or an empty set when no object of that type is connected.
		assert(s_topTypesSet.contains(cls)); // T must be a type in s_topTypes
		final @SuppressWarnings("unchecked") Set<T> emptySet = Collections.EMPTY_SET;
		return Collections.unmodifiableSet((Set<T>) d_topology.getOrDefault(cls, (Set<IEgressObj>) emptySet));
	}

	@Override
	public <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> topclass)
	{
		// An exact key uses getTop. Otherwise every entry whose key is a subtype of topclass is
		// flattened together, so IEgressObj gathers all connections, while a class narrower than
		// every key matches nothing.
		if (s_topTypesSet.contains(topclass)) return getTop(topclass);

		return theUtil.flatMap(theUtil.filter(d_topology.entrySet(), e -> topclass.isAssignableFrom(e.getKey())),
				e -> e.getValue());
	}

	@Override
	public Occupancy getOccupancy()
	{
		return new Occupancy(this);
	}

	@Override
	public UnitDouble getArea()
	{
		// Sums the face areas; an empty model gives zero.
		double roomArea = 0;
		for (Face face : d_geometry.getFaces())
			roomArea += face.getArea();
		return new UnitDouble(roomArea, Geometry.AREA_UNIT);
	}

	public double getRoomArea()
	{
		// The raw number in Geometry.AREA_UNIT.
		return getArea().getRawValue();
	}

	public int subdivide(IFaceClassifier classifier, Collection<? extends ICurve> curves, double tolerance, int group)
			throws Exception
	{
		List<IParametric3D> parms = toParms(curves, tolerance);
		return subdivide(classifier, parms, group);
	}

	/**
	 * Each curve is flattened into a segment mesh at the given tolerance, and indices are read in
	 * pairs. For example, indices 0,1,1,2 give the segments v0–v1 and v1–v2.
	 */
	protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves, double tolerance)
	{
		List<IParametric3D> parms = new ArrayList<>(curves.size());
		for (ICurve curve : curves)
		{
			Mesh m = curve.getSegments(tolerance);
			for (int i = 0; i < m.indices.length; i += 2)
			{
				LineSeg3D seg = new LineSeg3D(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]);
				parms.add(seg);
			}
		}
		return parms;
	}

	/**
	 * @return the index of the subdivided region, or -1 if no faces were assigned to the region.
	 */
	public int subdivide(IFaceClassifier classifier, Collection<? extends IParametric3D> parms, int group) throws Exception
	{
		// Works on a clone. The new segments are added as edges tagged GROUP_SUB, and from each
		// face beside a new edge, findTouchingFaces gathers a connected region using pred, which
		// accepts only those new edges. The done set ensures each region is visited once. The
		// classifier decides whether a region joins the group. If no face joins, the method
		// returns -1 and the room is unchanged; otherwise the temporary edge tag is removed and
		// the model is installed through setGeom.
		int parmGroup = GROUP_SUB;
		@SuppressWarnings("unchecked") final Predicate<Edge> pred = (Predicate<Edge>)e -> e.partOfGroup(parmGroup);

		final Model model = d_geometry.clone();

		model.addEdges(parmGroup, parms);

		List<Edge> edges = new ArrayList<>(model.getGroup(parmGroup, false, true, false).edges);

		Set<Face> done = new LinkedIdentityHashSet<>();

		for (Edge edge : edges)
		{
			for (Face face : edge.faces)
			{
				if (done.contains(face)) continue;

				Set<Face> touching = GeomUtil.findTouchingFaces(face, pred, Predicates.alwaysFalse());

				done.addAll(touching);

				if (!classifier.test(model, touching)) continue;

				// Current set of faces should be entirely enclosed by current edge
				// i.e. both faces of the edge are a part of 'touching'
				// (or just one face if current edge is on the boundary of the room)

				int count = 0;
				for (Face f : edge.faces)
				{
					if (touching.contains(f)) ++count;
				}

				// If both faces of the edge are in one accepted region, the new edges do not split
				// it, so the boundary fails to enclose anything.
				if (count > 1)
				{
					throw new Exception(String.format(
							Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));
				}

				for (Face f : touching)
				{
					f.addGroup(group);
				}
			}
		}

		if (model.getGroup(group, true, false, false).faces.isEmpty())
		{
			return -1;
		}

		// Remove the artificial group from added edges
		int[] grp = new int[] {parmGroup};
		for (Edge edge : edges)
		{
			edge.removeGroups(grp);
		}

		setGeom(new EgressModelGeom(model));
		return group;
	}

	public IMaterial getMaterial()
	{
		return d_material;
	}

	public void setMaterial(IMaterial mat)
	{
		// Equal materials, including null and null, return early without an event.
		if (Objects.equals(d_material, mat)) return;
		d_material = mat;
		changedEvt();
	}

	@Override
	public PropertyDefs<? extends EgressRoom> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES.props();
	}

	@Override
	public Object getProperty(Object propType)
	{
		// OCC_COUNT is the number of connected agents. The material is wrapped in a one-element
		// array, and setProperty reads index 0 back.
		if (propType == AREA) return getArea();
		else if (propType == OCC_COUNT) return getOccupants().size();
		else if (propType == SPEED_MODIFIER) return getSpeedModifier();
		else if (propType == SpeedModifier.PROP_TYPE_FILTER) return ALLOWED_SPEED_MOD_TYPES;
		else if (propType == OCC_TAGS) return getOccTags();
		else if (propType == PREDEFINED_OCC_TAGS) return getPredefinedOccTags();
		else if (propType == REFUGE_AREA) return getRefugeArea();
		else if (propType == CUSTOM_OCC_TAGS) return getCustomOccTags();
		else if (propType == PROP_CAPACITY) return getCapacity();
		else if (propType == PROP_CAPACITY_ENABLED) return getCapacityEnabled();
		else if (propType == MerlinData.MATERIAL) return new IMaterial[] {getMaterial()};
		return super.getProperty(propType);
	}

	@Override
	public void setProperty(Object propType, Object val)
	{
		// Values are cast to the type each key expects, so a value of the wrong type throws
		// ClassCastException, and a null value for a boolean key throws on unboxing.
		if (propType == SPEED_MODIFIER) setSpeedModifier((SpeedModifier)val);
		else if (propType == PREDEFINED_OCC_TAGS) setPredefinedOccTags((Set<String>)val);
		else if (propType == REFUGE_AREA) setRefugeArea((boolean)val);
		else if (propType == CUSTOM_OCC_TAGS) setCustomOccTags((Set<Tag>)val);
		else if (propType == PROP_CAPACITY) setCapacity((IOccCount)val);
		else if (propType == PROP_CAPACITY_ENABLED) setCapacityEnabled((boolean) val);
		else if (propType == MerlinData.MATERIAL) setMaterial(((IMaterial[])val)[0]);
		else super.setProperty(propType, val);
	}

	@Override
	public IOccCount getCapacity()
	{
		return d_capacity;
	}

	@Override
	public void setCapacity(IOccCount capacity)
	{
		// Compares by reference, so an equal but distinct count object still replaces the old one
		// and fires an event.
		if (d_capacity != capacity)
		{
			d_capacity = capacity;
			changedEvt();
		}
	}

	@Override
	public boolean getCapacityEnabled()
	{
		return d_capacityEnabled;
	}

	@Override
	public void setCapacityEnabled(boolean capacityEnabled)
	{
		if (d_capacityEnabled != capacityEnabled)
		{
			d_capacityEnabled = capacityEnabled;
			changedEvt();
		}
	}

	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData mdata, Supplier<MerlinDepSnapshot> data)
	{
		// Gathers occupants, each connected component, the connections of each door and corridor
		// found recursively, and any ancestors in the dependency snapshot that are occurrence
		// sources. The result is a list, so an object reached in more than one way appears more
		// than once.
		Collection<AMerlinObj> ret = new ArrayList<>();
		ret.addAll(getOccupants());
		for (IEgressObj obj : getConnections())
		{
			if (obj instanceof IEgressComp) ret.add((AEgressComp)obj);
			if (obj instanceof EgressCorridor || obj instanceof EgressDoor) ret.addAll(((AEgressComp)obj).getConnObjectsForEnable(mdata, data));
		}
		ret.addAll(theUtil.filter(data.get().getAncestors(AMerlinObj.class, this), OccSourceObj.class));
		return ret;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> list)
	{
		// Adds the inherited dependencies, then the dependencies of this class's registered
		// properties.
		super.takeDepSnapshot(list);
		PROP_TYPES.takeDepSnapshot(this, list);
	}

	public RoomBlockageInfo intersectBlockages(Collection<? extends EgressBlockage> silhouettes)
	{
		// With no blockages, the room's own model is returned, not a copy; otherwise the
		// intersection runs on a clone.
		if (silhouettes.isEmpty()) return new RoomBlockageInfo(Collections.emptyMap(), d_geometry);

		return intersectBlockages(d_geometry.clone(), silhouettes);
	}

	private static RoomBlockageInfo intersectBlockages(Model model, Collection<? extends EgressBlockage> silhouettes)
	{
		// Intersects the room model with each blockage's search model and returns the resulting
		// model with each blockage's face group id.
		RoomObjectIsectInfo<EgressBlockage> isectInfo = GeomUtil.isectRoomWithObjects(model, silhouettes,
				EgressBlockage::getSearchModel);

		return new RoomBlockageInfo(isectInfo.objIdMap, isectInfo.model);
	}

	// Function object to be passed into subdivide()
	public interface IFaceClassifier
	{
		/**
		 * Receives the subdivide working model and one connected face region; returning true puts
		 * that region into the requested group.
		 */
		boolean test(Model model, Collection<Face> faces);
	}

}
