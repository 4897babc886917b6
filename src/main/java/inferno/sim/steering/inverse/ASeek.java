/*
 * Default seek behaviour for inverse steering: an occupant picks a seek speed, a seek tangent, a
 * fan of candidate directions and a (cost, speed) score for each direction. init stores the seek
 * speed that getCost later returns, so init must run before getCost. getSeekDirs records whether
 * 360° travel is on, and isDirectionAllowed reads that flag, so the flag reflects the most recent
 * getSeekDirs call. Candidate angles come from a table built once in a static block, keyed by pass
 * side, simple mode, whether a seek direction exists, and angle type.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Base class for a type of default seek ({@link ISeekCalc}) that provides some common/default
 * behavior.
 */
public abstract class ASeek implements ISeekCalc, Serializable {
  static final long serialVersionUID = 1;

  /**
   * Any value for this system property, even an empty one, turns on a random pass-side preference.
   */
  private static final boolean RAND_PASS_PREF = System.getProperty("ASeek.RAND_PASS_PREF") != null;
  /**
   * NaN, the default, keeps the angle-based cost; a set value is a threshold in degrees for the
   * linear cost in getCost.
   */
  private static final double SWENSON_SEEK = theUtil.getSystemDouble("ASeek.SWENSON_SEEK", Double.NaN);

  private final double d_arrivalRadius;
  private double d_seekSpeed;
  private boolean d_travel360;
  private boolean d_passPrefRight;
  private final Vector3d d_idleOrient;

  public ASeek(KB kb, OccAgent oa, double arrivalRadius, Vector3d idleOrient) {
    d_arrivalRadius = arrivalRadius;
    d_seekSpeed = 0.0;

    // decide handedness preference
    d_passPrefRight = true;
    if (RAND_PASS_PREF) {
      // Seeding from the occupant's rseed gives the same occupant the same side on every run.
      d_passPrefRight = new Random(oa.getOcc().rseed ^ 0x9a8f8f83298al).nextBoolean();
    }
    d_idleOrient = idleOrient;
  }

  protected boolean getArrive() {
    // A NaN arrival radius means no arrival: seek speed is always the maximum velocity and a seek
    // always exists.
    return !Double.isNaN(getArrivalRadius());
  }
  protected double getArrivalRadius() {
    return d_arrivalRadius;
  }

  @Override
  public Vector3d getIdleOrient(KB kb, OccAgent oa) {
    // NOTE could be setting a non-gazed-at idle orient... but if you want that, just don't use the
    // Idle sub-class, or override this at the subclass level.
    return d_idleOrient;
  }

  @Override
  public void doorCrossed(double time, OccAgent oa, DoorQueue dq) {}


  @Override
  public void init(KB kb, OccInfo oi, IParametric3D seekPath) {
    d_seekSpeed = calcSeekSpeed(kb, oi, seekPath);
  }

