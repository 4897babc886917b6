package inferno.sim.steering.inverse;

import common.geom.Trig;

import inferno.data2.ANode;
import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.data2.seekarea.ISeekArea;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Static helpers for inverse steering: sample directions, seek curves, stopping speeds, density
 * from neighbours and walls, and priority checks.
 */
public class InvSteerUtil {

    /** If true, neighbor occupants are considered in density computations only if they are flowing. */
    public static final boolean DENSITY_WITH_FLOW_ONLY = System.getProperty("InvSteerUtil.DENSITY_WITH_FLOW_ONLY") != null;

    /** Return a bounded cost, between 0 and 1 */
    public static double clampCost(double cost) {
        // NaN passes through unchanged, because both comparisons are false for NaN.
        if (cost > 1) {
            cost = 1;
        }
        else if (cost < 0) {
            cost = 0;
        }
        return cost;
    }

    /** Return the list of sample directions to use, in R³. */
    public static Vector3d[] generateSampleDirs(KB kb, OccAgent oa, Vector3d seekDir, double[] sampleDirs) {

        TriPoint agentLoc = oa.getLoc();
        Vector3d horzDir;
        /// Remove out-of-tri normal (Z) component.
        horzDir = Util.projectAlongZ(agentLoc.tri.plane, seekDir);

        // The result has the same length as sampleDirs, so index i in one always matches index i
        // in the other.
        Vector3d[] sampleVecs = new Vector3d[sampleDirs.length];
        // Scratch objects reused for every sample. This works because rotateVec writes each result
        // into a new vector.
        AxisAngle4d axisAngle4D = new AxisAngle4d();
        Matrix3d matr = new Matrix3d();
        for (int i = 0; i < sampleDirs.length; ++i) {
            double sampleDir = sampleDirs[i];
            // A NaN angle leaves a null slot, so callers must skip nulls.
            if (Double.isNaN(sampleDir)) {
                sampleVecs[i] = null;
                continue;
            }
            if (sampleDir == 0) {
                // A zero angle stores horzDir itself, so every zero entry shares that one
                // instance.
                sampleVecs[i] = horzDir;
            }
            else {
                sampleVecs[i] = rotateVec(horzDir, agentLoc.tri.normal, sampleDir, axisAngle4D, matr);
            }
        }
        return sampleVecs;
    }

    /**
     * Rotates vec by angle radians about axis. The scratch axis-angle and matrix are overwritten;
     * vec is left unchanged and a new vector is returned.
     */
    public static Vector3d rotateVec(Vector3d vec, Vector3d axis, double angle, AxisAngle4d axisAngle4D, Matrix3d matr) {
        axisAngle4D.set(axis, angle);
        matr.set(axisAngle4D);
        Vector3d sv = new Vector3d();
        matr.transform(vec, sv);
        return sv;
    }

