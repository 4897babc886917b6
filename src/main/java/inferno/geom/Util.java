package inferno.geom;

import inferno.data2.Edge;
import inferno.data2.EdgeDist;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.PathChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Spline3D.Cubic;
import thunderheadeng.geometry.Spline3D.Quadratic;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class Util {
    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

    public static boolean isValid(Tuple3d v) {
        // Only NaN fails; infinite components pass.
        return !(Double.isNaN(v.x) ||
                 Double.isNaN(v.y) ||
                 Double.isNaN(v.z));
    }

    /**
     * Midpoint of the segment p1-p2.
     * @param p1
     * @param p2
     * @return
     */
    public static Point3d edgeCenter(Point3d p1, Point3d p2) {
        return new Point3d(
                (p1.x + p2.x) * 0.5,
                (p1.y + p2.y) * 0.5,
                (p1.z + p2.z) * 0.5);
    }

    public static TriPoint traverseSingleTriangle(TriPoint pos, Vector3d dir, double dist) {
        Point3d np = Util3D.linePoint(pos.p, dir, dist);
        return new TriPoint(pos.tri, np);
    }

    public static double projectTAlongZ(Vector3d path, double t) {
        double L = lengthSquared2d(path);
        // Scales t by full length over horizontal length, sqrt(1 + z^2/(x^2+y^2)). Example: path
        // (3, 4, 12) gives a factor of 13/5, so t = 5 becomes 13. A path with no horizontal part
        // divides by zero, giving infinity, or NaN when z is also 0.
        return t * Math.sqrt(1.0 + (path.z * path.z) / L);
    }

    public static Vector3d projectAlongZ(Plane3d plane, Vector3d path) {
        return projectAlongZ(new Vector3d(), plane, path, true);
    }

    public static Vector3d projectAlongZEq(Plane3d plane, Vector3d path) {
        return projectAlongZ(path, plane, path, true);
    }

    /**
     * Projects path along the Z axis into the given plane, storing the result in ret.
     *
     * @param ret receives the projected path
     * @param plane
     * @param path the path to project into the plane
     * @param preserveLength keep the length of the original path
     * @return the projected path.
     */
    public static Vector3d projectAlongZ(Vector3d ret, Plane3d plane, Vector3d path, boolean preserveLength) {
        // Returns path unchanged when it has no horizontal part, when the plane is vertical (the
        // division below would be by zero), or when path already lies in the plane.
        final double eps = 1e-12;
        if ((theUtil.eq0(path.x, eps) && theUtil.eq0(path.y, eps)) ||
             theUtil.eq0(plane.z, eps) ||
             theUtil.eq0(plane.x * path.x + plane.y * path.y + plane.z * path.z, eps)) {
            ret.set(path);
            return ret;
        }

        // Keeps x and y and picks z so the direction is orthogonal to the plane normal. w plays no
        // part because a direction has no position. Example: normal (0, 1, 1) and path (1, 1, 0)
        // give (1, 1, -1).
        double rz = (-plane.x * path.x - plane.y * path.y) / plane.z;
        // In the example above, the result is rescaled from length sqrt(3) back to sqrt(2), so its
        // horizontal part shrinks.
        if (preserveLength) {
            double lpath = path.length();
            ret.set(path.x, path.y, rz);
            safeNormalize(ret, eps);
            ret.scale(lpath);
        } else {
            ret.set(path.x, path.y, rz);
        }

        return ret;
    }

    /**
     * Projects p along the Z axis into the given plane, storing the result in ret.
     *
     * @param ret
     * @param p
     * @param plane
     * @return a point projected along the Z axis to lie in the given plane
     */
    public static Point3d projectAlongZ(Point3d ret, Point3d p, Plane3d plane) {
        if (plane.z == 0) {
            // Vertical plane, no projection along Z is possible
            ret.set(p);
            return ret;
        }

        // Solves a*x + b*y + c*z + w = 0 for z, using p's x and y. Example: plane (0, 0, 1, -2)
        // puts every point at z = 2.
        double z = -(plane.w + plane.x * p.x + plane.y * p.y) / plane.z;
        ret.set(p.x, p.y, z);
        return ret;
    }

    public static TriPoint traceInTri(Tri hit, Point3d p, Vector3d path, double pathLength) {

        Point3d np = Util3D.linePoint(p, path, pathLength);
        // Moves the advanced point back onto hit's plane along Z, so the result stays on the
        // triangle's surface even when path leaves its slope.
        np = projectAlongZEq(np, hit.plane);
        return new TriPoint(hit, np);
    }


    /**
     * Projects p along the Z axis into the given plane in place.
     * @param p
     * @param plane
     * @return
     */
    public static Point3d projectAlongZEq(Point3d p, Plane3d plane) {
        return projectAlongZ(p, p, plane);
    }

    /**
     * Returns a new point that is p projected along the Z axis into the given plane.
     *
     * @param p
     * @param plane
     * @return
     */
    public static Point3d projectAlongZ(Point3d p, Plane3d plane) {
        Point3d ret = new Point3d();
        projectAlongZ(ret, p, plane);
        return ret;
    }

    /**
     * Returns the signed angle between the vector and the given plane; positive
     * when the vector points to the side of the plane normal.
     *
     * @param vec
     * @param plane
     * @return the angle between the vector and the plane
     */
    public static double getAngle(Vector3d vec, thunderheadeng.geometry.Plane3d plane) {
        Vector3d norm = plane.getNormal();
        // proj is vec's component within the plane. When it is nearly zero, vec runs along the
        // normal and the angle is a right angle. The result lies in [-pi/2, pi/2].
        Vector3d proj = Util.reject(vec, norm);
        double res;
        if (theUtil.eq0(proj.lengthSquared(), 1e-9)) {
           res = Math.PI / 2;
        } else {
            res = proj.angle(vec);
        }

        if (vec.dot(norm) < 0) {
            res = -res;
        }

        return res;
    }

    public static Vector3d project(Vector3d vec, thunderheadeng.geometry.Plane3d plane, boolean preserveVecLength) {
        Vector3d res = reject(vec, plane.getNormal());

        if (preserveVecLength) {
            // A vector parallel to the normal has no in-plane part, so null is returned instead of
            // a NaN vector.
            if (Util3D.safeNormalize(res, 1e-9) == 0) {
                return null;
            }
            res.scale(vec.length());
        }

        return res;
    }

    public static Vector3d reject(Vector3d u, Vector3d v_norm) {
        // v_norm must be unit length. Example: u (1, 2, 3) with normal (0, 0, 1) gives (1, 2, 0).
        assert(theUtil.eq(v_norm.length(), 1, 1e-6));
        double L = u.dot(v_norm);
        return new Vector3d(
            u.x - v_norm.x * L,
            u.y - v_norm.y * L,
            u.z - v_norm.z * L
        );
    }

    public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge obs, Point3d pos) {
        Edge edge = obs.base;
        double meR2 = (edge.n2.p.x - edge.n1.p.x); // edge vector
        double meIm = (edge.n2.p.y - edge.n1.p.y);
        Point3d rad;
        // An edge with no length in XY uses n1 as the nearest point.
        if (theUtil.eq0(meR2 * meR2 + meIm * meIm, 1e-9)) {
            rad = edge.n1.p;
        } else {
            double theta = thunderheadeng.geometry.Inter2D.nearestTOnLine(edge.n1.p.x, edge.n1.p.y, meR2, meIm, pos.x, pos.y);
            // Clamping to [0, 1] keeps the nearest point on the segment, so past an end the normal
            // points away from that end vertex.
            if (theta < 0) {
                theta = 0;
            } else if (theta > 1) {
                theta = 1;
            }
            rad = Util3D.linesegPoint(edge.n1.p, edge.n2.p, theta);
        }

        Vector3d norm = vector2d(rad, pos);

        // null when pos lies on the edge in XY, since the direction is then zero.
        if (safeNormalize(norm, 1e-12) == 0) {
            return null;
        }
        return new Pair<>(norm, rad);
    }

    public static Vector3d getWallNorm(WingedEdge obs, Predicate<PathChange> pred_pathFilter) {
        Tri cur;
        if (obs.t1 == null) {
            cur = obs.t2;
        } else if (obs.t2 == null) {
            cur = obs.t1;
        } else {
            // With triangles on both sides, t1 is chosen when the filter accepts a change into t1,
            // otherwise t2.
            cur = (pred_pathFilter.test(new PathChange(obs.t1, obs))) ? obs.t1 : obs.t2;
        }

        Vertex f1;
        Vertex f2;

        // Swapping the endpoints for t2 flips the perpendicular (-dy, dx) built below, giving the
        // other side's normal.
        if (cur == obs.t1) {
            f1 = obs.base.n1;
            f2 = obs.base.n2;
        } else {
            f1 = obs.base.n2;
            f2 = obs.base.n1;
        }

        double dR2 = (f2.p.x - f1.p.x);
        double dIm = (f2.p.y - f1.p.y);
        Vector3d norm = new Vector3d(-dIm, dR2, 0.0);
        // normalize
        if (Util.safeNormalize(norm, 1e-9) == 0) {
            return null;
        }
        return norm;
    }

    /**
     * Prefers the normal from the nearest edge point to pos. When pos sits on the edge it falls
     * back to the side normal, or to +X if the edge has no length in XY.
     */
    public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge obs, Predicate<PathChange> pred_pathFilter, Point3d pos) {

        Pair<Vector3d, Point3d> res = getWallNorm(obs, pos);
        if (res == null) {
            Vector3d norm = getWallNorm(obs, pred_pathFilter);
            if (norm == null) {
                norm = new Vector3d(1, 0, 0);
            }
            Point3d obs_p1 = obs.p1();
            Point3d obs_p2 = obs.p2();
            double theta = tOnLineSeg2d(obs_p1, obs_p2, pos);
            // NaN means the edge is a point in XY, so the 3D nearest parameter is used instead.
            if (Double.isNaN(theta)) {
                theta = Inter3D.nearestTOnLineSeg(obs_p1, obs_p2, pos);
            } else if (theta > 1) {
                theta = 1;
            } else if (theta < 0) {
                theta = 0;
            }

            Point3d rad = Util3D.linesegPoint(obs_p1, obs_p2, theta);
            res = new Pair<>(norm, rad);
        }

        return res;
    }

    /**
     * Slides norm along the walls of the slider, optionally projecting the
     * result along Z into the plane of the agent's triangle.
     * @param occAgent
     * @param norm
     * @param slider
     * @param zero
     * @param doZProject
     * @return
     */
    public static Vector3d getSlideDir(OccAgent occAgent, Vector3d norm, WallSlider slider, boolean zero, boolean doZProject) {
        Vector3d res = slider.slide(norm, zero);
        if (doZProject) {
            // With the plane first this is the Vector3d overload. res is overwritten in place,
            // projected into the plane and kept at its length.
            projectAlongZEq(occAgent.getOcc().tri.plane, res);
        }
        return res;
    }

    public static WallSlider getWallSlider(KB kb, OccAgent agent, Predicate<PathChange> pred_pathFilter) {
        return getWallSlider(
                kb, agent,
                kb.getMesh().getCachedRadius(agent.getGeometryRadius()),
                pred_pathFilter);
    }
    public static WallSlider getWallSlider(KB kb, OccAgent agent, double cached_radius, Predicate<PathChange> pred_pathFilter) {
        // The 0.001 margin widens the search slightly past the cached radius.
        double radius = cached_radius + 0.001;
        Occupant occ = agent.getOcc();
        double minRadius = radius;

        if (agent.getOcc().tri.testAnyFlags(1)) {
            // extend the search by the distance the agent can travel in one step
            double look = OccAgent.getTotalMaxVel(kb, occ) * kb.getDt();
            radius = minRadius + look;
        }

        // minRadius stays unextended, while radius may include one step of travel.
        List<EdgeDist> obstacles = kb.getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, minRadius, radius, pred_pathFilter);
        return new WallSlider(agent.getPos(), pred_pathFilter, new ArrayList<>(theUtil.map(obstacles, dist->dist.edge)));
    }

    /**
     * Builds a line segment, quadratic or cubic curve from the given points,
     * dropping control points that coincide with an end point.
     *
     * @param pts
     * @return
     */
    public static IParametric3D newCurve(Point3d... pts) {
        // Expects 2 to 4 points. With 3 points the middle one serves as both controls, so the
        // result is quadratic unless that point matches an end within 1e-6.
        if (pts.length == 2) {
            return new LineSeg3D(pts[0], pts[1]);
        }
        Point3d a0 = pts[0];
        Point3d a1 = pts[pts.length-1];
        Point3d b1 = pts[1];
        Point3d b2 = pts.length == 4 ? pts[2] : b1;
        boolean m1 = b1.epsilonEquals(a0, 1e-6);
        boolean m2 = b2.epsilonEquals(a1, 1e-6);
        // A control sitting on its end point adds no curvature, so the curve drops to a lower
        // degree.
        if (m1 && m2) {
            return new LineSeg3D(a0, a1);
        } else if (m1) {
            return new Quadratic(a0, b2, a1);
        } else if (m2) {
            return new Quadratic(a0, b1, a1);
        } else if (b1.epsilonEquals(b2, 1e-6)) {
            return new Quadratic(a0, b1, a1);
        }

        return new Cubic(a0, b1, b2, a1);
    }

    /**
     * Rotates src by the given rotation into dst.
     *
     * @param axis axis of rotation to apply to src
     * @param rad rotation in radians
     * @param src vector to rotate, the result is stored in dst
     * @param dst ghetto return value
     * @see AxisAngle4d, Matrix3d
     */
    public static void rotate(Vector3d axis, double rad, Vector3d src, Vector3d dst) {
        // A null dst makes this a no-op. dst may be the same object as src, because src is copied
        // before the transform.
        if (dst == null) {return;}
        Matrix3d mat = new Matrix3d();
        AxisAngle4d aa = new AxisAngle4d();
        aa.set(axis, rad);
        mat.set(aa);
        dst.set(src);
        mat.transform(dst);
    }

    public static double[] getTriInterpParams(Point3d p, Point3d v1, Point3d v2, Point3d v3) {
        return getTriInterpParams(p.distance(v1), p.distance(v2), p.distance(v3));
    }

    public static double[] getTriInterpParams(Point2d p, Point2d v1, Point2d v2, Point2d v3) {
        return getTriInterpParams(p.distance(v1), p.distance(v2), p.distance(v3));
    }

    /**
     * Inverse distance weights written as products of the other two distances over their sum, so
     * they sum to 1. With p on v1 the weights are (1, 0, 0). If p coincides with two or more
     * vertices, the sum is 0 and every weight is NaN.
     */
    private static double[] getTriInterpParams(double l1, double l2, double l3) {
        double l = l2 * l3 + l1 * l3 + l1 * l2;
        double[] vals = new double[] {
                (l2 * l3) / l,
                (l1 * l3) / l,
                (l1 * l2) / l };
        return vals;
    }

    public static double triInterp(double[] p, double d1, double d2, double d3) {
        return p[0] * d1 + p[1] * d2 + p[2] * d3;
    }

    public static double triInterp(Point3d p, Point3d v1, Point3d v2, Point3d v3, double d1, double d2, double d3) {
        double[] p_ = getTriInterpParams(p, v1, v2, v3);
        return triInterp(p_, d1, d2, d3);
    }

    /**
     * Interpolates d1, d2, d3 at p using weights from its distances to v1, v2, v3.
     */
    public static Vector3d triInterp(Point3d p,
            Point3d v1, Point3d v2, Point3d v3,
            Vector3d d1, Vector3d d2, Vector3d d3) {
        double[] p_ = getTriInterpParams(p, v1, v2, v3);
        return new Vector3d(
                triInterp(p_, d1.x, d2.x, d3.x),
                triInterp(p_, d1.y, d2.y, d3.y),
                triInterp(p_, d1.z, d2.z, d3.z));
    }

    public static Point3d triCenter(Point3d p1, Point3d p2, Point3d p3) {
        return new Point3d(
                (p1.x + p2.x + p3.x) / 3.0,
                (p1.y + p2.y + p3.y) / 3.0,
                (p1.z + p2.z + p3.z) / 3.0);
    }

    /**
     * @param p1 Right-hand rule starting point
     * @param p2
     * @param p3
     * @return normal of the cross product of two vectors from p1.
     */
    public static Vector3d triNormal(Point3d p1, Point3d p2, Point3d p3) {
        Vector3d v1 = new Vector3d();
        v1.sub(p2, p1);
        Vector3d v2 = new Vector3d();
        v2.sub(p3, p1);
        Vector3d norm = new Vector3d();
        norm.cross(v1, v2);
        norm.normalize();
        return norm;
    }

    /**
     * Finds the unit direction in which the value interpolated over the
     * triangle increases fastest.
     *
     * @param p1 first position Point
     * @param p2 second position Point
     * @param p3 third position Point
     * @param z1 value at p1
     * @param z2 " p2
     * @param z3 " p3
     * @return A unit Vector along the gradient of the interpolated values
     * @see #dirToMin(javax.vecmath.Point3d, javax.vecmath.Point3d,
     * javax.vecmath.Point3d, double, double, double)
     */
    public static Vector3d dirToMax(Point3d p1, Point3d p2, Point3d p3,
            double z1, double z2, double z3) {
        Vector3d vmax = gradient(p1, p2, p3, z1, z2, z3);

        return new Vector3d(vmax.x, vmax.y, vmax.z);
    }

    /**
     * Finds the unit direction in which the value interpolated over the
     * triangle decreases fastest.
     *
     * @param p1 first position Point
     * @param p2 second position Point
     * @param p3 third position Point
     * @param z1 value at p1
     * @param z2 " p2
     * @param z3 " p3
     * @return A unit Vector against the gradient of the interpolated values
     * @see #dirToMax(Point3d, Point3d, Point3d, double, double, double)
     */
    public static Vector3d dirToMin(Point3d p1, Point3d p2, Point3d p3,
            double z1, double z2, double z3) {
        Vector3d vect = gradient(p1, p2, p3, z1, z2, z3);
        return new Vector3d(-vect.x, -vect.y, -vect.z); // negated gradient
    }

    /**
     * Computes the normalized gradient of the values z1, z2, z3 interpolated
     * over the triangle p1, p2, p3.
     *
     * @param p1 first position Point
     * @param p2 second position Point
     * @param p3 third position Point
     * @param z1 value at p1
     * @param z2 " p2
     * @param z3 " p3
     * @return the unit gradient in world coordinates
     */
    private static Vector3d gradient(Point3d p1, Point3d p2,
            Point3d p3, double z1, double z2, double z3) {
        // r holds the triangle's orthonormal basis as columns (x along p1->p2, z along the
        // normal). Its inverse maps offsets from p1 into a frame where the triangle lies at local
        // z = 0.
        Matrix3d r = getR(p1, p2, p3);
        Matrix3d r_ = new Matrix3d();
        r_.invert(r);

        Vector3d tp1 = new Vector3d(0, 0, 0);
        Vector3d tp2 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        Vector3d tp3 = new Vector3d(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);

        r_.transform(tp1);
        r_.transform(tp2);
        r_.transform(tp3);

        // fit is (a, b, c), and (b, c) is the gradient within the triangle's plane.
        Vector3d fit = fitPlane(tp1, tp2, tp3, z1, z2, z3);

        // gradient in the triangle's local frame
        Vector3d x = new Vector3d(fit.y, fit.z, 0);
        r.transform(x); // back to world coordinates
        // Equal values z1 = z2 = z3 give a zero gradient, so normalize yields NaN and the asserts
        // below trip when enabled.
        x.normalize();
        assert(!Double.isNaN(x.x));
        assert(!Double.isNaN(x.y));
        assert(!Double.isNaN(x.z));
        return x;
    }

    /**
     * Rows are (1, x, y) for each point, so inverting and applying the matrix to (z1, z2, z3)
     * yields (a, b, c). The first point is the local origin, so a equals z1. Collinear points make
     * the matrix singular.
     */
    private static Vector3d fitPlane(Vector3d p2, Vector3d p3, Vector3d p4, double z1, double z2, double z3) {

        // solve z = a + b * x + c * y through the three points
        Matrix3d r = new Matrix3d();
        r.m00 = 1;
        r.m01 = p2.x;
        r.m02 = p2.y;
        r.m10 = 1;
        r.m11 = p3.x;
        r.m12 = p3.y;
        r.m20 = 1;
        r.m21 = p4.x;
        r.m22 = p4.y;
        r.invert();

        Vector3d x0 = new Vector3d(z1, z2, z3);
        r.transform(x0);
        return x0;
    }

    public static Matrix3d getR(Point3d p1, Point3d p2, Point3d p3) {
        Matrix3d r = new Matrix3d();
        Vector3d x_ = new Vector3d();
        Vector3d y_ = new Vector3d();
        Vector3d z_ = new Vector3d();
        basisVectors(p1, p2, p3, x_, y_, z_);
        r.m00 = x_.x;
        r.m01 = y_.x;
        r.m02 = z_.x;
        r.m10 = x_.y;
        r.m11 = y_.y;
        r.m12 = z_.y;
        r.m20 = x_.z;
        r.m21 = y_.z;
        r.m22 = z_.z;
        return r;
    }

    /**
     * Truncates R to max if it is longer; otherwise scales its x and y
     * components by max / length.
     *
     * @param R Reference to a vector to constrain
     * @param max
     */
    public static void constrain(Vector3d R, double max) {
        // Longer vectors are cut to just under max. Shorter non-zero ones have only x and y scaled
        // by max/length, and z is left unchanged. Example: (0, 3, 4) with max 10 becomes (0, 6,
        // 4). A zero vector is left alone.
        if (R.length() > max) {
            truncate(R, max);
        } else if (R.length() != 0) {
            double[] R_scale = new double[3];
            R_scale[0] = max / R.length();
            R_scale[1] = max / R.length();
            R.x = R_scale[0] * R.x;
            R.y = R_scale[1] * R.y;
        }
    }

    /**
     * Moves the tip position + vec by -offset along the plane normal, then rebuilds vec from
     * position to the moved tip at its old length. An offset of exactly 0 leaves vec untouched.
     */
    public static void makeVecParallel(Point3d position, Vector3d vec, Plane3d plane) {
        Point3d p2 = new Point3d();
        p2.add(position, vec);
        double offset = plane.dot(p2);
        if (offset == 0) {
            return;
        }

        Vector3d scaled_vec = new Vector3d();
        scaled_vec.scale(-offset, plane.getNormal());
        p2.add(scaled_vec);
        double old_L = vec.length();
        vec.sub(p2, position);
        vec.normalize();
        vec.scale(old_L);
    }

    /**
     * Truncates vec in place to value, at a factor .99999*value
     *
     * @param vec, a possibly very long vector to be truncated to a given value
     * or less
     * @param value, a constraint on the new vector's length
     */
    public static void truncate(Vector3d vec, double value) {
        // The 0.99999 factor keeps the result strictly below value, and it scales any vector
        // longer than 0.99999*value. Length 10 with value 10 ends at 9.9999. Length 10 with value
        // 5 ends at 4.99995.
        final double value_epsilon = 0.99999;
        double L = vec.length();
        if (L == 0) {
            return;
        }
        double f = value_epsilon * (value / L);
        if (f < 1.0) {
            vec.scale(f);
        }
        assert (vec.length() <= value);
    }

    /**
     * Builds a right-handed orthonormal frame: x along a->b, z along (a->b) x (a->c), y = z x x.
     * Collinear points give a zero cross product and NaN components.
     */
    public static void basisVectors(Point3d a, Point3d b, Point3d c, Vector3d x, Vector3d y, Vector3d z) {
        Vector3d a2b = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
        a2b.normalize();
        x.set(a2b);
        Vector3d a2c = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
        z.cross(a2b, a2c);
        z.normalize();
        y.cross(z, x);
    }

    /**
     * Half the cross product's length. Example: (0,0,0), (1,0,0), (0,1,0) gives 0.5.
     */
    public static double triArea(Point3d a, Point3d b, Point3d c) {
        Vector3d a2b = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
        Vector3d a2c = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
        return Inter.cross(a2b, a2c).length() / 2;
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    public static <T extends Tuple3d> T lerp(T src, T dst, double t, T res) {
        res.set(lerp(src.x, dst.x, t), lerp(src.y, dst.y, t), lerp(src.z, dst.z, t));
        return res;
    }

    /**
     * Returns horizontal length over z. The result is infinite when z is 0 and negative when z is
     * negative. Example: (3, 4, 1) gives 5.
     */
    public static double getSlope(Vector3d movDir) {
        if (movDir.z == 0) {
            return Double.POSITIVE_INFINITY;
        }
        // SOHCAHTOA
        double opposite = Math.sqrt(movDir.x*movDir.x + movDir.y*movDir.y);
        double adjacent = movDir.z;
        return opposite / adjacent;
    }

    /**
     * Secant of a. Example: a = pi/3 gives 2.
     */
    public static double getSlope(double a) {
        return 1 / Math.cos(a);
    }

    /**
     * Compares winged edges by identity. Returns null when the triangles share no edge.
     */
    public static WingedEdge getSharedEdge(Tri a, Tri b) {
        for (int wi = 0; wi < 3; ++wi) {
            WingedEdge ea = a.eu[wi].wedge;
            for (int wj = 0; wj < 3; ++wj) {
                WingedEdge eb = b.eu[wj].wedge;
                if (ea == eb) {
                    return ea;
                }
            }
        }
        return null;
    }

    public static double safeNormalize(Vector3d v, double eps) {
        return Util3D.safeNormalize(v, eps);
    }

    public static SeekCurve generateSeekCurve(KB kb, OccAgent occAgent, IParametric3D seek, boolean avoidBias, Predicate<WingedEdge> pred_reachFilter) {
        // The same filter drives the wall search and is stored in the returned curve.
        Predicate<PathChange> passableDoors = occAgent.generatePathFilter(kb, Filters.acceptAll(Tri.class), pred_reachFilter, PathFilterType.TRANSIENT);
        WallSlider slider = getWallSlider(kb, occAgent, passableDoors);
        IParametric3D tweak = adjustSeekCurve(seek, slider);
        return new SeekCurve(tweak, slider, passableDoors, avoidBias);
    }

    public static IParametric3D adjustSeekCurve(IParametric3D curve, WallSlider slider) {
        Vector3d deriv = curve.getTangent(0);
        // Normalized in place so it can be compared with the slider's output.
        Util.safeNormalize(deriv, 1e-9);
        Vector3d slide = slider.slide(deriv, true);
        // Exact equality, so any change by the slider counts. A zero slide leaves the curve as it
        // is.
        if (!deriv.equals(slide) && !slide.equals(GeomConstants.VEC3D_ZERO)) {
            // found obstacle
            if (curve instanceof Quadratic){
                Quadratic tqs = (Quadratic) curve;
                // The new first control keeps the old control's distance from P1 but points along
                // the slide. newCurve may then reduce the degree.
                slide.scale(tqs.getP1().distance(tqs.getC1()));
                Point3d c = Util3D.add(tqs.getP1(), slide);
                return Util.newCurve(tqs.getP1(), c, tqs.getP2());
            } else if (curve instanceof Cubic){
                Cubic tc = (Cubic) curve;
                slide.scale(tc.getP1().distance(tc.getC1()));
                Point3d c = Util3D.add(tc.getP1(), slide);
                return Util.newCurve(tc.getP1(), c, tc.getC2(), tc.getP2());
            } else {
                // other curves: add a short control point along the slide direction
                Point3d p = curve.get(0);
                Point3d p1 = curve.get(1);
                slide.scale(0.01);
                Point3d c = Util3D.add(p, slide);
                return Util.newCurve(p, c, p1);
            }
        }

        return curve;
    }

    public static double dot2d(Tuple3d a, Tuple3d b) {
        return a.x * b.x + a.y * b.y;
    }

    public static double lengthSquared2d(Tuple3d a) {
        return a.x * a.x + a.y * a.y;
    }

    public static double length2d(Tuple3d a) {
        return Math.sqrt(a.x * a.x + a.y * a.y);
    }

    public static Vector3d vector2d(Tuple3d a, Tuple3d b) {
        return new Vector3d(b.x - a.x, b.y - a.y, 0);
    }

    public static boolean epsilonEquals2d(Tuple3d a, Tuple3d b, double eps) {
        double diff = a.x - b.x;
        // NaN in either coordinate gives false. A difference of exactly eps still counts as equal.
        if (Double.isNaN(diff)) {
            return false;
        }
        if ((diff < 0 ? -diff : diff) > eps) {
            return false;
        }
        diff = a.y - b.y;
        if (Double.isNaN(diff)) {
            return false;
        }
        if ((diff < 0 ? -diff : diff) > eps) {
            return false;
        }
        return true;
    }

    public static double distSquared2d(Tuple3d a, Tuple3d b) {
        double acc = 0;
        double diff = a.x - b.x;
        acc += diff * diff;
        diff = a.y - b.y;
        acc += diff * diff;
        return acc;
    }

    public static double dist2d(Tuple3d a, Tuple3d b) {
        double acc = 0;
        double diff = a.x - b.x;
        acc += diff * diff;
        diff = a.y - b.y;
        acc += diff * diff;
        return Math.sqrt(acc);
    }

    public static double angle2d(Tuple3d a, Tuple3d b) {
        return Util2D.angle(a.x, a.y, b.x, b.y);
    }

    public static double sAngle2d(Tuple3d a, Tuple3d b) {
        return Util2D.sAngle(a.x, a.y, b.x, b.y);
    }

    /**
     * Empty input gives false. When one side is a Set, the other side is streamed against it, and
     * with two Sets the smaller one is streamed. Otherwise the larger collection is copied into a
     * HashSet, so the cost is linear in both sizes.
     */
    public static boolean containsAny(Collection<?> c1, Collection<?> c2) {
        if (c1.isEmpty() || c2.isEmpty()) {
            return false;
        }

        if (c1 instanceof Set && c2 instanceof Set) {
            if (c1.size() <= c2.size()) {
                return c1.stream().anyMatch(Filters.accept(c2, Object.class));
            } else {
                return c2.stream().anyMatch(Filters.accept(c1, Object.class));
            }
        }

        if (c1 instanceof Set) {
            return c2.stream().anyMatch(Filters.accept(c1, Object.class));
        } else if (c2 instanceof Set) {
            return c1.stream().anyMatch(Filters.accept(c2, Object.class));
        }

        Collection<?> lhs;
        Collection<?> rhs;
        if (c1.size() <= c2.size()) {
            lhs = c1;
            rhs = c2;
        } else {
            lhs = c2;
            rhs = c1;
        }

        Set<Object> rhsSet = new HashSet<>(rhs);
        return lhs.stream().anyMatch(Filters.accept(rhsSet));
    }

    /**
     * Unclamped parameter of c projected onto a->b in XY: 0 at a, 1 at b. Example: a (0,0), b
     * (2,0), c (1,5) gives 0.5.
     */
    public static double tOnLineSeg2d(Point3d a, Point3d b, Point3d c) {
        double xl = b.x - a.x;
        double yl = b.y - a.y;
        double num = xl * (c.x - a.x) + yl * (c.y - a.y);
        double dom = xl * xl + yl * yl;

        return (dom == 0)
            ? Double.NaN // 2D line segment is a point
            : num / dom;
    }

    public static double distSq2d(Point3d a, Point3d b) {
        double xl = b.x - a.x;
        double yl = b.y - a.y;
        return xl*xl+yl*yl;
    }

    /**
     * Next and previous index in 0..2 without %. Example: PLUS1MOD3[2] is 0 and MINUS1MOD3[0] is
     * 2.
     */
    public static final int[] PLUS1MOD3 = {1, 2, 0};
    public static final int[] MINUS1MOD3 = {2, 0, 1};

    /**
     * a-b is treated as an infinite line and c-d as a segment. returnParams needs room for two
     * values, and only returnParams[1], the parameter on c-d, is snapped or clamped.
     */
    public static CopLineLine copLineLineSegExact(Point3d a, Point3d b, Point3d c, Point3d d, double[] returnParams) {

        // see if c and d are on either side of a-b
        double alpha_a, alpha_b;
        alpha_a = PreciseGeom.orient2d(a.x, a.y, b.x, b.y, c.x, c.y);
        alpha_b = PreciseGeom.orient2d(a.x, a.y, b.x, b.y, d.x, d.y);

        // one side or the other
        if ((alpha_a < 0 && alpha_b < 0)
            || (alpha_a > 0 && alpha_b > 0)) {
            return CopLineLine.NO_INTERSECT;
        }

        // collinear ab and cd
        if (alpha_a == 0 && alpha_b == 0) {
            return CopLineLine.COLINEAR;
        }

        if (!PreciseGeom.isectLineLine(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y, returnParams)) {
            return CopLineLine.NO_INTERSECT;
        }

        // An endpoint that orient2d places exactly on the line gets its exact parameter,
        // overriding any rounding in the computed value.
        if (alpha_a == 0) {
            returnParams[1] = 0;
        } else if (alpha_b == 0) {
            returnParams[1] = 1;
        } else if (returnParams[1] < 0) {
            returnParams[1] = 0;
        } else if (returnParams[1] > 1) {
            returnParams[1] = 1;
        }

        return CopLineLine.INTERSECT;
    }

    /**
     * Both are segments: a and b must straddle c-d, and c and d must straddle a-b. params[0] lies
     * on a-b and params[1] on c-d.
     */
    public static CopLineLine copLineSegLineSegExact(Point3d a, Point3d b, Point3d c, Point3d d, double[] params) {

        // see if a and b are on either side of c-d
        double alpha_a, alpha_b, alpha_c, alpha_d;
        alpha_a = PreciseGeom.orient2d(c.x, c.y, d.x, d.y, a.x, a.y);
        alpha_b = PreciseGeom.orient2d(c.x, c.y, d.x, d.y, b.x, b.y);

        // one side or the other
        if ((alpha_a < 0 && alpha_b < 0)
            || (alpha_a > 0 && alpha_b > 0)) {
            return CopLineLine.NO_INTERSECT;
        }

        // collinear ab and cd
        if (alpha_a == 0 && alpha_b == 0) {
            return CopLineLine.COLINEAR;
        }

        alpha_c = PreciseGeom.orient2d(a.x, a.y, b.x, b.y, c.x, c.y);
        alpha_d = PreciseGeom.orient2d(a.x, a.y, b.x, b.y, d.x, d.y);

        assert(!(alpha_c == 0 && alpha_d == 0)); // problem! Degenerate segment (c == d)

        if ((alpha_c >= 0 && alpha_d <= 0)
            || (alpha_c <= 0 && alpha_d >= 0)) {

            if (!PreciseGeom.isectLineLine(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y, params)) {
                return CopLineLine.NO_INTERSECT;
            }

            // Exact zeros from orient2d fix the parameter at the touching endpoint.
            if (alpha_a == 0) {
                params[0] = 0;
            } else if (alpha_b == 0) {
                params[0] = 1;
            }

            if (alpha_c == 0) {
                params[1] = 0;
            } else if (alpha_d == 0) {
                params[1] = 1;
            }

            // Remaining out-of-range values are clamped into [0, 1]. A miss beyond 1e-6 is logged,
            // since the exact side tests reported a crossing.
            for (int i = 0; i < 2; ++i) {
                if (params[i] < 0) {
                    if (!theUtil.eq0(params[i], 1e-6))
                        LOGGER.log(Level.WARNING, "Inconsistent edge crossing detected.");
                    params[i] = 0;
                } else if (params[i] > 1) {
                    if (!theUtil.eq(params[i], 1, 1e-6))
                        LOGGER.log(Level.WARNING, "Inconsistent edge crossing detected.");
                    params[i] = 1;
                }
            }
            return CopLineLine.INTERSECT;
        }
        return CopLineLine.NO_INTERSECT;
    }

    public enum CopLineLine {
        COLINEAR,
        INTERSECT,
        NO_INTERSECT
    }
}
