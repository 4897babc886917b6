/*
 * Wraps a tab title so the advanced dialog's field list can mark where a new tab begins.
 */
package merlin.mv.gui;

class OccEditorPanel$AdvancedDlg$TabLbl {
    public final String lbl;

    public OccEditorPanel$AdvancedDlg$TabLbl(String lbl) {
        this.lbl = lbl;
    }
}
