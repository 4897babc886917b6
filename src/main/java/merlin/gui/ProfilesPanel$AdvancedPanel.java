/*
 * Tab panel that edits nine advanced occupant-profile properties, each shown as a label and an
 * editor in a grid. init copies a profile's values into the editors and remembers that profile so
 * the labels can read it. commit writes the editor values back into a profile supplied by the
 * caller, and the reset button reloads a fresh default profile. The owning ProfilesPanel calls
 * commit both for previews (fullCommit false) and for real edits (fullCommit true).
 */
package merlin.gui;

import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.Tag;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.SpeedInSmokeEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.ICurve;

class ProfilesPanel$AdvancedPanel extends guiPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Localized tab caption, also passed to checkReset so the confirmation dialog names this group
	 * of properties.
	 */
	static final String TITLE = Intl.intl("Advanced");
	
	private final IValEditor<ICurve> d_persist;
	private final IValEditor<ICurve> d_collResponseTime;
	private final IValEditor<ICurve> d_slowFactor;
	private final IValEditor<ICurve> d_accelTime;
	private final IValEditor<ICurve> d_boundaryLayer;
	private final PersonalDistanceEditor d_spacingPnl;
	private final IValEditor<ICurve> d_socialDist;
	private final IValEditor<ObjsFilter<Tag>> d_socialDistFilter;
	private final SpeedInSmokeEditor d_velSmokePnl;
	
	private final JButton d_resetBtn;
	
	/**
	 * Profile last passed to init; the labels read it through a supplier, so it stays null until
	 * init runs.
	 */
	private OccProfile d_dataObj;

	public ProfilesPanel$AdvancedPanel(MerlinData data) {

		d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
		// The confirmation comes first, so a No answer leaves the editors untouched.
		// setModified(true) must follow init, because init ends by clearing the modified flag.
		d_resetBtn.addActionListener(e -> {
									
			if(!ProfilesPanel.checkReset(this, TITLE))
				return;
			
			init(new OccProfile());
			
			setModified(true);
		});
		
		// Each label gets a supplier of d_dataObj rather than its current value, so it follows
		// whichever profile init loads later.
		guiUtil.ScenarioComp<guiLabel> accelLbl = lbl(OccProfile.PROP_ACCEL_TIME);
		d_accelTime = OccProfile.PROP_ACCEL_TIME.newValueEditor(data, false).get();
		
		guiUtil.ScenarioComp<guiLabel> persistLbl = lbl(OccProfile.PROP_PERSIST_TIME);
		d_persist = OccProfile.PROP_PERSIST_TIME.newValueEditor(data, false).get();
		
		guiUtil.ScenarioComp<guiLabel> collRespLbl = lbl(OccProfile.PROP_COLLISION_RESPONSE_TIME);
		d_collResponseTime = OccProfile.PROP_COLLISION_RESPONSE_TIME.newValueEditor(data, false).get();
		
		guiUtil.ScenarioComp<guiLabel> slowFactorLbl = lbl(OccProfile.PROP_SLOW_FACTOR);
		d_slowFactor = OccProfile.PROP_SLOW_FACTOR.newValueEditor(data, false).get();
		
		guiUtil.ScenarioComp<guiLabel> boundaryLayerLbl = lbl(OccProfile.PROP_BOUNDARY_LAYER);
		d_boundaryLayer = OccProfile.PROP_BOUNDARY_LAYER.newValueEditor(data, false).get();
		
		guiUtil.ScenarioComp<guiLabel> spacingLabel = lbl(OccProfile.PROP_SPACING);
		// Spacing and speed-in-smoke use dedicated editor classes built with getComm(), instead of
		// the property's own newValueEditor like the other rows.
		d_spacingPnl = new PersonalDistanceEditor(getComm());
		
		guiUtil.ScenarioComp<guiLabel> socialDistLbl = lbl(OccProfile.PROP_SOCIAL_DIST);
		d_socialDist = OccProfile.PROP_SOCIAL_DIST.newValueEditor(data, false).get();
		guiUtil.ScenarioComp<guiLabel> socialDistFilterLbl = lbl(OccProfile.PROP_SOCIAL_DIST_FILTER);
		d_socialDistFilter = OccProfile.PROP_SOCIAL_DIST_FILTER.newValueEditor(data, false).get();
		
		guiUtil.ScenarioComp<guiLabel> velSmokeLbl = lbl(OccProfile.PROP_SPEED_IN_SMOKE);
		d_velSmokePnl = new SpeedInSmokeEditor(getComm());
		
		GridBagHelper gbh = new GridBagHelper(this);

		gbh.addRow(accelLbl, d_accelTime, 1.0, GridBagConstraints.NONE);
		gbh.addRow(persistLbl, d_persist, 1.0, GridBagConstraints.NONE);
		gbh.addRow(collRespLbl, d_collResponseTime, 1.0, GridBagConstraints.NONE);
		gbh.addRow(slowFactorLbl, d_slowFactor, 1.0, GridBagConstraints.NONE);
		gbh.addRow(boundaryLayerLbl, d_boundaryLayer, 1.0, GridBagConstraints.NONE);
		// The filter row is placed above the social distance row, the reverse of the order in
		// which the fields are declared.
		gbh.addRow(socialDistFilterLbl, d_socialDistFilter, 1.0, GridBagConstraints.NONE);
		gbh.addRow(socialDistLbl, d_socialDist, 1.0, GridBagConstraints.NONE);
		gbh.addRow(spacingLabel, d_spacingPnl, 1.0, GridBagConstraints.NONE);
		gbh.addRow(velSmokeLbl, d_velSmokePnl, 1.0, GridBagConstraints.NONE);
		
		// The glue row takes the spare vertical space, so the property rows stay at the top and
		// the reset button comes after the empty space.
		gbh.addRow(Box.createGlue(), new double[] {0, 1});
		gbh.addRow(d_resetBtn, GridBagConstraints.NONE);
	}

	
	public void init(OccProfile data) {
		
		// Only checked when assertions are enabled; otherwise a null profile fails at the first
		// getProperty call below.
		assert(data != null);
		
		d_dataObj = data;
		
		d_accelTime.setValue(data.getProperty(OccProfile.PROP_ACCEL_TIME));
		d_collResponseTime.setValue(data.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
		d_persist.setValue(data.getProperty(OccProfile.PROP_PERSIST_TIME));
		d_slowFactor.setValue(data.getProperty(OccProfile.PROP_SLOW_FACTOR));
		d_boundaryLayer.setValue(data.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
		d_spacingPnl.setValue(data.getProperty(OccProfile.PROP_SPACING));
		d_socialDist.setValue(data.getProperty(OccProfile.PROP_SOCIAL_DIST));
		d_socialDistFilter.setValue(data.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER));
		d_velSmokePnl.setValue(data.getProperty(OccProfile.PROP_SPEED_IN_SMOKE));
		
		// The flag is cleared last, after every editor has been set, so the panel starts out
		// unmodified.
		setModified(false);
		repaint();
	}
    
	public OccProfile commit(MerlinData data, OccProfile profile, boolean fullCommit) {
		assert(profile != null);
        
        profile.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
        profile.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
        profile.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
        profile.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
        profile.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
        profile.setIfNotDefault(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
        profile.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST, d_socialDist.getValue());
        // The tag filter is committed only on a full commit, through its own commit(data).
        // ProfilesPanel.getChanges previews with null data and fullCommit false, so this skips the
        // filter in that case.
        if(fullCommit) profile.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST_FILTER, d_socialDistFilter.commit(data));
        profile.setIfNotDefault(OccProfile.PROP_SPEED_IN_SMOKE, d_velSmokePnl.getValue());
        
        // A preview leaves the modified flag as it was, so the panel still shows unsaved edits.
        if(fullCommit) setModified(false);
        
        return profile;
	}
	
	/*----LABEL HELPERS----*/
	
	private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> value) {return guiUtil.newScenarioLbl(() -> d_dataObj, value);}
}
