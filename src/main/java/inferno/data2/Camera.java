/*
 * Models a camera with a fixed integer id whose settings live in one PropertySet keyed by the
 * static Prop constants; get, set, remove and isDefined each forward straight to that set. Each
 * Prop pairs a distinct integer from 0 to 13 with a value of its own type. Among those values are
 * a perspective type, a location of (0,0,1) with reference point at the origin and +y up, and a
 * field of view of 65 degrees converted into Geometry.ANGLE_UNIT. PTZSpec holds a range and a
 * maximum speed for pan, tilt or zoom and compares by value.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Information about a camera.
 */
public class Camera implements IAnimSrc, IIdentifiable, Serializable, IPropertySet {
    static final long serialVersionUID = 1L;

    public static enum Type {
        ORTHO,
        PERSPECTIVE
    }

    public static final Prop<String> PROP_NAME = new Prop<String>(0, "");
    public static final Prop<Type> PROP_TYPE = new Prop<Type>(1, Type.PERSPECTIVE);
    public static final Prop<Point3d> PROP_LOC = new Prop<Point3d>(2, new Point3d(0, 0, 1));
    public static final Prop<Point3d> PROP_REF = new Prop<Point3d>(3, new Point3d(0, 0, 0));
    public static final Prop<Vector3d> PROP_UP = new Prop<Vector3d>(4, new Vector3d(0, 1, 0));
    /**
     * A two-element array holding 0.1 and then positive infinity.
     */
    public static final Prop<double[]> PROP_CLIP = new Prop<double[]>(5, new double[] { 0.1, Double.POSITIVE_INFINITY });
    public static final Prop<Double> PROP_ZOOM = new Prop<Double>(6, 1.0);
    public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<Point2d>(7, new Point2d(0, 0));
    public static final Prop<Double> PROP_FOV = new Prop<Double>(8, UnitDouble.convert(65, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));
    public static final Prop<Boolean> PROP_SECURITY = new Prop<Boolean>(9, false);
    /**
     * Pan is unbounded both ways with maximum speed π/4, about 0.785; tilt spans -π/2 to 0 at the
     * same speed; zoom spans 1 upward without limit at speed 2.
     */
    public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<PTZSpec>(10, new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI / 4.0));
    public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<PTZSpec>(11, new PTZSpec(-Math.PI / 2.0, 0.0, Math.PI / 4.0));
    public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<PTZSpec>(12, new PTZSpec(1.0, Double.POSITIVE_INFINITY, 2.0));
    public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<Vector3d>(13, GeomConstants.VEC3D_ZPOS);

    private final int d_id;
    private PropertySet d_props;

    public Camera(final int id) {
        d_id = id;
        d_props = new PropertySet();
    }

    @Override
    public int getId() {
        return d_id;
    }

    @Override
    public <T> T get(final Prop<T> p) {
        return d_props.get(p);
    }

    @Override
    public <T> void set(final Prop<T> p, final T v) {
        d_props.set(p, v);
    }

    @Override
    public <T> void remove(final Prop<T> p) {
        d_props.remove(p);
    }

    @Override
    public <T> boolean isDefined(final Prop<T> p) {
        return d_props.isDefined(p);
    }

    public static class PTZSpec implements Serializable {
        static final long serialVersionUID = 1L;

        public final double rangeMin;
        public final double rangeMax;
        public final double maxSpeed;

        public PTZSpec(final double rangeMin, final double rangeMax, final double maxSpeed) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.maxSpeed = maxSpeed;
        }

        @Override
        public boolean equals(final Object o) {
            // Fields compare with ==, so 0.0 matches -0.0, and a NaN field makes two distinct
            // instances unequal.
            return
                o == this ||
                o instanceof PTZSpec &&
                ((PTZSpec)o).rangeMin == this.rangeMin &&
                ((PTZSpec)o).rangeMax == this.rangeMax &&
                ((PTZSpec)o).maxSpeed == this.maxSpeed;
        }

        @Override
        public int hashCode() {
            // Because + binds tighter than ^, the constant is XORed with the sum of the three
            // field hashes, so swapping field values gives the same hash.
            return 0xfe2323a9 ^ theUtil.hashCode(rangeMin) + theUtil.hashCode(rangeMax) + theUtil.hashCode(maxSpeed);
        }
    }
}
