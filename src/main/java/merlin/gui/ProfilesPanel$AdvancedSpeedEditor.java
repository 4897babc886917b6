/*
 * Popup editor for the ten advanced speed properties of an occupant profile, arranged as
 * level-terrain, stair and ramp tabs. loadValue spreads a profile over the level editors and two
 * SlopedSpeedEditor instances. saveValue gathers their values into a new profile that carries just
 * these settings. ProfilesPanel.newSpeedEditor opens this editor from its Advanced entry and uses
 * format to summarize the result.
 */
package merlin.gui;

import java.awt.GridBagConstraints;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.value.IFunction1d;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.Function1dEditorFactory;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet;

/**
 * Provides a UI for editing advanced speed-related profile properties (see {@link ProfilesPanel#ADVANCED_SPEED_PROPS} for the specific properties).
 */
class ProfilesPanel$AdvancedSpeedEditor extends AValEditor<OccProfile> {
	private static final long serialVersionUID = 1L;

	private final VerboseCurveEditor d_levelSpeed;
	
	private final IValEditor<IFunction1d> d_levelFundamental;
	
	private final ProfilesPanel$SlopedSpeedEditor d_stairEditor;
	private final ProfilesPanel$SlopedSpeedEditor d_rampEditor;
	
	public ProfilesPanel$AdvancedSpeedEditor() {
		
		super(OccProfile.class);
		
		guiPanel levelPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(levelPnl, true);
		d_levelSpeed = registerEd(new VerboseCurveEditor(5, false));
		gbh.add(Intl.intl("Speed:"));
		d_levelSpeed.add(gbh);
		gbh.nextRow();
		gbh.add(ProfilesPanel.newLabel(OccProfile.PROP_FUNDAMENTAL.fprop));
		d_levelFundamental = registerEd(Function1dEditorFactory.nonNullable(OccProfile.PROP_FUNDAMENTAL.fprop, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
		d_levelFundamental.add(gbh);
		gbh.nextRow();
		gbh.finalizeRows();
		
		// Stair and ramp editors get a lambda that reads d_levelFundamental each time it is
		// called, so they see the level fundamental as currently edited rather than its value at
		// construction.
		d_stairEditor = registerEd(new ProfilesPanel$SlopedSpeedEditor(Intl.intl("Stair"), 
				() -> d_levelFundamental.getValue(),
				OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, 
				OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, 
				OccProfile.SFPE_STAIR_FUNCTION
		));
		
		d_rampEditor = registerEd(new ProfilesPanel$SlopedSpeedEditor(Intl.intl("Ramp"), 
				() -> d_levelFundamental.getValue(),
				OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, 
				OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, 
				OccProfile.SFPE_RAMP_FUNCTION
		));
		
		guiPanel stairTabPnl = new guiPanel();
		gbh = new GridBagHelper(stairTabPnl, true);
		gbh.addFilledRow(d_stairEditor);
		gbh.finalizeRows();
		
		guiPanel rampTabPnl = new guiPanel();
		gbh = new GridBagHelper(rampTabPnl, true);
		gbh.addFilledRow(d_rampEditor);
		gbh.finalizeRows();
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(Intl.intl("Level Terrain"), levelPnl);
		tabs.addTab(Intl.intl("Stairs"), stairTabPnl);
		tabs.addTab(Intl.intl("Ramps"), rampTabPnl);
		
		JButton resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
		resetBtn.setToolTipText(Intl.intl("Resets the advanced speed properties."));
		resetBtn.addActionListener(e -> {
			// After a Yes in checkReset, the whole edited value is replaced by a fresh default
			// profile, which resets all three tabs at once.
			if(!ProfilesPanel.checkReset(this, Intl.intl("Speed"))) return;
			setValue(new OccProfile());
		});
		
		gbh = new GridBagHelper(this);
		gbh.addFilledRow(tabs);
		// The <html> prefix makes Swing render the <i> markup in the note.
		gbh.addFilledRow(
				"<html>" + 
				Intl.intl("NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>.")
		);
		gbh.addRow(resetBtn, GridBagConstraints.NONE);
		gbh.finalizeRows();
	}
	
	@Override
	public boolean isLive() {
		return true;
	}
	
	@Override
	public String formatNonLiveValue() {
		return "";
	}
	
	@Override
	protected void updateValue() {
		super.updateValue();
	}
	
	@Override
	public void add(GridBagHelper gbh) {
		// The whole panel goes into a single cell with weight 1.0, instead of adding its parts to
		// the caller's grid.
		gbh.add(this, 1.0);
	}
	
	@Override
	protected void loadValue(OccProfile vr) {
		
		// Level speed and the level fundamental come straight from the profile; the eight sloped
		// properties are handed to the stair and ramp editors.
		d_levelSpeed.setValue(vr.getProperty(OccProfile.PROP_MAXVEL));
		d_levelFundamental.setValue(vr.getProperty(OccProfile.PROP_FUNDAMENTAL));
		
		d_stairEditor.load(vr);
		d_rampEditor.load(vr);
		
	}
	
	@Override
	protected OccProfile saveValue(Mediator med) {
		
		// A new profile receives the values, not the loaded one, so the result carries only these
		// speed settings. CharPanel copies them into the real profile.
		OccProfile ret = new OccProfile();
		
		ret.setIfNotDefault(OccProfile.PROP_MAXVEL, d_levelSpeed.getValue());
		ret.setIfNotDefault(OccProfile.PROP_FUNDAMENTAL, d_levelFundamental.getValue());
		
		d_stairEditor.save(ret);
		d_rampEditor.save(ret);
		
		return ret;
	}
	
	/**
	 * Formats a given Occ Profile's advanced speed settings into a human-readable form.
	 */
	public static String format(OccProfile o) {
		// Builds a one-line summary: the level speed, then a "; "-separated note for each group
		// that differs from its defaults. For example, a profile whose only change is the ramp up
		// speed gives "Speed=<formatted curve>; Custom ramp speed".
		StringBuilder sb = new StringBuilder();
		//Level speed:
		sb.append(String.format(
				Intl.intl("Speed=%s"), 
				guiCurveUtil.format(o.getProperty(OccProfile.PROP_MAXVEL))
		));
		//Check for any custom values in the speed-density profile:
		if(isCustom(o, OccProfile.PROP_FUNDAMENTAL))
			sb.append("; ").append(Intl.intl("Custom speed-density profile"));
		//Stair-specific properties:
		if(isCustom(o, 
					OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, 
					OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_SPEED_UP)) 
			sb.append("; ").append(Intl.intl("Custom stair speed"));
		//Ramp-specific properties:
		if(isCustom(o, 
					OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, 
					OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_SPEED_UP)) 
			sb.append("; ").append(Intl.intl("Custom ramp speed"));
		//Done
		return sb.toString();
	}
	
	/**
	 * Returns true at the first property whose value differs from its defVal, using the null-safe
	 * Objects.equals. No properties, or all at their defaults, gives false.
	 */
	private static boolean isCustom(OccProfile o, IPropertySet.Prop<?>...props) {
		for(IPropertySet.Prop<?> prop : props)
			if(!Objects.equals(o.getProperty(prop), prop.defVal))
				return true;
		return false;
	}
}
