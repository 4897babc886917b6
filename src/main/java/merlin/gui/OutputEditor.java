/*
 * Builds the Output tab: output intervals for visualization, CSV and status, congestion
 * thresholds, the occupant CSV layout, several output-file checkboxes and the social distance
 * setting. load and store map each control one-to-one onto its SimParams key. Labels are bound to
 * their keys through the dialog's override helpers, and the social distance field follows its
 * checkbox through LinkStatus.
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class OutputEditor extends EditorPanel {
  private static final long serialVersionUID = 1L;
  private guiUtil.ScenarioComp<guiLabel> d_labVisDT;
  private ValueField<UnitDouble> d_fldVisDT;
  private guiUtil.ScenarioComp<guiLabel> d_labCSVDT;
  private ValueField<UnitDouble> d_fldCSVDT;
  private guiUtil.ScenarioComp<guiLabel> d_labStatusDT;
  private ValueField<UnitDouble> d_fldStatusDT;
  private ValueField<UnitDouble> d_fldSlowSpeed, d_fldSlowSpeedAveragingTime;
  private final guiComboBox<Boolean> d_occCSVOptions;

  private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_densityRegionSeekSpeed,
      d_outputOccParamsFile, d_socialDistanceEnable;
  private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_writeJsonFiles;
  private final ValueField<UnitDouble> d_socialDistanceFld;

  public OutputEditor(EditSimParamsDlg pd) {
    // output file group
    d_labVisDT = EditSimParamsDlg.lblOverride(pd, SimParams.DT_VIS);
    d_fldVisDT = ValueFields.udFld(1d, DoubleVR.above(0, false), SI.SECOND);
    d_labCSVDT = EditSimParamsDlg.lblOverride(pd, SimParams.DT_CSV);
    d_labCSVDT
        .setToolTipText(Intl.intl("Controls how frequently (in sim time) output files are updated during the simulation."));
    d_fldCSVDT = ValueFields.udFld(1d, DoubleVR.above(0, false), SI.SECOND);
    d_labStatusDT = EditSimParamsDlg.lblOverride(pd, SimParams.DT_STATUS);
    d_fldStatusDT = ValueFields.udFld(1D, DoubleVR.above(0, false), SI.SECOND);
    final guiUtil.ScenarioComp<guiLabel> labPathCOF = EditSimParamsDlg.lblOverride(pd, SimParams.OCC_CSV_FILE_MERGE);
    // The combo maps Boolean values to labels: true merges the occupant CSV output into one file
    // and false writes one file per occupant. load selects an item by the stored Boolean, and
    // store casts the selected item back.
    d_occCSVOptions = guiUtil.newCombo(Boolean.valueOf(true), Intl.intl("Merge into one file"),
        Boolean.valueOf(false), Intl.intl("Create one file per occupant"));


    d_densityRegionSeekSpeed =
        EditSimParamsDlg.checkboxOverride(pd, SimParams.MEASUREMENT_REGION_SEEK_SPEED, false);

    // A plain heading that is not bound to any property, so it carries no override mark.
    final guiLabel densityColorLab =
        new guiLabel(Intl.intl("Congestion Reporting:"));
    // congestion report
    final guiUtil.ScenarioComp<guiLabel> labCongestionSlowSpeed =
        EditSimParamsDlg.lblOverride(pd, SimParams.LOW_SPEED_THRESHOLD);
    // Starts at 1; the unit comes from SIUS.unit(5), passed with 5 to the field factory.
    d_fldSlowSpeed = MerlinValueFields.udFld(1D, DoubleVR.above(0, false), SIUS.unit(5), 5);
    final guiUtil.ScenarioComp<guiLabel> labCongestionSlowSpeedTime =
        EditSimParamsDlg.lblOverride(pd, SimParams.LOW_SPEED_AVERAGING_TIME);
    d_fldSlowSpeedAveragingTime = ValueFields.udFld(1D, DoubleVR.above(0, false), SI.SECOND);

    // non-congestion
    d_outputOccParamsFile = EditSimParamsDlg.checkboxOverride(pd, SimParams.WRITE_OCCUPANT_PARAMS_FILE, false);
    d_writeJsonFiles = EditSimParamsDlg.checkboxOverride(pd, SimParams.WRITE_JSON_FILES, false);

    d_socialDistanceEnable = EditSimParamsDlg.checkboxOverride(pd, SimParams.WRITE_SOCIAL_DISTANCE, false);
    final guiUtil.ScenarioComp<guiLabel> d_labSocialDistance =
        EditSimParamsDlg.lblOverride(pd, SimParams.SOCIAL_DISTANCE);
    // Starts at 2, limited to between 0 and 100.
    d_socialDistanceFld = MerlinValueFields.udFld(2d, DoubleVR.between(0d,  100d, false, true), SIUS.unit(0), 0);
    // The distance label and field are active only while social distance output is checked.
    LinkStatus.link(d_socialDistanceEnable.comp, d_labSocialDistance, d_socialDistanceFld);

     // ----- align all -------------
      GridBagHelper layout = new GridBagHelper(this, true);

      layout.addRow(d_labVisDT, d_fldVisDT);
      layout.addRow(d_labCSVDT, d_fldCSVDT);
      layout.addRow(d_labStatusDT, d_fldStatusDT);
      layout.addRow(densityColorLab, 0, 1.0);
      // The congestion rows are indented under the heading above them.
      layout.addIdentRow(labCongestionSlowSpeed, d_fldSlowSpeed);
      layout.addIdentRow(labCongestionSlowSpeedTime, d_fldSlowSpeedAveragingTime);

      layout.addRow(labPathCOF, d_occCSVOptions);
      layout.addRow(d_densityRegionSeekSpeed, 0);
      layout.addRow(d_outputOccParamsFile, 0);
      layout.addRow(d_writeJsonFiles, 0);
      layout.addRow(d_socialDistanceEnable, 0);
      layout.addIdentRow(d_labSocialDistance, d_socialDistanceFld);
      layout.finalizeRows();
  }

  @Override
  public void load(SimParams p) {
    // output file group
    d_fldVisDT.setValue(p.get(SimParams.DT_VIS));
    d_fldCSVDT.setValue(p.get(SimParams.DT_CSV));
    d_fldStatusDT.setValue(p.get(SimParams.DT_STATUS));
    d_fldSlowSpeed.setValue(p.get(SimParams.LOW_SPEED_THRESHOLD));
    d_fldSlowSpeedAveragingTime.setValue(p.get(SimParams.LOW_SPEED_AVERAGING_TIME));
    d_occCSVOptions.setSelectedItem(p.get(SimParams.OCC_CSV_FILE_MERGE));

    d_densityRegionSeekSpeed.comp.setSelected(p.get(SimParams.MEASUREMENT_REGION_SEEK_SPEED));

    d_outputOccParamsFile.comp.setSelected(p.get(SimParams.WRITE_OCCUPANT_PARAMS_FILE));

    d_writeJsonFiles.comp.setSelected(p.get(SimParams.WRITE_JSON_FILES));
    
    d_socialDistanceEnable.comp.setSelected(p.get(SimParams.WRITE_SOCIAL_DISTANCE));
    // The distance is loaded even when the checkbox is off, and store writes it regardless, so the
    // value is kept while output is disabled.
    d_socialDistanceFld.setValue(p.get(SimParams.SOCIAL_DISTANCE));
  }

  @Override
  public void store(SimParams p) {
    p.set(SimParams.DT_VIS, d_fldVisDT.getValue());
    p.set(SimParams.DT_CSV, d_fldCSVDT.getValue());
    p.set(SimParams.DT_STATUS, d_fldStatusDT.getValue());


    p.set(SimParams.LOW_SPEED_THRESHOLD, d_fldSlowSpeed.getValue());
    p.set(SimParams.LOW_SPEED_AVERAGING_TIME, d_fldSlowSpeedAveragingTime.getValue());

    // The cast relies on the combo holding only the two Boolean items built above.
    p.set(SimParams.OCC_CSV_FILE_MERGE, (Boolean) d_occCSVOptions.getSelectedItem());
    p.set(SimParams.MEASUREMENT_REGION_SEEK_SPEED, d_densityRegionSeekSpeed.comp.isSelected());


    p.set(SimParams.WRITE_OCCUPANT_PARAMS_FILE, d_outputOccParamsFile.comp.isSelected());

    p.set(SimParams.WRITE_JSON_FILES, d_writeJsonFiles.comp.isSelected());

    p.set(SimParams.WRITE_SOCIAL_DISTANCE, d_socialDistanceEnable.comp.isSelected());
    p.set(SimParams.SOCIAL_DISTANCE, d_socialDistanceFld.getValue());
  }
}
