/*
 * Collects the settings for a new elevator and exposes them through getters for the caller to
 * read. The constructor builds the fields, lays them out in sections, then calls init for
 * defaults: floor bounds, door time, timing model and call distance. A caller may then call load
 * to seed the name, base room and nominal load from a room and to widen the selected floor bounds
 * to that room's floor. validateData rejects doorless rooms, inverted floor bounds, empty floors
 * and a zero travel direction. TimingPnl holds the acceleration or velocity timing inputs.
 */
package merlin.gui;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Window;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.UIManager;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Dialog for creating a new elevator object.
 */
public class NewElevatorDlg extends guiDialog {
    private static final long serialVersionUID = 2901230551278915163L;
    private final guiTextField d_name;    
    private final MerlinComboBox<EgressRoom> d_roomCB;

    private final guiComboBox<ElevatorType> d_elevatorType;

    private final guiDoubleField d_x, d_y, d_z;
    private final guiUnitDoubleField d_nominalLoad, d_callDistance;
    private final MerlinComboBox<Floor> d_topFloorCB, d_bottomFloorCB;
    private final TimingPnl d_timingPnl;
    private final MerlinUDF d_openCloseTime;
    private final guiCheckBox d_doubleDeck;

    public NewElevatorDlg(Window parent, final MerlinData data) {
        super(parent, Intl.intl("New Elevator"), 9);
        
        d_name = new guiTextField(Intl.intl("Elevator"));
        // The base room list leaves out ElevatorRoom instances, and each entry is shown with its
        // floor's name in front; a room named Lobby on a floor named Level 2 reads "Level
        // 2->Lobby".
        d_roomCB = new MerlinComboBox<EgressRoom>(data, EgressRoom.class, new Predicate<EgressRoom>() {
            @Override
            public boolean test(EgressRoom obj) {
                return !(obj instanceof ElevatorRoom);
            }
        }) {
            private static final long serialVersionUID = 2755109651234524097L;

            @Override
            protected String getName(MerlinData data, Object value) {
                if(value instanceof EgressRoom) {
                    EgressRoom floorRoom = (EgressRoom)value;
                    Floor f = ElevatorUtil.getFloor(data, floorRoom);
                    return f.getName()+ "->" + super.getName(data, value);
                }
                return super.getName(data, value);
            }
            
            
        };
        
        
        d_elevatorType = guiUtil.newEnumCombo(ElevatorType.class);
        
        d_x = new guiDoubleField(0.0);
        d_y = new guiDoubleField(0.0);
        // X and Y start at 0 and Z at 1, so the default travel direction is (0, 0, 1), which
        // passes the non-zero check in validateData.
        d_z = new guiDoubleField(1.0);
        
        d_x.setColumns(7);
        d_y.setColumns(7);
        d_z.setColumns(7);
        d_nominalLoad = new guiUnitDoubleField(SIUS.unit(9));
        d_topFloorCB = new BasicFloorComboBox(data, Intl.intl("[highest]"));
        d_bottomFloorCB = new BasicFloorComboBox(data, Intl.intl("[lowest]"));
        // The timing panel gets an empty element list here.
        d_timingPnl = new TimingPnl(List.of());
        d_openCloseTime = new MerlinUDF(1, DoubleVR.above(0.0, true));
        d_callDistance = new MerlinUDF(0, DoubleVR.above(0.0, true));
        d_doubleDeck = new guiCheckBox(Intl.intl("Double-Deck"), false);
        
        
        GridBagHelper gbh = new GridBagHelper(getDialogPane());
        gbh.addRow(Intl.intl("Name:"), d_name, 1.0, 0);
        gbh.addRow(Intl.intl("Type:"), d_elevatorType, 0);
        gbh.addRow(Intl.intl("Nominal Load:"), d_nominalLoad, 0);
        gbh.addRow(Intl.intl("Elevator Geometry:"), d_roomCB, 0);
        gbh.addRow(Intl.intl("Travel Direction:"), Intl.intl("X:"), d_x, Intl.intl("Y:"), d_y, Intl.intl("Z:"), d_z);

        gbh.addFilledRow(new TitleSeparator(Intl.intl("Elevator Bounds")));
        gbh.indent();
        gbh.addRow(Intl.intl("Bottom Floor:"), d_bottomFloorCB, 0);
        gbh.addRow(Intl.intl("Top Floor:"), d_topFloorCB, 0);
        gbh.unindent();
        
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Elevator Timing")));
        gbh.indent();
        // This places the timing panel's components straight into the dialog's grid inside the
        // indented timing section; the TimingPnl object itself is not added to the dialog.
        d_timingPnl.addToLayout(gbh);
        
        gbh.addRow(Intl.intl("Open+Close Time:"), d_openCloseTime, 0);
        gbh.addRow(Intl.intl("Call Distance:"), d_callDistance, 0);
        gbh.unindent();

        gbh.addFilledRow(new TitleSeparator(Intl.intl("Elevator Type")));
        gbh.addIdentRow(d_doubleDeck, 1.0, 0);

        gbh.finalizeRows();
        init(data);
    }
    
