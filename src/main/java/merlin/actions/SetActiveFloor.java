/*
 * Makes a floor the active one as an undoable step, either from the current selection through the
 * shared action or directly for a given floor. Both paths take the write lock and end in
 * setActiveFloor2, which records undo state, switches the active floor and updates visibility.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SetActiveFloor extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.intl("Set as Active Floor"));
    
    public SetActiveFloor(){
        SelectionObserver.add(this, Object.class);
        // Sets the initial enabled state; update ignores its argument, so passing null is fine.
        update(null);
    }
    
    @Override
    public void update(final Events events){
        Set<Object> selected = MerlinApp.getApp().getData().selection.getSelected(Object.class);
        // Enabled only when exactly one object is selected and it is a Floor, so a floor selected
        // together with anything else disables the action.
        this.setEnabled(selected.size()==1 && selected.iterator().next() instanceof Floor);
    }

    @Override
    public void run(MerlinApp app, MerlinData data){
        try(MerlinData.WriteLock wl = data.lockWrite()){
            Collection<Floor> selectedFloors = data.selection.getSelected(Floor.class);
            if(selectedFloors.isEmpty())
                return;
            
            setActiveFloor2(data, selectedFloors.iterator().next());
        }
    }
    
    public static void setActiveFloor(Component parent, final Floor newFloor){
        UIHook.run(parent, "SetActiveFloor.setActiveFloor", new AMerlinOp(){
            @Override
            public void run(MerlinApp app, MerlinData data) {
                try(MerlinData.WriteLock wl = data.lockWrite()){
                    setActiveFloor2(data, newFloor);
                }
            }
        }, 0);
    }

    /**
     * Callers must already hold the write lock, as both callers here do. The floor root and a
     * snapshot of its member floors are recorded for undo before the active floor changes, and
     * Undo.end closes the step opened here.
     */
    public static void setActiveFloor2(MerlinData data, final Floor newFloor) {
        Undo.begin(Intl.intl("Change Floor"));
        Undo.insertUndoEntry_restore(data, data.floors);
        Undo.insertUndoEntry_restore(data, new LinkedIdentityHashSet<>(data.floors.getMembers(Floor.class)));
        data.floors.setActive(newFloor);
        
        List<Composite> all = Arrays.asList(data.agents, data.floors);
        Visibility.setVisibility(data, Arrays.asList(newFloor), all, true);
        Undo.end(data);
    }
}
