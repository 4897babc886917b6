/*
 * Editor panel for an elevator selection's discharge floor, floor priority and per-floor level
 * data. The constructor links a floor combo box, a priority chooser and an Edit button to elevator
 * properties through connections and lays them out as three labelled rows. bind stores the
 * selected elevators in d_objs, which the Edit button's listener reads when clicked, and release
 * resets it to an empty set.
 */
package merlin.mv.gui;

import common.data.ElevatorType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.PriorityChooser;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;

class SelectionEditorPanel$ElevatorLevelPnl extends SelectionEditorPanel$ElevatorPnl {

    private static final long serialVersionUID = -5390926138045470372L;
    /**
     * Elevators of the current selection, read by the Edit button's listener; filled by bind and
     * replaced with an empty set by release.
     */
    Set<Elevator> d_objs;
    private PriorityChooser<Floor> priorityChooser;

    public SelectionEditorPanel$ElevatorLevelPnl() {

        // discharge floor
        BasicFloorComboBox dischargeFloor = new BasicFloorComboBox(
            MerlinApp.getApp().getData());
        addConnection(
            new SelectionEditorPanel$ElevatorFloorConn(
                new CompElementActions.DefProp<Floor>(Elevator.PROP_DISCHARGE_FLOOR),
                dischargeFloor,
                true));

        // edit floor level data button
        HTMLBtn floorData = new HTMLBtn(Intl.intl("Edit")); //$NON-NLS-1$
        // The listener keeps a reference to this panel and reads d_objs at click time, so it acts
        // on whatever elevators are bound then.
        floorData.addActionListener(new SelectionEditorPanel$ElevatorLevelPnl$LevelActionListener(this));

        MerlinData data = MerlinApp.getApp().getData();
        priorityChooser = new PriorityChooser<Floor>(
            data,
            Intl.intl("Floor Priority"), //$NON-NLS-1$
            Intl.intl("top-down"), //$NON-NLS-1$
            Intl.intl("none"), //$NON-NLS-1$
            data.floors,
            Floor.class,
            null);
        // Candidate floors are ordered by ascending working Z, lowest floor first.
        priorityChooser.setSorter(
            (a, b) -> (a.getWorkingZ().compareTo(b.getWorkingZ())));
        addConnection(
            new SelectionEditorPanel$ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, priorityChooser));
        // Both connections drive the same chooser: one holds the priority list, the other decides
        // from the elevator type whether the chooser applies.
        addConnection(new SelectionEditorPanel$ElevatorPriorityTypeConn(
            new CompElementActions.DefProp<>(Elevator.PROP_TYPE), priorityChooser));

        // stretch gaps
        GridBagHelper gbl = new GridBagHelper(this);
        gbl.rowSpace = 1;

        // add components
        gbl.addRow(
            SelectionEditorPanel.lblOverride(this, Elevator.PROP_DISCHARGE_FLOOR),
            dischargeFloor);
        gbl.addRow(
            SelectionEditorPanel.lblOverride(this, Elevator.PROP_FLOOR_PRIORITY),
            priorityChooser);
        // One override label covers both the level data and the timing model properties, since the
        // Edit dialog can change both.
        gbl.addRow(
            SelectionEditorPanel.lblOverride(
                this,
                String.format(
                    Intl.intl("%s:"), //$NON-NLS-1$
                    Elevator.PROP_LEVEL_DATA.getDisplayName()),
                Elevator.PROP_LEVEL_DATA.getDisplayDesc(),
                Set.of(Elevator.PROP_LEVEL_DATA, Elevator.PROP_TIMING_MODEL)),
            floorData);
    }

    /*
     * (non-Javadoc)
     * @see
     * merlin.mv.gui.SelectionEditorPanel.ElevatorPnl#bind(java.util.Collection)
     */
    @Override
    public void bind(Collection<ICompElement> objs) {
        d_objs = SelectionEditorPanel.getElevators(objs);

        // The chooser is marked not applicable when any selected elevator is of the SCAN type; an
        // empty selection leaves it applicable.
        boolean applicable = SelectionEditorPanel.getElevators(d_objs).stream()
            .noneMatch(elevator -> elevator.getType()
                .equals(ElevatorType.SCAN));

        priorityChooser.setApplicable(applicable);

        super.bind(objs);
    }

    /*
     * (non-Javadoc)
     * @see merlin.mv.gui.SelectionEditorPanel.EditorPanel#release()
     */
    @Override
    public void release() {
        d_objs = Collections.emptySet();
        super.release();
    }

}
