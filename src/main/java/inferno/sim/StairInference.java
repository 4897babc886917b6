package inferno.sim;

import common.Flags;

import inferno.data2.Mesh;
import inferno.data2.EdgeCrossing;
import inferno.data2.Occupant;
import inferno.data2.StepDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * Infers stair slope and step direction from crease edges of the mesh
 * near an occupant.
 */
public class StairInference implements Serializable {

  private static final long serialVersionUID = -7473995407686774824L;

  /**
   * Read once at class load, so later changes to the flag have no effect. The cast fails if the
   * flag holds a non-Boolean.
   */
  private static final boolean GLOBAL_ENABLE = (Boolean)Flags.STAIR_INFERENCE_ENABLE.getValue();

  /**
   * Shared result for the disabled and no-stair cases: enabled is false, loc is null, slope is NaN
   * and stepDir is UP.
   */
  private static final StairInferenceData NONE = new StairInferenceData();

  /**
   * TREAD_MAX is read from its flag once at class load. SLOPE_MAX 1.19 is about a 50 degree
   * incline.
   */
  private static final double
      // Maximum tread length in meters.
      TREAD_MAX = (Double)Flags.STAIR_INFERENCE_TREAD_MAX.getValue(),
      // Amount to widen search radius for finding things.
      TREAD_TOL = 1e-6,
      // Maximum slope to support.
      SLOPE_MAX = 1.19;
  private static final boolean
      // Enable max slope?
      SLOPE_MAX_ENABLED = true;

  // Default slope (7 in 11).
  private static final double SLOPE_DEFAULT = 7./11;


  /** Cached data. */
  private transient StairInferenceData cachedData = null;

  // Squared distance the occupant may move before the cached data is recomputed.
  private static final double CACHE_TOL_DIST2 = 1e-6;

  private StairInferenceData getData(Mesh mesh, Occupant oc) {
    if (!GLOBAL_ENABLE) {
      return NONE;
    }
    // Recomputes when nothing is cached, when the cached data has no loc, or when the occupant
    // moved more than 1 mm (1e-6 squared). NONE has a null loc, so a no-stair result is recomputed
    // on every call. If oc.loc is the very object stored in the cache, the distance check is
    // skipped and the data is reused. The mesh is not part of the key.
    if (cachedData == null ||
        cachedData.loc == null ||
        ((oc.loc != cachedData.loc) && oc.loc.distanceSquared(cachedData.loc) > CACHE_TOL_DIST2)) {
      cachedData = calcData(mesh, oc);
    }
    return cachedData;
  }

