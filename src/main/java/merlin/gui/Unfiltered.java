/*
 * Leaves data unsmoothed. Each column of per-interval counts becomes a rate by dividing a sample
 * by the time since the previous one. The time stamps are returned unchanged as the x values, and
 * each value is computed on demand from its index.
 */
package merlin.gui;

import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import thunderheadeng.util.Pair;

/** Type to use unfiltered data */
class Unfiltered implements Plot2dDlg$IFilterType {
  @Override
  public boolean equals(final Object obj) {
    // Every Unfiltered instance equals every other, regardless of identity.
    return (obj == this) || obj instanceof Unfiltered;
  }

  @Override
  public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] ts) {
    final Function<double[], IntToDoubleFunction> measureSource = (
                                                                   final double[] vs) -> (
                                                                                          final int idx) -> {
                                                                                            // Sample 0 has no earlier time stamp, so it is
                                                                                            // plotted as 0.0.
                                                                                            if (idx == 0) {
                                                                                              return 0.0;
                                                                                            } else {
                                                                                              final double dt = ts[idx] - ts[idx - 1];
                                                                                              // Example: ts {0, 2} and vs {0, 4} give 2.0 at index
                                                                                              // 1.
                                                                                              return vs[idx] / dt;
                                                                                            }
                                                                                          };
    return new Pair<>(ts, measureSource);
  }
}