    /** Return a curve leading from the agent towards the follow seek point, avoiding terrain collision.
     * @throws LostException */
    public static SeekCurve generateSeekCurve(KB kb, OccAgent oa, PathFollow pathFollow) throws LostException {
        Predicate edgeCrossFilter =
                pathFollow.getPathPlanner().getTransientEdgeFilter(kb, oa);
        TriPoint agentLoc = oa.getLoc();
        TriPoint seekP = pathFollow.getSeekPt();
        // The target takes the agent's z, so all curve points lie at one height, as the assert
        // below requires.
        Point3d targetP = new Point3d(seekP.p.x, seekP.p.y, agentLoc.p.z);

        IParametric3D curve;
        Vector3d seekDir = SteerUtil.getPredictDir(kb, oa, pathFollow);
        seekDir.z = 0;
        Util.safeNormalize(seekDir, 1e-9);
        // The agent is already on the seek point, so no spline can be built. A unit step along
        // seekDir is used instead. If seekDir could not be normalized, that step has zero length
        // and the flag passed is false.
        if (agentLoc.p.epsilonEquals(targetP, 1e-6)) {
            LineSeg3D line = new LineSeg3D(agentLoc.p, Util3D.add(agentLoc.p, seekDir));
            return Util.generateSeekCurve(kb, oa, line, line.lengthSq() > 0, edgeCrossFilter);
        }
        // For example, a target 2 away gives 0.782. With an occupant radius of 0.25, the cap below
        // cuts it to 0.5.
        double offset = 0.391d * targetP.distance(agentLoc.p);
        /// Don't make control points too far from non-virtual targets
        offset = Math.min(offset, oa.getOccupantRadius() * 2);
        Point3d p1 = agentLoc.p;
        Point3d p3 = targetP;
        Point3d p2 = null;
        // Only polygon bodies get the turn-out handling. Every other shape uses a plain control
        // point behind the target.
        if (oa.getOcc().bodyShape instanceof PolygonShape) {
            if (p1.distance(p3) <= oa.getOcc().bodyShape.getLength()) {
                /// Can't make spline around, so don't do it.
                p2 = p3;
            }
            else {
                boolean useFarSeek = false;
                double mult = 1.5d;
                // Looks ahead twice the body length, so the turn is lined up with where the path
                // goes next.
                Vector3d farSeekDir = SteerUtil.getPredictDir(kb, oa, pathFollow, 2d * oa.getOcc().bodyShape.getLength());
                farSeekDir.z = 0;
                Util.safeNormalize(farSeekDir, 1e-9);

                // Now try to find a way to create a turn out of the agent loc
                //      to the seekDir, avoiding collision with terrain.
                Vector3d dirTowardsTarget = new Vector3d(farSeekDir);
                // The back-off distance is offset * mult * length. For example, offset 0.5 and
                // length 2 back the control point off 1.5 from the target.
                p2 = Util3D.sub(targetP,
                        Util3D.scale(Util3D.scale(farSeekDir, offset), mult * oa.getOcc().bodyShape.getLength()));
                // If the agent is nearer the target than the control point, the spline would bend
                // back behind the agent.
                if (p1.distance(p3) < p2.distance(p3)) {
                    /// The agent is closer to the target than the offset point.
                    useFarSeek = true;
                }
                else {
                    /// See if end spline collides with walls.
                    double rotation = Trig.angle(((PolygonShape) oa.getOcc().bodyShape).getDir(), dirTowardsTarget);
                    PolygonShape turnShape = ((PolygonShape) oa.getOcc().bodyShape).translateToAndRotate(p2, rotation);
                    // The body is placed at p2, turned to face the target, and tested against
                    // walls with a tolerance of a fifth of its enclosing radius.
                    if (turnShape.testCollisionWalls(kb, oa.getOcc().bodyShape.getEnclosingRadius() / 5.0)) {
                        useFarSeek = true;
                    }
                }

                if (useFarSeek) {
                    // Fallback: back off only by offset, without the body-length factor.
                    p2 = Util3D.sub(targetP, Util3D.scale(dirTowardsTarget, offset));
                    /// See if end spline collides with walls.
                    double rotation = Trig.angle(((PolygonShape) oa.getOcc().bodyShape).getDir(), dirTowardsTarget);
                    PolygonShape turnShape = ((PolygonShape) oa.getOcc().bodyShape).translateToAndRotate(p2, rotation);
                    if (turnShape.testCollisionWalls(kb, oa.getOcc().bodyShape.getEnclosingRadius() / 5.0)) {
                        /// Seek curved path is still blocked.  Just seek direct path.
                        p2 = p3;
                    }
                }
            }
        }
        else {
            // The control point is placed behind the target along the near-field predicted
            // direction.
            p2 = Util3D.sub(targetP, Util3D.scale(seekDir, offset));
        }
        // All three points must share the agent's z. p2 gets it because the directions used to
        // build it had z set to 0.
        assert theUtil.eq(p1.z, p2.z, 1e-6) && theUtil.eq(p1.z, p2.z, 1e-6) && theUtil.eq(p1.z, p3.z, 1e-6);
        curve = Util.newCurve(p1, p2, p3);
        return Util.generateSeekCurve(kb, oa, curve, curve.length() > 0, edgeCrossFilter);
    }

