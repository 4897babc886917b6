/*
 * Holds, per sampling type, a maximum angle and a step in degrees; each value can be overridden by
 * the system properties "<prefix>.max" and "<prefix>.dtheta", read once at enum initialization.
 */
package inferno.sim.steering.inverse;

import thunderheadeng.util.theUtil;

/* package */ enum AngleType {
  TRAVEL360("ASeek.t360", 180.0, 45.0), SEEK_NARROW("ASeek.narrow", 60.0, 15.0), SEEK_WIDE(
      "ASeek.wide", 75.0, 15.0);
  public final double maxAngleDeg, dThetaDeg;

  private AngleType(String prefix, double dmax, double dtheta) {
    maxAngleDeg = dp(prefix + ".max", dmax);
    dThetaDeg = dp(prefix + ".dtheta", dtheta);
  }

  private static double dp(String key, Double dval) {
    return theUtil.getSystemDouble(key, dval);
  }
}