  /**
   * Gets the stairstep data from the mesh.
   */
  private static StairInferenceData calcData(Mesh mesh, Occupant oc) {

    // Half a tread per ray, so the two opposite rays together span one tread. For example,
    // TREAD_MAX 0.3 gives 0.150001 per ray.
    final double searchDist = TREAD_MAX/2 + TREAD_TOL;

    // Raycast forward and backward along the occupant's orientation for step edges.
    Pair<WingedEdge, WingedEdge> refStepOcc2 = getRefStep(mesh, oc.tri, oc.loc, oc.orient, searchDist);
    // Both directions are searched because the occupant may face either way along the stair.
    Pair<WingedEdge, WingedEdge> refStepOcc2Rev = getRefStep(mesh, oc.tri, oc.loc, Util3D.negate(oc.orient), searchDist);

    // Select the nearest.  If none, there is no stair nearby.
    final Pair<WingedEdge, WingedEdge> refStepOcc = chooseNearestStep(oc.loc, refStepOcc2, refStepOcc2Rev);
    if (refStepOcc == null) {
      return NONE;
    }

    final Tri tri = refStepOcc.v1.t1;
    final Point3d refLoc = Inter3D.nearestPointOnLineSeg(refStepOcc.v1.p1(), refStepOcc.v1.p2(), oc.loc);
    // strafe points from the reference edge to the occupant. Its length is zero when the occupant
    // lies on the edge.
    final Vector3d strafe = Util3D.vector(refLoc, oc.loc);
    final double nearStairTreadSearchDist = TREAD_MAX + TREAD_TOL;
    // Searches a full tread each way, excluding the reference pair, so a hit belongs to a
    // neighbouring step.
    final Pair<WingedEdge, WingedEdge> refTreadOcc = chooseNearestStep(
        refLoc,
        getRefStep(mesh, tri, refLoc, strafe, nearStairTreadSearchDist, refStepOcc.v1, refStepOcc.v2),
        getRefStep(mesh, tri, refLoc, Util3D.negate(strafe), nearStairTreadSearchDist, refStepOcc.v1, refStepOcc.v2));
    if (refTreadOcc != null) {
      final Point3d refLoc2 = refLoc;
      final Point3d refLoc3 = Inter3D.nearestPointOnLineSeg(refStepOcc.v2.p1(), refStepOcc.v2.p2(), oc.loc);
      // Height between the reference step's two crease edges. Its sign sets the step direction.
      final double ref2_3zdiff = refLoc3.z - refLoc2.z;
      final StepDir stepDir = getStepDirFromRefRiser(oc, ref2_3zdiff, refStepOcc.v1);
      final Point3d inf1Loc2 = Inter3D.nearestPointOnLineSeg(refTreadOcc.v1.p1(), refTreadOcc.v1.p2(), refLoc);
      // Slope is the rise over the shorter distance from either reference point to the
      // neighbouring edge, capped at SLOPE_MAX. The distances are 3-D, so they include height.
      // E.g. a rise of 0.18 over 0.28 gives about 0.64. A zero distance gives Infinity, which the
      // cap turns into 1.19.
      final double slope = Math.min(
          Math.abs(ref2_3zdiff / Math.min(
              refLoc2.distance(inf1Loc2),
              refLoc3.distance(inf1Loc2))),
          SLOPE_MAX);

      return new StairInferenceData(true, oc.loc, slope, stepDir);
    }

    // No neighbouring step found: keep the step direction, use the default slope.
    final double ref2_3zdiff = Inter3D.nearestPointOnLineSeg(refStepOcc.v2.p1(), refStepOcc.v2.p2(), oc.loc).z - refLoc.z;
    final StepDir stepDir = getStepDirFromRefRiser(oc, ref2_3zdiff, refStepOcc.v1);

    return new StairInferenceData(true, oc.loc, SLOPE_DEFAULT, stepDir);
  }



  /**
   * Find the best refStep.
   * <p>
   *   Returns whichever step is non-null, or the nearer one if both are.
   * </p>
   */
  private static Pair<WingedEdge, WingedEdge> chooseNearestStep(
      Point3d loc,
      Pair<WingedEdge, WingedEdge> step0,
      Pair<WingedEdge, WingedEdge> step1) {

    if (step0 != null && step1 == null) {
      return step0;
    }
    else if (step0 == null && step1 != null) {
      return step1;
    }
    else if (step0 != null && step1 != null) {

      final Point3d step0Near = Inter3D.nearestPointOnLineSeg(
          step0.v1.p1(), step0.v1.p2(), loc);
      final Point3d step1Near = Inter3D.nearestPointOnLineSeg(
          step1.v1.p1(), step1.v1.p2(), loc);
      // Ties go to step0, which is the forward ray in calcData.
      if (step0Near.distanceSquared(loc) <= step1Near.distanceSquared(loc)) {
        return step0;
      }
      else {
        return step1;
      }

    }
    return null;

  }

  /**
   * Raycast for a set of WEs.
   * @param mesh The mesh in which to raycast.
   * @param tri the tri from which to raycast.
   * @param loc the loc from which to raycast.
   * @param ray direction of raycast.
   * @param maxDist maximum distance to consider.
   * @param excludes Some edges to exclude (i.e., those already
   *   traversed).
   * @return the first two crease edges crossed (or null if none.)
   */
  private static Pair<WingedEdge, WingedEdge> getRefStep(
      Mesh mesh,
      Tri tri,
      Point3d loc,
      Vector3d ray,
      double maxDist,
      WingedEdge... excludes) {

    final EdgeCrossing
        cross = mesh.getCrossedEdgesNoEx(tri, loc, Util3D.normalize(ray), maxDist);
    if (cross == null) return null;

    // Keeps the first two crease edges in crossing order, skipping excluded edges. A single crease
    // does not form a step.
    final List<WingedEdge> refWe = cross.flatten().stream()
        .map(xInt -> xInt.edge)
        .filter(StairInference::isCrease)
        .filter(we -> !Arrays.stream(excludes).anyMatch(we::equals))
        .limit(2)
        .collect(Collectors.toList());
    if (refWe.size() == 2) {
      return new Pair<>(refWe.get(0), refWe.get(1));
    }

    return null;
  }

