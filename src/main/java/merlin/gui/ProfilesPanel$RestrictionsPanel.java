package merlin.gui;

import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.agents.CompRestrictionsPanel;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiPanel;

/**
 * This class is for editing the 'restricted components' list in an occ profile.
 */
public class ProfilesPanel$RestrictionsPanel extends guiPanel{
	private static final long serialVersionUID = 1L;

	/*----STATICS----*/
	
	//Title for this panel when it appears in the tab view:
	public static final String TITLE = Intl.intl("Restrictions");

	/*----PROPERTIES----*/
	
	//This panel's properties
	private final JButton d_resetBtn;
	
	//Data objects:
	private OccProfile d_dataObj;
	
	//Restrictions panel:
	private final CompRestrictionsPanel d_restrictionsPnl;
	
	public ProfilesPanel$RestrictionsPanel(MerlinData data) {
		
		// The restrictions panel reads the current profile through the supplier, so it follows
		// each call to init.
		d_restrictionsPnl = new CompRestrictionsPanel(data, () -> d_dataObj);

		//Add reset defaults
    	d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
    	// Reset loads defaults into the panel and marks it modified; the profile changes on
    	// commit.
    	d_resetBtn.addActionListener(e -> {
			if(!ProfilesPanel.checkReset(this, TITLE)) return;

			//Reset
			init(new OccProfile());
			setModified(true);
		});
    	
		//Add components
    	setLayout(new MigLayout("insets 0, gap 6"));
    	d_restrictionsPnl.addToLayout(this);
    	
		//Reset button
    	add(d_resetBtn, "newline push, span");
	}
	
	/*----METHODS----*/
	
	public void init(OccProfile data) {
		//Update properties
		d_dataObj = data;
		d_restrictionsPnl.init(data);
		
		repaint();
	}
	
	public void commit(OccProfile data, boolean clean) {
		assert(data != null);
		
		// clean is the fullCommit flag and only controls clearing the modified flag.
		data.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, d_restrictionsPnl.commit());
		
		if(clean)
			setModified(false);
	}
}
