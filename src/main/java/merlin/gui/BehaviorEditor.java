/*
 * Builds the Behavior tab, where a combo box picks one of two card panes: steering or SFPE. Each
 * pane holds the fields for its mode. load reads REACTIVE_STEERING to choose the card, fills that
 * mode's controls from the parameters and puts fixed values into the other mode's controls. store
 * writes only the keys of the selected mode, plus a few flags that mode forces. LinkStatus links
 * make dependent rows follow a checkbox or radio button, and the door boundary layer has one field
 * in each pane, both backed by the single DOOR_BOUNDARY_LAYER key.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import merlin.Intl;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class BehaviorEditor extends EditorPanel {
  private static final long serialVersionUID = 1L;
  /**
   * Checkbox wrappers bound to their parameter keys; the underlying checkbox is reached through
   * comp for reading and setting its state.
   */
  private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckCollideSteering,
      d_ckForcedSeparation, d_ckLimitFlowrateSteering;
  private final ValueField<UnitDouble> d_fldSteerUpdate;
  private final ValueField<UnitDouble> d_fldDoorBndLayerSteering;
  private final ValueField<UnitDouble> d_fldSpFlowSteering;
  private final ValueField<Double> d_fldMinFlowrateFactorSteering;

  private final ValueField<UnitDouble> d_fldDMax;
  private final ValueField<UnitDouble> d_fldDoorBndLayerSFPE;
  private final ValueField<Double> d_fldMinVelSFPE;
  private final guiRadioButton d_rbUseProfileFundamental, d_rbUseSFPEFundamental,
      d_rbUseMaxFlow, d_rbFlowFromDensity;

  /**
   * These strings serve both as the combo items and as the CardLayout card names, so the selected
   * item can be passed straight to show; REACTIVE_OPT and SFPE_OPT index into this array.
   */
  private final String[] OPTS = {Intl.intl("Steering"), Intl.intl("SFPE")};
  private final int REACTIVE_OPT = 0;
  private final int SFPE_OPT = 1;
  guiComboBox<?> d_behaviorBox;

  public BehaviorEditor(EditSimParamsDlg pd) {
    // The combo's label is bound to REACTIVE_STEERING, so the override mark for the mode choice
    // shows on this row.
    final guiUtil.ScenarioComp<guiLabel> labBHV = EditSimParamsDlg.lblOverride(pd, SimParams.REACTIVE_STEERING);
    d_behaviorBox = new guiComboBox<>(OPTS);

    // ---- Steering pane ---------------------------------------
    final Unit METER2 = SIUS.unit(6);
    final Unit PERSm2 = SIUS.unit(3);
    final guiPanel bhvReactivePane = new guiPanel(new MigLayout("insets 0, gap 6"));
    d_ckCollideSteering = EditSimParamsDlg.checkboxOverride(pd, SimParams.HANDLE_COLLISIONS, false);
    d_ckForcedSeparation = EditSimParamsDlg.checkboxOverride(pd, SimParams.FORCE_SEPARATION, false);

    final guiUtil.ScenarioComp<guiLabel> labSteerUpdate =
        EditSimParamsDlg.lblOverride(pd, SimParams.DT_STEER_UPDATE);
    // Starts at 0.1 seconds, with the range check taking 0 as its lower bound.
    d_fldSteerUpdate = ValueFields.udFld(0.1d, DoubleVR.above(0d, true), SI.SECOND);

    d_ckLimitFlowrateSteering = EditSimParamsDlg.checkboxOverride(pd, SimParams.USE_DOOR_QUEUES, false);
    final guiUtil.ScenarioComp<guiLabel> labBndLayerSteering =
        EditSimParamsDlg.lblOverride(pd, SimParams.DOOR_BOUNDARY_LAYER);
    d_fldDoorBndLayerSteering =
        MerlinValueFields.udFld(0d, DoubleVR.above(0d, true), METER2, 6);
    final guiUtil.ScenarioComp<guiLabel> labSpFlowSteering =
        EditSimParamsDlg.lblOverride(pd, SimParams.SPECIFIC_FLOW_STEERING);
    // Starts at 0; the unit comes from SIUS.unit(12) and the trailing 12 is passed with it to the
    // field factory.
    d_fldSpFlowSteering = MerlinValueFields.udFld(0d, DoubleVR.above(0, false), SIUS.unit(12), 12);


    // The boundary layer row and the specific flow row follow the limit-flowrate checkbox, so they
    // are active only while door queues are turned on.
    LinkStatus.link(d_ckLimitFlowrateSteering.comp, labBndLayerSteering, d_fldDoorBndLayerSteering,
        labSpFlowSteering, d_fldSpFlowSteering);


    // A plain fraction held between 0 and 1, starting at 0.1.
    d_fldMinFlowrateFactorSteering = ValueFields.doubleFld(0.1, DoubleVR.between(0.0, 1.0, true, true));
    final guiUtil.ScenarioComp<guiLabel> labMinFlowrateFactor =
        EditSimParamsDlg.lblOverride(pd, SimParams.MIN_FLOWRATE_FACTOR);

    bhvReactivePane.add(labSteerUpdate, "grow");
    bhvReactivePane.add(d_fldSteerUpdate, "wrap");
    bhvReactivePane.add(labMinFlowrateFactor, "grow");
    bhvReactivePane.add(d_fldMinFlowrateFactorSteering, "wrap"); 

    bhvReactivePane.add(d_ckCollideSteering, "grow, span, wrap");
    bhvReactivePane.add(d_ckForcedSeparation, "grow, span, wrap");
    bhvReactivePane.add(d_ckLimitFlowrateSteering, "grow, span, wrap");

    // gapleft 18 indents the two rows that depend on the limit-flowrate checkbox above them.
    bhvReactivePane.add(labBndLayerSteering, "grow, gapleft 18");
    bhvReactivePane.add(d_fldDoorBndLayerSteering, "wrap");
    bhvReactivePane.add(labSpFlowSteering, "grow, gapleft 18");
    bhvReactivePane.add(d_fldSpFlowSteering, "wrap");

    // ---- SFPE pane ---------------------------------------------

    final guiPanel bhvSFPEPane = new guiPanel(new GridBagLayout());
    final guiUtil.ScenarioComp<guiLabel> labDMAX = EditSimParamsDlg.lblOverride(pd, SimParams.DENSITY_MAX);
    d_fldDMax = MerlinValueFields.udFld(1d, DoubleVR.above(0, false), PERSm2, 3);
    // Uses the same DOOR_BOUNDARY_LAYER key as the steering pane; each card keeps its own field,
    // and load fills both from that one key.
    final guiUtil.ScenarioComp<guiLabel> labBndLayerSFPE = EditSimParamsDlg.lblOverride(pd, SimParams.DOOR_BOUNDARY_LAYER);
    d_fldDoorBndLayerSFPE =
        MerlinValueFields.udFld(0d, DoubleVR.above(0d, true), METER2, 6);

    final guiUtil.ScenarioComp<guiLabel> labUseDoorDensityFlowrate = EditSimParamsDlg.lblOverride(pd, SimParams.DOOR_FLOW_DENSITY_FLAG);
    d_rbUseMaxFlow = new guiRadioButton(Intl.intl("Always Use Max Specific Flow"));
    d_rbUseMaxFlow.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD with D always set to 1.88 pers/m^2."));
    d_rbFlowFromDensity = new guiRadioButton(Intl.intl("Use a Calculated Specific Flow"));
    d_rbFlowFromDensity.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD when D is greater than 1.88 pers/m^2."));
    // The button group makes the two door-flow choices mutually exclusive, so selecting one clears
    // the other.
    new guiButtonGroup(d_rbFlowFromDensity, d_rbUseMaxFlow);

    final guiUtil.ScenarioComp<guiLabel> labMinSFPEVel = EditSimParamsDlg.lblOverride(pd, SimParams.MIN_SFPE_VELOCITY_FRACTION);
    d_fldMinVelSFPE = ValueFields.doubleFld(0.15, DoubleVR.between(0.0, 1.0, true, true));
    d_rbUseSFPEFundamental = new guiRadioButton(Intl.intl("Use SFPE"));
    d_rbUseSFPEFundamental.setToolTipText("<html>" + Intl.intl("Uses the SFPE speed-density relationship."));
    d_rbUseProfileFundamental = new guiRadioButton(Intl.intl("Use Value Specified in Occupant Profile"));
    d_rbUseProfileFundamental.setToolTipText("<html>" + Intl.intl("Uses the speed-density relationship set in the occupants' profiles."));

    // The minimum velocity fraction row follows the SFPE radio button, so it is active only when
    // the SFPE speed-density relationship is chosen.
    LinkStatus.link(d_rbUseSFPEFundamental, labMinSFPEVel, d_fldMinVelSFPE);

    guiUtil.group(d_rbUseSFPEFundamental, d_rbUseProfileFundamental);

    final TitleSeparator bhvSFPETitle =
        new TitleSeparator(Intl.intl("Speed-Density Profile"));
    bhvSFPETitle.setToolTipText(Intl.intl("Controls density/speed relationship"));
    
    // Rows are added top to bottom, and each indent nests the following rows one level deeper;
    // every indent here is matched by an unindent before finalizeRows.
    GridBagHelper layout = new GridBagHelper(bhvSFPEPane);
    layout.addRow(labDMAX, d_fldDMax, 0);
    layout.addFilledRow(bhvSFPETitle);
    layout.indent();
    layout.addRow(d_rbUseSFPEFundamental, 0);
    layout.indent();
    layout.addRow(labMinSFPEVel, d_fldMinVelSFPE, 0);
    layout.unindent();
    layout.addRow(d_rbUseProfileFundamental, 0);
    layout.unindent();

    layout.addFilledRow(new TitleSeparator(Intl.intl("Door Flow Rate")));
    layout.indent();
    layout.addRow(labBndLayerSFPE, d_fldDoorBndLayerSFPE, 0);
    layout.addRow(labUseDoorDensityFlowrate, 0);
    layout.indent();
    layout.addRow(d_rbFlowFromDensity, 0);
    layout.addRow(d_rbUseMaxFlow, 0);
    layout.unindent();
    layout.unindent();
    layout.finalizeRows();

    // ---- Combo ----------------------------------------------------

    // build card panel to select reactive/sfpe
    final CardLayout layout2 = new CardLayout();
    final guiPanel pane2 = new guiPanel(layout2);
    // Cards are keyed by the OPTS strings, which the combo listener passes to show.
    pane2.add(bhvReactivePane, OPTS[REACTIVE_OPT]);
    pane2.add(bhvSFPEPane, OPTS[SFPE_OPT]);
    setLayout(new GridBagLayout());
    GridBagHelper gbl = new GridBagHelper(this);
    gbl.addBorder();
    gbl.addRow(labBHV, d_behaviorBox, 0);
    gbl.addFilledRow(new guiSeparator());
    gbl.addFilledRow(pane2);
    gbl.finalizeRows();
    
    // On any item event, the card matching the combo's current selection is shown, so the visible
    // pane always tracks the combo.
    d_behaviorBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        String s = (String) d_behaviorBox.getSelectedItem();
        layout2.show(pane2, s);
      }
    });

    // Puts the combo on the steering option when the tab is built.
    d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
  }

  @Override
  public void load(SimParams p) {
    // behavior flag
    if (p.get(SimParams.REACTIVE_STEERING)) {
      d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
      // steering
      d_ckCollideSteering.comp.setSelected(p.get(SimParams.HANDLE_COLLISIONS));
      d_ckForcedSeparation.comp.setSelected(p.get(SimParams.FORCE_SEPARATION));
      d_ckLimitFlowrateSteering.comp.setSelected(p.get(SimParams.USE_DOOR_QUEUES));
      // The partner radio buttons are cleared through their groups, so only the chosen option of
      // each pair ends up selected.
      d_rbFlowFromDensity.setSelected(true);
      d_rbUseSFPEFundamental.setSelected(true);
      d_fldMinVelSFPE.setValue(0.15);
    } else {
      d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]);
      // SFPE
      d_ckCollideSteering.comp.setSelected(true);
      d_ckForcedSeparation.comp.setSelected(false);
      d_ckLimitFlowrateSteering.comp.setSelected(false);
      // The two door-flow radios are set from the flag and its negation, so exactly one is
      // selected; the two speed-density radios below follow the same pattern.
      d_rbFlowFromDensity.setSelected(p.get(SimParams.DOOR_FLOW_DENSITY_FLAG));
      d_rbUseMaxFlow.setSelected(!p.get(SimParams.DOOR_FLOW_DENSITY_FLAG));
      d_rbUseSFPEFundamental.setSelected(!p.get(SimParams.USE_PROFILE_FUNDAMENTAL));
      d_rbUseProfileFundamental.setSelected(p.get(SimParams.USE_PROFILE_FUNDAMENTAL));
      d_fldMinVelSFPE.setValue(p.get(SimParams.MIN_SFPE_VELOCITY_FRACTION));
    }
    // These fields are filled in both modes, so values entered for the unused mode are still
    // shown.
    d_fldSpFlowSteering.setValue(p.get(SimParams.SPECIFIC_FLOW_STEERING));
    d_fldMinFlowrateFactorSteering.setValue(p.get(SimParams.MIN_FLOWRATE_FACTOR));
  
    // The single DOOR_BOUNDARY_LAYER value fills both the steering and the SFPE boundary layer
    // fields.
    d_fldDoorBndLayerSteering.setValue(p.get(SimParams.DOOR_BOUNDARY_LAYER));
    d_fldDoorBndLayerSFPE.setValue(p.get(SimParams.DOOR_BOUNDARY_LAYER));
    d_fldSteerUpdate.setValue(p.get(SimParams.DT_STEER_UPDATE));
    d_fldDMax.setValue(p.get(SimParams.DENSITY_MAX));
  }

  /**
   * Only the keys of the selected mode are written, and the other keys in p keep their earlier
   * values. For example, in SFPE mode USE_DOOR_QUEUES is stored as true and HANDLE_COLLISIONS as
   * false whatever the hidden steering checkboxes show.
   */
  @Override
  public void store(SimParams p) {
    // Compares by reference against the OPTS entries; the combo was built from that same array, so
    // its selected item is one of those string instances.
    if (d_behaviorBox.getSelectedItem() == OPTS[REACTIVE_OPT]) {
      p.set(SimParams.REACTIVE_STEERING, true);
      // Steering mode always clears the door flow density flag.
      p.set(SimParams.DOOR_FLOW_DENSITY_FLAG, false);
      p.set(SimParams.DT_STEER_UPDATE, d_fldSteerUpdate.getValue());
      p.set(SimParams.HANDLE_COLLISIONS, d_ckCollideSteering.comp.isSelected());
      p.set(SimParams.FORCE_SEPARATION, d_ckForcedSeparation.comp.isSelected());
      p.set(SimParams.USE_DOOR_QUEUES, d_ckLimitFlowrateSteering.comp.isSelected());
      p.set(SimParams.DOOR_BOUNDARY_LAYER, d_fldDoorBndLayerSteering.getValue());
      p.set(SimParams.SPECIFIC_FLOW_STEERING, d_fldSpFlowSteering.getValue());
      p.set(SimParams.MIN_FLOWRATE_FACTOR, d_fldMinFlowrateFactorSteering.getValue());

    } else if (d_behaviorBox.getSelectedItem() == OPTS[SFPE_OPT]) {
      p.set(SimParams.REACTIVE_STEERING, false);
      // SFPE mode always turns door queues on and collision handling off.
      p.set(SimParams.USE_DOOR_QUEUES, true);
      p.set(SimParams.HANDLE_COLLISIONS, false);
      
      p.set(SimParams.DENSITY_MAX, d_fldDMax.getValue());
      p.set(SimParams.DOOR_BOUNDARY_LAYER, d_fldDoorBndLayerSFPE.getValue());
      p.set(SimParams.DOOR_FLOW_DENSITY_FLAG, d_rbFlowFromDensity.isSelected());
      p.set(SimParams.USE_PROFILE_FUNDAMENTAL, d_rbUseProfileFundamental.isSelected());
      p.set(SimParams.MIN_SFPE_VELOCITY_FRACTION, d_fldMinVelSFPE.getValue());
    }
  }
}