    /**
     * Checks run in order and stop at the first failure, and a message is shown only when
     * indicateErrors is set. Equal bottom and top heights are rejected because compareTo must be
     * strictly below zero. A null floor selection, meaning lowest or highest, skips both the
     * height comparison and the emptiness checks.
     */
    @Override
    public boolean validateData(boolean indicateErrors, boolean finalValidation) {
        if(!super.validateData(indicateErrors, finalValidation)) {
            return false;
        }
        // The message ties this rule to floor access: the base room's doors are what connect the
        // elevator with each floor.
        if(((EgressRoom)d_roomCB.getSelectedItem()).getDoors().isEmpty()) {
            if(indicateErrors) {
                showInvalidEntryMessage(this, Intl.intl("The base room must contain doors that will connect with each floor."));
            }
            return false;
        }
        
        UnitDouble bottomLoc = getLoc(d_bottomFloorCB);
        UnitDouble topLoc = getLoc(d_topFloorCB);

        if(bottomLoc != null && topLoc != null && bottomLoc.compareTo(topLoc) >= 0) {
            if(indicateErrors) {
                showInvalidEntryMessage(this, Intl.intl("The top floor must be above the bottom floor."));
            }
            return false;
        }

        if(isSelFloorEmpty(d_bottomFloorCB)) {
            if(indicateErrors) {
                showInvalidEntryMessage(this, Intl.intl("The bottom floor must not be empty."));
            }
            return false;
        }
        
        if(isSelFloorEmpty(d_topFloorCB)) {
            if(indicateErrors) {
                showInvalidEntryMessage(this, Intl.intl("The top floor must not be empty."));
            }
            return false;
        }
        
        // Only the exact all-zero vector is rejected; any other values, however small, pass and
        // are scaled to unit length later by getTravelDir.
        if(((Double)d_x.getValue()).doubleValue() == 0.0 && ((Double)d_y.getValue()).doubleValue() == 0.0
                && ((Double)d_z.getValue()).doubleValue() == 0.0) {
            if(indicateErrors) {
                showInvalidEntryMessage(this, Intl.intl("The travel direction must be non-zero."));
            }
            return false;
        }
        return true;
    }
    
    /** @return true if a floor is selected in the combo box and it has no members */
    private boolean isSelFloorEmpty(MerlinComboBox<Floor> floorCB) {
        Floor f = (Floor)floorCB.getSelectedItem();
        
        // A null selection counts as not empty, so the [lowest] and [highest] placeholders always
        // pass this check.
        return f == null ? false : f.getDeepMembers().isEmpty();
    }
    
    /** @return the location of the selected floor in the combo box (or null if none is selected) */
    private UnitDouble getLoc(MerlinComboBox<Floor> floorCB) {
        Floor f = (Floor)floorCB.getSelectedItem();
        return f != null ? f.getWorkingZ() : null;
    }
    
    private void init(MerlinData data) {
        d_bottomFloorCB.setSelectedItem(null); // default to the lowest floor
        d_topFloorCB.setSelectedItem(null); // default to the highest floor

        // Open+close time defaults to the sum of the elevator's default open and close door times.
        d_openCloseTime.setValue(Elevator.DEFAULT_OPEN_DOOR_TIME.add(Elevator.DEFAULT_CLOSE_DOOR_TIME));
        d_timingPnl.load(IElevatorTimingModel.DEF_MODEL);
        // A new UnitDouble is built from the default's raw value and unit, so the field is handed
        // its own object rather than the Elevator constant.
        setCallDistance(new UnitDouble(Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(), Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit()));
    }
    
