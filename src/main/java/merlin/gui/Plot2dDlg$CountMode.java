/*
 * Builds the occupant-count plot mode. Columns whose raw header name fails the supplied visibility
 * predicate are hidden, and the remaining columns are plotted against the time stamp column with
 * their values unchanged. The mode reports no averaging support, and its title and axis strings
 * label the resulting graph.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;

import thunderheadeng.gui.LWSeries;

public class Plot2dDlg$CountMode implements Plot2dDlg$IMode {
   private final Function<String, Boolean> d_isColumnVisible;

   public Plot2dDlg$CountMode(Function<String, Boolean> isColumnVisible) {
      this.d_isColumnVisible = isColumnVisible;
   }

   @Override
   public String getGraphTitle() {
      return Intl.intl("Number of Occupants in Selected Rooms");
   }

   @Override
   public String getModeName() {
      return Intl.intl("Occupant Counts");
   }

   @Override
   public String getAxisTitleY() {
      return Intl.intl("Number of Occupants");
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
      BitSet hideColumns = new BitSet();

      // Visibility is decided on the first header row, which holds the raw names rather than the
      // translated ones shown to the user.
      for(int i = 0; i < rawHeaders.get(0).size(); ++i) {
         String currentHeader = rawHeaders.get(0).get(i);
         if (!this.d_isColumnVisible.apply(currentHeader)) {
            hideColumns.set(i);
         }
      }

      List<double[]> columnSeries = new ArrayList();

      // Each column gets the same time stamp array as its x values, with one entry per translated
      // header.
      for(int i = 0; i < translatedHeaders.get(0).size(); ++i) {
         columnSeries.add(data.get(timeStampIdx));
      }

      return Plot2dDlg.toSeries(columnSeries, translatedHeaders.get(0), data, hideColumns, (vals) -> {
         return Plot2dDlg.toIntFunction(vals);
      }, false, null, true);
   }
}