    /** Default meta object */
    private static final InvSteerMeta DEF_META =
            new InvSteerMeta(0, 0, Filters.rejectAll(), null, InvSteerMeta$Memento.DEFAULT, false, Double.NaN, false);
    /** Return the steer meta object, or a default if absent */
    public static InvSteerMeta getSteerMeta(OccAgent oa)               { return getSteerMeta(oa.getLastSteer());                   }
    /** Return the steer meta object, or a default if absent */
    public static InvSteerMeta getSteerMeta(Steer lastSteer)           { return lastSteer != null && lastSteer.meta instanceof InvSteerMeta ? (InvSteerMeta)lastSteer.meta : DEF_META; }

    public static double getMaxVelToStop(KB kb, OccInfo oInfo, double dist)      { return getMaxVelToStop(kb, oInfo, dist, oInfo.cache.currVel);  }

    /**
     * Solves for the acceleration x held over reaction time T such that vT + x*T*T/2 plus the
     * braking distance (v+xT)^2/(2a) equals dist. For example, v=1, T=0.5, a=1 and dist=2 give x
     * of about 1.275, so the speed is 1 + 1.275*0.5, about 1.64. A zero T makes the x^2
     * coefficient zero, so no roots are found and 0 is returned.
     */
    public static double getMaxVelToStop(KB kb, OccInfo oInfo, double dist, double currVel, double reacTime) {
        if (dist == 0) {
            return 0;
        }

        double a = oInfo.oa.getMaxStopAccel(kb);
        double TT = reacTime * reacTime;
        double AA = 1 / a;
        double BB = currVel * reacTime * AA;
        double CC = currVel * reacTime + 0.5 * currVel * currVel * AA - dist;
        double[] roots = solveQuadratic(0.5 * TT * AA, TT * 0.5 + BB, CC, 1e-9);
        if (roots == null) {
            return 0;
        }
        // The larger root is the largest allowed acceleration.
        double maxDt = Math.max(roots[0], roots[1]);
        if (maxDt == 0) {
            return currVel;
        }
        // If the allowed acceleration is at least the start acceleration, full acceleration still
        // stops in time, so the cap speed is returned.
        if (maxDt >= oInfo.oa.getMaxStartAccel(kb)) {
            return oInfo.cache.maxVel;
        }
        double maxVel = currVel + maxDt * reacTime;
        if (maxVel <= 0) {
            /// Will dx=0 sufficiently give v=0, or should we not move until dx=negative value?
            return 0;
        }
        if (maxVel >= oInfo.cache.maxVel) {
            return oInfo.cache.maxVel;
        }
        return maxVel;
    }

    /** Solve the quadratic equation Ax^2 + Bx + C, returning null if there is no solution */
    public static double[] solveQuadratic(double A, double B, double C, double fuzz) {
        double[] roots = new double[2];
        if (solveQuadratic(A, B, C, fuzz, roots)) {
            return roots;
        }
        return null;
    }

    /**
     * roots needs at least two slots and is left untouched when false is returned. With A > 0,
     * roots[0] >= roots[1].
     */
    public static boolean solveQuadratic(double A, double B, double C, double fuzz, double[] roots) {
        if (theUtil.eq0(A, fuzz)) {
            return false;
        }
        double discrim = B * B - 4 * A * C;
        if (theUtil.lt0(discrim, fuzz)) {
            return false;
        }

        // A discriminant slightly below zero, within fuzz, is treated as a double root.
        if (discrim < 0) {
            /// Treat as 0.
            discrim = 0;
        }
        double CC = 1 / (2 * A);
        discrim = Math.sqrt(discrim);
        roots[0] = CC * (-B + discrim);
        roots[1] = CC * (-B - discrim);
        return true;
    }

