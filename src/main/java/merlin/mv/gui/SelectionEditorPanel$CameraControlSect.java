/*
 * Edits a camera's security flag through a single checkbox, built by checkBoxOverride and wired to
 * Camera.PROP_SECURITY by a boolean property connection, then laid out as the panel's only row.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.camera.Camera;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;

class SelectionEditorPanel$CameraControlSect extends SelectionEditorPanel$EditorPanel {

	private static final long serialVersionUID = 735559975360379055L;

	public SelectionEditorPanel$CameraControlSect() {
		final guiUtil.ScenarioComp lockWidget = SelectionEditorPanel.checkBoxOverride(this, Camera.PROP_SECURITY, false);
		// The cast depends on checkBoxOverride placing a guiMultiStateCheckBox in comp; any other
		// component type throws ClassCastException here.
		addConnection(new SelectionEditorPanel$BoolPropConnection(new CompElementActions.DefProp<>(Camera.PROP_SECURITY),
				(guiMultiStateCheckBox) lockWidget.comp));

		final GridBagHelper sect = new GridBagHelper(this);
		sect.addRow(lockWidget);

	}
}
