package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D.Cubic;
import thunderheadeng.geometry.Spline3D.Quadratic;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class Seek extends ASeek
{
    /**
     * While this is false, calcSeekSpeed always uses the base-class speed.
     */
    private static final boolean SEEKSPEED_CURVATURE = false;
    
    static final long serialVersionUID = 1L;
    
    // PRIVATE VARIABLES
    
    private final PathFollow d_pathFollow;
    private WanderRoom d_currRoomWander;
    
    // CONSTRUCTORS
    
    public Seek(KB kb, OccAgent oa, IPathPlanner planner, double preferredSpeed, Vector3d dFacing)
    {
        this(kb, oa, preferredSpeed, new PathFollow(kb, oa, planner), dFacing);
    }
    public Seek(KB kb, OccAgent oa, double preferredSpeed, PathFollow pathFollow, Vector3d dFacing)
    {
        super(kb, oa, preferredSpeed, dFacing);
        d_pathFollow = pathFollow;
    }
    
    // PUBLIC METHODS
    
    @Override
    public void doorCrossed(double time, OccAgent oa, DoorQueue doorQueue)
    {
        d_pathFollow.getPathPlanner().doorCrossed(time, oa, doorQueue);
    }

    @Override
    public PathFollow getPathFollow(OccAgent oa)
    {
        return d_pathFollow;
    }
    
    @Override
    public double getTimeLimit(KB kb, OccAgent oa)
    {
        // A time limit of MAX_VALUE never ends the seek.
        return Double.MAX_VALUE;    // seek has its own path search termination criteria
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
    {
        d_pathFollow.planPath(kb, oa);
        
        // On a virtual node the agent wanders within its current room instead of following the
        // path.
        if (d_pathFollow.getSeek().isVirtual(oa.getOcc().curNode))
        {
            SeekCurve curve = getCurrentRoomWander(kb, oa).generateSeekCurve(kb, oa);
            // no compromise on reversing direction of travel
            return new SeekCurve(curve.curve, curve.wallSlider, curve.transientPathFilter, false);
        }
        return InvSteerUtil.generateSeekCurve(kb, oa, d_pathFollow);
    }
    
    /**
     * Returns the room wander behavior for the agent's current room, creating a new
     * one when the agent is no longer in the rooms of the previous one.
     */
    public WanderRoom getCurrentRoomWander(KB kb, OccAgent oa)
    {
        // A wander is rebuilt only when the agent leaves that wander's rooms. It covers just the
        // current node.
        if (d_currRoomWander == null || !d_currRoomWander.getRooms().contains(oa.getOcc().curNode))
            d_currRoomWander = new WanderRoom(kb, oa, Collections.singleton(oa.getOcc().curNode), false);
        return d_currRoomWander;
    }

    // PROTECTED METHODS

    @Override
    protected double calcSeekSpeed(KB kb, OccInfo info, IParametric3D curve)
    {
        if (!SEEKSPEED_CURVATURE)
            return super.calcSeekSpeed(kb, info, curve);

        // calculates movement speed based on how much the agent would have to turn to
        // reach the seek point the soonest it can decelerate to under trajectory
        return calcSeekSpeedCurvature(kb, info, curve);
    }

    /**
     * Returns the lower of cache.maxVel and the corner speeds on the path within the agent's
     * stopping distance.
     */
    private double calcSeekSpeedCurvature(KB kb, OccInfo info, IParametric3D curve)
    {
        OccAgent oa = info.oa;

        Vector3d dir = curve.getTangent(0);
        // REVIEW: we should print a warning when z is non-zero
        dir.z = 0;
        Util.safeNormalize(dir, 1E-9);

        // In many cases vMax will be the lowest value, but it will eventually depend on
        // the end portion of the curve.
        double vMaxLow = info.cache.maxVel;

        double accel = oa.getMaxStartAccel(kb);
        double currVel = info.cache.currVel;
        // Seek points are gathered only as far ahead as the agent needs to stop at its start
        // acceleration.
        double stopDist = OccAgent.calcStopDist(currVel, accel);

        List<Point3d> seekPts = new ArrayList<Point3d>();
        d_pathFollow.getSeekPoints(kb, oa.getPos(), stopDist, true, true, seekPts);

        // Checked only when assertions are enabled. With an empty list, the curved branch fails at
        // get(0).
        assert !seekPts.isEmpty();
        if (curve.isLinear())
        {
            double vMaxStart = getMinVel(kb, info, accel, currVel, oa.getPos(), 0, seekPts);
            if (vMaxStart < vMaxLow)
                vMaxLow = vMaxStart;
        }
        else
        {
            double vMaxStart = getMinVel(kb, info, accel, currVel, curve);
            // Corners after the first seek point. startDist is the straight distance from the
            // agent to that point, so accLen counts from the agent.
            double vMaxEnd = getMinVel(kb, info, accel, currVel, seekPts.get(0), oa.getPos().distance(seekPts.get(0)), seekPts.subList(1, seekPts.size()));
            double vMax = Math.min(vMaxStart, vMaxEnd);
            if (vMax < vMaxLow)
                vMaxLow = vMax;
        }

        return vMaxLow;
    }

    private static double getMinVel(KB kb, OccInfo info, double accel, double currVel, IParametric3D curve)
    {
        OccAgent oa = info.oa;

        // Under trajectory, the actor is always facing in the direction she was last moving
        // towards. Since we are given a parametric curve free to face in any direction,
        // we may have to change the first control point to reflect the transition from
        // velocity to the curve. The scalar used is just a small value to force the
        // curve to start in this direction.
        if (curve instanceof Quadratic)
        {
            Quadratic q = (Quadratic) curve;
            Vector3d alignFace = new Vector3d(info.oa.getVel());
            alignFace.z = 0;
            Util.safeNormalize(alignFace, 1E-9);

            // 0.01 is small enough to make the curve leave along the velocity without changing its
            // overall shape.
            final double epsilon = 0.01;
            alignFace.scale(epsilon);
            Point3d c1 = Util3D.add(oa.getPos(), alignFace);
            curve = Util.newCurve(oa.getPos(), c1, q.getC2(), q.getP2());
        }

        // Samples are at t = 1/15 to 15/15. t = 0 is left out because the agent's position is
        // passed separately as the start.
        final int SAMPLES = 15;
        List<Point3d> seekSamples = new ArrayList<>(SAMPLES);
        for (int i = 0; i < SAMPLES; i++)
        {
            final double t = (i + 1.0) / SAMPLES;
            Point3d p = curve.get(t);
            seekSamples.add(p);
        }
        return getMinVel(kb, info, accel, currVel, oa.getPos(), 0, seekSamples);
    }

    private static Shape toShape(IParametric3D curve)
    {
        if (curve instanceof Quadratic)
        {
            Quadratic q = (Quadratic) curve;
            return new QuadCurve2D.Double(q.getP1().x, q.getP1().y, q.getC1().x, q.getC1().y, q.getP2().x, q.getP2().y);
        }
        if (curve instanceof Cubic)
        {
            Cubic c = (Cubic) curve;
            return new CubicCurve2D.Double(c.getP1().x, c.getP1().y, c.getC1().x, c.getC1().y, c.getC2().x, c.getC2().y, c.getP2().x, c.getP2().y);
        }
        Point3d p1 = curve.get(0);
        Point3d p2 = curve.get(1);
        return new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
    }

    /**
    * Returns the min vel at all segs formed by the verts assuming that the start
    * point is of high interest. Since we assume the start is of high interest, the
    * caller can choose to ignore the min vel if it is less than a minimum threshold.
    * Additionally, the startDist represents the total distance from an external
    * point to the first point in the verts.
    */
    private static double getMinVel(KB kb, OccInfo info, double accel, double currVel, Point3d start, double startDist, List<Point3d> verts)
    {
        // Points closer than 1e-6 count as duplicates and are skipped.
        final double MOVE_EPSILON = 1E-6;

        double radius = info.oa.getOccupantRadius();
        double maxVel = info.cache.maxVel;

        // Calculates the min velocity produced only be forming arcs based on the end
        // verts.
        // Lazyness: keep track of the difference between the two previous directions.
        // We must use the average direction else we would need 3 direction vectors.
        Vector3d lastDir = new Vector3d();
        Vector3d currDir = new Vector3d();
        Vector3d accDir = new Vector3d();

        Point3d lastP = start;
        double lastLen = 0;
        double accLen = startDist;

        // Calculate the speed produced by forming an arc around the joined corner
        // formed at the tangent point.
        final int n = verts.size() - 1;
        for (int i = 0; i < n; i++)
        {
            Point3d p = verts.get(i);
            double currLen;
            // lastLen is 0 until the first segment with nonzero length is found. lastDir points
            // back toward the previous point.
            if (lastLen == 0)
            {
                currLen = vectorN(p, lastP, lastDir);
                if (theUtil.eq0(currLen, MOVE_EPSILON))
                    continue;
                lastLen = currLen;
            }

            Point3d nextP = verts.get(i + 1);
            currLen = vectorN(p, nextP, currDir);
            if (theUtil.eq0(currLen, MOVE_EPSILON))
                continue;

            // accLen is the distance from the start to the corner at p.
            accLen += lastLen;

            // lastDir points backward and currDir forward. On a straight run they cancel, so
            // parallelDec is 0 and there is no limit.
            accDir.add(currDir, lastDir);
            double parallelDec = currDir.dot(accDir);
            if (theUtil.gt0(parallelDec, MOVE_EPSILON))
            {
                // REVIEW: clipLen could be much less than the actual distance to the
                // moving vector created by the two median dirs. Maybe something like 0.9
                double clipLen = Math.min(Math.min(radius, currLen * 0.5), lastLen * 0.5);
                // Example 90° corner: accDir has length √2 and parallelDec is 1. A radius of 0.25
                // on long segments gives tangentMag 0.354. With accel 1, ignore is 0.595.
                double tangentMag = clipLen * accDir.length() / parallelDec;
                double ignore = Math.sqrt(accel * tangentMag);
                // Only a corner speed below the agent's top speed can limit the result.
                if (ignore <= info.cache.maxVel)
                {
                    // assume corner is more important if we get to it faster
                    double vCorner = InvSteerUtil.getMaxVel(kb, info, currVel, ignore, accLen);
                    if (vCorner < maxVel)
                        maxVel = vCorner;
                }
            }

            lastP = p;
            lastLen = currLen;
            // Stored negated so that it points back toward the corner just passed.
            lastDir.negate(currDir);
        }
        return maxVel;
    }

    /**
    * Assigns dir to the normalized vector from p1 to p2. Returns the vector length.
    */
    private static double vectorN(Point3d p1, Point3d p2, Vector3d dir)
    {
        dir.sub(p2, p1);
        return Util.safeNormalize(dir, 1E-9);
    }

    @Override
    protected double getDistanceToDest(KB kb, OccAgent oa, IParametric3D seekCurve)
    {
        return d_pathFollow.getRemainingDistance(oa, true);
    }
}
