package merlin.data.egress.agents;

import inferno.geom.Inter;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * A shape that occupants can use as a vehicle.
 */
public class VehicleShape extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ISurrogate {

    private static final long serialVersionUID = -425533861258326633L;
    /**
     * Default geometry, filled in by the static block below. That block must stay above the one
     * that builds the PROP_* declarations, because static blocks run in source order and those
     * defaults read these fields. If the blocks were swapped, those defaults would be null.
     */
    private static Point3d[] pointsWheelchair;
    private static IPolygon polygonWheelchair;
    private static Point3d[] attachedAgentsPositionsWheelchair;
    private static Point3d[] pointsBed;
    private static IPolygon polygonBed;
    private static Point3d[] attachedAgentsPositionsBed;

    static {
        // w1 is the width along y and w2 the length along x passed to generateRectangle. For the
        // wheelchair this gives corners at (±0.66, ±0.38).
        double w1 = 0.76;
        double w2 = 1.32;

        double aw = 1.72;
        pointsWheelchair = generateRectangle(w2, w1);
        polygonWheelchair = new NGon(pointsWheelchair);
        // One attached occupant at the negative-x end. With aw = 1.72, nx = -(0.86 - 0.15) =
        // -0.71, which is 0.05 past the -0.66 edge.
        double nx = -(aw / 2.0 - 0.15);
        double ny = 0.0;
        double nz = 0.0;
        Point3d p1 = new Point3d(nx, ny, nz);
        attachedAgentsPositionsWheelchair = new Point3d[]{p1};

        w1 = 1.0;
        w2 = 2.15;
        // For the bed, the corners are at (±1.075, ±0.5). With aw = 2.75, the two attached
        // positions sit at x = ±1.225, which is 0.15 beyond each end.
        aw = w2 + 0.6;
        pointsBed = generateRectangle(w2, w1);
        polygonBed = new NGon(pointsBed);
        nx = -(aw / 2.0 - 0.15);
        ny = 0.0;
        nz = 0.0;
        p1 = new Point3d(nx, ny, nz);
        nx = aw / 2.0 - 0.15;
        Point3d p2 = new Point3d(nx, ny, nz);
        attachedAgentsPositionsBed = new Point3d[]{p1, p2};
    }

    /**
     * Stands for no vehicle shape.
     */
    public static final VehicleShape NONE = null;

    /**
     * Property declaration for the vehicle shape's name.
     */
    public static final DisplayProp<String> PROP_NAME;

    /**
     * Property declaration for the vehicle shape's description.
     */
    public static final DisplayProp<String> PROP_DESC;

    /**
     * Property declaration for the vehicle shape's height.
     */
    public static final DisplayProp<UnitDouble> PROP_HEIGHT;

    /**
     * Property declaration for the vehicle shape's animation type. Deprecated. Use PROP_ANIM_TAGS.
     */
    @Deprecated
    public static final IPropertySet.Prop<VehicleShape$AnimType> PROP_ANIM_TYPE;

    /**
     * Property declaration for the animation tags applied to occupants using this shape.
     */
    public static final DisplayProp<Set<String>> PROP_ANIM_TAGS;

    /**
     * Property declaration for the offset that is applied to the occupant's 3d model when using this shape.
     */
    public static final DisplayProp<UnitPoint3D> PROP_OCCAVATAR_OFFSET;

    /**
     * Property declaration for the vehicle shape's 3d model.
     */
    public static final DisplayProp<IAvatar> PROP_MODEL;

    /**
     * Property declaration for the vehicle shape wheelchair points.
     */
    public static final IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_WHEELCHAIR;

    /**
     * Property declaration for the vehicle shape wheelchair attached agent positions.
     */
    public static final IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR;

    /**
     * Property declaration for the vehicle shape bed points.
     */
    public static final IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_BED_TWO_NURSES;

    /**
     * Property declaration for the vehicle shape bed attached agent positions.
     */
    public static final IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES;

    /**
     * Property declaration for the vehicle shape's points.
     */
    public static final DisplayProp<IPolygon> PROP_POINTS;

    /**
     * Property declaration for the vehicle shape's attached agent positions.
     */
    public static final DisplayProp<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS;

    /**
     * Property declaration for the vehicle shape's pivot point.
     */
    public static final DisplayProp<Point3d> PROP_PIVOT;

    /**
     * Property declaration for allowing occupants to move laterally in order to avoid other occupants.
     */
    public static final DisplayProp<Boolean> PROP_ALLOW_LATERAL;

