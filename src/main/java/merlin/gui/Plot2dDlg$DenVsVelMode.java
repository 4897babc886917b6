/*
 * Builds the speed-versus-density plot mode. For each measurement region it pairs the velocity
 * column with that region's density column. The density values become the x values and the
 * velocity values become the y values of one series. Every non-velocity column is hidden and given
 * no x array.
 */
package merlin.gui;

import inferno.sim.output.MeasurementRegionWriter$Header;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;

import thunderheadeng.gui.LWSeries;

public class Plot2dDlg$DenVsVelMode implements Plot2dDlg$IMode {
   private Plot2dDlg$IFilterType d_filter;
   private Function<String, Boolean> d_isColumnVisible;

   Plot2dDlg$DenVsVelMode(Plot2dDlg$IFilterType filter, Function<String, Boolean> isColumnVisible) {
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
      return Intl.intl("Speed vs Density for Selected Measurement Regions");
   }

   @Override
   public String getModeName() {
      return Intl.intl("Speed vs Density");
   }

   @Override
   public String getAxisTitleY() {
      return Intl.intl("Speed (m/s)");
   }

   @Override
   public String getAxisTitleX() {
      return Intl.intl("Density (pers/m\u00b2)");
   }

   @Override
   public boolean supportsAveraging() {
      return false;
   }

   @Override
   public List<LWSeries> getTransformedData(List<List<String>> rawHeaders, List<List<String>> translatedHeaders, List<double[]> data, int timeStampIdx) {
      BitSet hideColumns = new BitSet();
      List<double[]> columnSeries = new ArrayList();
      HashMap<Integer, Integer> densityMap = new HashMap();
      // These hold the latest density and velocity column indices seen, and how many of the two
      // have been found since the last pairing.
      int velocityCol = 0;
      int densityCol = 0;
      int foundCount = 0;

      // Map each velocity column to the density column of the same region
      for(int i = 0; i < rawHeaders.get(1).size(); ++i) {
         String currentHeader = rawHeaders.get(1).get(i);
         if (currentHeader.equals(MeasurementRegionWriter$Header.DENSITY.quantity.fileStr)) {
            densityCol = i;
            ++foundCount;
         }

         if (currentHeader.equals(MeasurementRegionWriter$Header.VELOCITY.quantity.fileStr)) {
            velocityCol = i;
            ++foundCount;
         }

         // Example: quantities [other, density, velocity, count, density, velocity] map column 2
         // to 1 and column 5 to 4, because each pairing resets the counter to zero.
         if (foundCount == 2) {
            densityMap.put(velocityCol, densityCol);
            foundCount = 0;
         }
      }

      for(int i = 0; i < rawHeaders.get(1).size(); ++i) {
         String currentHeader = rawHeaders.get(1).get(i);
         if (currentHeader.equals(MeasurementRegionWriter$Header.VELOCITY.quantity.fileStr)) {
            if (densityMap.containsKey(i)) {
               // The density column of this region becomes the x array of the velocity series.
               columnSeries.add(data.get(densityMap.get(i)));
            }
         } else {
            // Hidden columns still get an entry, a null x array, in the list.
            columnSeries.add(null);
            hideColumns.set(i);
         }
      }

      // Velocity values map straight through, with no smoothing applied.
      return Plot2dDlg.toSeries(columnSeries, translatedHeaders.get(0), data, hideColumns, (vals) -> {
         return Plot2dDlg.toIntFunction(vals);
      }, false, null, false);
   }
}
