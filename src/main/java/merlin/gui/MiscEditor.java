/*
 * Builds the Misc tab: runtime visualization, restart file snapshots, model-generation error
 * limits, default idle and search times, and an experimental vehicle option. Restart snapshots
 * have no separate flag; a positive DT_SNAPSHOT interval means they are on and zero means off, and
 * load and store translate between that value and the checkbox plus interval field. The label
 * predicates query the dialog's current override set.
 */
package merlin.gui;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.SimParams;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class MiscEditor extends EditorPanel {
  private static final long serialVersionUID = 1L;
  private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckShowVis;
  private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_autoSnapshots;
  private final ValueField<UnitDouble> d_ssInterval;
  private final ValueField<Double> d_extractEdgeError;
  private final ValueField<Double> d_extractFaceError;
  private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_enableVehicleLateralMovement;
  private final ValueField<UnitDouble> d_attrDefIdleTime;
  private final ValueField<UnitDouble> d_occTargetResolveTime;
  private final ValueField<UnitDouble> d_gotoOccSearchDt;

  public MiscEditor(EditSimParamsDlg pd) {
    d_ckShowVis = EditSimParamsDlg.checkboxOverride(pd, SimParams.SHOW_RUNTIME_VIS, false);
    // Built with guiUtil.newCheckBox directly, with custom text and bound to DT_SNAPSHOT, because
    // that interval key stands for both the on/off state and the interval.
    d_autoSnapshots =
        guiUtil.newCheckBox(SimParams.DT_SNAPSHOT, Intl.intl("Save Restart Files"), "",
            o -> pd.getOverrides().overrides().contains(o));
    // The interval must lie above 0, which keeps a stored positive value distinct from the zero
    // that means off.
    d_ssInterval = ValueFields.udFld(DoubleVR.above(0d, false), SI.SECOND);
    final guiUtil.ScenarioComp<guiLabel> labSsInterval = EditSimParamsDlg.lblOverride(pd, SimParams.DT_SNAPSHOT);
    // The interval label and field follow the restart-files checkbox.
    LinkStatus.link(d_autoSnapshots.comp, labSsInterval, d_ssInterval);

    final guiUtil.ScenarioComp<guiLabel> labEdgeError = EditSimParamsDlg.lblOverride(pd, SimParams.EDGE_ERROR);
    d_extractEdgeError = ValueFields.doubleFld(DoubleVR.above(0d, false));
    final guiUtil.ScenarioComp<guiLabel> labFaceError = EditSimParamsDlg.lblOverride(pd, SimParams.FACE_ERROR);
    d_extractFaceError = ValueFields.doubleFld(DoubleVR.above(0d, false));

    final guiUtil.ScenarioComp<guiLabel> labAttrIdleTime =
        EditSimParamsDlg.lblOverride(pd, SimParams.ATTRACTOR_DEFAULT_IDLE_TIME);
    d_attrDefIdleTime =
        ValueFields.udFld(DoubleVR.above(0d, true), SI.SECOND);

    final guiUtil.ScenarioComp<guiLabel> labOccTargetResolveTime =
        EditSimParamsDlg.lblOverride(pd, SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME);
    d_occTargetResolveTime = ValueFields.udFld(DoubleVR.above(0d, true), SI.SECOND);

    final guiUtil.ScenarioComp<guiLabel> labGotoOccDt =
        EditSimParamsDlg.lblOverride(pd, SimParams.DYNAMIC_TARGET_SEARCH_DT);
    d_gotoOccSearchDt =
        ValueFields.udFld(DoubleVR.above(0d, true), SI.SECOND);

    d_enableVehicleLateralMovement =
        EditSimParamsDlg.checkboxOverride(pd, SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS, false);

    GridBagHelper layout = new GridBagHelper(this, true);

    // The runtime visualization row is added only in development runs, but its value is still
    // loaded and stored in every run.
    if (MerlinApp.isDev())
      layout.addRow(d_ckShowVis, 0);
    layout.addRow(d_autoSnapshots, 0);
    layout.addIdentRow(labSsInterval, d_ssInterval, 0);
    layout.addTitle(Intl.intl("Generating Model Elements"));
    layout.indent();
    layout.addRow(labEdgeError, d_extractEdgeError, 0);
    layout.addRow(labFaceError, d_extractFaceError, 0);
    layout.unindent();
    layout.addTitle(Intl.intl("Behavior"));
    layout.addIdentRow(labAttrIdleTime, d_attrDefIdleTime, 0);
    layout.addIdentRow(labOccTargetResolveTime, d_occTargetResolveTime, 0);
    layout.addIdentRow(labGotoOccDt, d_gotoOccSearchDt, 0);
    layout.addTitle(Intl.intl("Experimental"));
    layout.indent();
    layout.addRow(d_enableVehicleLateralMovement, 0);
    layout.unindent();
    layout.finalizeRows();
    
    // Added after the rows are finalized.
    GridBagUtil.addGlue(this);
  }

  @Override
  public void load(SimParams p) {
    d_ckShowVis.comp.setSelected(p.get(SimParams.SHOW_RUNTIME_VIS));
    UnitDouble uval = p.get(SimParams.DT_SNAPSHOT);
    // For example, a stored 0 s clears the checkbox and shows a 60 s placeholder, while a stored
    // 30 s checks it and shows 30 s.
    if (uval.getValueNoUnit() > 0) {
      d_autoSnapshots.comp.setSelected(true);
      d_ssInterval.setValue(uval);
    } else {
      d_autoSnapshots.comp.setSelected(false);
      d_ssInterval.setValue(new UnitDouble(60, SI.SECOND));
    }

    d_extractEdgeError.setValue(p.get(SimParams.EDGE_ERROR));
    d_extractFaceError.setValue(p.get(SimParams.FACE_ERROR));
    d_enableVehicleLateralMovement
        .comp.setSelected(p.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS));
    d_attrDefIdleTime.setValue(p.get(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME));
    d_occTargetResolveTime.setValue(p.get(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME));
    d_gotoOccSearchDt.setValue(p.get(SimParams.DYNAMIC_TARGET_SEARCH_DT));
  }

  @Override
  public void store(SimParams p) {
    p.set(SimParams.SHOW_RUNTIME_VIS, d_ckShowVis.comp.isSelected());
    // When the checkbox is off, 0 s is written, which load later reads back as disabled.
    p.set(SimParams.DT_SNAPSHOT,
        d_autoSnapshots.comp.isSelected() ? d_ssInterval.getValue() : new UnitDouble(0, SI.SECOND));

    p.set(SimParams.EDGE_ERROR, d_extractEdgeError.getValue());
    p.set(SimParams.FACE_ERROR, d_extractFaceError.getValue());
    p.set(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS,
        d_enableVehicleLateralMovement.comp.isSelected());
    p.set(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME, d_attrDefIdleTime.getValue());
    p.set(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME, d_occTargetResolveTime.getValue());
    p.set(SimParams.DYNAMIC_TARGET_SEARCH_DT, d_gotoOccSearchDt.getValue());
  }
}