    /**
     * Property type declarations for the vehicle shape.
     */
    public static final PropertyDefs<VehicleShape> PROP_TYPES;

    /**
     * Display text for PROP_POINTS. It uses only loop 0 and drops z, giving text like "[(-0.66,
     * -0.38), (0.66, -0.38), ...]". A polygon with no points in loop 0 gives "[]".
     */
    private static String formatIPolygon(IPolygon poly) {
        if (poly.getNumLoops() < 0 || poly.getNumPoints(0) < 1) {
            return "[]";
        }
        String str = "[";
        for (int i = 0; i < poly.getNumPoints(0); ++i) {
            if (i > 0) {
                str += ", ";
            }
            Point3d p = poly.getPoint(0, i);
            Point2d p2 = new Point2d(p.x, p.y);
            str += p2.toString();
        }
        return str + "]";
    }

    static {
        PROP_NAME = DisplayProps.build("VehicleShape.NAME", "", Intl.intl("Name"), "").attrToProp();
        PROP_DESC = DisplayProps.build("VehicleShape.DESC", "", Intl.intl("Description"), "").attrMarkScenarioSupported().attrToProp();
        PROP_HEIGHT = DisplayProps.build("VehicleShape.HEIGHT", new UnitDouble(1.0, SI.METER), Intl.intl("Height"), "", 0).attrMarkScenarioSupported().attrToProp();
        // Kept so readObject can recognise the old key. It is not listed in PROP_TYPES, so it is
        // not offered as a property.
        PROP_ANIM_TYPE = new IPropertySet.Prop<>("VehicleShape.ANIM_TYPE", VehicleShape$AnimType.NORMAL);
        PROP_ANIM_TAGS = DisplayProps.buildGeneric("VehicleShape.ANIM_TAGS", Set.class, VehicleShape$AnimType.NORMAL.tags, Intl.intl("Occupant Animation"), Intl.intl("The animation applied to occupants using the shape.")).attrMarkScenarioSupported().attrToProp();

        PROP_OCCAVATAR_OFFSET = DisplayProps.build("VehicleShape.OCCAVATAR_OFFSET", UnitPoint3D.class, new UnitPoint3D(0.0, 0.0, 0.0, SI.METER), Intl.intl("Occupant Offset"), Intl.intl("The offset for the occupant's 3d model so it lines up with the shape's 3d model.")).attrMarkScenarioSupported().attrToProp();
        PROP_MODEL = DisplayProps.build("VehicleShape.MODEL", IAvatar.class, null, Intl.intl("3d Model"), "<html>" + Intl.intl("The 3d model that represents the shape. This is shown in addition to<br>the 3d model of the occupant using the shape.")).attrMarkScenarioSupported().attrToProp();

        PROP_POINTS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>("VehicleShape.POINTS_DEFAULT_WHEELCHAIR", polygonWheelchair);
        PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR", attachedAgentsPositionsWheelchair);

        PROP_POINTS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>("VehicleShape.POINTS_DEFAULT_BED_TWO_NURSES", polygonBed);
        PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR", attachedAgentsPositionsBed);
        // The defaults here are the same static polygon and array instances used by the
        // *_DEFAULT_WHEELCHAIR declarations. The point getters copy before transforming, which
        // keeps those shared defaults unchanged.
        PROP_POINTS = DisplayProps.build("VehicleShape.POINTS", IPolygon.class, polygonWheelchair, Intl.intl("Points"), "").attrMarkScenarioSupported().attrFormatValue(VehicleShape::formatIPolygon).attrToProp();
        PROP_ATTACHED_AGENTS_POSITIONS = DisplayProps.buildGeneric("VehicleShape.ATTACHED_AGENTS_POSITIONS", Point3d[].class, attachedAgentsPositionsWheelchair, Intl.intl("Positions of attached occupants"), "").attrMarkScenarioSupported().attrFormatValue(p -> Arrays.stream(p).map(x -> new Point2d(x.x, x.y).toString()).collect(Collectors.joining())).attrToProp();
        PROP_PIVOT = DisplayProps.build("VehicleShape.PIVOT", Point3d.class, new Point3d(0.0, 0.0, 0.0), Intl.intl("Pivot"), "").attrMarkScenarioSupported().attrToProp();

        PROP_ALLOW_LATERAL = DisplayProps.build("VehicleShape.ALLOW_LATERAL", Boolean.class, false, Intl.intl("Allow sideways movement"), "<html>" + Intl.intl("Whether occupants using this shape can move in a direction they<br>are not facing in order to avoid other occupants.")).attrMarkScenarioSupported().attrToProp();

        // Only the properties listed here are returned by getAllLocalProperties and getPropTypes.
        // PROP_ANIM_TYPE and the *_DEFAULT_* declarations are not listed.
        PROP_TYPES = new PropertyDefs<>(VehicleShape.class, List.of(),
                PROP_NAME,
                PROP_DESC,
                PROP_HEIGHT,
                PROP_MODEL,
                PROP_ANIM_TAGS,
                PROP_OCCAVATAR_OFFSET,
                PROP_POINTS,
                PROP_ATTACHED_AGENTS_POSITIONS,
                PROP_PIVOT,
                PROP_ALLOW_LATERAL,
                MerlinData.TAGS);
        TagsUtil.registerTagsDependency(PROP_TYPES);
    }