    /**
     * The seed room's floor must be found by ElevatorUtil, since its working Z is read without a
     * null check. The bounds are only widened when a specific floor is already selected; right
     * after init both selections are null, so they stay at the lowest and highest placeholders.
     */
    public void load(final MerlinData data, String name, EgressRoom seed) {
        d_name.setText(name);
        d_roomCB.setSelectedItem(seed);
        
        Floor f = ElevatorUtil.getFloor(data, seed);
        UnitDouble loc = f.getWorkingZ();
        UnitDouble topFloorLoc = getLoc(d_topFloorCB);
        UnitDouble bottomFloorLoc = getLoc(d_bottomFloorCB);
        
        // extend the selected top/bottom floor bounds to include the seed room's floor
        if(topFloorLoc != null && loc.compareTo(topFloorLoc) > 0) {
            d_topFloorCB.setSelectedItem(f);
        }
        if(bottomFloorLoc != null && loc.compareTo(bottomFloorLoc) < 0) {
            d_bottomFloorCB.setSelectedItem(f);
        }
        
        // Nominal load from the room area, rounded to the nearest hundredth and then truncated to a whole number.
        double nominalLoad = (int)(Math.round(100*Elevator.getNominalLoad(seed.getArea(), 1.0))/100d);
        // For a computed load of 1234.567 the steps give 123456.7, rounded to 123457, divided to
        // 1234.57, then truncated to 1234.
        setNominalLoad(new UnitDouble(nominalLoad, SIUS.unit(9)));
    }
    
    /** @return An array of two floors with the bottom and top elevator floor respectively */
    public Floor[] getFloorBounds() {
        // Either entry is null while its placeholder is selected, and the caller must read that as
        // the lowest or highest floor.
        return new Floor[] {(Floor)d_bottomFloorCB.getSelectedItem(), (Floor)d_topFloorCB.getSelectedItem()};
    }
    
    public EgressRoom getBaseRoom() {
        return (EgressRoom)d_roomCB.getSelectedItem();
    }
    
    public IElevatorTimingModel getTimingModel() {
        return d_timingPnl.save();
    }
    
    public UnitDouble getOpenCloseTime() {
        return (UnitDouble)d_openCloseTime.getValue();
    }
    
    @Override
    public String getName() {
        return d_name.getText();
    }

    public ElevatorType getElevatorType() {
        return (ElevatorType)d_elevatorType.getSelectedItem();
    }
    
    public Vector3d getTravelDir() {
        Vector3d travelDir = new Vector3d(((Double)d_x.getValue()).doubleValue(),
                ((Double)d_y.getValue()).doubleValue(), ((Double)d_z.getValue()).doubleValue());
        // Normalizing scales the vector to length 1, e.g. (0, 3, 4) becomes (0, 0.6, 0.8).
        // validateData has to reject the zero vector first, since normalizing it divides by a zero
        // length.
        travelDir.normalize();
        return travelDir;
    }

    public UnitDouble getNominalLoad() {
        return (UnitDouble)d_nominalLoad.getValue();
    }
    public void setNominalLoad(UnitDouble load) {
        d_nominalLoad.setValue(load);
    }
    
    public UnitDouble getCallDistance() {
        return (UnitDouble)d_callDistance.getValue();
    }
    public void setCallDistance(UnitDouble dist) {
        d_callDistance.setValue(dist);
    }

    public boolean isDoubleDeck() {
        return d_doubleDeck.isSelected();
    }
    
    /** {@link NewElevatorDlg}'s timing pane */
    public static class TimingPnl extends guiPanel {
        private static final long serialVersionUID = -4081032343494838159L;
        /** Check box for specifying if the model uses accel or vel */
        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_accelCB;
        /** Value for specifying the Acceleration parameter value */
        private final MerlinUDF d_accel;
        /** Value for specifying the vel parameter value */
        private final MerlinUDF d_vel;
        /** Label for the max velocity value */
        private final guiUtil.ScenarioComp<guiLabel> d_velLbl;
        /** Warning that says a legacy model will be converted. */
        private final guiLabel d_legacyWarning;
        
