/*
 * Moves the occupants of the selected rooms to new random, non-overlapping positions through
 * OccGenerator. The user chooses either to keep each occupant in its own room or to allow any
 * selected room. Before running, it saves each agent's location and orientation seed. If
 * generation fails, it puts those values back and shows a warning. Changes are made under a write
 * lock, inside an undo operation that records the agents' prior state.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class RandomizeOccPositions extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new RandomizeOccPositions(), Intl.intl("Randomize Occupants' Positions..."));

    /**
     * Seeded with 0 and kept for the lifetime of this action, so successive runs continue one
     * deterministic random sequence instead of restarting it.
     */
    private Random d_rgen = new Random(0);

    public RandomizeOccPositions() {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null); 
    }


    @Override public void run(MerlinApp app, MerlinData data) {
        //get dialog
        PlacementDialog dlg = getPlacementDialog(app.getActiveFrame());

        //show, selecting rooms
        if(dlg.doModal() == 1) {
            // Occupants are gathered from the selected rooms, not from the selected agents.
            Set<IEgressOccupiable> selRooms = data.selection.getDeepSelected(IEgressOccupiable.class);
            Set<EgressAgent> selAgents = SelectConnectedObjs.getOccupantsInNodes(data, selRooms);

            //remember locations and orientation seeds for restoring on failure
            Set profParents = new LinkedHashSet<>();
            // A failed attempt can leave some agents already moved, so these maps keep the pre-run
            // values that are written back below.
            Map<EgressAgent, OccLocation> revertLocs = new LinkedHashMap<>();
            Map<EgressAgent, Long> revertOrientSeeds = new LinkedHashMap<>();
            for(EgressAgent ea : selAgents) { 
                // The profile parents are collected only so OccGenerator.getMaxDiam can size the
                // generator for the widest occupant involved.
                profParents.add(ea.getProfile().getProfParent());
                revertLocs.put(ea, ea.getLocation());
                revertOrientSeeds.put(ea, ea.getOrientSeed());
            }
            
            //lock data 
            try(MerlinData.WriteLock lck = data.lockWrite()) {    
                    
                //repositions the given occupants within the given rooms
                BiFunction<Set<IEgressOccupiable>, Set<EgressAgent>, Boolean> randomizeFn = (Set<IEgressOccupiable> roomList, Set<EgressAgent> occs) -> {
                    // A new generator is built for each call, restricted to the models of the
                    // given rooms but sharing d_rgen.
                    OccGenerator generator = new OccGenerator(
                        data, d_rgen, OccGenerator.getModels(roomList), OccGenerator.getMaxDiam(profParents),
                        AddOccupants.searchTimeout, 400, null, null);

                    return generator.generate(occs.size(), dlg.getSpacing(), OccGenerator.OPT_FROM_EXISTING, occs);
                };

                //save undo
                Undo.begin(Intl.intl("Randomize Occupants' Positions"));
                Undo.insertUndoEntry_restore(data, selAgents);


                //call model
                boolean bAllRepositioned = true;
                if(dlg.stayInRooms()) {
                    // Each room is processed alone with its own occupants. The &= keeps the
                    // running result, and the loop stops at the first room that fails.
                    for(IEgressOccupiable room : selRooms) 
                        if(!(bAllRepositioned &= randomizeFn.apply(Collections.singleton(room), room.getOccupants())))
                            break;
                } else {
                    bAllRepositioned = randomizeFn.apply(selRooms, selAgents);
                }

    
                //if fail, restore fields and tell user w/e
                if(!bAllRepositioned) {
                    // The warning is queued with invokeLater instead of shown here, so the modal
                    // message does not block while the write lock is still held.
                    SwingUtilities.invokeLater(() -> 
                        JOptionPane.showMessageDialog(
                            app.getMainFrame(), 
                            Intl.intl("Pathfinder was unable to randomize occupants' positions without overlap."), 
                            Intl.intl("Failed to Randomize Occupants' Positions"), 
                            JOptionPane.WARNING_MESSAGE
                        )
                    );
                    // All selected agents are reverted, including those in rooms that were
                    // repositioned before the failing one.
                    for(EgressAgent ea : selAgents) {
                        ea.setLocation(revertLocs.get(ea));
                        ea.setOrientSeed(revertOrientSeeds.get(ea));
                    }
                    // The current undo operation is cleared after the revert, before Undo.end
                    // closes it.
                    Undo.clearCurrentOp();
                }
    
                Undo.end(data);
            }
        }
    }

    @Override public void update(Events evts) {
        // The action is enabled only when at least one selected occupiable contains occupants, not
        // merely when a room is selected.
        this.setEnabled(!MerlinApp.getApp().getData().selection.flatten(IEgressOccupiable.class, (l) -> !l.getOccupants().isEmpty()).isEmpty());
    }


    private static PlacementDialog s_placementDialog; 
    public static PlacementDialog getPlacementDialog(Window parentWnd) {
        // Created once and then reused, so radio choices persist between runs; parentWnd is used
        // only on the first call.
        if(s_placementDialog == null) s_placementDialog = new PlacementDialog(parentWnd);
        return s_placementDialog;
    }


    static class PlacementDialog extends guiDialog {

        private static final long serialVersionUID = -7115849270157281905L;

        private final guiRadioButton rbUniform, rbRandom, rbCurrentRoom, rbAnyRoom;

        public PlacementDialog(Window parentWnd) {
            super(parentWnd, Intl.intl("Randomize Occupants' Positions"), 9);

            Pair<guiRadioButton, guiRadioButton> rbPair = guiUtil.createPlacementButtons();
            rbUniform = rbPair.v1;
            rbRandom = rbPair.v2;
                //widen the random button a bit
                Dimension d = rbRandom.getPreferredSize();
                // Scales the preferred width by 1.2, so a 100-pixel button becomes 120.
                d.width = (int)(d.width * 1.2);
                rbRandom.setPreferredSize(d);


            //radio buttons for specifying which rooms occupants may be moved within
            rbCurrentRoom = new guiRadioButton(Intl.intl("Reposition within Current Room"), true);
            rbAnyRoom = new guiRadioButton(Intl.intl("Reposition within Any Selected Room"), false);      
            
            // Makes the two room-scope buttons mutually exclusive, with current-room selected by
            // default.
            new guiButtonGroup(new AbstractButton[] { rbCurrentRoom, rbAnyRoom });

            //add to layout
            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.addRow(new Object[] { Intl.intl("Occupant Room:") });
            gbh.addIdentRow(new Object[] { rbCurrentRoom });
            gbh.addIdentRow(new Object[] { rbAnyRoom });

            gbh.addRow(new Object[] { Intl.intl("Occupant Position:") });  
            gbh.addIdentRow(new Object[] { rbRandom });                  
            gbh.addIdentRow(new Object[] { rbUniform });
            gbh.finalizeRows();
        }


        /** Returns the configured spacing. */
        public int getSpacing() { return rbUniform.isSelected() ? 0 : 1; }

        /**
         * True selects the per-room loop in run; false lets occupants move among all selected
         * rooms at once.
         */
        public boolean stayInRooms() { return rbCurrentRoom.isSelected(); }
        
    }

}
