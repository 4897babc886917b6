/*
 * Editor section for how selected blockages are displayed. It holds a display-type combo, the CAD
 * geometry override with a Pick button, and a checkbox that links the CAD geometry to the search
 * geometry. After each update, d_updateControls shows the geometry rows only when the selection's
 * display type resolves to CAD_GEOM. Pick hands a copy of the selected blockages to a point-pick
 * listener in the model view.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

class SelectionEditorPanel$BlockageVisSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -1690783360723324239L;

	private final Runnable d_updateControls;

	public SelectionEditorPanel$BlockageVisSect() {
		guiComboBox  visTypeCombo = guiUtil.newCombo(
				(visType) -> {
					// A null value stands for a mixed selection and shows a mixed label with an
					// empty description.
					if (visType == null)
						return new Pair<>(Intl.intl("<mixed>"), "");
					else
						return new Pair<> ( visType.name, visType.desc);
						}, EgressBlockage.DisplayType.values());
		CompElementActions.DefProp displayTypeDef = SelectionEditorPanel.newRestoreProp(EgressBlockage.DISPLAY_TYPE);
		addConnection(new SelectionEditorPanel$ComboPropConn<>(displayTypeDef, visTypeCombo));

		guiUtil.ScenarioComp cadGeomSC = SelectionEditorPanel.lblOverride(this, EgressBlockage.CAD_GEOM);
		JButton pickBtn = new JButton(Intl.intl("Pick"));
		pickBtn.setToolTipText(Intl.intl("Picks the imported geometry from the scene."));
		pickBtn.addActionListener( (e) -> pickImportGeom());

		guiUtil.ScenarioComp useSearchGeomSC = SelectionEditorPanel.checkBoxOverride(this, EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, false);
		addConnection(new SelectionEditorPanel$BoolPropConnection(SelectionEditorPanel.newRestoreProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH), (guiMultiStateCheckBox) useSearchGeomSC.comp));
		
		GridBagHelper gpb = new GridBagHelper(this);
		gpb.rowSpace = 1;

		gpb.addRow(SelectionEditorPanel.lblOverride(this, EgressBlockage.DISPLAY_TYPE), visTypeCombo);
		gpb.addRow(cadGeomSC, pickBtn, 1.0);
		gpb.addRow(useSearchGeomSC, 0);

		gpb.addRow();

		d_updateControls = () -> {
			Object o = displayTypeDef.get(MerlinApp.getApp().getData(), getObjects());
			// A mixed result, or anything that is not a DisplayType, fails the check and hides the
			// pick button and the link checkbox.
			Boolean useSearch = o instanceof EgressBlockage.DisplayType && o == EgressBlockage.DisplayType.CAD_GEOM;
			useSearchGeomSC.setVisible(useSearch);
			cadGeomSC.setVisible(useSearch);
			pickBtn.setVisible(useSearch);
		};
	}

	@Override
	public void update(Events events) {
		// super.update runs first; the visibility check then reads the display type again from the
		// data.
		super.update(events);
		d_updateControls.run();
	}

  // User picks the model to display
  public void pickImportGeom() {
    ModelView mv = MerlinApp.getApp().getModelView();
    // With no model view there is nothing to pick from, so the call does nothing.
    if (mv == null)
      return;

    // The EgressBlockage objects are copied into a new list now, so later selection changes do not
    // alter which blockages receive the geometry.
    List blockages = new ArrayList( theUtil.filter( getObjects(), EgressBlockage.class));

    mv.startChoosingPoints( new SelectionEditorPanel$BlockageVisSect$1(this, blockages, mv ));
  }
}
