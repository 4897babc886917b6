package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

/**
 * Object for following paths by steering towards guidepoints at a defined
 * distance away from walls. May perform replanning if the planner determines
 * the path to be invalid or no longer close enough to target. Caller need only
 * call {@link #planPath(KB,OccAgent)} for this class to work.
 * 
 * @see #planPath(KB,OccAgent)
 */
public class PathFollow implements Serializable {
    static final long serialVersionUID = 1;

    public static final IPropertySet.Prop<AStar.DebugInfo> PATH_DEBUG = new IPropertySet.Prop<>("IPathPlanner.PATH_DEBUG", null);

    /**
     * Two sentinels mirror getRemainingDistance: NaN means no path has been set up, +Infinity
     * means the agent is lost. Both carry a null path and null planner status.
     */
    public static final PathFollow$Status UNKNOWN_STATUS = new PathFollow$Status(null, Double.NaN, null);
    public static final PathFollow$Status LOST_STATUS = new PathFollow$Status(null, Double.POSITIVE_INFINITY, null);


    /**
     * Default minimum sim time between replans, used when the three-argument constructor is
     * called.
     */
    private static final double MIN_PATH_RECALC_TIME = .5;

    private static final boolean LAZY_SEEK = true;

    private double d_minWallDist; // distance to keep from walls when placing seek points
    private IPath d_steerPath; // path to steer along
    private double d_lastPathStartTime; // time at which we started traveling this path
    private Point3d d_prevSeekPos;
    private IPathSeek d_seek; // seek point we're currently trying reach
    private boolean d_lost; // true iff this guy lost his way
    private int d_nextSeekIx; // the next seek index along the path
    private IPathSeek d_nextSeek; // a seek point we'd like to get to next (might be same as d_seek)
    /**
     * planPath compares this with the mesh and occupant modification times using <=, so a change
     * stamped at exactly the last refresh time still triggers another refresh.
     */
    private double d_dtModified = 0; // simtime at which seek points were last refreshed
    private IPathPlanner d_planner;
    private final double d_minPathRecalcTime;

    /** Generates a new path-following object. */
    public PathFollow(KB kb, OccAgent occ, IPathPlanner planner) {
        this(kb, occ, planner, MIN_PATH_RECALC_TIME);
    }

    public PathFollow(KB kb, OccAgent occ, IPathPlanner planner, double minPathRecalcTime) {
        d_planner = planner;
        d_minPathRecalcTime = minPathRecalcTime;
        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;
        d_lost = false;
        // A huge negative start time makes the minimum recalc interval count as already elapsed
        // until the first path is started.
        d_lastPathStartTime = -Double.MAX_VALUE;
    }

    public String getName() {
        return "path_following";
    }

    public IPathPlanner getPathPlanner() {
        return d_planner;
    }

    /**
     * Resets all seek state for a new path. path may be null; the seeks then stay null, and the
     * remaining distance reads NaN or +Infinity depending on d_lost.
     */
    private void startSteering(KB kb, OccAgent occ, IPath path, double minHallRadius) {
        d_lastPathStartTime = kb.getCurrentSimTime();
        d_steerPath = path;
        d_minWallDist = minHallRadius;
        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;

        // The supplier reads d_steerPath when queried, so the debug property follows later path
        // changes without being set again.
        kb.getDbgProps(occ)
                .setFromFunc(PATH_DEBUG, () -> d_steerPath != null ? d_steerPath.getDebugInfo() : null);

        if (d_steerPath != null) {
            // set up initial seek pt
            int ix = PathGen.prunePoints(d_steerPath, 0, true);
            // d_seek was nulled above, so setSeek uses point 0's own seek position as the previous
            // position. updateSeek may then advance straight away.
            setSeek(kb, d_steerPath.pointAt(0).getSeekPt(), ix, null);
            updateSeek(kb, occ);
            assert d_seek != null;
        }
    }

    public IPath getPath() {
        return d_steerPath;
    }

    /**
     * NaN is checked before infinity. The two cases do not overlap, but each maps to its own
     * shared sentinel rather than a new object.
     */
    public PathFollow$Status getStatus(KB kb, OccAgent occ) {
        double totalDist = getRemainingDistance(occ, true);

        // process special case values
        if (Double.isNaN(totalDist))
            return UNKNOWN_STATUS;
        if (Double.isInfinite(totalDist))
            return LOST_STATUS;

        return new PathFollow$Status(d_steerPath, totalDist, d_planner.getStatus(kb, occ));
    }

    public double getRemainingKnownDistance(OccAgent occ) {
        return getRemainingDistance(occ, false);
    }