  protected double getDistanceToDest(KB kb, OccAgent oa, IParametric3D seekInfo) {
    return seekInfo.length();
  }
  /**
   * Returns the speed limit used as the speed of every non-sideways forward direction in getCost.
   */
  protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekInfo) {
    if (!getArrive()) {
      return oi.cache.maxVel;
    }
    double currVel = oi.cache.currVel;
    double distToDest = getDistanceToDest(kb, oi.oa, seekInfo);
    double maxVel;
    // A non-finite distance cannot be stopped within, so the cached maximum velocity is used.
    if (!Double.isFinite(distToDest)) {
      distToDest = Double.POSITIVE_INFINITY;
      maxVel = oi.cache.maxVel;
    }
    else {
      maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, distToDest, currVel);
    }
    double maxStartAccel = oi.oa.getMaxStartAccel(kb);

    // if speeding up to the stopping velocity takes less than our reaction time,
    // then don't seek at all
    if (maxVel > currVel
        && theUtil.lt(OccAgent.calcSpeedupTime(currVel, maxVel, maxStartAccel), oi.oa.getOcc().reacTime, 1.0e-6)) {
      // The reaction-time comparison allows a tolerance of 1e-6.
      return 0.0;
    }
    // if we're in a car, pull back our velocity, so we'd be able to stop
    // in time and (without knowing the end orientation of the seek curve) not worry about
    // extra lost time searching for the right spot
    if (oi.oa.hasVehicle() && distToDest < OccAgent.calcStopDist(oi.cache.maxVel, oi.oa.getMaxStopAccel(kb))) {
      // This check uses the stop distance from the cached maximum velocity, not from the
      // stop-limited maxVel computed above.
      return 0;
    }
    return maxVel;
  }

  @Override
  public IdleSeparation getSeparation(KB kb, OccInfo oi) {
    boolean forceSeparation = kb.getParams().force_separation;
    // A transport node forces separation whatever the force_separation parameter says.
    if (oi.oa.getOcc().curNode.isTransportNode()) {
      forceSeparation = true;
    }
    return new IdleSeparation(kb, oi, forceSeparation);
  }

  @Override
  public double getSensingFOV(KB kb, OccInfo oi) {
    // Waiting or slow occupants sense a full circle; moving ones sense only a half circle (π).
    if (oi.oa.isWaiting(kb) || isSlow(kb, oi)) {
      return 2.0 * Math.PI;
    }
    return Math.PI;
  }

  @Override
  public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
    // Tangent at the start of the curve; normalizing returns its length, and 0 marks a degenerate
    // tangent.
    Vector3d tan = seek.curve.getTangent(0.0);
    double len = Util3D.safeNormalize(tan, 1.0e-9);
    boolean has = true;
    if (!getArrive()) {
      if (len == 0.0) {
        // then, just make it based on our own vel
        tan = new Vector3d(oi.oa.getVel());
        len = Util3D.safeNormalize(tan, 1.0e-9);
        // The velocity fallback was zero as well, so the occupant's current orientation vector
        // itself is used.
        if (len == 0.0) {
          tan = oi.oa.getOcc().orient;
        }
      }
    }
    else {
      double tlen = seek.curve.length();
      // Inside the arrival radius there is no seek; a near-zero curve also drops the tangent, so
      // getSeekDirs falls back to the orientation with seekOK false.
      if (tlen <= d_arrivalRadius) {
        has = false;
        if (theUtil.eq0(tlen, 1.0e-9)) {
          tan = null;
        }
      }
    }
    return new SeekInfo(seek, tan, has);
  }

  /**
   * Indexed as [rightPref][simpleOK][seekOK][AngleType ordinal] and filled only by the static
   * block below.
   */
  private static final double[][][][][] ALL_ANGLES = new double[2][2][2][3][];

  private static double[] getSampleAngles(boolean rightPref, boolean simpleOK, boolean seekOK,
      AngleType type) {
    return ALL_ANGLES[rightPref ? 1 : 0][simpleOK ? 1 : 0][seekOK ? 1 : 0][type.ordinal()];
  }

  static {
    Consumer<AngleType> gen = (AngleType type) -> {
      List<Double> angles = new ArrayList<>();
      // right, simpleOK, seekOK, type

      for (int rp = 0; rp < 2; rp++) {
        for (int so = 0; so < 2; so++) {
          for (int sk = 0; sk < 2; sk++) {
            angles.clear();

            // Simple mode samples straight ahead first; advanced mode also adds a NaN entry,
            // placed after 0 when a seek direction exists and before it otherwise.
            if (so != 0) {
              // simple mode
              angles.add(0.0);
            }
            else {
              // advanced mode
              if (sk == 0) {
                angles.add(Double.NaN);
                angles.add(0.0);
              }
              else {
                angles.add(0.0);
                angles.add(Double.NaN);
              }
            }

            // Offsets alternate in sign, with the preferred sign first. For SEEK_NARROW in simple
            // mode with rp=1 this gives 0, -15, 15, -30, 30 … -60, 60 degrees as radians, nine
            // entries.
            for (double deg = type.dThetaDeg; deg <= type.maxAngleDeg; deg += type.dThetaDeg) {
              if (rp == 0) {
                angles.add(Math.toRadians(deg));
              }
              // At 180° the negative angle is the same heading as the positive one, so TRAVEL360
              // adds only one entry there.
              if (deg != 180.0) {
                // don't add the next one or we'll double up with the previous
                angles.add(Math.toRadians(-deg));
              }
              if (rp != 0) {
                angles.add(Math.toRadians(deg));
              }
            }

            ALL_ANGLES[rp][so][sk][type.ordinal()] = theUtil.toDoubleArray(angles);
          }
        }
      }
    };
    gen.accept(AngleType.TRAVEL360);
    gen.accept(AngleType.SEEK_NARROW);
    gen.accept(AngleType.SEEK_WIDE);
  }
  @Override
  public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo sk, IdleSeparation sep, int mode) {
    // Stored so that isDirectionAllowed can relax its forward-only rule.
    d_travel360 = getTravel360(kb, oi, sep, mode);
    Vector3d firstDir = oi.oa.getOcc().orient;
    if (sk.seekDir != null) {
      firstDir = sk.seekDir;
    }
    boolean seekOK = sk.seekDir != null;
    // Mode bit 0x02 disables simple mode, bit 0x04 marks arriving, and bit 0x01 disables 360°
    // travel.
    boolean simpleOK = !theUtil.testAny(mode, 0x02);
    AngleType at;
    if (d_travel360) {
      at = AngleType.TRAVEL360;
    }
    else if (new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, theUtil.testAny(mode, 0x04)).cornerBehavior > 0.0) {
      // avoid grazing corners
      at = AngleType.SEEK_WIDE;
    }
    else {
      // Used when there is no 360° travel and corner behaviour is zero.
      at = AngleType.SEEK_NARROW;
    }
    double[] angles = getSampleAngles(d_passPrefRight, simpleOK, seekOK, at);

    return InvSteerUtil.generateSampleDirs(kb, oi.oa, firstDir, angles);
  }

  private boolean getTravel360(KB kb, OccInfo oi, IdleSeparation sep, int mode) {
    // The first matching case decides; 0x01 overrides every other reason.
    if (theUtil.testAny(mode, 0x01)) {
      return false;
    }
    else if (!oi.oa.getOcc().bodyShape.canTravel360()) {
      return false;
    }
    else if (theUtil.testAny(mode, 0x04)) {
      // arriving, never want to start a turn-around behavior
      return true;
    }
    else if (oi.oa.isWaiting(kb) && sep.isSeparating()) {
      // stop to get back to separation
      return true;
    }
    else {
      // One influencing occ for which compareLevels reports a positive result is enough to allow
      // 360° travel.
      for (OccAgent toAvoid : sep.getInfluencingOccs()) {
        if (OccPriority.compareLevels(oi.priority, toAvoid.getPriority(kb)) > 0) {
          return true;
        }
      }
    }
    // Otherwise 360° travel depends only on whether the occupant is slow.
    return isSlow(kb, oi);
  }


  @Override
  public double[] getCost(KB kb, OccInfo oi, Senses sen, SeekInfo sk, Vector3d ret,
      Vector3d seekDir) {
    double[] waiting = null;
    // a stuck vehicle with no seek direction gets a growing wait cost
    if (seekDir == null && oi.oa.hasVehicle()) {
      // Wait cost grows by 40 per unit of stuck time; for example, a stuck time of 0.5 adds 20.
      waiting = new double[] {oi.oa.getVehicle().getStuckTime() * 40.0, 0.0};
    }
    else {
      waiting = new double[] {0.0, 0.0};
    }
    // When a direction is missing, speed is waiting[1], which is always 0. Missing both costs only
    // the wait; missing one adds 0.5.
    if (seekDir == null && ret == null) {
      return new double[] {waiting[0], waiting[1]};
    }
    else if (seekDir == null) {
      return new double[] {0.5 + waiting[0], waiting[1]};
    }
    else if (ret == null) {
      return new double[] {0.5 + waiting[0], waiting[1]};
    }
    double cost = Util.angle2d(seekDir, ret);
    double vel = d_seekSpeed;


    // Linear cost up to the threshold: with SWENSON_SEEK set to 90, a 45° deviation costs 0.5, and
    // anything at or beyond 90° costs 1.
    if (!Double.isNaN(SWENSON_SEEK)) {
      double swensonCostTemp = Math.toRadians(SWENSON_SEEK);
      double swensonCost;
      if (cost < swensonCostTemp) {
        swensonCost = cost / swensonCostTemp;
      }
      else {
        swensonCost = 1.0;
      }
      return new double[] {swensonCost + waiting[0], vel};
    }

    // A sideways direction returns 0.5 at seek speed, skipping the backward-speed switch.
    if (theUtil.eq(cost, 0.5 * Math.PI, 1e-6)) {
      // going straight to the side gets a fixed cost
      cost = 0.5;
      return new double[] {cost + waiting[0], vel};
    }
    else if (cost > 0.5 * Math.PI) {
      // moving backwards
      vel = oi.cache.maxVel;
    }
    // The angle is scaled by π; for example, a 60° deviation (≈1.047 rad) costs about 0.333.
    cost /= Math.PI;
    return new double[] {cost + waiting[0], vel};
  }
  @Override
  public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean arriving) {
    return new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, arriving);
  }

  @Override
  public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d dir1, Vector3d dir2) {
    // Unless 360° travel is on, dir2 must lie within 90° of dir1 (non-negative dot product).
    if (d_travel360 || dir1 == null || dir2 == null) {
      return true;
    }
    return dir1.dot(dir2) >= 0.0;
  }

  private boolean isSlow(KB kb, OccInfo oi) {
    return oi.oa.isSlow(kb, oi.cache.currVel);
  }
}
