/*
 * Unit-double field connection for a floor-sort option; it reads and writes the model-wide
 * settings through FloorProp and reports its data as never empty.
 */
package merlin.mv.gui;

import merlin.data.egress.FloorSort;

import thunderheadeng.gui.guiUnitDoubleField;

class SelectionEditorPanel$FloorSortPnl$UDConn extends SelectionEditorPanel$UDPropConnection {

    public SelectionEditorPanel$FloorSortPnl$UDConn(SelectionEditorPanel$FloorSortPnl pnl,
        FloorSort.Prop prop, guiUnitDoubleField control) {
        super(new SelectionEditorPanel$FloorSortPnl$FloorProp<>(prop), control);
        
    }

    @Override
    protected boolean isDataEmpty() {
        return false;
    }
}