    /**
     * Gets remaining path length. If final point is in a fuzzy region, the
     * returned value is shortest path length possible (assuming agent avoids
     * fuzzy regions).
     * <p>
     * Returns +Infinity if the path is lost.
     *
     * @param assumeShortestFuzzy If true, remaining distance will include fuzzy
     *        region assuming it is shortest path possible
     * @return NaN if path not defined, else distance to final target.
     */
    public double getRemainingDistance(OccAgent occ, boolean assumeShortestFuzzy) {
        return getRemainingDistance(occ, assumeShortestFuzzy, Double.POSITIVE_INFINITY);
    }

    public boolean isCloseToDestination(OccAgent occ, double maxDist) {
        final double dist = getRemainingDistance(occ, true, maxDist);
        // NaN (no path) and +Infinity (lost) both count as not close.
        if (!Double.isFinite(dist))
            return false;
        return dist <= maxDist;
    }

    /**
     * Sums the distance from the agent to d_seek, then along the seek points from d_nextSeekIx to
     * the last non-fuzzy point. Example: 3 to the seek, plus legs of 4 and 5, gives 12, plus
     * fuzzyLength() when assumeShortestFuzzy is set. Once the total passes maxDist it returns
     * early with a partial sum, which is still greater than maxDist.
     */
    private double getRemainingDistance(OccAgent occ, boolean assumeShortestFuzzy, double maxDist) {
        if (d_seek == null)
            return d_lost ? Double.POSITIVE_INFINITY : Double.NaN;

        // determine distance left

        // start with distance from occupant to current seek point
        double dist = 0;
        TriPoint lastSeekPt = d_seek.getSeekPt();
        dist += occ.getPos().distance(lastSeekPt.p);
        if (dist > maxDist)
            return dist;

        // now add distance for remaining points along path
        if (assumeShortestFuzzy || d_seek != d_nextSeek) {
            final int nPts = d_steerPath.getNumPoints(false);
            int ix = d_nextSeekIx;
            while (ix < nPts) {
                // add distance to curr pt
                TriPoint currSeekPt = d_steerPath.pointAt(ix).getSeekPt();
                dist += lastSeekPt.p.distance(currSeekPt.p);
                lastSeekPt = currSeekPt;
                if (dist > maxDist)
                    return dist;
                // compute next index along path
                ++ix;
            }

            // add fuzzy distance
            if (assumeShortestFuzzy) {
                dist += d_steerPath.fuzzyLength();
            }
        }

        return dist;
    }



    /**
     * Appends the current seek, the next seek, then later path points, until the running distance
     * from currLoc exceeds maxDist (1e-6 tolerance). The point that crosses maxDist is still
     * added.
     */
    public void getSeekPoints(KB kb, Point3d currLoc, double maxDist, boolean doPrune, boolean includeFuzzy, List<Point3d> ptsOut) {
        if (d_seek == null)
            return;

        double currDist = 0;

        Point3d lastPt = currLoc;
        Point3d pt = d_seek.getSeekPt().p;
        ptsOut.add(pt);
        currDist += lastPt.distance(pt);
        if (theUtil.gt(currDist, maxDist, 1e-6))
            return;
        lastPt = pt;

        if (d_nextSeek != d_seek) {
            pt = d_nextSeek.getSeekPt().p;
            ptsOut.add(pt);
            currDist += lastPt.distance(pt);
            if (theUtil.gt(currDist, maxDist, 1e-6))
                return;
            lastPt = pt;
        }
        else {
            // Current equals next, so only fuzzy points can lie beyond it.
            if (!includeFuzzy)
                return;
        }

        final int nPts = d_steerPath.getNumPoints(includeFuzzy);
        // The first step starts from d_nextSeekIx, whose point was already added as d_nextSeek.
        // Pruning that returns -1, no progress, or an index past the end stops the scan.
        for (int ix = d_nextSeekIx; ix < nPts;) {
            // compute next index along path
            int nextIx;
            if (doPrune)
                nextIx = PathGen.prunePoints(d_steerPath, ix, true);
            else
                nextIx = ix + 1;
            if (nextIx != ix && nextIx != -1 && nextIx < nPts) {
                ix = nextIx;
            }
            else {
                break;
            }

            pt = d_steerPath.pointAt(ix).getSeekPt().p;
            ptsOut.add(pt);

            // add distance to curr pt
            currDist += lastPt.distance(pt);
            if (theUtil.gt(currDist, maxDist, 1e-6))
                return;
            lastPt = pt;
        }
    }

