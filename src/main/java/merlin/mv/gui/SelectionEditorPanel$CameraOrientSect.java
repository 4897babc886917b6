/*
 * Edits the X, Y and Z components of a camera's pan axis, Camera.PROP_PTZ_ORIENT, in three
 * five-column number fields. Each field reaches one vector component through VectorProp with index
 * 0, 1 or 2 and a DoublePropConn. Each row's label is an override label tied to the same property.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.camera.Camera;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;

class SelectionEditorPanel$CameraOrientSect extends SelectionEditorPanel$EditorPanel {

	public SelectionEditorPanel$CameraOrientSect() {
		final int fldSize = 5;
		final guiDoubleField cxFld = new guiDoubleField();
		cxFld.setColumns(fldSize);
		addConnection(new SelectionEditorPanel$DoublePropConn(new SelectionEditorPanel$VectorProp(Camera.PROP_PTZ_ORIENT, 0), cxFld));

		final guiDoubleField cyFld = new guiDoubleField();
		cyFld.setColumns(fldSize);
		addConnection(new SelectionEditorPanel$DoublePropConn(new SelectionEditorPanel$VectorProp(Camera.PROP_PTZ_ORIENT, 1), cyFld));

		final guiDoubleField czFld = new guiDoubleField();
		czFld.setColumns(fldSize);
		addConnection(new SelectionEditorPanel$DoublePropConn(new SelectionEditorPanel$VectorProp(Camera.PROP_PTZ_ORIENT, 2), czFld));

		final GridBagHelper pset = new GridBagHelper(this);
		pset.rowSpace = 1;
		pset.addRow(SelectionEditorPanel.lblOverride(this, Intl.intl("Pan Axis (X):"), "",
				Camera.PROP_PTZ_ORIENT), cxFld, 0);
		pset.addRow(SelectionEditorPanel.lblOverride(this, Intl.intl("Pan Axis (Y):"), "",
				Camera.PROP_PTZ_ORIENT), cyFld, 0);
		pset.addRow(SelectionEditorPanel.lblOverride(this, Intl.intl("Pan Axis (Z):"), "",
				Camera.PROP_PTZ_ORIENT), czFld, 0);

	}

	private static final long serialVersionUID = 6159519025359868412L;

}
