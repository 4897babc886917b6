/*
 * Visibility checkbox connection: the checkbox drives MerlinData.VISIBILITY through the
 * Visibility-aware boolean property wrapper.
 */
package merlin.mv.gui;

import merlin.data.MerlinData;

import thunderheadeng.gui.guiMultiStateCheckBox;

class SelectionEditorPanel$VisPropConnection extends SelectionEditorPanel$BoolPropConnection {
	public SelectionEditorPanel$VisPropConnection(guiMultiStateCheckBox componentAsWell) {
		super(new SelectionEditorPanel$VisPropConnection$1(MerlinData.VISIBILITY), componentAsWell);
	}
}
