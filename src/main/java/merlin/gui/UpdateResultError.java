/*
 * Runs on the event thread after an SMV load fails. It can show an error dialog, then marks the
 * data source label Error and every other status label Not Found.
 */
package merlin.gui;

import javax.swing.JOptionPane;

import merlin.Intl;

class UpdateResultError implements Runnable {
    public boolean d_promptOnFail;
    private final FdsOutputLinkageEditor d_editor;

    public UpdateResultError(FdsOutputLinkageEditor editor, boolean promptOnFail) {
      d_editor = editor;
      d_promptOnFail = promptOnFail;
    }

    @Override
    public void run() {
      if (d_promptOnFail)
        JOptionPane.showMessageDialog(d_editor,
            Intl.intl("Error loading SMV file."));
      // Status 1 is STATUS_SAD, so these labels turn gray and disabled.
      d_editor.updateStatusMsg(1, Intl.intl("Error"), d_editor.d_dataSourceMsg);
      d_editor.updateStatusMsg(1, Intl.intl("Not Found"), d_editor.d_dataFreqMsg, d_editor.d_dataTempMsg,
          d_editor.d_dataCoMsg, d_editor.d_dataCo2Msg, d_editor.d_dataO2Msg, d_editor.d_dataSootVisMsg,
          d_editor.d_dataFedMsg);
    }
  }
