/*
 * Base for an agent's natively mirrored display. Subclasses supply location, colours, profile,
 * seeds and display type, and writeNativeData writes them to an INativeStream in a fixed sequence.
 * The profile is sampled with the seeds to get the initial orientation, cylinder size, avatars and
 * idle animations. Two shapes are derived from it: a wireframe shape (a cylinder, or a vehicle
 * polygon), which is always written, and an optional realistic avatar shape with a flag.
 * setVisible sends visibility changes straight to the native object through a method call, while
 * update marks the whole native record dirty.
 */
package merlin.mv.displays;

import inferno.data2.CommonAnimTags;
import inferno.sim.OccTracker$CylShape;
import inferno.sim.OccTracker$ITrackerShape;
import inferno.sim.OccTracker$PolyShape;
import inferno.sim.OccTracker$RealisticShape;
import inferno.sim.output.OccVisWriter;

import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public abstract class AAgentDisplay extends ANativelyMirrored implements IMerlinDisplay, IDisplayable
{
    /** Generated UID */
    private static final long       serialVersionUID        = 2854184482722444176L;

    /**
     * Method index that setVisible passes to Native.manager.execMethod.
     */
    private static final int        method_setVisible       = 0;

    protected abstract Point3d getLocation();

    protected abstract boolean isTestAgent();
    protected abstract Point3f getColor();
    protected abstract Point3f getGroupColor();
    protected abstract Point3f getGroupTemplateColor();
    protected abstract Point3f getBehaviorColor();

    protected abstract OccProfile getProfile();
    protected abstract long getProfileSeed();
    protected abstract long getOrientSeed();

    protected abstract AgentDisplayType getDisplayType();

    /** Native data fields */
    private boolean                 d_visible   = true;

    //--------------------------------------------------------------
    // IMerlinDisplay
    //--------------------------------------------------------------

    @Override
    public Class<?> resolveNativeClass()
    {
        // Every subclass resolves to this one abstract class on the native side.
        return AAgentDisplay.class;
    }

    @Override
    public IDisplayable[] getDisplayObjs()
    {
        return new IDisplayable[] { this };
    }

    private static void writef(INativeStream o, Tuple3d t)
    {
        // Positions are narrowed from double to three floats.
        o.writeFloats(new float[] { (float) t.x, (float) t.y, (float) t.z });
    }

    /**
     * @return Agent avatar profile (null without profile) 
     */
    private static IAvatar getHumanAvatar(OccProfile profile, long profileSeed)
    {
        // The avatar is sampled with the profile seed and an orient seed fixed at 0.
        IAvatar avatar = profile == null
            ? null
            : profile.toOccValue(OccProfile.PROP_OCCMODEL, profileSeed, 0);
        
        return avatar;
    }

    /**
     * @return Vehicle avatar (from shape property, null for no shape)
     */
    private static IAvatar getVehicleAvatar(VehicleShape shape)
    {
        return shape == VehicleShape.NONE
            ? null 
            : shape.getProperty(VehicleShape.PROP_MODEL);
    }

    /**
     * With uprightSample true, returns the realistic avatar shape or null. With false, returns a
     * cylinder or polygon shape. The boolean is true only for a human resource avatar, for a null
     * shape with a HUMAN display type, or for the cylinder.
     */
    private static Pair<OccTracker$ITrackerShape,Boolean> getDisplayShape(OccProfile profile, long profileSeed, long orientSeed, AgentDisplayType dispType, VehicleShape shape, boolean uprightSample)
    {
        final boolean isHuman = dispType == AgentDisplayType.HUMAN;

        if (uprightSample)
        {
            if (isHuman)
            {
                IAvatar humanAvatar = getHumanAvatar(profile, profileSeed);
                if (humanAvatar instanceof ResourceAvatar)
                {
                    Point3d offset = GeomConstants.PNT3D_ORIGIN;
                    // With a vehicle shape, the human avatar is placed at that shape's
                    // PROP_OCCAVATAR_OFFSET rather than at the origin.
                    if (shape != null)
                        offset = shape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET).getPoint3dValue(Geometry.LENGTH_UNIT);
                    return new Pair<>(new OccTracker$RealisticShape(((ResourceAvatar)humanAvatar).path, offset, true), true);
                }
            }
            // A human whose avatar is not a ResourceAvatar also ends up here.
            if (shape != null)
            {
                IAvatar vehicleAvatar = getVehicleAvatar(shape);
                if (vehicleAvatar instanceof ResourceAvatar)
                    return new Pair<>(new OccTracker$RealisticShape(((ResourceAvatar)vehicleAvatar).path, GeomConstants.PNT3D_ORIGIN, false), false);
                else
                    return new Pair<>(null, false);
            }
            else
            {
                return new Pair<>(null, isHuman);
            }
        }
        else
        {
            UnitDouble diameter, height;
            if (shape == null)
            {
                // Without a profile, the cylinder has zero size.
                if (profile == null)
                    diameter = height = new UnitDouble(0, SI.METER);
                else
                {
                    diameter = profile.toOccValue(OccProfile.PROP_DIAMETER, profileSeed, orientSeed);
                    height = profile.toOccValue(OccProfile.PROP_HEIGHT, profileSeed, orientSeed);
                }

                // The diameter is halved to a radius, so a 0.6 m diameter gives 0.3.
                return new Pair<>(new OccTracker$CylShape(diameter.get(Geometry.LENGTH_UNIT) * 0.5, height.get(Geometry.LENGTH_UNIT)), true);
            }
            else
            {
                height = shape.getProperty(VehicleShape.PROP_HEIGHT);
                // Built from the shape's height and its body points, with a false flag.
                return new Pair<>(new OccTracker$PolyShape(height.get(Geometry.LENGTH_UNIT), shape.getBodyPoints()), false);
            }
        }
    }

    private static void writef(INativeStream o, Quat4d q)
    {
        // Written in w, x, y, z order, each value narrowed to float.
        o.writeFloat((float)q.w);
        o.writeFloat((float)q.x);
        o.writeFloat((float)q.y);
        o.writeFloat((float)q.z);
    }

    /**
     * Computed once: the shortest rotation about +Z from OccVisWriter.OCC_ROT_REF to
     * OccProfile.INIT_ORIENT_REF, with a tolerance of 1e-9.
     */
    private static final Quat4d s_occOrientToInitOrient = Util3D.shortestArc(OccVisWriter.OCC_ROT_REF, OccProfile.INIT_ORIENT_REF, GeomConstants.VEC3D_ZPOS, 1e-9);

    private <SampleT, DistT> SampleT sampleValue(OccProfile profile, IProfilePropDist<SampleT,DistT> dist)
    {
        // Both seeds come from the subclass, so repeated writes sample the same values as long as
        // the seeds stay the same.
        return profile.toOccValue(dist, getProfileSeed(), getOrientSeed());
    }

    @Override
    public void writeNativeData(INativeStream o)
    {
        // DisplayNode visual data
        o.writeInt(getKey());
        // Visibility goes out as a one-element boolean array.
        o.writeBooleans(new boolean[] { d_visible });

        long profileSeed = getProfileSeed(), orientSeed = getOrientSeed();
        o.writeLong(profileSeed);
        o.writeBoolean(isTestAgent());
       
        AgentDisplayType dispType = getDisplayType(); // Get the display type early (it affects avatar / shape below)
        OccProfile profile = getProfile();
        // The parent profile is used only for the fourth colour below.
        OccProfile parentProfile = profile == null ? profile : profile.getProfParent();

        // Compute initial orientation (sampled)
        Quat4d initOrient = Util3D.toQuat(0, 0, 1, profile == null
            ? 0d
            : sampleValue(profile, OccProfile.PROP_INIT_ORIENT).getValue(Geometry.ANGLE_UNIT));
        // The sampled angle, in Geometry.ANGLE_UNIT, is a rotation about the Z axis; without a
        // profile it is 0. It is combined with the fixed reference rotation.
        initOrient = Util3D.concatenate(/*occRot=>initOrient*/s_occOrientToInitOrient, initOrient);

        // Agent visual data
        writef(o, getLocation());
        writef(o, initOrient);

        // Compute shapes
        VehicleShape shape = profile==null ? VehicleShape.NONE : profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        Pair<OccTracker$ITrackerShape,Boolean> result = getDisplayShape(profile, profileSeed, orientSeed, dispType, shape, true);
        // The upright result provides the optional realistic shape, its flag and the animation
        // choice. The second result is the wireframe shape, which the assert below expects to be
        // non-null.
        Pair<OccTracker$ITrackerShape,Boolean> result2 = getDisplayShape(profile, profileSeed, orientSeed, dispType, shape, false);

        assert result2.v1 != null;

        // VEHICLE display types always write false, whatever the upright flag is.
        o.writeBoolean((dispType == AgentDisplayType.VEHICLE ? false : result.v2));

        try
        {
            // Write wireframe shape (either occ. cylinder or vehicle)
            OccVisWriter.writeShape(o, result2.v1);
        }
        catch (IOException e)
        {
            // If an IOException occurs, it is printed and the rest of the record is still written.
            assert false;
            e.printStackTrace();
        }

        // The presence flag comes before the realistic shape, because the shape is written only
        // when it exists.
        o.writeBoolean(result.v1 != null);
        if (result.v1 != null)
        {
            try
            {
                OccVisWriter.writeShape(o, result.v1);
            }
            catch (IOException e)
            {
                assert false;
                e.printStackTrace();
            }
        }

        IAvatar humanAvatar = getHumanAvatar(profile, profileSeed);
        IAvatar vehicleAvatar = getVehicleAvatar(shape);

        // The flags combine three tests: whether this is a HUMAN display type, whether a human
        // avatar exists, and whether a vehicle avatar exists.
        o.writeInt(OccVisWriter.getVisFlags(dispType == AgentDisplayType.HUMAN, humanAvatar != null, vehicleAvatar != null));

        Point3f color = getColor();
        o.writeFloats(new float[] { color.x, color.y, color.z });

        // A null colour is replaced by the base colour, so exactly four triples always follow the
        // base colour. Example: a null group colour writes the base colour again.
        Consumer<Point3f> writeColor = c->
        {
            if (c != null)
                o.writeFloats(new float[] { c.x, c.y, c.z });
            else
                o.writeFloats(new float[] { color.x, color.y, color.z });
        };
        writeColor.accept(getGroupColor());
        writeColor.accept(getGroupTemplateColor());
        writeColor.accept(getBehaviorColor());
        writeColor.accept(parentProfile == null ? null : parentProfile.getProperty(OccProfile.PROP_COLOR));

        // The default is NO_ANIMATION. When the upright flag is true, a vehicle's non-empty
        // PROP_ANIM_TAGS are used first. Otherwise the profile's sampled idle animations are used,
        // or DEFAULT_UPRIGHT when there is no profile.
        Set<String> animTags = ((Supplier<Set<String>>)()->
        {
            Set<String> ret = CommonAnimTags.NO_ANIMATION.tags;

            if (result.v2)
            {
                if (shape != VehicleShape.NONE)
                {
                    ret = shape.getProperty(VehicleShape.PROP_ANIM_TAGS);
                    if (!ret.isEmpty())
                        return ret;
                }

                ret = profile != null ? sampleValue(profile, OccProfile.PROP_ANIMS_IDLE) : CommonAnimTags.DEFAULT_UPRIGHT.tags;
            }

            return ret;
        }).get();

        // The count is written first, then each tag.
        o.writeInt(animTags.size());
        animTags.stream().forEach((String s)->
        {
            o.writeString(s);
        });
    }

    @Override
    @Deprecated
    public void setSelected(boolean b)
    {
        // Selection is not supported for agents, and the assert flags any call.
        assert false;
    }

    @Override
    public void setVisible(boolean visible)
    {
        // The native call is made only on an actual change. The field is updated too, so the next
        // full write carries the new value.
        if (d_visible != visible)
        {
            d_visible = visible;
            Native.manager.execMethod(AAgentDisplay.class, this, method_setVisible, visible);
        }
    }

    @Override
    public void update()
    {
        // Marks the record for a complete rewrite through writeNativeData instead of a per-field
        // update.
        markNativeDirty();
    }
}