    /**
     * Takes no reaction time into account. If the current speed already exceeds the stoppable
     * speed, 0 is returned to demand a stop instead of a partial slowdown.
     */
    public static double getMaxVelToStop(KB kb, OccInfo oInfo, double dist, double currVel) {
        if (dist == 0) {
            return 0;
        }
        double maxVelToStop = OccAgent.calcMaxVelToStop(currVel, oInfo.oa.getMaxStopAccel(kb), dist);
        if (maxVelToStop < currVel) {
            return 0;
        }
        return Math.min(maxVelToStop, oInfo.cache.maxVel);
    }

    public static double getMaxVel(KB kb, OccInfo oInfo, double maxVel, double currVel, double dist) {
        if (dist == 0) {
            return 0;
        }
        double maxStartAccel = oInfo.oa.getMaxStartAccel(kb);
        double maxStopAccel = oInfo.oa.getMaxStopAccel(kb);
        // When starting from rest with equal start and stop rates, the stop-limited speed is used.
        if (currVel == 0 && maxStartAccel == maxStopAccel) {
            return getMaxVelToStop(kb, oInfo, dist);
        }
        double calcMaxVel = OccAgent.calcMaxVel(maxVel, currVel, maxStartAccel, maxStopAccel, dist);
        // If the computed speed falls below the requested maximum or the current speed, the
        // current speed is held.
        if (calcMaxVel < maxVel || calcMaxVel < currVel) {
            return currVel;
        }
        return Math.min(calcMaxVel, oInfo.cache.maxVel);
    }

    /** Return true if o2 is inside o1's current seek area, or the current seek areas of both agents overlap */
    public static boolean isSeekingGoalSpace(KB kb, OccAgent o1, OccAgent o2) {
        ISeekArea goal1 = AiUtil.getCurrentSeekArea(kb, o1);
        ISeekArea goal2 = AiUtil.getCurrentSeekArea(kb, o2);
        // Both agents must have a current seek area, since neither is null-checked.
        return goal1.contains(kb, o2.getLoc()) || GoalUtil.overlap(kb, o1, goal1, o2, goal2);
    }
    /** Return true if o2 is inside o1's current seek area */
    public static boolean isInGoalSpace(KB kb, OccAgent o1, OccAgent o2) {
        ISeekArea goal1 = AiUtil.getCurrentSeekArea(kb, o1);
        return goal1.contains(kb, o2.getLoc());
    }
    /** Return true if o1's current seek area overlaps o2's previous seek area */
    public static boolean isLeavingGoalSpace(KB kb, OccAgent o1, OccAgent o2) {
        ISeekArea goal1 = AiUtil.getCurrentSeekArea(kb, o1);
        ISeekArea goal2 = AiUtil.getPreviousSeekArea(kb, o2);
        // o2 must have a previous seek area.
        assert goal2 != null;
        return GoalUtil.overlap(kb, o1, goal1, o2, goal2);
    }

    /**
     * True only when o2 is in a different node that has no room for o1. A null or shared node
     * gives false.
     */
    public static boolean isInTightSpace(KB kb, OccAgent o1, OccAgent o2) {
        ANode cur1 = o1.getOcc().curNode;
        ANode cur2 = o2.getOcc().curNode;
        if (cur1 == cur2 || cur2 == null) {
            return false;
        }
        return !cur2.hasRoomFor(o1, kb);
    }

    /** Return true if oa should yield to the idling agent oa2: oa is seeking oa2's goal space and oa's
     * own goal is not urgent. */
    public static boolean getYieldToIdler(KB kb, OccAgent oa, OccAgent oa2) {
        return isSeekingGoalSpace(kb, oa, oa2) && !isGoalUrgent(kb, oa);
    }