        /**
         * elems is handed as a supplier, together with the timing model property, to both the
         * scenario check box and the velocity label. The panel lays itself out so it can be shown
         * alone, and addToLayout can place the same components into another grid instead.
         */
        public TimingPnl(Collection<? extends ICompElement> elems) {
            d_accelCB = guiUtil.newMultiSourceScenarioCB(()->elems, Elevator.PROP_TIMING_MODEL, Intl.intl("Acceleration:"), "");
            d_accel = new MerlinUDF(8, DoubleVR.above(0.0, false));
            d_vel = new MerlinUDF(5, DoubleVR.above(0.0, false));
            d_velLbl = guiUtil.newMultiSourceScenarioLbl(()->elems, Elevator.PROP_TIMING_MODEL, Intl.intl("Max Velocity:"), "");
            // The body width style makes the label wrap at about 120 pixels instead of stretching
            // the layout.
            d_legacyWarning = new guiLabel(Intl.intl("<html><body style='width: 120px;'>Previous Legacy model will be converted to Velocity or Acceleration model.</body></html>"));
            d_legacyWarning.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
            d_legacyWarning.setVisible(false);
            
            LinkStatus.link(d_accelCB.comp, d_accel);
            
            GridBagHelper gbh = new GridBagHelper(this);
            addToLayout(gbh);
            gbh.finalizeRows();
        }
        
        public void addToLayout(GridBagHelper gbh) {
            gbh.addRow(d_accelCB, d_accel, 0);
            gbh.addRow(d_velLbl, d_vel, 0);
            gbh.addFilledRow(d_legacyWarning);
        }

        public void load(IElevatorTimingModel model) {
            // A legacy distance model shows the warning and is replaced by a velocity model using
            // its default velocity, so the branches below treat it as a VelModel. Any other model
            // type leaves the fields as they were, with the warning hidden.
            d_legacyWarning.setVisible(model instanceof IElevatorTimingModel.DistModel);
            if(model instanceof IElevatorTimingModel.DistModel) {
                // conversion from the old model to the new
                model = new IElevatorTimingModel.VelModel(((IElevatorTimingModel.DistModel)model).defaultVel);
            }
            if(model instanceof IElevatorTimingModel.AccelModel) {
                IElevatorTimingModel.AccelModel am = (IElevatorTimingModel.AccelModel)model;
                d_accelCB.comp.setSelected(true);
                d_accel.setValue(new UnitDouble(am.accel, Geometry.ACCEL_UNIT));
                d_vel.setValue(new UnitDouble(am.maxVel, Geometry.VEL_UNIT));
            }
            else if(model instanceof IElevatorTimingModel.VelModel) {
                IElevatorTimingModel.VelModel vm = (IElevatorTimingModel.VelModel)model;
                d_accelCB.comp.setSelected(false);
                // The acceleration field still gets the default model's acceleration, so it holds
                // a valid value if the user ticks the box later.
                d_accel.setValue(new UnitDouble(IElevatorTimingModel.DEF_MODEL.accel, Geometry.ACCEL_UNIT));
                d_vel.setValue(new UnitDouble(vm.vel, Geometry.VEL_UNIT));
            }
        }

        public IElevatorTimingModel save() {
            // The check box picks the model. Ticked gives an AccelModel built from both fields.
            // Unticked gives a VelModel from the velocity field alone and ignores the acceleration
            // value. Both read their numbers in Geometry's acceleration and velocity units.
            if(d_accelCB.comp.isSelected()) {
                return new IElevatorTimingModel.AccelModel(
                        ((UnitDouble)d_accel.getValue()).getValue(Geometry.ACCEL_UNIT),
                        ((UnitDouble)d_vel.getValue()).getValue(Geometry.VEL_UNIT)
                        );
            }
            else {
                return new IElevatorTimingModel.VelModel(
                        ((UnitDouble)d_vel.getValue()).getValue(Geometry.VEL_UNIT)
                        );
                
            }
        }
    }
}
