/*
 * Checkbox connection for a Boolean floor-sort option; it wraps the option in FloorProp, so it
 * edits the model-wide settings, and it reports its data as never empty.
 */
package merlin.mv.gui;

import merlin.data.egress.FloorSort;

import thunderheadeng.gui.guiMultiStateCheckBox;

class SelectionEditorPanel$FloorSortPnl$BoolConn extends SelectionEditorPanel$BoolPropConnection {

    public SelectionEditorPanel$FloorSortPnl$BoolConn(SelectionEditorPanel$FloorSortPnl pnl,
        FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox control) {
        super(new SelectionEditorPanel$FloorSortPnl$FloorProp<Boolean>(prop), control);
        
    }

    @Override
    protected boolean isDataEmpty() {
        return false;
    }
}