  /**
   * Utility method to determine the step direction based on reference riser
   * and occupant orientation.
   */
  private static StepDir getStepDirFromRefRiser(
      Occupant oc,
      double ref2_3zdiff,  // z-difference between the step edges
      WingedEdge refStep) {
    // Project the occupant onto the riser edge.
    final Point3d ptAlongRun = Inter3D.nearestPointOnLineSeg(refStep.p1(), refStep.p2(), oc.loc);
    final Vector3d v2p = Util3D.vector(oc.loc, ptAlongRun);
    final double relAngle = Util3D.angle(oc.orient, v2p, Util3D.VEC3D_ZPOS);
    // Facing towards the riser if the angle is below pi/2 or above 3pi/2.
    final boolean eval1 = (relAngle < Math.PI/2) || 3*Math.PI/2 < relAngle;
    // towards and rising, or away and falling -> up
    // otherwise -> down
    final boolean eval2 = (0 <= ref2_3zdiff);
    // Facing the riser and rising, or facing away and falling, is UP; every other case is DOWN. A
    // zero z-difference counts as rising.
    return (eval1 && eval2) || (!eval1 & !eval2) ? StepDir.UP : StepDir.DOWN;
  }

  /**
   * Determine if the edge appears to be a crease or flat edge.
   */
  private static boolean isCrease(WingedEdge we) {
    // A crease has exactly one adjacent tri that is steep relative to up.
    final Vector3d vecPos = new Vector3d(0, 0, 1);
    // Boundary edges, which have only one tri, are never creases.
    if (we.t1 == null || we.t2 == null) return false;
    // 1.3 rad is about 74.5 degrees from up.
    final boolean ndif1 = vecPos.angle(we.t1.normal) >= 1.3;
    final boolean ndif2 = vecPos.angle(we.t2.normal) >= 1.3;
    // Exactly one steep side marks a tread-riser edge; two flat or two steep sides do not.
    return ndif1 ^ ndif2;
  }


  /**
   * Is the occupant currently on a stairstep?
   */
  public boolean isActive(Mesh mesh, Occupant oc) {
    final StairInferenceData data = getData(mesh, oc);
    return data.enabled;
  }
  /**
   * Returns the current stair's slope.
   */
  public double getSlope(Mesh mesh, Occupant oc) {
    final StairInferenceData data = getData(mesh, oc);
    return data.slope;
  }
  /**
   * Stair direction, up or down (relative to current occupant, not idealized stair direction).
   */
  public StepDir getStepDir(Mesh mesh, Occupant oc) {
    final StairInferenceData data = getData(mesh, oc);
    return data.stepDir;
  }

  // Util method: Given a geom movement vector, what is the 3-d vector along the inferred slope?
  public static Vector3d convertGeomVectorToInferred(Vector3d vgeom, double slope) {
    // Rotate by the slope angle about the horizontal axis perpendicular to the vector.
    final Vector3d rv1 = new Vector3d(0, 0, 1);
    // Horizontal axis perpendicular to vgeom. Its length is zero if vgeom is vertical.
    final Vector3d rv2 = Util3D.cross(vgeom, rv1);
    final double theta = Math.atan(slope);
    return Util3D.rotate(vgeom, rv2, theta);
  }
  // Util method: Get the horizontal component factor for a slope.
  public static double getHorizCompFactor(double slope) {
    // Equals cos(atan(slope)). The default 7/11 gives about 0.844, and slope 0 gives 1.
    return 1. / Math.sqrt(1 + slope*slope);
  }

  /**
   * The pertinent data for stair inference.
   */
  static class StairInferenceData {
    /** Whether inference is enabled for this step.
     * <p>
     *   False in the case where global inference not enabled, or if no step
     *   was found near the occupant.
     * </p>
     */
    public final boolean enabled;
    /** The loc from which this data was calc'd. If this changes, we need to
     *  re-calc.
     */
    public final Point3d loc;

    /**
     * The current slope of the stairstep.
     */
    public final double slope;
    /**
     * Orientation (up or down), relative to the occupant (not about the ideal
     * direction).
     */
    public final StepDir stepDir;

    public StairInferenceData() {
      // A null loc makes getData recompute rather than reuse this data.
      this(false, null, Double.NaN, StepDir.UP);
    }

    public StairInferenceData(boolean enabled, Point3d loc, double slope, StepDir stepDir) {
      this.enabled = enabled;
      this.loc = loc;
      this.slope = slope;
      this.stepDir = stepDir;
    }

  }
}
