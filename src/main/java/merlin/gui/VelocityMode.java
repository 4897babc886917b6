/*
 * Display mode for measurement-region velocity. getTransformedData flags the columns that do not
 * hold velocity and asks the current filter for x values and a value factory. It passes all of
 * these to Plot2dDlg.toSeries to build the series. setFilter swaps the filter, which takes effect
 * on the next getTransformedData call.
 */
package merlin.gui;

import inferno.sim.output.MeasurementRegionWriter$Header;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import merlin.Intl;

import thunderheadeng.gui.LWSeries;
import thunderheadeng.util.Pair;

public class VelocityMode implements Plot2dDlg$IMode {
  VelocityMode(final Plot2dDlg$IFilterType filter,
               final Function<String, Boolean> isColumnVisible) {
    d_filter = filter;
    d_isColumnVisible = isColumnVisible;
  }

  private Plot2dDlg$IFilterType d_filter;
  private Function<String, Boolean> d_isColumnVisible;

  public void setFilter(final Plot2dDlg$IFilterType filter) {
    d_filter = filter;
  }

  public Plot2dDlg$IFilterType getFilter() {
    return d_filter;
  }

  @Override
  public String getGraphTitle() {
    return Intl.intl("Velocity for Selected Measurement Regions");
  }

  @Override
  public String getModeName() {
    return Intl.intl("Velocity");
  }

  @Override
  public String getAxisTitleY() {
    return Intl.intl("Velocity (m/s)");
  }

  @Override
  public String getAxisTitleX() {
    return Intl.intl("Time in Seconds");
  }

  @Override
  public List<LWSeries> getTransformedData(final List<List<String>> headers,
                                           final List<List<String>> columnNames,
                                           final List<double[]> cols,
                                           final int xColumn) {
    final BitSet columnsNotToTransform = new BitSet();

    // Any column whose second header row names a quantity other than velocity goes into the set
    // passed to toSeries as not to transform.
    for (int i = 0; i < headers.get(1).size(); ++i) {
      if (!headers.get(1).get(i).equals(MeasurementRegionWriter$Header.VELOCITY.quantity.fileStr)) {
        columnsNotToTransform.set(i);
      }

    }
    final double[] ts = cols.get(xColumn);
    // The filter returns the x values to plot along with the factory that maps a value column to
    // its plotted values.
    final Pair<double[], Function<double[], IntToDoubleFunction>> series = d_filter.getSeries(ts);
    final List<double[]> xs = new ArrayList<>();
    // One x array per name in the first column-name row; all entries are the same array object.
    for (int idx = 0; idx < columnNames.get(0).size(); ++idx)
      xs.add(series.v1);
    return Plot2dDlg.toSeries(xs,
                              columnNames.get(0),
                              cols,
                              columnsNotToTransform,
                              series.v2,
                              false,
                              null,
                              true);
  }

  @Override
  public boolean supportsAveraging() {
    return true;
  }
}
