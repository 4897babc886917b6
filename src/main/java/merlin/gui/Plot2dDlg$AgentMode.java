/*
 * Builds the occupants-in-region plot mode. Columns are filtered by the second header row, keeping
 * only those whose quantity string matches the COUNT header. Each kept column is plotted against
 * the time stamp column, with its values passed through only the conversion into an index-based
 * function.
 */
package merlin.gui;

import inferno.sim.output.MeasurementRegionWriter$Header;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;

import thunderheadeng.gui.LWSeries;

public class Plot2dDlg$AgentMode implements Plot2dDlg$IMode {
   private Function<String, Boolean> d_isColumnVisible;

   Plot2dDlg$AgentMode(Function<String, Boolean> isColumnVisible) {
      this.d_isColumnVisible = isColumnVisible;
   }

   @Override
   public String getGraphTitle() {
      return Intl.intl("Occupant Count for Selected Measurement Regions");
   }

   @Override
   public String getModeName() {
      return Intl.intl("Occupants in Region");
   }

   @Override
   public String getAxisTitleY() {
      return Intl.intl("Occupants (pers)");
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

      // Row 1 of the headers holds each column's quantity, so any column whose quantity is not the
      // count, such as density or velocity, is hidden.
      for(int i = 0; i < rawHeaders.get(1).size(); ++i) {
         if (!rawHeaders.get(1).get(i).equals(MeasurementRegionWriter$Header.COUNT.quantity.fileStr)) {
            hideColumns.set(i);
         }
      }

      // Fetched once and shared by reference across all columns.
      double[] times = data.get(timeStampIdx);
      List<double[]> columnSeries = new ArrayList();

      // Every column takes its x values from the time stamp column.
      for(int i = 0; i < translatedHeaders.get(0).size(); ++i) {
         columnSeries.add(times);
      }

      return Plot2dDlg.toSeries(columnSeries, translatedHeaders.get(0), data, hideColumns, (vals) -> {
         return Plot2dDlg.toIntFunction(vals);
      }, false, null, true);
   }
}
