/*
 * Lets the user pick a CSV file and opens it in the owning Plot2dDlg, together with the app and
 * data the operation was run with. The chooser starts in the directory stored under OPEN_DIR_PREF.
 */
package merlin.gui;

import java.io.File;

import javafx.stage.FileChooser;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

public class OpenAction extends AMerlinOp {

  final Plot2dDlg dlg;

  public OpenAction(final Plot2dDlg dlg) {
    this.dlg = dlg;
  }

  @Override
  public void run(final MerlinApp app,
                  final MerlinData data) {
    final File file = new guiJFXFileChooser(null,
                                            (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                                            null,
                                            Boolean.FALSE,
                                            Boolean.FALSE,
                                            Boolean.FALSE,
                                            new FileChooser.ExtensionFilter[] {
                                              FileFilters.EXT_FILTER_CSV
                                            })
                                                                      .showOpenDialog();
    // user clicked cancel
    if (file == null)
      return;
    // The chosen file's folder is stored before opening, so the next chooser starts there even if
    // opening the file fails.
    MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF,
                    file.getParent());
    dlg.open(app,
             data,
             file);
  }
}