    /** Return -1 if o1 has higher priority, 0 for equal priority, 1 for o2 priority */
    public static int compare(KB kb, OccInfo oInfo, OccAgent oa) {
        // A group leader outranks its own members whatever their OccPriority says.
        if (oInfo.oa.getOcc().isGroupLeader && oInfo.oa.getOcc().occupantGroup != null) {
            Set<OccAgent> members = oInfo.oa.getOcc().occupantGroup.getMembers();
            if (members != null && members.contains(oa)) {
                /// Make the leader have highest priority.
                return -1;
            }
        }
        return OccPriority.compare(oInfo.oa, oInfo.priority, oInfo.raisedPriorityFilter, oa, oa.getPriority(kb),
                getRaisedPriorityFilter(oa));
    }

    /** Return which agents are of higher priority than this agent */
    public static Predicate<OccAgent> getRaisedPriorityFilter(OccAgent oa) {
        // When the last steer carries no InvSteerMeta, the default meta's reject-all filter is
        // returned.
        return getSteerMeta(oa).raisedPriorityFilter;
    }

    /** Return the agents that affect density for the agent.
     * If DENSITY_WITH_FLOW_ONLY is set, only flowing agents are considered. */
    public static Collection<OccAgent> getOccsAffectingDensity(KB kb, OccAgent oa, SeekInfo sInfo, Senses senses, Collection<OccAgent> occs) {
        if (DENSITY_WITH_FLOW_ONLY) {
            return theUtil.filter(occs, occ -> isOccAffectingDensity(kb, oa, sInfo, senses, occ));
        }
        // With the property unset, the same collection instance is returned, not a copy.
        return occs;
    }

    /** Return true if agent occ affects density for the agent
     * @see #getOccsAffectingDensity(KB, OccAgent, SeekInfo, Senses, Collection) */
    public static boolean isOccAffectingDensity(KB kb, OccAgent oa, SeekInfo sInfo, Senses senses, OccAgent occ) {
        if (DENSITY_WITH_FLOW_ONLY) {
            return senses.getFlow(kb, oa, sInfo, occ, occ.getVel()).flowing;
        }
        return true;
    }

    /**
     * Returns the highest density from agents of equal or higher priority that lie ahead of or
     * beside horzDir. If none qualify, density is 0 and occ is null.
     */
    public static DensityResult getDensityFromSpacing(KB kb, OccInfo oInfo, Point3d pos, Vector2d horzDir,
            List<Pair<OccAgent, Point3d>> occs) {
        final DensityResult result = new DensityResult();
        final Point2d tempP = new Point2d();
        final Vector3d tempV = new Vector3d();
        int N = occs.size();
        for (int i = 0; i < N; ++i) {
            Pair<OccAgent, Point3d> occ = occs.get(i);
            if (compare(kb, oInfo, occ.v1) < 0) {
                /// Skip lower priority agents.
                continue;
            }
            Point3d avoidPos = occ.v2;
            tempV.sub(avoidPos, pos);
            tempV.z = 0;
            Util3D.safeNormalize(tempV, 1e-6);
            // The half-plane test accepts neighbours up to 90 degrees off horzDir, with a small
            // tolerance.
            if (tempV.x * horzDir.x + tempV.y * horzDir.y >= -1e-6) {
                KnownFuncs.toFruinSpace(pos, horzDir, avoidPos, tempP);
                double density = KnownFuncs.getDensity(tempP.x, tempP.y);
                if (density > result.density) {
                    result.density = density;
                    result.occ = occ.v1;
                }
            }
        }
        return result;
    }

    /** Return the velocity of the agent used for collision detection */
    public static Vector3d getCollisionVel(OccAgent oa) { return oa.getOcc().waiting ? GeomConstants.VEC3D_ZERO : oa.getVel();  }

    public static double getBoundaryLayer(KB kb, OccInfo oInfo) {
        return oInfo.oa.getOcc().boundaryLayer;
    }

