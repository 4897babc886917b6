/*
 * Writes the binary visualization stream of a simulation: a header that identifies the animated
 * objects whose set stays fixed, then one record per frame with the current state of every
 * animated object. Geometry is selected from the KB by flag in getGeom, and writeFrame combines
 * two paths. Objects that appear or disappear between frames are compared against the previous
 * frame by a tracker kept across calls, and are written as creation blocks through a separate
 * interleaved block writer. The per-frame state goes to the main stream, and its start position is
 * passed with the time to writeFrameIx. Every record is keyed by writeGeomId: an AnimType ordinal
 * followed by an id.
 */
package inferno.sim.output;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AppearanceMod;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.IAnimSrc;
import inferno.data2.Obscuration;
import inferno.data2.SpeedModifier;
import inferno.sim.CompositeCollections;
import inferno.sim.KB;
import inferno.sim.ObjectTracker;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Quat4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.Sphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Stores animation data needed for visualization
 */
public class GeomVisWriter extends AVisWriter implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Passed as the flags word to the base writer's header; 0 sets no bits.
     */
    private static final int    FLAGS                = 0; //no flags
    /**
     * Keeps the dynamic geometry from one writeFrame call to the next, so each call can work out
     * which objects are new and which are gone.
     */
    private final ObjectTracker<IAnimSrc, Void> d_geomTracker = new ObjectTracker<>();
    /**
     * Passed unchanged to the InterleavedBlockWriter constructor, which decides what the size
     * means.
     */
    private static final int    DEFAULT_DATA_BLOCK_SIZE = 2000;
    private final InterleavedBlockWriter  d_dataBlockWriter;

    public GeomVisWriter(String fname) throws FileNotFoundException
    {
        // Version.curr() is the last Version constant, so the ordinal written is currently 7.
        super(fname, Version.curr().ordinal(), FLAGS);  //can throw FileNotFoundException
        d_dataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_DATA_BLOCK_SIZE);
    }

    /**
     * Restores the data block writer after deserialization
     */
    private void readObject(java.io.ObjectInputStream s)
        throws java.io.IOException, ClassNotFoundException
    {
        s.defaultReadObject();
        // Must come after defaultReadObject, because d_dataBlockWriter is only restored by that
        // call.
        d_dataBlockWriter.deserialize();
    }

    /**
     * Header data lists the ids of the animated objects that are not dynamic.
     */
    @Override
    protected void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException
    {
        // Obscurations and placed attractors are returned by both getAnimatedObjs and
        // getDynamicGeom. They are the animated objects this dynamic set removes, so the header is
        // left with nodes, blockages, security cameras and animated geoms.
        final IdentityHashSet<Object> dynamicGeom = new IdentityHashSet<>(getDynamicGeom(kb));
        Collection<? extends IAnimSrc> headerGeoms = theUtil.filter(getAnimatedObjs(kb), Filters.reject(dynamicGeom, IAnimSrc.class));

        // Layout: an int count, then one id record per object, so a reader knows how many ids
        // follow.
        out.writeInt(headerGeoms.size());
        for(IAnimSrc s : headerGeoms)
            writeGeomId(out, s);
        // The block writer is set up only after the header is written, before any frame adds a
        // creation block.
        d_dataBlockWriter.init();
    }

    /**
     * True only when every bit of flag is set in flags. For example, flags=3 and flag=1 gives
     * 3&1=1, true; flags=2 and flag=1 gives 0, false.
     */
    private static boolean test(int flags, int flag) { return (flags&flag) == flag; }

    public static final int FILTER_ACCEPT_ANIMATED = 1;
    public static final int FILTER_ACCEPT_DYNAMIC  = 2;
    public static final int FILTER_ACCEPT_ALL      = (FILTER_ACCEPT_ANIMATED|FILTER_ACCEPT_DYNAMIC);

    /**
     * Collects the geometry selected by the given FILTER_ACCEPT_* flags.
     */
    public static Collection<? extends IAnimSrc> getGeom(KB kb, int flags)
    {
        // FILTER_ACCEPT_ALL sets both bits, so both booleans are true. Flags of 0 select nothing,
        // and the result groups an empty array.
        final boolean animated = test(flags, FILTER_ACCEPT_ANIMATED);
        final boolean dynamic  = test(flags, FILTER_ACCEPT_DYNAMIC);

        List<Collection<?>> acc = new ArrayList<>();
        if (animated)
        {
            //nodes with non-negative animation IDs are used in animations
            acc.add(theUtil.filter(kb.getNodes(), new Predicate<ANode>() {
                @Override public boolean test(ANode n) { return n.getAnimationId()>=0; }
            }));

            //blockages and security cameras are animated
            acc.add(kb.getBlockages());
            acc.add(theUtil.filter(kb.getCameras(), new Predicate<Camera>() {
                @Override public boolean test(Camera c) { return c.get(Camera.PROP_SECURITY).booleanValue(); }
            }));

            //animated geoms are animated (change visibility)
            acc.add(kb.getAnimatedGeoms().values());
        }
        //obscurations and placed attractors
        if (animated || dynamic)
        {
            // These two are added once even when both flags are set, so FILTER_ACCEPT_ALL does not
            // list them twice.
            acc.add(kb.getObscurations());
            // An attractor is kept only when its type is placed and it has a location, because
            // writeGeomFrame reads getLocation().p without a null check.
            acc.add(theUtil.filter(kb.getAllAttractors(), (AttractorSim s) -> s.type.isPlaced && s.getLocation()!=null));
        }
        //appearance mods are only written when they are added to or removed from the simulation
        if (dynamic)
            acc.add(kb.getAppearanceMods());
    
        return CompositeCollections.group(theUtil.toArray(acc, Collection.class));
    }
    
    /**
     * Gets all animated and dynamic geoms in the simulation.
     */
    public static Collection<? extends IAnimSrc> getAllObjs(KB kb)
    { return getGeom(kb, FILTER_ACCEPT_ALL); }

    /**
     * Gets all geoms whose state is written every frame
     */
    public static Collection<? extends IAnimSrc> getAnimatedObjs(KB kb)
    { return getGeom(kb, FILTER_ACCEPT_ANIMATED); }

    /**
     * Gets all geoms that can be added or removed during the simulation.
     */
    public static Collection<? extends IAnimSrc> getDynamicGeom(KB kb)
    { return getGeom(kb, FILTER_ACCEPT_DYNAMIC); }

    public void writeFrame(KB kb, double time)
    {
        DataOutputStream out = getStream();

        try {
            final ArrayList<IAnimSrc> added = new ArrayList<>();
            final ArrayList<IAnimSrc> removed = new ArrayList<>();
            // Gives the tracker the current dynamic geometry and two empty lists. Those lists are
            // then written as the added and removed entries for this frame.
            d_geomTracker.beginUpdate(getDynamicGeom(kb), added, removed);

            // Creation data goes to the block writer before this frame's state. A frame that adds
            // an object therefore has its description written ahead of any state for it.
            writeCreationData(time, added, removed);

            // The position is taken before the update, so writeFrameIx pairs the time with the
            // offset where this frame's record begins.
            long framePos = getPos();
            writeGeomUpdate(out, getAnimatedObjs(kb));
            writeFrameIx(time, framePos);

            // Runs only after both writes succeed. An IOException skips it; the exception is
            // printed and not rethrown, so the caller is not told the frame failed.
            d_geomTracker.endUpdate(removed);
        } catch(IOException e) { e.printStackTrace(); }
    }

    protected void writeCreationData(double time, Collection<? extends IAnimSrc> added, Collection<? extends IAnimSrc> removed) throws IOException
    {
        // A frame with no change writes no block at all.
        if (added.isEmpty() && removed.isEmpty())
            return;
        
        d_dataBlockWriter.beginWrite(); {
            DataOutputStream dout = new DataOutputStream(d_dataBlockWriter);
            long startPos = d_dataBlockWriter.getPos();

            // Block layout: a status byte, the time as a float, the added list, then the removed
            // list.
            dout.writeByte(0);                          //mark this block as incomplete
            dout.writeFloat((float)time);               //current time
            writeGeomsAdded(dout, added);
            writeGeomsRemoved(dout, removed);

            //go to start of the block and write that it has been properly initialized
            long endPos = d_dataBlockWriter.getPos();
            // Seeks back to the status byte and overwrites it with 1. A block whose write stopped
            // partway therefore still reads as incomplete.
            d_dataBlockWriter.setPos(startPos);
            dout.writeByte(1);
            
            //go back to the end of the block
            d_dataBlockWriter.setPos(endPos);
        } d_dataBlockWriter.endWrite();
    }


    /**
     * Each id record is an int AnimType ordinal followed by the object's id. The id is an int for
     * every type except ANIMATED_GEOM, whose resultsId is written as a long, so a reader must
     * branch on the type to know how many bytes follow. With assertions disabled, an unmatched
     * type writes nothing.
     */
    public static void writeGeomId(DataOutputStream out, IAnimSrc src) throws IOException
    {
        if (src instanceof ANode)
        {
            final ANode n = (ANode)src;
            // Doors and other nodes share the animation-id space but are told apart by type,
            // because writeGeomFrame writes a different payload for each.
            out.writeInt((n.isDoor() ? AnimType.DOOR : AnimType.XFORM).ordinal());
            out.writeInt(n.getAnimationId());
        }
        else if (src instanceof Blockage)
        {
            final Blockage b = (Blockage)src;
            out.writeInt(AnimType.BLOCKAGE.ordinal());
            out.writeInt(b.id);
        }
        else if (src instanceof Obscuration)
        {
            final Obscuration o = (Obscuration)src;
            out.writeInt(AnimType.OBSCURATION.ordinal());
            out.writeInt(o.id);
        }
        else if (src instanceof Camera)
        {
            final Camera c = (Camera)src;
            out.writeInt(AnimType.CAMERA.ordinal());
            out.writeInt(c.getId());
        }
        else if (src instanceof AppearanceMod)
        {
            final AppearanceMod m = (AppearanceMod)src;
            out.writeInt(AnimType.APPEARANCE_OP.ordinal());
            out.writeInt(m.getId());
        }
        else if (src instanceof AnimatedGeom)
        {
            final AnimatedGeom g = (AnimatedGeom)src;
            out.writeInt(AnimType.ANIMATED_GEOM.ordinal());
            out.writeLong(g.resultsId);
        }
        else if (src instanceof AttractorSim)
        {
            final AttractorSim a = (AttractorSim)src;
            out.writeInt(AnimType.ATTRACTOR.ordinal());
            out.writeInt(a.getId());
        }
        else
            assert(false) : "Unknown animation source: " + src.getClass().getSimpleName();
    }

    /**
     * Layout: an int count followed by that many frame records.
     */
    public static void writeGeomUpdate(DataOutputStream out, Collection<? extends IAnimSrc> geom) throws IOException
    {
        //write the current state of every animated object
        out.writeInt(geom.size());
        for(IAnimSrc src : geom)
            writeGeomFrame(out, src);
    }
    /**
     * Writes the id record, then a payload whose shape depends on the type. A reader must use the
     * type from the id to parse it. Types with no branch here, such as AppearanceMod, write only
     * the id.
     */
    protected static void writeGeomFrame(DataOutputStream out, IAnimSrc src) throws IOException
    {
        writeGeomId(out, src); //write down key
        
        if (src instanceof ANode)
        {
            final ANode n = (ANode)src;
            // A door writes one byte, 0 when physically closed and 1 otherwise. Other nodes write
            // an offset (3 floats) and a rotation (4 floats), 28 bytes in all.
            if (n.isDoor())
                out.writeByte(n.isPhysicallyClosed() ? 0 : 1);
            else
            {
                final Vector3d tr = n.getAnimOffset();
                final Quat4d  rot = n.getAnimRot();
                write(out, tr);
                write(out, rot);
            }
        }
        else if (src instanceof Blockage)
        {
            final Blockage b = (Blockage)src;
            SpeedModifier m = b.getSpeedModifier();
            // An inactive blockage writes SpeedModifier.IDENTITY in place of its own modifier, so
            // a viewer that reads only the current frame sees its effect switched off.
            if (!b.isActive())
                m = SpeedModifier.IDENTITY;
            out.writeByte((byte)m.type.ordinal());
            out.writeFloat((float)m.value);
        }
        else if (src instanceof Obscuration)
        {
            final Obscuration o = (Obscuration)src;
            out.writeByte(o.active ? 1 : 0);
            Color c = o.color;
            // Color channels are written as single bytes of 0–255. writeByte keeps only the low 8
            // bits, so a reader using signed bytes sees values above 127 as negative.
            out.writeByte(c.getRed());
            out.writeByte(c.getGreen());
            out.writeByte(c.getBlue());
            out.writeFloat((float)o.density);
        }
        else if (src instanceof Camera)
        {
            Camera c = (Camera)src;
            // Each camera property goes through the write overload that matches the type it
            // returns.
            write(out, c.get(Camera.PROP_LOC));
            write(out, c.get(Camera.PROP_REF));
            write(out, c.get(Camera.PROP_UP));
            out.writeFloat(c.get(Camera.PROP_ZOOM).floatValue());
            write(out, c.get(Camera.PROP_ZOOM_LOC));
        }
        else if (src instanceof AnimatedGeom)
        {
            final AnimatedGeom g = (AnimatedGeom)src;
            out.writeBoolean(g.isVisible());
        }
        else if (src instanceof AttractorSim)
        {
            final AttractorSim a = (AttractorSim)src;
            write(out, a.getLocation().p);
            out.writeFloat((float)a.getInfluence());
        }
    }


    /**
     * Each component is narrowed from double to a 4-byte float, so 3 components take 12 bytes.
     */
    private static void write(DataOutputStream out, Tuple3d tup) throws IOException
    {
        out.writeFloat((float)tup.x);
        out.writeFloat((float)tup.y);
        out.writeFloat((float)tup.z);
    }
    private static void write(DataOutputStream out, Tuple2d tup) throws IOException
    {
        out.writeFloat((float)tup.x);
        out.writeFloat((float)tup.y);
    }
    /**
     * Components are written in x, y, z, w order, 16 bytes.
     */
    private static void write(DataOutputStream out, Quat4d q) throws IOException
    {
        out.writeFloat((float)q.x);
        out.writeFloat((float)q.y);
        out.writeFloat((float)q.z);
        out.writeFloat((float)q.w);
    }


    /**
     * Layout: an int count followed by one description per added object. A description is the id
     * record, plus extra fields for obscurations, appearance mods and attractors only.
     */
    public static void writeGeomsAdded(DataOutputStream out, Collection<? extends IAnimSrc> added) throws IOException
    {
        out.writeInt(added.size());
        for(final IAnimSrc s : added)
            writeGeomDesc(out, s);
    }

    public static void writeGeomDesc(DataOutputStream out, IAnimSrc src) throws IOException
    {
        writeGeomId(out, src);
        if (src instanceof Obscuration)
            writeGeomDesc(out, (Obscuration)src);
        else if (src instanceof AppearanceMod)
            writeGeomDesc(out, (AppearanceMod)src);
        else if (src instanceof AttractorSim)
            writeGeomDesc(out, (AttractorSim)src);
    }
    private static void writeGeomDesc(DataOutputStream out, Obscuration o) throws IOException
    {
        // The floor name is written as UTF-16 chars, 2 bytes each, ending with a 0 char so a
        // reader can find its end.
        out.writeChars(o.floorName); out.writeChar(0);
        float[] tmpComps = new float[3];
        // Unlike the frame record's 0–255 bytes, the description stores the color as three floats
        // from getColorComponents, each in the range 0 to 1.
        o.color.getColorComponents(tmpComps);
        out.writeFloat(tmpComps[0]);
        out.writeFloat(tmpComps[1]);
        out.writeFloat(tmpComps[2]);
        out.writeFloat((float)o.density);
    }
    private static void writeGeomDesc(DataOutputStream out, AppearanceMod o) throws IOException
    {
        out.writeInt(o.type.ordinal());
        if (o.region instanceof Sphere)
        {
            final Sphere s = (Sphere)o.region;
            // The int after the type is a shape tag: 0 is followed by a centre and a radius, while
            // -1 is followed by nothing.
            out.writeInt(0); //sphere representation
            write(out, s.center);
            out.writeFloat((float)s.radius);
        }
        else
            out.writeInt(-1); //unknown representation
    }
    private static void writeGeomDesc(DataOutputStream out, AttractorSim o) throws IOException
    {
        // The root id is an int and the results id a long, 12 bytes in all.
        out.writeInt(o.getRootId());
        out.writeLong(o.getResultsId());
    }

    public static void writeGeomsRemoved(DataOutputStream out, Collection<? extends IAnimSrc> removed) throws IOException
    {
        // Removed objects are written as id records only, since a reader needs just enough to
        // match them against earlier additions.
        out.writeInt(removed.size());
        for(final IAnimSrc s : removed)
            writeGeomId(out, s);
    }

    /**
     * Kinds of animated objects, written by ordinal.
     */
    enum AnimType
    {
        /**
         * Constants are written by ordinal. Inserting or reordering them changes the meaning of
         * existing files, so new kinds belong at the end.
         */
        XFORM,
        DOOR,
        BLOCKAGE,
        OBSCURATION,
        CAMERA,
        APPEARANCE_OP,
        ANIMATED_GEOM,
        ATTRACTOR
        ;
    }

    /**
     * Versions representing formats of this data type.
     */
    enum Version
    {
        /**
         * curr() returns the last constant, so adding a constant here changes the version number
         * written in every new file's header.
         */
        V0, V1, V2, V3, V4, V5, V6, V7;  //last entry is the current version

        public static Version curr()
        { return values()[values().length-1]; }  //get last version
    }
}
