/*
 * Builds the door flow-rate plot mode. It checks that the headers and data line up and hides
 * columns rejected by the visibility predicate. The current filter then produces the shared time
 * axis and the function that turns each column into plotted values. An empty list comes back
 * whenever these checks leave nothing to plot.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import merlin.Intl;

import thunderheadeng.gui.LWSeries;
import thunderheadeng.util.Pair;

public class Plot2dDlg$FlowRateMode implements Plot2dDlg$IMode {
   private Plot2dDlg$IFilterType d_filter;
   private Function<String, Boolean> d_isColumnVisible;

   Plot2dDlg$FlowRateMode(Plot2dDlg$IFilterType filter, Function<String, Boolean> isColumnVisible) {
      this.d_filter = filter;
      this.d_isColumnVisible = isColumnVisible;
   }

   public void setFilter(Plot2dDlg$IFilterType filter) {
      this.d_filter = filter;
   }

   public Plot2dDlg$IFilterType getFilter() {
      return this.d_filter;
   }

   @Override
   public String getGraphTitle() {
      return Intl.intl("Flow Rates for Selected Doors");
   }

   @Override
   public String getModeName() {
      return Intl.intl("Flow Rates");
   }

   @Override
   public String getAxisTitleY() {
      return Intl.intl("Flow Rate (pers/s)");
   }

   @Override
   public String getAxisTitleX() {
      return Intl.intl("Time in Seconds");
   }

   @Override
   public boolean supportsAveraging() {
      return true;
   }

   @Override
   public List<LWSeries> getTransformedData(List<List<String>> rawHeaders, List<List<String>> translatedHeaders, List<double[]> data, int timeStampIdx) {
      // At least two columns and exactly one data array per header are required. For example,
      // three headers with two data arrays yield no series.
      if (rawHeaders.get(0).size() >= 2 && data.size() == rawHeaders.get(0).size()) {
         BitSet hideColumns = new BitSet();

         for(int i = 0; i < rawHeaders.get(0).size(); ++i) {
            String currentHeader = rawHeaders.get(0).get(i);
            if (!this.d_isColumnVisible.apply(currentHeader)) {
               hideColumns.set(i);
            }
         }

         // When the predicate hides every column, the filter is not run at all.
         if (hideColumns.cardinality() >= rawHeaders.get(0).size()) {
            return Collections.emptyList();
         } else {
            double[] time = data.get(timeStampIdx);
            // v1 is the resampled time axis shared by all columns, and v2 is the per-column value
            // function.
            Pair<double[], Function<double[], IntToDoubleFunction>> rawAndTransformedData = this.d_filter.getSeries(time);
            List<double[]> columnSeries = new ArrayList();

            for(int i = 0; i < translatedHeaders.get(0).size(); ++i) {
               columnSeries.add((double[])rawAndTransformedData.v1);
            }

            return Plot2dDlg.toSeries(columnSeries, translatedHeaders.get(0), data, hideColumns, (Function)rawAndTransformedData.v2, false, null, true);
         }
      } else {
         return Collections.emptyList();
      }
   }
}
