/*
 * Spreads property rows across editor panels of at most three rows each and adds every full panel
 * to the shared active list. A group of rows is never split: if it would pass three rows, the
 * current panel is added first and a fresh one is started. finalizePropPnl adds the last panel
 * only if it has rows.
 */
package merlin.mv.gui;

import java.util.List;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$PropBuilder {
    /**
     * This list is owned by the caller and is appended to in place as panels fill.
     */
    private final List<SelectionEditorPanel$EditorPanel> activePanels;
    private GridBagHelper propgb;
    
    public SelectionEditorPanel$PropBuilder(List<SelectionEditorPanel$EditorPanel> activePanels) {
        this.activePanels = activePanels;
        propgb = SelectionEditorPanel.newHelper(new SelectionEditorPanel$EditorPanel());
    }
    
    public SelectionEditorPanel$EditorPanel getPanel() {
        return (SelectionEditorPanel$EditorPanel) propgb.getPanel();
    }
    
    public void addConnection(SelectionEditorPanel$IPropConnection con) { getPanel().addConnection(con); }
    
    /**
     * prepares for adding a new group of rows, which are kept together. If they don't fit on the
     * EditorPanel, then a new EditorPanel is taken.
     */
    public GridBagHelper prepareNewRowGroup(int rows) {
        // Example: with two rows already used, a two-row group gives 2 + 2 = 4 > 3, so that group
        // starts on a new panel.
        if (propgb.getCurrentRow() + rows > 3) {
            activePanels.add((SelectionEditorPanel$EditorPanel) propgb.getPanel());
            propgb = SelectionEditorPanel.newHelper(new SelectionEditorPanel$EditorPanel());
        }
        
        return propgb;
    }
    
    public GridBagHelper commitForNextRowGroup() {
        // Forces the next group onto a new panel unless the current panel is still empty, so no
        // empty panel is added.
        if (propgb.getCurrentRow() > 0) {
            activePanels.add((SelectionEditorPanel$EditorPanel) propgb.getPanel());
            propgb = SelectionEditorPanel.newHelper(new SelectionEditorPanel$EditorPanel());
        }
        
        return propgb;
    }
    
    public void finalizePropPnl() {
        int cr = propgb.getCurrentRow();
        // This does not start a new helper, so any rows added after this call go into a panel
        // already in the list.
        if (cr > 0) activePanels.add((SelectionEditorPanel$EditorPanel) propgb.getPanel());
    }
}
