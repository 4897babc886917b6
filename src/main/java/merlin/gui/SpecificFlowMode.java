/*
 * Display mode that turns flow-rate series into specific flow, in persons per second per metre. It
 * reuses Plot2dDlg$FlowRateMode to build the flow series. It then reads each door's width and
 * total boundary from the first header row and rescales every series's y values by that door's
 * factor. Series and door property columns are matched by position, so both must list the doors in
 * the same order.
 */
package merlin.gui;

import inferno.sim.output.DoorUsageWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;

import merlin.Intl;

import thunderheadeng.gui.LWSeries;

public class SpecificFlowMode extends Plot2dDlg$FlowRateMode {
  SpecificFlowMode(final Plot2dDlg$IFilterType filter,
                   final Function<String, Boolean> isColumnVisible) {
    super(filter, isColumnVisible);
  }

  @Override
  public String getGraphTitle() {
    return Intl.intl("Specific Flow for Selected Doors");
  }

  @Override
  public String getModeName() {
    return Intl.intl("Specific Flow");
  }

  @Override
  public String getAxisTitleY() {
    return Intl.intl("Specific Flow (pers/s-m)");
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
    // If the first header row does not cover every column, columns cannot be matched to doors, so
    // nothing is plotted.
    if (headers.get(0).size() != cols.size())
      return Collections.emptyList();
    final List<LWSeries> series = super.getTransformedData(headers,
                                                           columnNames,
                                                           cols,
                                                           xColumn);
    if (series.isEmpty())
      return series;

    // One entry per door, in column order. Each value is the first value of the matching column,
    // or 0.0 when that column is empty.
    final List<Double> widths = new ArrayList<>();
    final List<Double> totalBoundaries = new ArrayList<>();
    // grab the width and total boundary length of each door
    for (int col = 0; col < headers.get(0).size(); ++col) {
      final double[] vals = cols.get(col);
      final String doorProp = headers.get(0).get(col);

      if (doorProp.endsWith(DoorUsageWriter.Header.WIDTH.desc.fileStr))
        widths.add(vals.length == 0 ? 0.0 : vals[0]);

      if (doorProp.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.desc.fileStr))
        totalBoundaries.add(vals.length == 0 ? 0.0 : vals[0]);
    }

    // Both lists are indexed by the same door number below, so a size mismatch would pair widths
    // with the wrong doors.
    assert (widths.size() == totalBoundaries.size());
    // sanity check, since widths and boundaries must always correspond
    if (widths.size() != totalBoundaries.size())
      return Collections.emptyList();
    // Door index of the current series. It advances on each non-directional series and stays the
    // same for YP, YN, XP and XN series, which belong to the door before them.
    int idx = -1;
    for (int i = 0; i < series.size(); ++i) {
      final LWSeries s = series.get(i);
      final String key = s.getName();
      if (key.endsWith(DoorUsageWriter.Header.YP.desc.intlStr) ||
          key.endsWith(DoorUsageWriter.Header.YN.desc.intlStr) ||
          key.endsWith(DoorUsageWriter.Header.XP.desc.intlStr) ||
          key.endsWith(DoorUsageWriter.Header.XN.desc.intlStr)) {
        // directional series belong to the same door as the preceding series
      } else {
        ++idx;
      }

      // Scales by one over width minus total boundary: a 1.2 m door with 0.3 total boundary gives
      // 1/0.9, so 1.8 pers/s becomes 2.0.
      final double divisor = 1.0 / (widths.get(idx) - totalBoundaries.get(idx));
      final Supplier<IntToDoubleFunction> ySrc = s.getYSrc();
      // The old y source is wrapped rather than evaluated. The scaling therefore runs only when
      // the series asks for its data, and it stacks on whatever y source the base mode built.
      final Supplier<IntToDoubleFunction> newYSrc = () -> {
        final IntToDoubleFunction oldValYSrc = ySrc.get();
        return idx2 -> oldValYSrc.applyAsDouble(idx2) * divisor;
      };
      s.setData(s.getIndexesSrc(),
                s.getXSrc(),
                newYSrc);
    }
    return series;
  }
}
