/*
 * Builds the Time tab: an optional maximum run time, gated by its checkbox, and the simulation
 * time step. load and store copy the values one-to-one from and to SimParams.
 */
package merlin.gui;

import merlin.data.SimParams;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class TimeEditor extends EditorPanel {
  private static final long serialVersionUID = 1L;
  private guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckMaxTime;
  private ValueField<UnitDouble> d_fldMaxTime;
  private guiUtil.ScenarioComp<guiLabel> d_labDT;
  private ValueField<UnitDouble> d_fldDT;

  public TimeEditor(EditSimParamsDlg pd) {
    d_ckMaxTime = EditSimParamsDlg.checkboxOverride(pd, SimParams.RUNTIME_MAX_FLAG, false);
    final guiUtil.ScenarioComp<guiLabel> labMaxTime = EditSimParamsDlg.lblOverride(pd, SimParams.RUNTIME_MAX);
    d_fldMaxTime = ValueFields.udFld(DoubleVR.above(0D, false),  SI.SECOND);
    // The maximum time label and field are active only while the max-time checkbox is selected.
    LinkStatus.link(d_ckMaxTime.comp, labMaxTime, d_fldMaxTime);

    d_labDT = EditSimParamsDlg.lblOverride(pd, SimParams.DT_SIM);
    d_fldDT = ValueFields.udFld(DoubleVR.above(0D, false), SI.SECOND);

    // ----- align all -------------
      GridBagHelper layout = new GridBagHelper(this, true);

      layout.addRow(d_ckMaxTime, 0);
      layout.addIdentRow(labMaxTime, d_fldMaxTime, 0);
      layout.addRow(d_labDT, d_fldDT);
      layout.finalizeRows();

  }

  @Override
  public void load(SimParams p) {
    // The time value is set before the flag.
    d_fldMaxTime.setValue(p.get(SimParams.RUNTIME_MAX));
    d_ckMaxTime.comp.setSelected(p.get(SimParams.RUNTIME_MAX_FLAG));
    d_fldDT.setValue(p.get(SimParams.DT_SIM));
  }

  @Override
  public void store(SimParams p) {
    // The maximum time is stored even when the flag is off, so the value survives being disabled.
    p.set(SimParams.RUNTIME_MAX, d_fldMaxTime.getValue());
    p.set(SimParams.RUNTIME_MAX_FLAG, d_ckMaxTime.comp.isSelected());
    p.set(SimParams.DT_SIM, d_fldDT.getValue());
  }
}
