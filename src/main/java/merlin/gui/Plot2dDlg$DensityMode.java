/*
 * Builds the density-over-time plot mode. Only columns whose quantity row matches the DENSITY
 * header stay visible. The current filter decides both the x values and how each column's raw
 * values become plotted points. Swapping the filter with setFilter changes the result of the next
 * getTransformedData call, and the mode reports that it supports averaging.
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

public class Plot2dDlg$DensityMode implements Plot2dDlg$IMode {
   private Plot2dDlg$IFilterType d_filter;
   private Function<String, Boolean> d_isColumnVisible;

   Plot2dDlg$DensityMode(Plot2dDlg$IFilterType filter, Function<String, Boolean> isColumnVisible) {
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
      return Intl.intl("Density for Selected Measurement Regions");
   }

   @Override
   public String getModeName() {
      return Intl.intl("Density");
   }

   @Override
   public String getAxisTitleY() {
      return Intl.intl("Density (pers/m\u00b2)");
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
      BitSet hideColumns = new BitSet();

      // Row 1 of the headers holds each column's quantity, and anything other than density is
      // hidden.
      for(int i = 0; i < rawHeaders.get(1).size(); ++i) {
         if (!rawHeaders.get(1).get(i).equals(MeasurementRegionWriter$Header.DENSITY.quantity.fileStr)) {
            hideColumns.set(i);
         }
      }

      double[] time = data.get(timeStampIdx);
      // The filter returns a resampled time axis (v1) and a function (v2) mapping a column's raw
      // values to y values at those times. With fewer than two time stamps, LPF returns
      // Plot2dDlg.newEmptySeries() instead.
      Pair<double[], Function<double[], IntToDoubleFunction>> rawAndTransformedData = this.d_filter.getSeries(time);
      List<double[]> columnSeries = new ArrayList();

      for(int i = 0; i < translatedHeaders.get(0).size(); ++i) {
         // All columns share the filter's time axis, matching the indices its value function
         // produces.
         columnSeries.add((double[])rawAndTransformedData.v1);
      }

      return Plot2dDlg.toSeries(columnSeries, translatedHeaders.get(0), data, hideColumns, (Function)rawAndTransformedData.v2, false, null, true);
   }
}
