/*
 * Holds a group of VehicleShape objects and refills it with two built-in shapes, a wheelchair and
 * a bed, through addDefault. The no-argument constructor adds them, reset always adds them, and
 * loadFrom adds them when the loaded list is empty. Nested groups are made with the named
 * constructor, and the filter accepts only VehicleShape and VehicleShapeComp elements.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TypeFilter;

/** A composite of vehicle shapes. */
public class VehicleShapeComp extends Composite<VehicleShape> {

    static final long serialVersionUID = 1;

    public VehicleShapeComp() {
        this(Intl.intl("Vehicle Shapes"));

        // The named constructor adds no defaults, so groups made by newGroup start empty.
        addDefault();
    }

    public VehicleShapeComp(String name) {
        super(name);
    }

    static private final Predicate<ICompElement> s_filter = new TypeFilter(VehicleShape.class, VehicleShapeComp.class);

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String group) {
        return new VehicleShapeComp(group);
    }

    /** Adds the default vehicle shapes. */
    public void addDefault() {
        // The wheelchair takes the rectangle and the single attached position declared as
        // wheelchair defaults in VehicleShape, and it does not allow sideways movement.
        VehicleShape proto = new VehicleShape();
        proto.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Wheelchair"));
        proto.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_WHEELCHAIR.defVal);
        proto.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR.defVal);
        proto.setProperty(VehicleShape.PROP_ANIM_TAGS, VehicleShape$AnimType.WHEELCHAIR.tags);
        proto.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/Wheelchair/Wheelchair.bea"));
        proto.setProperty(VehicleShape.PROP_ALLOW_LATERAL, false);
        add(proto);

        // A fresh VehicleShape is needed here so the bed is a separate entry. It takes the bed
        // rectangle with two attached positions, an occupant offset of -0.15 m in x and 0.9 m in
        // z, and sideways movement.
        proto = new VehicleShape();
        proto.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Bed"));
        proto.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_BED_TWO_NURSES.defVal);
        proto.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES.defVal);
        proto.setProperty(VehicleShape.PROP_ANIM_TAGS, VehicleShape$AnimType.BED.tags);
        proto.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/HospitalBed02/HospitalBed02.bea"));
        proto.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(-0.15, 0, 0.9, SI.METER));
        proto.setProperty(VehicleShape.PROP_ALLOW_LATERAL, true);
        add(proto);
    }

    /**
     * Special loadFrom method to add default vehicle if list loaded is empty.
     *
     * @param comp The composite to copy the settings from
     */
    public void loadFrom(VehicleShapeComp comp) {
        pauseUpdates();
        super.loadFrom(comp);
        // Only an empty result gets the defaults; a loaded list with at least one shape is kept as
        // it is.
        if (isEmpty()) {
            addDefault();
        }
        resumeUpdates();
    }

    @Override
    public void loadFrom(Composite<VehicleShape> comp) {
        // With assertions off, a composite of another type fails at the cast with a
        // ClassCastException instead.
        assert comp instanceof VehicleShapeComp;
        loadFrom((VehicleShapeComp) comp);
    }

    @Override
    public void reset() {
        pauseUpdates();
        super.reset();
        addDefault();
        resumeUpdates();
    }

    /*
     * (non-Javadoc)
     * @see merlin.data.ICompElement#getProperty(java.lang.Object)
     */
    @Override
    public Object getProperty(Object key) {
        // The key is compared by identity with PROP_NAME and answered with the composite's own
        // name.
        if (key == VehicleShape.PROP_NAME) {
            return getName();
        } else {
            return super.getProperty(key);
        }
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Vehicle Shape Group");
    }
}
