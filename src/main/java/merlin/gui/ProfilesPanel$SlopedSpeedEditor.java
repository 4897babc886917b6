/*
 * Editor for one sloped corridor kind, holding the upward and downward speed functions and their
 * fundamental functions, laid out as four label-and-editor rows. load fills the four editors from
 * a profile, and save writes them into a given profile. Each editor's value change is re-fired as
 * a "value" property change on this panel, so an enclosing editor can listen. AdvancedSpeedEditor
 * creates one instance for stairs and one for ramps.
 */
package merlin.gui;

import java.util.function.Supplier;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.value.IFunction1d;
import merlin.gui.value.Function1dEditorFactory;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * Editor for the 'stair' and 'ramp' sections of the {@link ProfilesPanel$AdvancedSpeedEditor}.
 */
class ProfilesPanel$SlopedSpeedEditor extends guiPanel {
	private static final long serialVersionUID = 1L;

	/*----PROPERTIES----*/
	//Properties being edited from source occ profile:
	private final ProfileProps.ProfileFunction1dProp d_upSpeedProp;
	private final ProfileProps.ProfileFunctionProp d_upFundProp;
	private final ProfileProps.ProfileFunction1dProp d_downSpeedProp;
	private final ProfileProps.ProfileFunctionProp d_downFundProp;
	
	//Editors:
	private final IValEditor<IFunction1d> d_upEditor;
	private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor;
	private final IValEditor<IFunction1d> d_downEditor;
	private final IValEditor<OccProfile.IProfileFunction> d_downFundEditor;
	
	/**
	 * sProp and fProp are the upward properties and sProp2 and fProp2 the downward ones. fundProp
	 * supplies the current level fundamental and is handed to both sloped fundamental editors
	 * through OccProfile.newSlopedFundEditor.
	 */
	public ProfilesPanel$SlopedSpeedEditor(String name, Supplier<IFunction1d> fundProp, ProfileProps.ProfileFunction1dProp sProp, ProfileProps.ProfileFunctionProp fProp, ProfileProps.ProfileFunction1dProp sProp2, ProfileProps.ProfileFunctionProp fProp2, IFunction1d defFund) {
		//Initialize property fields
		d_upSpeedProp = sProp;
		d_upFundProp = fProp;
		d_downSpeedProp = sProp2;
		d_downFundProp = fProp2;
		
		/* EDITORS */
		//Create editors:
		d_upEditor = registerEd(Function1dEditorFactory.nonNullable(d_upSpeedProp.fprop, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
		d_upFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_upFundProp, fundProp));
		d_downEditor = registerEd(Function1dEditorFactory.nonNullable(d_downSpeedProp.fprop, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
		d_downFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_downFundProp, fundProp));
		
		/* LABELS */
		guiLabel lblUpSpeed = ProfilesPanel.newLabel(d_upSpeedProp.fprop);
		guiLabel lblUpFund = ProfilesPanel.newLabel(d_upFundProp.fprop);
		guiLabel lblDownSpeed = ProfilesPanel.newLabel(d_downSpeedProp.fprop);
		guiLabel lblDownFund = ProfilesPanel.newLabel(d_downFundProp.fprop);
		
		/* LAYOUT */
		GridBagHelper gbh = new GridBagHelper(this);
		
		//Up:
		gbh.add(lblUpSpeed);
		d_upEditor.add(gbh);
		// Each label-and-editor pair ends with nextRow, so the next pair starts on a new row.
		gbh.nextRow();
		gbh.add(lblUpFund);
		d_upFundEditor.add(gbh);
		gbh.nextRow();
		
		//Down:
		gbh.add(lblDownSpeed);
		d_downEditor.add(gbh);
		gbh.nextRow();
		gbh.add(lblDownFund);
		d_downFundEditor.add(gbh);
		gbh.nextRow();
		
		//Done
		gbh.finalizeRows();
	}
	
	/**
	 * Registers the given value editor to propagate its changes to the listeners of this component.
	 * @return The same editor object passed as argument
	 */
	private <T extends IValEditor<?>> T registerEd(T ed) {
		// The inner editor's old and new values are passed through unchanged under the property
		// name "value".
		ed.addValueListener(e -> firePropertyChange("value", e.getOldValue(), e.getNewValue()));
		return ed;
	}
	
	public void load(OccProfile o) {
		d_upEditor.setValue(o.getProperty(d_upSpeedProp));
		d_upFundEditor.setValue(o.getProperty(d_upFundProp));
		d_downEditor.setValue(o.getProperty(d_downSpeedProp));
		d_downFundEditor.setValue(o.getProperty(d_downFundProp));
	}
	
	public void save(OccProfile o) {
		// Writes into the caller's profile in place, the counterpart of load.
		o.setIfNotDefault(d_upSpeedProp, d_upEditor.getValue());
		o.setIfNotDefault(d_upFundProp, d_upFundEditor.getValue());
		o.setIfNotDefault(d_downSpeedProp, d_downEditor.getValue());
		o.setIfNotDefault(d_downFundProp, d_downFundEditor.getValue());
	}
}
