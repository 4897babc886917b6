/*
 * Renders list entries of a ManagerDlg, reading the dialog's fields on every paint: the decoration
 * flag and d_md choose between guiUtil's decoration and plain text from d_mgr's describe, and
 * d_edix with d_editor's modified state chooses italics.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.ICompElement;

/**
 * Shows each record of a {@link ManagerDlg} by its manager's description; with decorateList, also
 * with its tree icon and error marks. The record being edited is shown in italics while it has
 * unsaved changes.
 */
public class ManagerDlg$ManagedListCellRen extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    final ManagerDlg dialog;

    public ManagerDlg$ManagedListCellRen(ManagerDlg dialog) {
        this.dialog = dialog;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The superclass resets text, colors and font from the list on every call, so an italic
        // font never carries over to another cell.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        final boolean decorated = dialog.d_decorateList && dialog.d_md != null
                && guiUtil.decorateCellRenderer(dialog.d_md, list::repaint, value, this, isSelected, cellHasFocus, true, true);
        if (!decorated && value instanceof ICompElement && dialog.d_mgr != null)
            setText(dialog.d_mgr.describe(value));

        // An index of -1 never matches, and OR-ing in ITALIC keeps any bold already in the style.
        final boolean modified = index >= 0 && index == dialog.d_edix && dialog.d_editor != null
                && dialog.d_editor.isModified();
        if (modified)
            setFont(getFont().deriveFont(getFont().getStyle() | Font.ITALIC));

        return this;
    }
}