    /**
     * Processes curr seek point and all upcoming seek-points along our remaining path
     * until a non-null value is returned (or final point along path is reached).
     * 
     * @return first non-null value returned by funct or else empty
     */
    public <T> Optional<T> processRemainingSeeks(KB kb, boolean includeFuzzy, final Function<IPathSeek, T> process) {
        if (d_seek == null)
            return Optional.empty();

        // process curr seek
        T retVal = process.apply(d_seek);
        if (retVal != null)
            return Optional.of(retVal);

        // process next seek
        if (d_nextSeek != d_seek) {
            retVal = process.apply(d_nextSeek);
            if (retVal != null)
                return Optional.of(retVal);
        }
        else {
            if (!includeFuzzy)
                return Optional.empty();
        }

        // now seek pts along path
        final int nPts = d_steerPath.getNumPoints(includeFuzzy);
        // Starts after d_nextSeekIx, because that point was already handled as d_nextSeek.
        for (int ix = d_nextSeekIx + 1; ix < nPts; ++ix) {
            retVal = process.apply(d_steerPath.pointAt(ix));
            if (retVal != null)
                return Optional.of(retVal);
        }
        return Optional.empty();
    }


    /**
     * Returns the current point that is being followed, or {@code null} if
     * there is no path being steered along.
     */
    public IPathSeek getSeek() {
        return d_seek;
    }

    /**
     * Returns the upcoming point that is being followed (possibly current
     * point), or {@code null} if there is no path being steered along.
     */
    public IPathSeek getNextSeek() {
        return d_nextSeek;
    }

    /**
     * Returns the current point that is being followed, or {@code null} if
     * there is no path being steered along.
     */
    public TriPoint getSeekPt() {
        return d_seek != null ? d_seek.getSeekPt() : null;
    }

    /**
     * Returns the upcoming point that is being followed.
     */
    public TriPoint getNextSeekPt() {
        // Unlike getSeekPt there is no null guard. The caller must only use this while a path is
        // being followed.
        return d_nextSeek.getSeekPt();
    }

    /**
     * Perform replanning to current destination. If a path could not be found to
     * the destination or to a point close to the destination, then a {@link LostException}
     * will be thrown.
     *
     * @throws LostException if no path could be found
     */
    public void planPath(KB kb, OccAgent occ) throws LostException {
        // update curr & next seek pt if difference in validity states
        if (d_dtModified <= kb.getMesh().dtModified() || d_dtModified <= occ.dtModified()) {
            d_dtModified = kb.getCurrentSimTime();
            updateSeek(kb, occ);
        }

        PathFollow$PathStatus pathStatus = getPathStatus(kb, occ);
        if (pathStatus != PathFollow$PathStatus.VALID) {
            // INVALID passes canCacheForFuture=true; NEEDS_VALIDATION passes false.
            IPath path = d_planner.getPath(kb, occ, (pathStatus == PathFollow$PathStatus.INVALID) ? true : false);
            // If the planner hands back the same path object, seek progress is kept instead of
            // restarting from point 0.
            if (path != d_steerPath) {
                startSteering(kb, occ, path, occ.getGeometryRadius());
            }

            // d_lost is updated on every replan. Once set, getRemainingDistance reports +Infinity
            // until a path is found again.
            d_lost = path == null;
            if (d_lost) {
                throw new LostException();
            }
        }
    }

    /**
     * Update curr/next seek value, switching to new seek point if necessary.
     * Does nothing if {@link #startSteering} hasn't been called yet.
     */
    private void updateSeek(KB kb, OccAgent occ) {
        if (d_steerPath == null)
            return;

        // try to see/seek next point
        if (testNextSeek(kb, occ)) {
            // update to new seek point
            setSeek(kb, occ.getLoc(), d_nextSeekIx, d_nextSeek);
        }

        // update debugging representation
        if (!kb.getProps().isNull()) {
            synchronized (occ.getOcc()) {
                Point3d currPt = d_seek.isVisible() ? d_seek.getSeekPt().p : null;
                kb.getProps().setDbg(occ.getOcc(), "pt_seek", currPt);
                Point3d nextPt = d_nextSeek.isVisible() ? d_nextSeek.getSeekPt().p : null;
                kb.getProps().setDbg(occ.getOcc(), "pt_nextseek", nextPt);
            }
        }
    }

    /**
     * Callers treat false as a degenerate direction and advance to the next seek point.
     */
    private static boolean normalizeSafe(Vector3d v) {
        return Util.safeNormalize(v, 1e-9) > 0;
    }

