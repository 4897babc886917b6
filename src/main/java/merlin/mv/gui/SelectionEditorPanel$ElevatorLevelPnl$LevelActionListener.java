package merlin.mv.gui;

import common.data.IElevatorTimingModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.gui.ElevatorLevelDlg;

import thunderheadeng.util.theMath;

/**
 * Opens the elevator level dialog for the elevators bound to the panel, then applies the edited
 * level data and timing model as one undoable step.
 */
class SelectionEditorPanel$ElevatorLevelPnl$LevelActionListener implements ActionListener {

    final SelectionEditorPanel$ElevatorLevelPnl d_pnl;

    SelectionEditorPanel$ElevatorLevelPnl$LevelActionListener(SelectionEditorPanel$ElevatorLevelPnl pnl) {
        d_pnl = pnl;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        MerlinData data = MerlinApp.getApp().getData();

        // level data accumulator
        Map<Floor, Elevator.LevelData> floorLevels = new IdentityHashMap<Floor, Elevator.LevelData>();
        // Identity maps, so floors are matched by reference. Two equal but distinct Floor objects
        // stay separate entries.
        Map<Floor, Double> floorDists = new IdentityHashMap<Floor, Double>();
        // floors whose distances already differ among elevators
        Map<Floor, Boolean> distConflicts = new IdentityHashMap<Floor, Boolean>();
        
        // get current timing model
        CompElementActions.TypedDefProp TIMING = new CompElementActions.TypedDefProp<>(
            Elevator.PROP_TIMING_MODEL, Elevator.class, false);
        // Reads the timing model across all selected elevators. Any result that is not an
        // IElevatorTimingModel reaches the dialog as null.
        Object timing = TIMING.get(data, d_pnl.d_objs);
        
        /* get floor level data 
         * If the data differs among elevators, use none.
         */
        for (Elevator me : d_pnl.d_objs) {
            
            ElevatorRoom r = me.getDischargeRoom();
            
            for (Map.Entry<Floor, ElevatorRoom> e2 : me.getFloorLevelMap().entrySet()) {
                // Distance from the discharge room to each floor's room, kept only if all
                // elevators agree after rounding with theMath.round(d, 5). When they disagree, the
                // function returns null, and Map.merge then removes that floor's entry, which is
                // remembered so later elevators do not add it again.
                if (distConflicts.containsKey(e2.getKey())) continue;
                floorDists.merge(
                    e2.getKey(), 
                    me.getDist(r, e2.getValue()), 
                    (d1, d2) -> (d1 == null || d2 == null
                                    || theMath.round(d1, 5) != theMath.round(d2, 5))
                                ? null : d1);
                if (!floorDists.containsKey(e2.getKey())) distConflicts.put(e2.getKey(), Boolean.TRUE);
                };
            
            
            
            for (Map.Entry<Floor, Elevator.LevelData> e : me.getFloorLevelData().entrySet()) {
                
                final Floor f = e.getKey();
                Elevator.LevelData data1 = e.getValue();
                
                // containsKey rather than get, because a stored null means "already differs".
                // Testing with get would reseed that floor from the next elevator.
                if (!floorLevels.containsKey(f)) {
                    floorLevels.put(f, data1); // add this level data
                } else {
                    Elevator.LevelData data2 = floorLevels.get(f);
                    // make this floor level not applicable as they differ
                    // among elevators
                    if (!Objects.equals(data2, data1)) {
                        // Once null, the entry stays null: Objects.equals(null, data1) is false
                        // for any non-null data1.
                        floorLevels.put(f, null);
                    }
                }
            }
        }

        // run an elevator level data editor dialog
        ElevatorLevelDlg dlg = new ElevatorLevelDlg(
            MerlinApp.getApp().getActiveFrame(), 
            d_pnl.d_objs, 
            floorLevels, 
            floorDists,
            timing instanceof IElevatorTimingModel
                ? (IElevatorTimingModel) timing
                : null);
        // Only result 1 goes on. Any other dialog result leaves the model untouched.
        if (dlg.doModal() != 1) return;
        
        // set level data
        Map<Floor, Elevator.LevelData> levelData = dlg.getLevelData();
        IElevatorTimingModel timingModel = dlg.getTimingModel();
        // Nothing was edited, so no operation or undo step is created.
        if (levelData.isEmpty() && timingModel == null) return;
        
        // Runs under the data write lock. Undo.begin/end group both changes into one "Edit
        // Elevator Levels" step.
        MerlinOpImpl updateOp = new MerlinOpImpl((app, target) -> {
            try (MerlinData.WriteLock l = target.lockWrite()) {
                Undo.begin(Intl.intl("Edit Elevator Levels"));
                // Property restore is recorded before setLevelData so that undo brings back each
                // elevator's prior data.
                if (!levelData.isEmpty()) {
                    // set all level data to the same
                    Undo.insertUndoEntry_propRestore(data, d_pnl.d_objs, Elevator.PROP_LEVEL_DATA);
                    // Every elevator is handed the same levelData map from the dialog.
                    for (Elevator me : d_pnl.d_objs) { me.setLevelData(levelData); }
                }
                if (timingModel != null) {
                    TIMING.set(data, d_pnl.d_objs, timingModel);
                }
                Undo.end(data);
            }
        });
        
        // the UI hook runs the operation
        UIHook.run(
            MerlinApp.getApp().getActiveFrame(),
            "SelectionEditorPanel.LevelActionListener.actionPerformed", //$NON-NLS-1$
            updateOp,
            0);
    };
}
