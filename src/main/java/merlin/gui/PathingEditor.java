/*
 * Builds the Paths tab: the maximum trim error and the choice of navigation mesh refinement, which
 * can be none, limited edge length with a minimum angle, or limited triangle area. Each refinement
 * radio gates its own fields through LinkStatus.link2. load picks the radio from the stored enum
 * and fills every field; store turns the radio selection back into the enum and writes all field
 * values.
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.SimParams;
import merlin.data.SimParams.NavMeshRefinement;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class PathingEditor extends EditorPanel {
  private static final long serialVersionUID = 1L;
  private final ValueField<UnitDouble> d_dfMaxTrimError;
  private final guiRadioButton d_noRefinementRB, d_edgeRefinementRB, d_areaRefinementRB;
  private final ValueField<UnitDouble> d_dfMaxEdge;
  private final guiUtil.ScenarioComp<guiLabel> d_labLMax;
  private final guiUtil.ScenarioComp<guiLabel> d_labMinAngle;
  private final ValueField<UnitDouble> d_fldMinAngle;
  private final ValueField<UnitDouble> d_maxAreaFld;

  public PathingEditor(EditSimParamsDlg pd) {
    // The section title takes the override label for NAVMESH_REFINEMENT, so the mark shows on the
    // heading.
    final TitleSeparator bhvNavMeshRefinementTitle = new TitleSeparator(EditSimParamsDlg.lblOverride(pd, SimParams.NAVMESH_REFINEMENT));
    d_noRefinementRB = new guiRadioButton(Intl.intl("None"));
    d_noRefinementRB.setToolTipText(Intl.intl("Disables navigation mesh refinement"));


    d_edgeRefinementRB = new guiRadioButton(Intl.intl("Constrain edge length"));
    d_edgeRefinementRB
        .setToolTipText(Intl.intl("Refines triangles by limiting edge length and angle between edges."));
    d_areaRefinementRB = new guiRadioButton(Intl.intl("Constrain triangle area"));
    d_areaRefinementRB.setToolTipText(Intl.intl("Refines triangles by setting an upper limit on triangle area."));
    // Groups the three refinement choices.
    guiUtil.group(d_noRefinementRB, d_edgeRefinementRB, d_areaRefinementRB);

    
    d_dfMaxEdge = MerlinValueFields.udFld(2.5D, DoubleVR.above(0, false),  SI.METER, 0);
    // The edge field starts disabled; after that, the edge radio's link drives its state.
    d_dfMaxEdge.setEnabled(false);
    d_labLMax = EditSimParamsDlg.lblOverride(pd, SimParams.MAX_EDGE_LENGTH);

    d_labMinAngle = EditSimParamsDlg.lblOverride(pd, SimParams.MIN_ANGLE);
    // The minimum angle is limited to 0 to 45 degrees.
    d_fldMinAngle = MerlinValueFields.udFld(0d, DoubleVR.between(0.0, 45.0, true, true), NonSI.DEGREE_ANGLE, 7);

    final guiUtil.ScenarioComp<guiLabel> labMaxArea = EditSimParamsDlg.lblOverride(pd, SimParams.MAX_TRIANGLE_AREA);

    d_maxAreaFld = MerlinValueFields.udFld(2.0D, DoubleVR.above(0, false), SI.METER.pow(2), 4);

    final guiUtil.ScenarioComp<guiLabel> labErrorTrim = EditSimParamsDlg.lblOverride(pd, SimParams.MAX_TRIM_ERROR);
    d_dfMaxTrimError = MerlinValueFields.udFld(1.D, DoubleVR.above(0, true), NonSI.INCH, 6);

    // The edge radio gates the maximum edge and minimum angle rows, and the area radio gates the
    // maximum area row.
    LinkStatus.link2(d_edgeRefinementRB, d_dfMaxEdge, d_labLMax, d_labMinAngle, d_fldMinAngle);
    LinkStatus.link2(d_areaRefinementRB, labMaxArea, d_maxAreaFld);

    // ----- align all -------------
    GridBagHelper layout = new GridBagHelper(this, true);

    layout.addRow(labErrorTrim, d_dfMaxTrimError);
    layout.addFilledRow(bhvNavMeshRefinementTitle);
    layout.indent();
    layout.addRow(d_noRefinementRB);
    layout.addRow(d_areaRefinementRB);
    layout.addIdentRow(labMaxArea, d_maxAreaFld);
    layout.addRow(d_edgeRefinementRB);
    layout.indent();
    layout.addRow(d_labLMax, d_dfMaxEdge);
    layout.addRow(d_labMinAngle, d_fldMinAngle);
    layout.unindent();
    layout.unindent();
    layout.finalizeRows();
  }

  @Override
  public void load(SimParams p) {
    // navigation mesh refinement group
    switch ((SimParams.NavMeshRefinement) p.get(SimParams.NAVMESH_REFINEMENT)) {
      case EDGE_LENGTH:
        d_edgeRefinementRB.setSelected(true);
        break;
      case TRIANGLE_AREA:
        d_areaRefinementRB.setSelected(true);
        break;
      default:
        d_noRefinementRB.setSelected(true);
        break;
    }
    // All refinement values are loaded whichever mode is chosen, so switching modes shows the
    // stored numbers.
    d_dfMaxEdge.setValue(p.get(SimParams.MAX_EDGE_LENGTH));
    d_fldMinAngle.setValue(p.get(SimParams.MIN_ANGLE));
    d_maxAreaFld.setValue(p.get(SimParams.MAX_TRIANGLE_AREA));

    d_dfMaxTrimError.setValue(p.get(SimParams.MAX_TRIM_ERROR));
  }

  @Override
  public void store(SimParams p) {
    NavMeshRefinement nmr; 
        // Edge is tested first, then area; when neither is selected, the mode is stored as NONE.
        if (d_edgeRefinementRB.isSelected())
          nmr = NavMeshRefinement.EDGE_LENGTH;
        else if (d_areaRefinementRB.isSelected())
          nmr = NavMeshRefinement.TRIANGLE_AREA;
        else
          nmr = NavMeshRefinement.NONE;
        p.set(SimParams.NAVMESH_REFINEMENT, nmr);

        p.set(SimParams.MAX_EDGE_LENGTH, d_dfMaxEdge.getValue());
        p.set(SimParams.MIN_ANGLE, d_fldMinAngle.getValue());
        p.set(SimParams.MAX_TRIANGLE_AREA, d_maxAreaFld.getValue());

        p.set(SimParams.MAX_TRIM_ERROR, d_dfMaxTrimError.getValue());
  }
}
