/*
 * Movement tab: initial orientation, assistance and one-way door flags, escalator preference,
 * attractor susceptibility and attractor restrictions of an occupant profile. init reads each
 * value from a profile and remembers that profile for the labels. commit writes each value back,
 * wrapping check box and combo values in one-value urns through ProfilesPanel.toUrn. The one-way
 * door box is shown inverted relative to the stored property, and validation also runs the
 * attractor restrictions editor.
 */
package merlin.gui;

import common.data.EscalatorPreference;

import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;
import merlin.gui.agents.AttractorsFilterEditorComponents;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Editor for the movement/behavior properties of the model's occupants
 */
class ProfilesPanel$MovementPanel extends guiPanel{
	private static final long serialVersionUID = 1L;

	//Title for this panel when appearing in the tab viewer
	static final String TITLE = Intl.intl("Movement");
	
    private final JButton d_resetBtn;
    /**
     * Check boxes come with scenario labels bound to d_dataObj through newCheckBox.
     */
    private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_assisted;
    private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_requiresAssistance;
    /**
     * Checked means the profile does not obey one-way doors; the stored property is the negation.
     */
    private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ignoreOnewayDoors;
    private final guiComboBox<EscalatorPreference> d_escalatorPreference;
	private final IValEditor<ICurve> d_orient;
	private final IValEditor<ICurve> d_attractorSuscSeek;
	private final IValEditor<ICurve> d_attractorSuscWait;
	private final AttractorsFilterEditorComponents d_attrRestrictions;
	
	private OccProfile d_dataObj;
	
