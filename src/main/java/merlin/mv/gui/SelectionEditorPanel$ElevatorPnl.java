/*
 * Base editor panel for elevator properties; bind narrows the given elements to elevators before
 * handing them to the generic panel, so subclasses receive only elevators.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.data.ICompElement;

class SelectionEditorPanel$ElevatorPnl extends SelectionEditorPanel$EditorPanel {

    private static final long serialVersionUID = 2178416092442683841L;
    
    /* (non-Javadoc)
     * @see merlin.gui.ICompElementPropPanel#bind(java.util.Collection)
     */
    @Override
    public void bind(Collection<ICompElement> objs) {
        super.bind((Collection) SelectionEditorPanel.getElevators(objs));
    }
    
    
}
