/*
 * Resizable dialog holding a single tags field that rejects empty and null input. Callers in the
 * package read the field directly.
 */
package merlin.mv.gui;

import java.awt.Window;

import merlin.Intl;
import merlin.gui.StrTagsField;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;

class SelectionEditorPanel$ModifyTagsDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    final StrTagsField tags;

    public SelectionEditorPanel$ModifyTagsDlg(Window owner, String title) {
        super(owner, title, 9);
        tags = new StrTagsField();
        tags.setEmptyAllowed(false);
        tags.setNullAllowed(false);
        GridBagHelper h = new GridBagHelper(getDialogPane());
        h.addRow(new Object[] { Intl.intl("Tags:"), tags, 1.0, 0 });
        // Rows are finalised once, after the only row has been added.
        h.finalizeRows();
        setResizable(true);
    }
}
