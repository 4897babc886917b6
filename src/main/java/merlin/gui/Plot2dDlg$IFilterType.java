/*
 * Returns resampled x values for the input times, plus a function turning one column into y values
 * at them.
 */
package merlin.gui;

import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import thunderheadeng.util.Pair;

interface Plot2dDlg$IFilterType {
   Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(double[] time);
}
