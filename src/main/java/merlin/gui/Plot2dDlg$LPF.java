/*
 * Low-pass filter option for the plots. It resamples the time axis at twice the average input
 * rate. For each column, it divides the value in the current input interval by that interval's
 * length to get a rate. It then smooths those rates with a biquad low-pass filter whose cutoff is
 * f0.
 */
package merlin.gui;

import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import thunderheadeng.util.Pair;
import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.theUtil;

class Plot2dDlg$LPF implements Plot2dDlg$IFilterType {
   public final double f0;

   public Plot2dDlg$LPF(double freq) {
      this.f0 = freq;
   }

   @Override
   public boolean equals(Object obj) {
      // Two instances are equal only when their cutoffs match exactly.
      return obj == this || obj instanceof Plot2dDlg$LPF && ((Plot2dDlg$LPF)obj).f0 == this.f0;
   }

   @Override
   public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(double[] time) {
      if (time.length < 2) {
         return Plot2dDlg.newEmptySeries();
      } else {
         double sum = 0.0D;

         for(int i = 1; i < time.length; ++i) {
            sum += time[i] - time[i - 1];
         }

         // Resample at twice the average input sample rate
         double tAve = sum / (double)(time.length - 1);
         double sampleFreq = 2.0D / tAve;
         double sampleInterval = 1.0D / sampleFreq;
         double t0 = time[0];
         int filteredSamples = (int)Math.floor((time[time.length - 1] - t0) / sampleInterval);
         if (filteredSamples == 0) {
            return Plot2dDlg.newEmptySeries();
         } else {
            final double[] filteredTimeStamps = new double[filteredSamples];

            for(int i = 0; i < filteredSamples; ++i) {
               filteredTimeStamps[i] = t0 + (double)i * sampleInterval;
            }

            Function<double[], IntToDoubleFunction> filterSeries = (inData) -> {
               double[] values = new double[filteredTimeStamps.length];
               // A new filter on each call keeps the state of one column's filter out of the next
               // column.
               EQBiquadFilter lpf = EQBiquadFilter.lfp(Plot2dDlg$LPF.this.f0, sampleFreq, 0.5D, 0.0D);
               int j = 1;
               // The first output sample is fixed at zero rather than filtered.
               values[0] = 0.0D;

               for(int i = 1; i < filteredTimeStamps.length; ++i) {
                  double newTime = filteredTimeStamps[i];

                  // j advances while theUtil.ge holds and is capped at inData.length - 1. Taking
                  // ge as newTime >= time[j] within 1e-9, the stamp 1.5 with the times above ends
                  // at j = 2, so inData[1] / (2 - 1) is filtered.
                  while(j < inData.length - 1 && theUtil.ge(newTime, time[j], 1.0E-9D)) {
                     ++j;
                  }

                  double originalDensity = inData[j - 1];
                  double t1 = time[j];
                  double tPrev = time[j - 1];
                  double flow = originalDensity / (t1 - tPrev);
                  values[i] = lpf.filter(flow);
               }

               return (idx) -> {
                  return values[idx];
               };
            };
            return new Pair(filteredTimeStamps, filterSeries);
         }
      }
   }
}