    public static double getDensityFromWalls(KB kb, OccInfo oInfo, Point3d pos, Vector2d horzDir,
            List<WingedEdge> edges) {
        double maxDensity = 0;
        // For example, a boundary layer of 0.3 and a radius of 0.25 consider only edges within
        // 0.55, that is, 0.3025 squared.
        double boundaryLayer = getBoundaryLayer(kb, oInfo) + oInfo.oa.getGeometryRadius();
        final double boundaryLayerSq = boundaryLayer * boundaryLayer;
        final Point2d tempP = new Point2d();
        final Vector3d tempV = new Vector3d();
        int N = edges.size();
        for (int i = 0; i < N; ++i) {
            WingedEdge edge = edges.get(i);
            Point3d p1 = edge.v1().p;
            Point3d p2 = edge.v2().p;
            double distSq = Inter2D.distSqToNearestPtOnLineSeg(p1.x, p1.y, p2.x, p2.y, pos.x, pos.y);
            if (distSq > boundaryLayerSq) {
                continue;
            }
            double t = Inter2D.nearestTOnLineSeg(pos.x, pos.y, p1.x, p1.y, p2.x, p2.y);
            Point3d nearPt = Util3D.linesegPoint(p1, p2, t);
            tempV.sub(nearPt, pos);
            if (tempV.x * horzDir.x + tempV.y * horzDir.y < -1e-6) {
                /// Agent is facing away from boundary.
                continue;
            }
            // Moves the nearest point out to twice its distance from pos along the same line. A
            // wall 0.2 ahead is therefore scored as if it were 0.4 ahead.
            tempV.sub(nearPt, pos);
            tempV.normalize();
            tempV.scale(pos.distance(nearPt));
            nearPt.add(tempV);
            KnownFuncs.toFruinSpace(pos, horzDir, nearPt, tempP);
            double density = KnownFuncs.getDensity(tempP.x, tempP.y);
            if (density > maxDensity) {
                maxDensity = density;
            }
        }
        return maxDensity;
    }

    /** Return the normalized cost and the maximum velocity that still allows stopping.
     * @param distToTarget Distance to the target. */
    public static double[] getCost(KB kb, OccInfo oInfo, double distToTarget) {
        // At the target the cost is 1 and the speed is 0.
        if (theUtil.eq0(distToTarget, 1e-6)) {
            return new double[] {1, 0};
        }
        double maxVelToStop = getMaxVelToStop(kb, oInfo, distToTarget, oInfo.cache.currVel,
                oInfo.oa.getOcc().reacTime);
        // The stop speed is capped at the max speed, so the cost stays in [0, 1]. For example,
        // 1.64 of a max of 2 gives 0.18.
        double cost = 1 - maxVelToStop / oInfo.cache.maxVel;
        return new double[] { cost, maxVelToStop };
    }

    /** Return true if agent is in urgent goal, meaning it is to continue along short-range path. */
    public static boolean isGoalUrgent(KB kb, OccAgent oa) {
        ISeekArea goal = AiUtil.getCurrentSeekArea(kb, oa);
        return goal.isUrgent(kb, oa);
    }

    public static boolean canSeparate(KB kb, OccInfo oInfo, SeekInfo sInfo, OccAgent occ,
            int occRank, boolean collideInFront) {
        // A negative rank always gives false, before any other check.
        if (occRank < 0) {
            /// Assume occ agent can separate.
            return false;
        }
        // At rank 0 with a frontal collision, false is returned when occ lies behind the seek
        // direction.
        if (occRank == 0 && collideInFront && sInfo.seekDir != null) {
            Vector3d dir = Util3D.vector(oInfo.oa.getPos(), occ.getPos());
            if (Util.dot2d(dir, sInfo.seekDir) < 0) {
                return false;
            }
        }
        if (occRank > 0 && occ.hasVehicle() && oInfo.oa.isAssisting(kb, occ)) {
            /// Let carried agent push the carrying agent out of the way.
            return false;
        }
        return true;
    }

    public static class DensityResult {

        public double density;

        public OccAgent occ;

        public DensityResult() {
            this(0, null);
        }

        public DensityResult(double density, OccAgent occ) {
            this.density = density;
            this.occ = occ;
        }
    }
}
