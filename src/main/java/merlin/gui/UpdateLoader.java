/*
 * Runs on its own thread to load an SMV file for FdsOutputLinkageEditor. It resolves a relative
 * path, writes the full path into the editor's field and parses the XYZ and PL3D sections. It then
 * queues UpdateSmvLoaded on the event thread when parsing succeeds and UpdateResultError when it
 * fails.
 */
package merlin.gui;

import java.awt.EventQueue;
import java.io.File;
import java.util.Collection;

import merlin.util.MerlinUtil;

import thunderheadeng.util.SmvParseUtil;

class UpdateLoader implements Runnable {
    /**
     * Passed on to UpdateResultError, which decides whether a failure shows a message dialog.
     */
    public boolean d_promptOnFail;
    private String d_smvFile;
    private final FdsOutputLinkageEditor d_editor;

    public UpdateLoader(FdsOutputLinkageEditor editor, boolean promptOnFail, String smvFile) {
      d_editor = editor;
      d_promptOnFail = promptOnFail;
      d_smvFile = smvFile;
    }

    @Override
    public void run() {
      File f = new File(d_smvFile);
      // A relative path is resolved through MerlinUtil before parsing, matching the relativized
      // path that the editor stores.
      if (!f.isAbsolute()) {
        f = MerlinUtil.resolveFile(f.toPath()).toFile();
      }
      d_editor.d_smvFileField.setText(f.getPath());
      d_editor.d_smvFileField.setToolTipText(f.getPath());
      try {
        Collection sections = SmvParseUtil.parseSmv(f.getAbsolutePath(),
            SmvParseUtil.SmvSectionType.XYZ, SmvParseUtil.SmvSectionType.PL3D);
        EventQueue.invokeLater(new UpdateSmvLoaded(d_editor, f.getParentFile(), sections));
      } catch (Exception ex) {
        ex.printStackTrace();
        EventQueue.invokeLater(new UpdateResultError(d_editor, d_promptOnFail));
      } finally {
        // The editor is marked modified whether parsing succeeded or failed.
        d_editor.setModified(true);
      }
    }
  }
