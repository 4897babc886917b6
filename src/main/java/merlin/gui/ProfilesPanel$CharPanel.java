/*
 * Characteristics tab: priority level, speed and shape of an occupant profile. The speed editor
 * works on a separate profile: init copies the ten advanced speed properties into a new OccProfile
 * for it, and commit copies them from the editor's value back into the target profile. Priority
 * and shape are read and written directly. Validation runs the base checks before the shape
 * panel's own.
 */
package merlin.gui;

import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;
import merlin.gui.agents.ShapeEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagHelper.Fill;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Panel for editing Occupant Profile Properties
 */
class ProfilesPanel$CharPanel extends guiPanel {
	private static final long serialVersionUID = 1L;
	//Title for this panel when it appears in the tab view
	static final String TITLE = Intl.intl("Characteristics");

	private final IValEditor<OccProfile> d_speed;
	private final guiIntField d_priorityFld;
	private final JButton d_resetBtn;
	private final ShapeEditor.ShapePnl d_shapePnl;
	
	/**
	 * Profile passed to init, read through a supplier by the labels.
	 */
	private OccProfile d_dataObj;
	
    public ProfilesPanel$CharPanel(MerlinData data) {
    	guiUtil.ScenarioComp<guiLabel> maxVelLbl = lbl(OccProfile.PROP_MAXVEL);
    	// A multi-mode editor whose value is a whole OccProfile rather than a curve; see
    	// ProfilesPanel.newSpeedEditor.
    	d_speed = ProfilesPanel.newSpeedEditor();
    	guiUtil.ScenarioComp<guiLabel> priorityLbl = lbl(OccProfile.PROP_PRIORITY_LEVEL);
    	d_priorityFld = new guiIntField(IntVR.above(0, true));
    	d_priorityFld.setColumns(6);
    	d_shapePnl = new ShapeEditor.ShapePnl(data, 15);
    	d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
		d_resetBtn.addActionListener(e -> {
			if(!ProfilesPanel.checkReset(this, TITLE)) return;

			//Reset
			init(new OccProfile());
			// Must follow init, which clears the modified flag.
			setModified(true);
		});
    	
    	//Add components
    	GridBagHelper gbh = new GridBagHelper(this);
    	gbh.addRow(priorityLbl, d_priorityFld, 1, Fill.HORIZONTAL);
    	gbh.add(maxVelLbl);
    	d_speed.add(gbh);
    	//Add shape panel
    	d_shapePnl.add(data, gbh, this);
    	//Reset
    	gbh.addRow(Box.createGlue(), new double[] {0, 1});
    	gbh.addRow(d_resetBtn, GridBagConstraints.NONE);
    }
    
    /*----METHODS----*/
    
    public void init(OccProfile data) {
    	assert(data != null);
    	d_dataObj = data;
		// The shape panel gets the profile as its reference object before load receives the shape
		// value.
		d_shapePnl.setReferenceObject(data);
		d_speed.setValue(getSpeedVal(data));
		// Priority is stored as an urn. The field shows the single value UrnUtil.getDominant
		// picks, and commit writes it back as a one-value urn, so any other values in the urn are
		// not kept.
		d_priorityFld.setValue(UrnUtil.getDominant(data.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
		
		d_shapePnl.load(data.getProperty(OccProfile.PROP_SHAPE));

		//Done
		setModified(false);
		repaint();
    }
    
    private static <T> IUrn<T> toUrn(T o){
    	return new Urn<>(o);
    }
    
	public void commit(OccProfile data, boolean clean){
		assert(data != null);
		saveSpeed(data, d_speed.getValue());
		data.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));
		data.setIfNotDefault(OccProfile.PROP_SHAPE, d_shapePnl.save());
		if(clean) setModified(false);
	}
	
	/**
	 * Copying into a fresh profile means the speed editor never holds the caller's profile itself.
	 */
	private OccProfile getSpeedVal(OccProfile o) {
		OccProfile ret = new OccProfile();
		copyAdvancedVals(o, ret);
		return ret;
	}
	
	/**
	 * Copies the speed editor's profile s into the target o, the reverse of getSpeedVal.
	 */
	private void saveSpeed(OccProfile o, OccProfile s) {
		copyAdvancedVals(s, o);
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void copyAdvancedVals(OccProfile src, OccProfile dest) {
		// Iterates all ten ADVANCED_SPEED_PROPS, including PROP_MAXVEL, passing each through
		// dest.setIfNotDefault.
		for(IPropertySet.Prop prop : ProfilesPanel.ADVANCED_SPEED_PROPS)
			dest.setIfNotDefault(prop, src.getProperty(prop));
	}

	/*----VALIDATION----*/
	@Override
	public boolean validateData(boolean intr, boolean modal) {
		// The shape panel is validated only after the base validation passes.
		if(!super.validateData(intr, modal)) return false;

		return d_shapePnl.validateData(intr, modal);
	}
	
	/*----LABEL HELPERS----*/
	
	private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> value) {return guiUtil.newScenarioLbl(() -> d_dataObj, value);}
}
