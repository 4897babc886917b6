/*
 * Output tab with one check box for the extra-output profile property. init shows the property's
 * dominant value, and commit writes the box back as a one-value urn. validateData asks for
 * confirmation before accepting a box that was changed and is now checked.
 */
package merlin.gui;

import java.awt.GridBagConstraints;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Screen for configuring occ profile options related to adding more log output.
 */
class ProfilesPanel$OutputPanel extends guiPanel {
	private static final long serialVersionUID = 1L;
	//Title for this panel when appearing in the tab viewer
	static final String TITLE = Intl.intl("Output");
	
	//This editor's properties
	private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_extraOutput;

	//Data objects:
	private OccProfile d_dataObj;

	/**
	 * Lays out only the check box; this tab has no reset button.
	 */
	public ProfilesPanel$OutputPanel(MerlinData data) {
		//Create editors
		d_extraOutput = newCheckBox(OccProfile.PROP_PRINT_EXTRA_OUTPUT);

		//Add components
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(d_extraOutput, GridBagConstraints.NONE);
		gbh.finalizeRows();
	}
	
	/*----METHODS----*/
	
	public void init(OccProfile data) {
    	assert(data != null);
    	d_dataObj = data;
    	
    	//Set panel values
    	d_extraOutput.comp.setSelected((boolean)UrnUtil.getDominant(
    			data.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)
    	));
    	
    	//Done
    	setModified(false);
    	repaint();
    }
    
	public OccProfile commit(OccProfile data, boolean clean) {
		assert(data != null);
		
		data.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, ProfilesPanel.toUrn(d_extraOutput.comp.isSelected()));
		
		// Only a clean commit clears the modified flag.
		if(clean)
			setModified(false);
		
		return data;
	}
	
	/*----VALIDATION----*/
	
	@Override
	public boolean validateData(boolean intr, boolean modal) {
		if(!super.validateData(intr, modal)) return false;
		
		//Check detailed output flag:
		if(d_extraOutput.isModified()) {
			if(d_extraOutput.comp.isSelected() && intr) {
				String desc = Intl.intl(
						"WARNING: Enabling detailed output for many occupants may use significant computing\n"
						+ "resources and/or disk space during simulation. Are you sure you want to enable\n"
						+ "this feature?");
				int ret = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), desc, 
						Intl.intl("Detailed Output"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Any answer other than Yes, including closing the dialog, makes validation fail.
				if(ret != JOptionPane.YES_OPTION)
					return false;
			}
		}
		
		//Done
		return true;
	}
	
	/*----LABEL HELPERS----*/

	private guiUtil.ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> value) {
		return guiUtil.newScenarioCB(() -> d_dataObj, value);
	}
}