	public ProfilesPanel$MovementPanel(MerlinData data) {
		/*--PROPERTY EDITORS--*/
		
		//Initial orientation:
		guiUtil.ScenarioComp<guiLabel> initOrientLbl = lbl(OccProfile.PROP_INIT_ORIENT);
		d_orient = OccProfile.PROP_INIT_ORIENT.newValueEditor(data, false).get();
		
		d_assisted = newCheckBox(OccProfile.PROP_ASSIST);
		
		d_requiresAssistance = newCheckBox(OccProfile.PROP_REQUIRES_ASSISTANCE);
		
		d_ignoreOnewayDoors = newCheckBox(OccProfile.PROP_OBEY_ONEWAY_DOORS);
		
		guiUtil.ScenarioComp<guiLabel> escalatorLbl = lbl(OccProfile.PROP_ESCALATOR_PREF);
		// Each escalator preference is shown by its name field; the second element of the pair is
		// null.
		d_escalatorPreference = guiUtil.newCombo(esc -> new Pair<>(esc.name, null), EscalatorPreference.values());
		escalatorLbl.setToolTipText(OccProfile.PROP_ESCALATOR_PREF.getDisplayDesc());
		
		//Attractor susceptibility:
    	d_attractorSuscSeek = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.newValueEditor(data, false).get();
    	d_attractorSuscWait = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.newValueEditor(data, false).get();
    	
    	//Attractor restrictions:
    	d_attrRestrictions = new AttractorsFilterEditorComponents(data, Intl.intl("Triggers"), trigName -> {
    		return lbl(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, trigName, "");
    	});
		
		/*--BUTTONS--*/
		//--RESET DEFAULTS--
		d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
		d_resetBtn.addActionListener(e -> {
			if(!ProfilesPanel.checkReset(this, TITLE)) return;

			//Reset
			init(new OccProfile());
			setModified(true);
		});
		
		//Add components
		GridBagHelper gbh = new GridBagHelper(this);
		// The assisted box is laid out only when MerlinApp.isFP() is true, but init and commit
		// still load and write it either way.
		if(MerlinApp.isFP()) gbh.addRow(d_assisted, 1.0, GridBagConstraints.NONE);
		gbh.addRow(initOrientLbl, d_orient, 1.0, GridBagConstraints.NONE);
		gbh.addRow(d_requiresAssistance, GridBagConstraints.NONE);
		gbh.addRow(d_ignoreOnewayDoors, GridBagConstraints.NONE);
		gbh.addRow(escalatorLbl, d_escalatorPreference, GridBagConstraints.NONE);
		
		// These two labels are created at layout time rather than kept in locals like the other
		// labels.
		gbh.addRow(lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK), d_attractorSuscSeek, GridBagConstraints.NONE);
		gbh.addRow(lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE), d_attractorSuscWait, GridBagConstraints.NONE);
		d_attrRestrictions.addToLayout(gbh);
		
		gbh.addRow(Box.createGlue(), new double[] {0, 1});
		gbh.addRow(d_resetBtn, GridBagConstraints.NONE);
	}
	
	/*----VALIDATION----*/
	
	@Override
	public boolean validateData(boolean intr, boolean modal) {
		if(!super.validateData(intr, modal)) return false;

		//Validate sub-panels:
		if(!d_attrRestrictions.validateData(this, intr, modal)) return false;
		
		//Done
		return true;
	}
	
	/*----METHODS----*/
	
	public void init(OccProfile data) {
    	assert(data != null);
    	d_dataObj = data;
    	
    	//Set panel values
    	d_orient.setValue(data.getProperty(OccProfile.PROP_INIT_ORIENT));
    	// Urn-valued flags show the value UrnUtil.getDominant picks, so the box reflects one value
    	// even when the urn holds several.
    	d_assisted.comp.setSelected((boolean)UrnUtil.getDominant(
    			data.getProperty(OccProfile.PROP_ASSIST)
    	));
    	d_requiresAssistance.comp.setSelected((boolean)UrnUtil.getDominant(
    			data.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)
    	));
		// Inversion example: PROP_OBEY_ONEWAY_DOORS true leaves the box unchecked, and commit
		// turns an unchecked box back into true.
		d_ignoreOnewayDoors.comp.setSelected(!(boolean)UrnUtil.getDominant(
				data.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)
		));
		d_escalatorPreference.setSelectedItem(UrnUtil.getDominant(
    			data.getProperty(OccProfile.PROP_ESCALATOR_PREF)
    	));
		
		//Attractor susceptibility:
		d_attractorSuscSeek.setValue(data.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK));
		d_attractorSuscWait.setValue(data.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE));
		
		//Attractor triggers/restrictions:
		d_attrRestrictions.setValue(data.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
    	
    	//Done
    	setModified(false);
    	repaint();
    }
	
	public void commit(OccProfile data, boolean clean) {
		assert(data != null);
		
		//Set profile object fields:
        data.setIfNotDefault(OccProfile.PROP_ASSIST, ProfilesPanel.toUrn(d_assisted.comp.isSelected()));
        data.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, ProfilesPanel.toUrn(d_requiresAssistance.comp.isSelected()));
        data.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, ProfilesPanel.toUrn(!d_ignoreOnewayDoors.comp.isSelected()));
        // The combo's selected item is cast back to EscalatorPreference and wrapped as a one-value
        // urn.
        data.setIfNotDefault(OccProfile.PROP_ESCALATOR_PREF, ProfilesPanel.toUrn((EscalatorPreference)d_escalatorPreference.getSelectedItem()));
        data.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());
        
		//Attractor susceptibility:
        data.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, d_attractorSuscSeek.getValue());
        data.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, d_attractorSuscWait.getValue());
        
		//Attractor triggers/restrictions:
        data.setIfNotDefault(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, d_attrRestrictions.getValue());
        
        //Done
        if(clean) setModified(false);
	}
	
	/*----LABEL HELPERS----*/

	private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> value) {return guiUtil.newScenarioLbl(() -> d_dataObj, value);}
	/**
	 * Label for an arbitrary owner and key, used for the per-trigger rows, still tied to
	 * d_dataObj.
	 */
	private guiUtil.ScenarioComp<guiLabel> lbl(Object owner, String key, String desc) {
		return guiUtil.newScenarioLbl(() -> d_dataObj, owner, key, desc);
	}
	
	/**
	 * Check box tied to the profile loaded by init, like the labels.
	 */
	private guiUtil.ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> value) {
		return guiUtil.newScenarioCB(() -> d_dataObj, value);
	}
}
