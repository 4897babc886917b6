/*
 * Editor panel with a single combo box listing the ElevatorType values, bound to the type property
 * of the selected elevators through a combo connection.
 */
package merlin.mv.gui;

import common.data.ElevatorType;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

class SelectionEditorPanel$ElevatorTypePnl extends SelectionEditorPanel$ElevatorPnl {

    private static final long serialVersionUID = -5390926138045470372L;

    /**
     * The combo box is built from the ElevatorType enum constants; its edits reach the elevators
     * only through the connection added at the end of the constructor.
     */
    public SelectionEditorPanel$ElevatorTypePnl() {
        
        // type
        guiComboBox type = guiUtil.newEnumCombo(ElevatorType.class); 
        
        // add panels
        GridBagHelper gbl = new GridBagHelper(this);
        gbl.rowSpace = 1;
        
        gbl.addRow(
            SelectionEditorPanel.lblOverride(this, Elevator.PROP_TYPE),
            type);
        
        // add connections
        addConnection(
            new SelectionEditorPanel$ComboPropConn<>(
                new CompElementActions.DefProp<ElevatorType>(Elevator.PROP_TYPE),
                type));
    }

    /* (non-Javadoc)
     * @see merlin.gui.ICompElementPropPanel#bind(java.util.Collection)
     */
    @Override
    public void bind(Collection<ICompElement> objs) {
        // Only delegates; the inherited ElevatorPnl.bind narrows the selection to elevators.
        super.bind(objs);
    }
    
    /* (non-Javadoc)
     * @see merlin.mv.gui.SelectionEditorPanel.EditorPanel#release()
     */
    @Override
    public void release() {
        // Only delegates to the inherited release.
        super.release();
    }

}
