/*
 * Builds the cumulative-count plot mode. It hides columns that the supplied visibility predicate
 * rejects and gives every column the time stamp column as its x values. It then turns each
 * column's per-interval counts into a running total before passing everything to
 * Plot2dDlg.toSeries. The header and axis strings it returns label that plot.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import merlin.Intl;

import thunderheadeng.gui.LWSeries;

public class Plot2dDlg$AccumulateMode implements Plot2dDlg$IMode {
   private final Function<String, Boolean> d_isColumnVisible;

   public Plot2dDlg$AccumulateMode(Function<String, Boolean> isColumnVisible) {
      this.d_isColumnVisible = isColumnVisible;
   }

   @Override
   public String getGraphTitle() {
      return Intl.intl("Total Number of Occupants to Use Selected Doors");
   }

   @Override
   public String getModeName() {
      return Intl.intl("Cumulative Occupant Counts");
   }

   @Override
   public String getAxisTitleY() {
      return Intl.intl("Cumulative Number of Occupants");
   }

   @Override
   public String getAxisTitleX() {
      return Intl.intl("Time in Seconds");
   }

   @Override
   public boolean supportsAveraging() {
      return false;
   }

   @Override
   public List<LWSeries> getTransformedData(List<List<String>> rawHeaders, List<List<String>> translatedHeaders, List<double[]> data, int timeStampIdx) {
      // Hidden-column indices follow the first header row, so the predicate sees the raw,
      // untranslated names.
      BitSet hideColumns = new BitSet();

      for(int i = 0; i < rawHeaders.get(0).size(); ++i) {
         String currentHeader = rawHeaders.get(0).get(i);
         if (!this.d_isColumnVisible.apply(currentHeader)) {
            hideColumns.set(i);
         }
      }

      // One x array per translated header, and every entry is the same time stamp array.
      List<double[]> columnSeries = new ArrayList();

      for(int i = 0; i < translatedHeaders.get(0).size(); ++i) {
         columnSeries.add(data.get(timeStampIdx));
      }

      // Running sum of the per-interval counts
      Function<double[], IntToDoubleFunction> filter = (vals) -> {
         // Copying keeps the running sum out of the shared data array. Example: [2, 0, 3, 1]
         // becomes [2, 2, 5, 6].
         double[] displayed = Arrays.copyOf(vals, vals.length);

         for(int i = 1; i < displayed.length; ++i) {
            displayed[i] += displayed[i - 1];
         }

         return Plot2dDlg.toIntFunction(displayed);
      };
      return Plot2dDlg.toSeries(columnSeries, translatedHeaders.get(0), data, hideColumns, filter, false, null, true);
   }
}
