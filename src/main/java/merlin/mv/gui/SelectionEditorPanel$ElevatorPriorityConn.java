/*
 * Connects an elevator's floor priority list to a PriorityChooser. initFromProp restricts the
 * chooser to the servable floors of the bound elevators and loads the stored list. The
 * control-level setProp trims the edited list by floor height, commits it through the value-level
 * setProp inside one undo step, and reloads the control. Control changes reach the connection
 * through the observer registered in the constructor.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.PriorityChooser;

class SelectionEditorPanel$ElevatorPriorityConn
    extends SelectionEditorPanel$ASinglePropConnection<PriorityChooser<Floor>> {

    public SelectionEditorPanel$ElevatorPriorityConn(
        Object prop,
        PriorityChooser<Floor> control)
    {
        super(prop, control);
        
        control.getComm().addObserver(new SelectionEditorPanel$ElevatorPriorityConn$1(this));
    }

    @Override
    public void initFromProp(
        Object prop,
        Collection<? extends ICompElement> objs,
        PriorityChooser<Floor> ctrl)
    {
        /* create the set of valid priority entries from servable floors */
        
        Object floors = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
        // Any result that is not a Set leaves the filter with no floor to accept.
        final Set availFloors = floors instanceof Set
            ? (Set)floors
            : Collections.EMPTY_SET;
        ctrl.setFilter(new SelectionEditorPanel$ElevatorPriorityConn$2(this, availFloors));
        
        Object priority = Composite.getProperty(prop, objs);
        // When the selected elevators differ in type, the chooser shows no priority, whatever the
        // priority property holds.
        if (Composite.getProperty(Elevator.PROP_TYPE, objs).equals(
            ICompElement.NON_UNIFORM))
        {
            ctrl.setPriority(null);
        } else {
            ctrl.setPriority(priority instanceof List ? (List<Floor>) priority : null);
        }
        
        ctrl.setModified(false);
    }

    @Override
    public void setProp(
        Object prop,
        Collection<? extends ICompElement> objs,
        PriorityChooser<Floor> control)
    {
        @SuppressWarnings("unchecked")
        List<Floor> p = control.getPriority();
        
        // A null priority from the control stores nothing and skips the reload.
        if (p == null) {
            return;
        }
        
        /* check whether heights decrease, which shortens the priority list */
        int validLen = 0;
        // validLen ends one past the last index i whose floor is lower than the next one; heights
        // [0, 3, 1] give 1 and [0, 5, 3, 7] give 3.
        for (int i = 0; i < p.size() - 1; ++i) {
            
            Floor f0 = p.get(i);
            Floor f1 = p.get(i + 1);
            
            if (f0.getWorkingZ().compareTo(f1.getWorkingZ()) < 0) {
                validLen = i + 1;
            }
        }
        
        // With no rising pair, which includes a one-element list, an empty list is stored;
        // validLen equal to size minus one keeps the list whole, while [0, 3, 1] is cut to its
        // first floor.
        if (validLen == 0) {
            p = Collections.EMPTY_LIST;
        } else if (validLen < p.size() - 1) {
            p = p.subList(0, validLen);
        }
        
        // commit property
        setProp(prop, objs, p);
        
        // update state
        initFromProp(prop, objs, control);
    }

    /* (non-Javadoc)
     * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#setProp(java.lang.Object, java.util.Collection, java.lang.Object)
     */
    public void setProp(
        Object prop,
        Collection<? extends ICompElement> objs,
        Object val)
    {
        List<Floor> p = (List<Floor>) val;
        MerlinData data = MerlinApp.getApp().getData();
        Undo.begin(Intl.intl("Edit Floor Priority")); //$NON-NLS-1$
        // The restore entry is recorded before the property changes, so undoing restores the
        // previous list on every object.
        Undo.insertUndoEntry_propRestore(data, objs, prop);
        Composite.setProperty(prop, p, objs);
        Undo.end(data);
    }
}
