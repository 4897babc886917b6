package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Base class for a type of avoidance ({@link IAvoidanceCalc}) that determines a separation from a
 * set of unformatted avoided occs.
 */
public abstract class ASeparationCalc implements Serializable {
  static final long serialVersionUID = 1L;


  /**
   * True only when the last init produced a non-zero ideal move.
   */
  public boolean isSeparating() {
    return d_idealMoveVec != null;
  }
  public Vector3d getMoveVec() {
    return d_idealMoveVec;
  }

  private Vector3d d_idealMoveVec;
  private double d_idealMoveDist;

  /**
   * Must run before getCost, which reads the fields set here.
   */
  public void init(KB kb, WallSlider ws, OccInfo oi, SeekInfo sk, Senses sen) {
    Pair<Vector3d, Double> ret = calcMove(kb, ws, oi, sk, sen);
    d_idealMoveVec = ret.v1;
    if (d_idealMoveVec != null) {
      // a zero-length move counts as no separation
      d_idealMoveVec = ret.v1.lengthSquared() > 0.0 ? ret.v1 : null;
    }
    // The distance is kept even when the vector was dropped as zero-length.
    d_idealMoveDist = ret.v2;
  }

  /**
   * Reports the occs that make a direction costly.
   */
  protected abstract void getHighCostOccs(Consumer<OccAgent> highCostOccs);

  /**
   * Returns the tuple (cost, speed) of a direction.
   */
  public double[] getCost(KB kb, OccInfo oi, Senses sen, SeekInfo sk, Vector3d ret,
      Consumer<OccAgent> highCostOccs) {
    // slightly subtle check: if no avoidance, we have no chance of being in it, so no cost.
    if (d_idealMoveVec == null) {
      return new double[] {0.0, oi.cache.maxVel};
    }
    else if (ret == null) {
      // special case for if nothing moved
      // if we didn't want to move before, then don't care.
      // otherwise we want to a lot.
      if (d_idealMoveDist == 0.0) {
        // we didn't want to move before either
        return new double[] {0.0, oi.cache.maxVel};
      }
      else {
        if (highCostOccs != null) {
          getHighCostOccs(highCostOccs);
        }
        // Standing still when a move was wanted gets the highest cost and zero speed.
        return new double[] {1.0, 0.0};
      }
    }
    if (highCostOccs != null) {
      getHighCostOccs(highCostOccs);
    }
    // how well the direction matches the ideal separation move
    double p1 = InvSteerUtil.clampCost(ret.dot(d_idealMoveVec));
    double cost = 1.0 - p1;
    // No alignment means a zero stop distance, so the allowed speed is the one for stopping at
    // once.
    double moveDist = p1 == 0.0 ? 0.0 : d_idealMoveDist * p1;
    double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, moveDist);
    return new double[] {cost, maxVel};
  }

  protected abstract Pair<Vector3d, Double> calcMove(KB kb, WallSlider ws, OccInfo oi, SeekInfo sk,
      Senses sen);
}
