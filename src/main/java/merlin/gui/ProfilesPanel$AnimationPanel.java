/*
 * Tab panel for the idle and moving animation properties, built from label-and-editor pairs that
 * ProfilesPanel.addProp creates and collects in d_editors. init and commit run each pair's own
 * init or commit against the given profile, and the reset button reloads a default profile.
 */
package merlin.gui;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;

class ProfilesPanel$AnimationPanel extends guiPanel {
	private static final long serialVersionUID = 1L;

	static final String TITLE = Intl.intl("Animation");
	
	/**
	 * Filled during construction by addProp; each editor in it already marks this panel modified
	 * when its value changes.
	 */
	private final List<ProfilesPanel$EditorInfo<?>> d_editors = new ArrayList<>();
	private final JButton d_resetBtn;
	
	private OccProfile d_dataObj;

	public ProfilesPanel$AnimationPanel(MerlinData data) {

		d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
    	d_resetBtn.addActionListener(e -> {
			if(!ProfilesPanel.checkReset(this, TITLE)) return;
			
			init(new OccProfile());
			// Must come after init, which clears the flag.
			setModified(true);
		});
		
		GridBagHelper gbh = new GridBagHelper(this);
		// Each addProp call passes a supplier of d_dataObj, so its label follows the profile
		// loaded by init.
		ProfilesPanel.addProp(data, this, gbh, d_editors::add, OccProfile.PROP_ANIMS_IDLE, () -> d_dataObj);
		ProfilesPanel.addProp(data, this, gbh, d_editors::add, OccProfile.PROP_ANIMS_MOVING, () -> d_dataObj);
    	
    	GridBagUtil.addHorizontalGlue(this);
    	
		gbh.addRow(Box.createGlue(), new double[] {0, 1});
		gbh.addRow(d_resetBtn, GridBagConstraints.NONE);
	}

	public void init(OccProfile data) {
		assert(data != null);
		
		d_dataObj = data;
		
		//Init sub-editors
		d_editors.forEach(ed -> ed.init(data));
		
		setModified(false);
		repaint();
	}
    
	public OccProfile commit(OccProfile profile, boolean fullCommit) {
		assert(profile != null);
        
        d_editors.forEach(ed -> ed.commit(profile));
        
        if(fullCommit) setModified(false);
        
        return profile;
	}
	
}