    /**
     * Returns true if the agent should advance from the current seek point to
     * the next one; otherwise refreshes the visibility of the current seek point
     * and returns false.
     */
    public boolean testNextSeek(KB kb, TriPoint currPos, IPathSeek currSeek, IPathSeek nextSeek) {
        Mesh mesh_ = kb.getMesh();
        // The current seek point is refreshed with the wall clearance before the edge vectors are
        // read from it.
        currSeek.updateSeekPt(currPos, d_minWallDist, mesh_);

        if (nextSeek != currSeek) {
            // prepare vectors used below, normalized since we want to compare angles
            // regardless of speed
            Point3d prevPt = d_prevSeekPos;
            Point3d currPt = currSeek.getSeekPt().p;
            Point3d nextPt = nextSeek.getSeekPt().p;

            // make sure path turns in a clockwise or counter-clockwise sense
            // consistently between the last and next edge along the seek pt path
            boolean isInconsistentRotation = false;
            Vector3d v2 = Util3D.vector(currPt, nextPt);
            if (normalizeSafe(v2)) {
                double dot;
                Vector3d v1 = Util3D.vector(prevPt, currPt);

                if (!normalizeSafe(v1)) {
                    isInconsistentRotation = true;
                }
                else {
                    // get rotation sense of last edge curve
                    Vector3d v1PerpCW = Util3D.cross(v2, GeomConstants.VEC3D_ZPOS);
                    dot = v1.dot(v1PerpCW);
                    if (theUtil.eq0(dot, 1e-6)) {
                        // treat as inconsistent, b/c it'd make little difference at this point
                        isInconsistentRotation = true;
                    }
                    else {
                        // this gives normal of plane with same rotation sense as seek pts
                        if (dot < 0) {
                            // The normal is flipped to point along the previous edge, so a
                            // non-negative plane distance means the agent has moved past the
                            // current point.
                            v1PerpCW.negate();
                        }

                        Plane3d prevCurvePlane = new Plane3d(v1PerpCW, currPt);

                        // agent has crossed the line through the curr pt along the next edge
                        double distToPrev = prevCurvePlane.dot(currPos.p);
                        if (theUtil.ge0(distToPrev, 1e-6)) {
                            isInconsistentRotation = true;
                        }
                    }
                }
            }
            else {
                isInconsistentRotation = true;
            }

            // move on to the next seek pt without a visibility check
            if (isInconsistentRotation)
                return true;

        }

        // otherwise do full seek-pt visibility check
        currSeek.updateVisibility(currPos, 0, mesh_);
        return false;
    }

    private boolean testNextSeek(KB kb, OccAgent occ) {
        return testNextSeek(kb, occ.getLoc(), d_seek, d_nextSeek);
    }

    /**
     * Updates the current seek point.
     */
    private void setSeek(KB kb, TriPoint currPos, int nextIx, IPathSeek suggestedInitNext) {
        IPathSeek currCand = (suggestedInitNext != null) ? suggestedInitNext : getSeekForIx(nextIx);
        IPathSeek nextCand;
        int nextCandIx;
        // On the last path point, next and current are the same, so testNextSeek never advances
        // past the end.
        if (nextIx == d_steerPath.getNumPoints(false) - 1) {
            nextCand = currCand;
            nextCandIx = nextIx;
        }
        else {
            nextCandIx = PathGen.prunePoints(d_steerPath, nextIx, true);
            nextCand = getSeekForIx(nextCandIx);
        }

        // This must read the outgoing d_seek before it is overwritten, because it becomes the
        // start of the previous edge in the rotation test.
        d_prevSeekPos = (d_seek != null) ? d_seek.getSeekPt().p : currPos.p;
        d_seek = currCand;
        assert d_seek != null;
        d_nextSeekIx = nextCandIx;
        d_nextSeek = nextCand;

        // save static results on current seek point object
        d_seek.updateSeekPt(currPos, d_minWallDist, kb.getMesh());
        d_seek.updateVisibility(currPos, 0, kb.getMesh());
    }

    /**
     * Returns seek object for the given index.
     */
    private IPathSeek getSeekForIx(int ix) {
        return d_steerPath.pointAt(ix);
    }

    /**
     * Returns whether the path needs to be replanned or validated.
     */
    private PathFollow$PathStatus getPathStatus(KB kb, OccAgent occ) {
        double currTime = kb.getCurrentSimTime();
        // Replan if there is no path, or if the recalc interval has passed and the current seek
        // point is not visible. The planner still decides whether anything changed; if it reports
        // no change, the result is VALID even when a replan was requested.
        boolean mustReplan = (d_steerPath == null)
            || (currTime - d_lastPathStartTime >= d_minPathRecalcTime && !d_seek.isVisible());

        final boolean pathModified = d_planner.update(kb, occ, mustReplan);
        if (pathModified)
            return mustReplan ? PathFollow$PathStatus.INVALID : PathFollow$PathStatus.NEEDS_VALIDATION;
        return PathFollow$PathStatus.VALID;
    }


    private double getPathDeviationSq(Point3d currPt, TriPoint nextSeek) {
        Point3d targetPt = nextSeek.tri.plane.project(d_seek.getSeekPt().p);
        Point3d currProjPt = nextSeek.tri.plane.project(currPt);
        Point3d nearProjPt = currProjPt.epsilonEquals(targetPt, 1e-6) ? currPt : Inter.nearPointOnLineSeg(nextSeek.p, currProjPt, targetPt);
        return nextSeek.p.distanceSquared(nearProjPt);
    }
}
