/*
 * Turns per-interval counts into a rate averaged over a trailing time window. getSeries keeps the
 * time stamps as the x values. It returns a factory that, given a column of counts, computes every
 * filtered value once up front and then serves them by index.
 */
package merlin.gui;

import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** Type to implement a sliding time-weighted average */
class MovingAvg implements Plot2dDlg$IFilterType {
  public final double period;

  public MovingAvg(final double period) {
    this.period = period;
  }

  @Override
  public boolean equals(final Object obj) {
    return (obj == this) || ((obj instanceof MovingAvg) && (((MovingAvg) obj).period == period));
  }

  @Override
  public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] ts) {
    // Copied to a local so the lambda captures the value itself rather than this.
    final double period = this.period;
    final Function<double[], IntToDoubleFunction> factory = (
                                                              final double[] v) -> {
                                                              final double[] filtered = new double[v.length];

                                                              // For each sample, walks back over the intervals
                                                              // ending at it. Each interval's rate is added,
                                                              // weighted by the share of the period it covers, and
                                                              // time past the period is clipped from the oldest
                                                              // interval. Example with ts {0,1,2,3}, v {0,2,4,6}
                                                              // and period 2: at i=3, rates 6 and 4 each get
                                                              // weight 1/2, giving 5.
                                                              for (int i = 0; i < v.length; ++i) {
                                                                double filtered_i = 0.0;
                                                                double avged_period = 0.0;
                                                                int pastIdx = i;
                                                                // The walk stops at index 0, so sample 0 is always
                                                                // 0. With less than a full period of history the sum
                                                                // is still divided by the whole period: i=1 above
                                                                // gives 2*1/2 = 1.
                                                                while (pastIdx > 0) {
                                                                  final double dt = ts[pastIdx] - ts[pastIdx - 1];
                                                                  // An interval of zero or negative length adds no
                                                                  // rate, which avoids dividing by zero.
                                                                  final double rate = ((dt > 0.0) ? (v[pastIdx] / dt) : 0.0);
                                                                  final double dt_avgable = Math.min(dt, period - avged_period);
                                                                  filtered_i += rate * dt_avgable / period;
                                                                  avged_period += dt_avgable;

                                                                  // Ends the walk once the covered time reaches the
                                                                  // period, compared through theUtil.ge with a 1e-9
                                                                  // tolerance argument.
                                                                  if (theUtil.ge(avged_period, period, 1e-9))
                                                                    break;
                                                                  --pastIdx;
                                                                }

                                                                filtered[i] = filtered_i;
                                                              }
                                                              return (final int idx) -> filtered[idx];
                                                            };
    return new Pair<>(ts, factory);
  }
}