    /**
     * Old data may still hold PROP_ANIM_TYPE. After default deserialization it is replaced by that
     * type's tags and removed, so a loaded shape carries only PROP_ANIM_TAGS.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        if (d_props.isDefined(PROP_ANIM_TYPE)) {
            // convert the old animation type into its animation tags
            VehicleShape$AnimType animType = (VehicleShape$AnimType) d_props.get(PROP_ANIM_TYPE);
            d_props.set(PROP_ANIM_TAGS, animType.tags);
            d_props.remove(PROP_ANIM_TYPE);
        }
    }

    private PropertySet d_props;

    /**
     * Default constructor.
     */
    public VehicleShape() {
        d_props = new PropertySet();
    }

    @Override
    public String getName() {
        return getProperty(PROP_NAME);
    }

    @Override
    public void setName(String name) {
        setProperty(PROP_NAME, name);
    }

    @Override
    public PropertyDefs<VehicleShape> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        return PROP_TYPES.props();
    }

    /**
     * Keys that are not IPropertySet$Prop are ignored without any error.
     */
    @Override
    public <T> void setProperty(Object prop, T value) {
        if (prop instanceof IPropertySet.Prop) {
            setProperty((IPropertySet.Prop<T>) prop, value);
        }
    }

    /**
     * Fires changedEvt only when the value differs, and the comparison is null-safe. Arrays such
     * as Point3d[] compare by reference here, so a new array with equal contents still counts as a
     * change.
     */
    public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
        if (!Objects.equals(d_props.get(prop), value)) {
            d_props.set(prop, value);
            changedEvt(prop);
        }
    }

    @Override
    public Object getProperty(Object prop) {
        // Keys that are not IPropertySet$Prop return NOT_SUPPORTED rather than null.
        if (prop instanceof IPropertySet.Prop) {
            return getProperty((IPropertySet.Prop<?>) prop);
        }
        return NOT_SUPPORTED;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    @Override
    public VehicleShape clone() {
        // super.clone leaves d_props pointing at the original's set, so it is replaced with a
        // clone of that set.
        VehicleShape ret = (VehicleShape) super.clone();
        ret.d_props = (PropertySet) d_props.clone();
        return ret;
    }

    @Override
    public void restoreFrom(Object restoreObj) {
        // Anything that is not a VehicleShape is ignored. Otherwise this shape takes a copy of
        // restoreObj's PropertySet and fires a change that names no property.
        if (!(restoreObj instanceof VehicleShape)) {
            return;
        }

        final VehicleShape v = (VehicleShape) restoreObj;

        d_props = (PropertySet) v.d_props.clone();

        changedEvt();
    }

    @Override
    public Object getRestoreObj() {
        return this.clone();
    }

    /**
     * Get the body points of the shape offset by a point and rotated by an angle.
     *
     * @param offset offsets the shape by this point
     * @param angle  rotates the shape around the given point by this angle
     * @return the points of the shape
     */
    public Point3d[] getBodyPoints(Point3d offset, double angle) {
        // Points are rotated about the origin first and then shifted by offset. The shape
        // therefore turns about its own (0,0) and ends up placed at offset.
        Point3d[] p = PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
        return getPoints(offset, angle, p);
    }

    /**
     * Get the body points of the shape rotated by an angle.
     *
     * @param angle rotates the shape around the origin by this angle
     * @return the rotated points of the shape
     */
    public Point3d[] getBodyPoints(double angle) {
        Point3d[] obody = getBodyPoints();
        return getPoints(angle, obody);
    }

    /**
     * @return the body points of the shape
     */
    public Point3d[] getBodyPoints() {
        return PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
    }

    /**
     * Get the attached occupant positions of the shape offset by a point and rotated by an angle.
     *
     * @param offset offsets the shape by this point
     * @param angle  rotates the shape around the given point by this angle
     * @return the points of the shape
     */
    public Point3d[] getAttachedPositions(Point3d offset, double angle) {
        return getPoints(offset, angle, getProperty(PROP_ATTACHED_AGENTS_POSITIONS));
    }

    /**
     * Get the attached occupant positions of the shape rotated by an angle.
     *
     * @param angle rotates the positions around the origin by this angle
     * @return the rotated attached occupant positions
     */
    public Point3d[] getAttachedPositions(double angle) {
        return getPoints(angle, getProperty(PROP_ATTACHED_AGENTS_POSITIONS));
    }

    private static Point3d[] getPoints(Point3d offset, double angle, Point3d[] points) {
        // Adding offset in place is fine only because getPoints(angle, ...) returns fresh copies,
        // so the points stored in the properties stay untouched.
        Point3d[] np = getPoints(angle, points);
        for (int i = 0; i < np.length; ++i) {
            np[i].add(offset);
        }
        return np;
    }

    private static Point3d[] getPoints(double angle, Point3d[] points) {
        // Each point is copied before it is rotated about the origin. An empty array gives an
        // empty result.
        Point3d p = new Point3d(0, 0, 0);
        Point3d[] np = new Point3d[points.length];
        for (int i = 0; i < points.length; ++i) {
            np[i] = new Point3d(points[i]);
            Inter.rotateTuple2D(np[i], angle, p);
        }
        return np;
    }

    /**
     * Outline that covers both the body and the attached occupant positions, with both placed
     * using the same offset and angle.
     */
    public Point3d[] getOuterPoints(Point3d offset, double angle) {
        return VehicleBody.calcOuterPoints(getBodyPoints(offset, angle), Arrays.asList(getAttachedPositions(offset, angle)));
    }

    /**
     * Extrudes a footprint into 2n points. The first n are the same objects as in body, not
     * copies, and point i + n sits height above point i. A 4-corner rectangle gives 8 points, with
     * 4..7 above 0..3.
     */
    public static Point3d[] get3dPoints(Point3d[] body, double height) {
        Point3d[] np = new Point3d[body.length * 2];
        for (int i = 0; i < body.length; ++i) {
            np[i] = body[i];
            np[i + body.length] = new Point3d(body[i].x, body[i].y, body[i].z + height);
        }

        return np;
    }

    /**
     * Centred on the origin, with length along x and width along y. Corners run counter-clockwise
     * starting from (-length/2, -width/2).
     */
    private static Point3d[] generateRectangle(double length, double width) {
        Point3d[] points = new Point3d[4];
        int c = 0;
        points[c++] = new Point3d(-length / 2.0, -width / 2.0, 0);
        points[c++] = new Point3d(length / 2.0, -width / 2.0, 0);
        points[c++] = new Point3d(length / 2.0, width / 2.0, 0);
        points[c++] = new Point3d(-length / 2.0, width / 2.0, 0);
        return points;
    }

    /**
     * Uses only the body points and the name, the same fields surrogateEquals compares. Changing
     * the fields in one requires the same change in the other, or equal shapes could hash
     * differently.
     */
    private int surrogateHashCode() {
        int hash = 7;
        Point3d[] points = getBodyPoints();
        for (int i = 0, n = points.length; i < n; i++) {
            hash = 31 * hash + theUtil.hashCode(points[i]);
        }
        return 31 * hash + theUtil.hashCode(getProperty(PROP_NAME));
    }

    public boolean surrogateEquals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof VehicleShape)) {
            return false;
        }

        final VehicleShape o = (VehicleShape) other;
        // Points compare element by element in order. The same corners starting from a different
        // vertex do not count as equal.
        var opoints = o.getBodyPoints();
        return o.getProperty(PROP_NAME).equals(getProperty(PROP_NAME))
            && Arrays.equals(opoints, getBodyPoints());
    }

    public Set<Tag> getTags() {
        return getProperty(MerlinData.TAGS);
    }

    public void setTags(Set<Tag> newTags) {
        setProperty(MerlinData.TAGS, newTags);
    }

    public void takeDepSnapshot(DepList<MerlinData> depList) {
        PROP_TYPES.takeDepSnapshot(this, depList);
    }

    @Override
    public String toString() {
        return getName();
    }
}
