/*
 * Computes a separation move that pushes an occupant away from neighbours closer than a separation
 * distance. calcMove senses near occupants and filters them through getSepDist and shouldSeparate.
 * It asks getMoveVec for a push per neighbour, then averages the pushes and slides the sum along
 * walls into one direction and length. getAvoidDir shapes how to step around moving neighbours,
 * and testNearHit decides whether a push along the seek direction is unobstructed. Each
 * contributing neighbour is stored in d_influencingOccs, which init clears and getHighCostOccs
 * hands out.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class IdleSeparation extends ASeparationCalc {
  static final long serialVersionUID = 1L;
  /**
   * Filter id passed to both sensing queries, getNearOccs and senseNearestOccHits.
   */
  public static final int FILTERID = -1348979970;
  private final List<OccAgent> d_influencingOccs = new ArrayList<OccAgent>();
  /**
   * When true, shouldSeparate accepts any neighbour that InvSteerUtil.canSeparate allows, skipping
   * the priority, overlap and waiting checks.
   */
  private final boolean d_forceSep;
  private final double d_sepDist;

  public IdleSeparation(KB kb, OccInfo oi, boolean forceSep) {
    this(forceSep, oi.oa.getComfortDist(kb, oi.squeezeFactor));
  }

  public IdleSeparation(boolean forceSep, double sepDist) {
    d_forceSep = forceSep;
    d_sepDist = sepDist;
  }

  public double getSepDist() {
    return d_sepDist;
  }

  public List<OccAgent> getInfluencingOccs() {
    return d_influencingOccs;
  }

  @Override
  public void init(KB kb, WallSlider wallSlider, OccInfo info, SeekInfo seekInfo,
      Senses senses) {
    // Cleared before super.init so neighbours that influenced an earlier calculation are not
    // reported again by getHighCostOccs.
    d_influencingOccs.clear();
    super.init(kb, wallSlider, info, seekInfo, senses);
  }

  public double getSensingRadius(KB kb, OccInfo info) {
    // Adds the enclosing radius to the larger of the configured and comfort distances, so a
    // neighbour within separation range of the shape's edge is sensed, not just one near its
    // centre.
    return Math.max(d_sepDist, info.oa.getComfortDist(kb, info.squeezeFactor)) +
      info.shapeAgents.getEnclosingRadius();
  }

  @Override
  protected Pair<Vector3d, Double> calcMove(KB kb, WallSlider slider, OccInfo info,
      SeekInfo seekInfo, Senses senses) {
    final Vector3d seekDir = seekInfo.seekDir;
    double closestGap = Double.MAX_VALUE;
    double closestSepDist = Double.MAX_VALUE;
    int obstCount = 0;
    Vector3d dirSum = new Vector3d(0, 0, 0);
    for (OccAgent other : senses.getNearOccs(FILTERID, info)) {
      double sep = getSepDist(kb, info, seekInfo, other, d_sepDist);
      // A separation distance of zero means this neighbour is ignored.
      if (sep != 0) {
        double gap = Inter.getOccGap(info.shapeAgents, other.getCollisionShape());
        if (gap < sep && shouldSeparate(kb, info, seekInfo, other, gap, sep)) {
          // getMoveVec returns null when the path is already clear of the neighbour; a zero vector
          // still counts the neighbour and records it as influencing.
          Vector3d avoidDir = getMoveVec(kb, info, slider, other, gap, sep);
          if (avoidDir != null) {
            dirSum.add(avoidDir);
            ++obstCount;
            d_influencingOccs.add(other);
            if (gap < closestGap) {
              closestGap = gap;
            }
            if (sep < closestSepDist) {
              closestSepDist = sep;
            }
          }
        }
      }
    }
    if (obstCount > 0) {
      // Average push length, taken from the length of the summed vector: two opposite pushes of
      // 0.3 cancel, giving 0.
      double moveLen = dirSum.length() / obstCount;
      Vector3d moveVec = Util.projectAlongZ(info.oa.getOcc().tri.plane, dirSum);
      if (Util3D.safeNormalize(moveVec, 0) > 0) {
        moveVec = slider.slide(moveVec, true);
        // Walls block the whole push, so no move is made.
        if (moveVec.lengthSquared() == 0) {
          return new Pair<>(new Vector3d(), 0.0);
        }
        if (seekInfo.seekDir != null) {
          if (moveVec.dot(seekDir) > 0) {
            // A push that also advances toward the seek direction, with no occupant hit within
            // separation distance along it, gets unlimited length.
            if (!testNearHit(kb, info, seekInfo, seekDir, senses, moveVec)) {
              moveLen = Double.POSITIVE_INFINITY;
            }
          }
        }
        // Example: closestSepDist 0.5 gives min(0.01, 0.0625) = 0.01, so gapTol is 0.02; small
        // pushes are dropped unless some neighbour is nearly touching.
        double gapTol = 2.0 * getGapTol(closestSepDist);
        if (closestGap < gapTol || moveLen > gapTol) {
          if (Double.isInfinite(moveLen)) {
            return new Pair<>(moveVec, moveLen);
          }
          // Finite lengths are converted through the occupant's triangle, matching the direction
          // projected onto its plane.
          return new Pair<>(moveVec, info.oa.getOcc().tri.project2dLength(moveLen));
        }
      }
      return new Pair<>(new Vector3d(0, 0, 0), 0.0);
    }
    // No neighbour needs separation: null direction with infinite length.
    return new Pair<>(null, Double.POSITIVE_INFINITY);
  }

  @Override
  protected void getHighCostOccs(Consumer<OccAgent> action) {
    // Reports every neighbour that contributed since the last init.
    for (OccAgent oi : d_influencingOccs) {
      action.accept(oi);
    }
  }

  private boolean shouldSeparate(KB kb, OccInfo info, SeekInfo seekInfo, OccAgent other,
      double gap, double sep) {
    int comp = InvSteerUtil.compare(kb, info, other);
    if (InvSteerUtil.canSeparate(kb, info, seekInfo, other, comp, !d_forceSep)) {
      if (!d_forceSep) {
        boolean goodComp = comp > 0;
        // An occupant without a vehicle also separates when the gap is at or below zero within the
        // tolerance getGapTol(sep).
        goodComp = goodComp || (!info.oa.hasVehicle() && theUtil.le0(gap, getGapTol(sep)));
        // A waiting occupant moves aside for a non-waiting one unless that one yields to idlers.
        goodComp = goodComp || (info.oa.isWaiting(kb) && !other.isWaiting(kb) &&
          !InvSteerUtil.getYieldToIdler(kb, other, info.oa));
        return goodComp;
      }
      return true;
    }
    return false;
  }

  private static double getGapTol(double sep) {
    // Capped at 0.01; for separation distances under 0.08 it is one eighth of sep.
    return Math.min(0.01, 0.125 * sep);
  }

  public static double getSepDist(KB kb, OccInfo info, SeekInfo sk, OccAgent other,
      double normalDist) {
    int comp = InvSteerUtil.compare(kb, info, other);
    // A positive comparison switches to the comfort distance under the current squeeze factor
    // instead of normalDist.
    if (comp > 0) {
      return info.oa.getComfortDist(kb, info.squeezeFactor);
    }
    return normalDist;
  }

  private static Vector3d getMoveVec(KB kb, OccInfo info, WallSlider ws, OccAgent other,
      double gap, double sep) {
    Point3d p1 = info.oa.getPos();
    Point3d p2 = other.getPos();
    Vector3d moveVec = Util.vector2d(other.getPos(), info.oa.getPos());
    // Coincident positions give no direction, so a random non-zero one is drawn from the
    // time-based generator seeded by this occupant.
    if (Util3D.safeNormalize(moveVec, 0) == 0) {
      Vector2d tmp = Util2D.newRandomNonZeroVec2D(kb.getTimeBasedRandom(info.oa.getOcc(),
            47280343823168671L));
      moveVec = new Vector3d(tmp.x, tmp.y, 0);
    }
    // Each branch leaves gap holding the length to move along the final unit direction.
    if (other.isWaiting(kb)) {
      Vector3d slid = ws.slide(moveVec, true);
      // If walls leave the push unchanged, the length is the overlap sep - gap.
      if (slid.equals(moveVec)) {
        gap = sep - gap;
      } else {
        slid.z = 0;
        if (Util3D.safeNormalize(slid, 0) == 0) {
          return GeomConstants.VEC3D_ZERO;
        }
        // Solves for the point along the slid direction where the distance to the neighbour
        // reaches pathDist: perpendicular offset 0.3, centre distance 0.5 and pathDist 0.6 give
        // alongDist 0.4 and gap sqrt(0.36 - 0.09) - 0.4 ≈ 0.12.
        double distSq1 = Inter2D.distSqToNearestPtOnLine(p1.x, p1.y, slid.x, slid.y,
          p2.x, p2.y);
        double alongDist = Math.sqrt(Math.max(0, Util.distSquared2d(p1, p2) - distSq1));
        double pathDist = sep + Inter.getDistToMoveFromPath(info.shapeAgents,
            other.getCollisionShape());
        gap = Math.sqrt(Math.max(0, pathDist * pathDist - distSq1)) - alongDist;
        // A non-positive length means the slid path already clears the neighbour, so it adds
        // nothing.
        if (gap <= 0) {
          return null;
        }
        moveVec.set(slid);
      }
    } else {
      Vector3d avoidDir = getAvoidDir(kb, other, info.priority);
      // Runs only when avoidDir is non-zero and has a positive 2D dot product with the push.
      if (Util.dot2d(avoidDir, moveVec) > 0) {
        // step sideways off the other occupant's path
        double sign = Util2D.cross(moveVec.x, moveVec.y, avoidDir.x, avoidDir.y);
        // The sign puts perp on the push's side of avoidDir, since their dot product equals the
        // squared cross product; a zero cross product picks sign 1.
        sign = sign != 0 ? sign : 1;
        Vector3d perp = new Vector3d(avoidDir.y * sign, -avoidDir.x * sign, 0);
        perp.normalize();
        perp = ws.slide(perp, true);
        // The wall-slid perpendicular is used only if it still points with the push; otherwise the
        // push itself is slid.
        if (theUtil.gt0(Util.dot2d(perp, moveVec), 1e-6)) {
          set2d(moveVec, perp);
        } else {
          Vector3d tmpMove = ws.slide(moveVec, true);
          if (tmpMove.lengthSquared() == 0) {
            return GeomConstants.VEC3D_ZERO;
          }
          set2d(moveVec, tmpMove);
        }
        // dist is the sine of the angle between avoidDir and the unit push, the rate at which
        // moving along the push leaves the neighbour's path line.
        double dist = Math.abs(Util2D.cross(avoidDir.x, avoidDir.y, moveVec.x,
            moveVec.y)) / Util.length2d(avoidDir);
        if (theUtil.eq0(dist, 1e-6)) {
          gap = sep - gap;
        } else {
          double distToPath = Math.sqrt(Inter2D.distSqToNearestPtOnLine(p2.x, p2.y,
              avoidDir.x, avoidDir.y, p1.x, p1.y));
          double pathDist = sep + Inter.getDistToMoveFromPath(info.shapeAgents,
              other.getCollisionShape());
          if (distToPath >= pathDist) {
            return null;
          }
          // Length that grows the offset from the path line from distToPath to pathDist, capped at
          // pathDist: pathDist 0.6, distToPath 0.2 and dist 0.5 give min(0.8, 0.6) = 0.6.
          gap = Math.min((pathDist / dist) - (distToPath / dist), pathDist);
        }
      } else {
        // A neighbour not heading along the push gets the same wall-sliding treatment as a waiting
        // one.
        Vector3d slid = ws.slide(moveVec, true);
        if (slid.equals(moveVec)) {
          gap = sep - gap;
        } else {
          slid.z = 0;
          if (Util3D.safeNormalize(slid, 0) == 0) {
            return GeomConstants.VEC3D_ZERO;
          }
          double distSq1 = Inter2D.distSqToNearestPtOnLine(p1.x, p1.y, slid.x, slid.y
            , p2.x, p2.y);
          double alongDist = Math.sqrt(Math.max(0, Util.distSquared2d(p1, p2) - distSq1));
          double pathDist = sep + Inter.getDistToMoveFromPath(info.shapeAgents,
              other.getCollisionShape());
          gap = Math.sqrt(Math.max(0, pathDist * pathDist - distSq1)) - alongDist;
          if (gap <= 0) {
            return null;
          }
          moveVec.set(slid);
        }
      }
    }
    moveVec.scale(gap);
    return moveVec;
  }

  private static void set2d(Vector3d dest, Vector3d v) {
    // A vector with a z part is flattened and renormalised so dest stays a 2D direction.
    if (v.z == 0) {
      dest.set(v);
    } else {
      dest.set(v.x, v.y, 0);
      Util3D.safeNormalize(dest, 0);
    }
  }

  public static Vector3d getAvoidDir(KB kb, OccAgent other, double myPriority) {
    // At equal or higher priority level, a neighbour slower than 10% of its maximum speed gets no
    // avoid direction, while a faster one falls through to its seek-curve tangent. At lower
    // priority, the neighbour's velocity is used once its speed exceeds 0.1.
    if (OccPriority.compareLevels(myPriority, other.getPriority(kb)) >= 0) {
      if (other.getVel().length() < 0.1 * OccAgent.getMaxVel(kb, other.getOcc(), 0,
            other.getVel())) {
        return GeomConstants.VEC3D_ZERO;
      }
    } else if (theUtil.gt0(other.getVel().length(), 0.1)) {
      return other.getVel();
    }
    return other.getSeekCurve().getTangent(0);
  }

  private static Point3d calcStopPos(KB kb, OccAgent other) {
    double stopDist = OccAgent.calcStopDist(other.getVel().length(),
        other.getMaxStopAccel(kb));
    Vector3d dir = other.getVel();
    if (dir.lengthSquared() > 0) {
      dir.normalize();
    }
    dir.scale(stopDist);
    return Util3D.add(other.getPos(), dir);
  }

  private boolean testNearHit(KB kb, OccInfo info, SeekInfo seekInfo, Vector3d seekDir,
      Senses senses, Vector3d moveVec) {
    List<Pair<OccAgent, Double>> res = new ArrayList<Pair<OccAgent, Double>>();
    senses.senseNearestOccHits(kb, FILTERID, info, moveVec, res, null);
    if (!res.isEmpty()) {
      OccAgent other = res.get(0).v1;
      // The first reported hit's value, scaled by the occupant's maximum speed, is compared as a
      // distance against that neighbour's separation distance.
      double timeSep = res.get(0).v2 * info.cache.maxVel;
      double sepDist = getSepDist(kb, info, seekInfo, other, d_sepDist);
      return timeSep <= sepDist;
    }
    // No occupant is hit along the push.
    return false;
  }
}
