/*
 * Contract for one plot type: turning header rows and column data into series, plus the name,
 * title and axis labels the dialog shows for it.
 */
package merlin.gui;

import java.util.List;

import thunderheadeng.gui.LWSeries;

public interface Plot2dDlg$IMode {
   List<LWSeries> getTransformedData(List<List<String>> rawHeaders, List<List<String>> translatedHeaders, List<double[]> data, int timeStampIdx);

   String getModeName();

   String getGraphTitle();

   String getAxisTitleY();

   String getAxisTitleX();

   boolean supportsAveraging();
}
