/*
 * Door Choice tab: six curve-valued cost and preference properties of an occupant profile, grouped
 * under a Cost Factors heading and an Advanced heading. Each property has a label that follows the
 * profile given to init, and an editor from the property's own newValueEditor. init loads all six
 * from a profile, commit writes all six into the caller's profile, and the reset button reloads a
 * default profile.
 */
package merlin.gui;

import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.ICurve;

class ProfilesPanel$DoorChoicePanel extends guiPanel {
	private static final long serialVersionUID = 1L;

	static final String TITLE = Intl.intl("Door Choice");
	
	private final IValEditor<ICurve> d_localTime;
	private final IValEditor<ICurve> d_queueTime;
	private final IValEditor<ICurve> d_tailTime;
	private final IValEditor<ICurve> d_elevatorWaitTime;
	private final IValEditor<ICurve> d_currDoorPref;
	private final IValEditor<ICurve> d_doubleDist;

	private final JButton d_resetBtn;
	
	/**
	 * Set by init; until then the label suppliers return null.
	 */
	private OccProfile d_dataObj;
	
	public ProfilesPanel$DoorChoicePanel(MerlinData data) {
		//Add reset defaults
    	d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
    	// A No in the confirmation leaves everything as it is. On Yes, init loads a default
    	// profile, and only then is the panel marked modified, because init clears the flag.
    	d_resetBtn.addActionListener(e -> {
			if(!ProfilesPanel.checkReset(this, TITLE)) return;

			//Reset
			init(new OccProfile());
			setModified(true);
		});
		
		/*--PROPERTY EDITORS--*/
		
		//These are the editing fields for the properties
		
		//Travel-time factor
		guiUtil.ScenarioComp<guiLabel> localLbl = lbl(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR);
		d_localTime = OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR.newValueEditor(data, false).get();

		//Local queue time factor
		guiUtil.ScenarioComp<guiLabel> queueLbl = lbl(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR);
		d_queueTime = OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR.newValueEditor(data, false).get();

		//Tail time factor
		guiUtil.ScenarioComp<guiLabel> tailTimeLbl = lbl(OccProfile.PROP_TAIL_TIME_FACTOR);
		d_tailTime = OccProfile.PROP_TAIL_TIME_FACTOR.newValueEditor(data, false).get();
		
		//Elevator wait time
		guiUtil.ScenarioComp<guiLabel> elevatorWaitLbl = lbl(OccProfile.PROP_ELEVATOR_WAIT_TIME);
		d_elevatorWaitTime = OccProfile.PROP_ELEVATOR_WAIT_TIME.newValueEditor(data, false).get();
		
		//Current room preference
		guiUtil.ScenarioComp<guiLabel> currRoomLbl = lbl(OccProfile.PROP_CURR_DOOR_PREF);
		d_currDoorPref = OccProfile.PROP_CURR_DOOR_PREF.newValueEditor(data, false).get();

		//Current room penalty
		guiUtil.ScenarioComp<guiLabel> doubleDistLbl = lbl(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY);
		d_doubleDist = OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY.newValueEditor(data, false).get();
		
		/*--LAYOUT--*/
		
		GridBagHelper gbh = new GridBagHelper(this);
		
		//Cost factors
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
		
		// Indentation applies to every row added until unindent, so the four cost rows sit under
		// their heading.
		gbh.indent();
		
		gbh.addRow(localLbl, d_localTime, 1.0, GridBagConstraints.NONE);
		gbh.addRow(queueLbl, d_queueTime, 1.0, GridBagConstraints.NONE);
		gbh.addRow(tailTimeLbl, d_tailTime, 1.0, GridBagConstraints.NONE);
		gbh.addRow(elevatorWaitLbl, d_elevatorWaitTime, 1.0, GridBagConstraints.NONE);
		
		gbh.unindent();
		
		//Advanced
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
		
		gbh.indent();
		
		// The two advanced rows stay indented under their own heading.
		gbh.addRow(currRoomLbl, d_currDoorPref, 1.0, GridBagConstraints.NONE);
		gbh.addRow(doubleDistLbl, d_doubleDist, 1.0, GridBagConstraints.NONE);
		
		//Reset defaults button
		gbh.addRow(Box.createGlue(), new double[] {0, 1});//Put everything at the top of the glue
		
		// Unindent comes after the glue row, so only the reset button returns to the outer margin.
		gbh.unindent();
		
		gbh.addRow(d_resetBtn, GridBagConstraints.NONE); //Add "Reset Defaults" button
	}
	
	/*----METHODS----*/
	
	public void init(OccProfile data) {
		assert(data != null);
		d_dataObj = data;
    	
    	d_localTime.setValue(data.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
    	d_queueTime.setValue(data.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
    	d_tailTime.setValue(data.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
    	d_elevatorWaitTime.setValue(data.getProperty(OccProfile.PROP_ELEVATOR_WAIT_TIME));
    	d_currDoorPref.setValue(data.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
    	d_doubleDist.setValue(data.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));
    	
    	//Done
    	setModified(false);
    	repaint();
    }
    
	/**
	 * isModal plays the same role as the other panels' clean or fullCommit flag: the modified flag
	 * is cleared only when it is true. ProfilesPanel passes its fullCommit value here.
	 */
	public OccProfile commit(OccProfile data, boolean isModal) {
		assert(data != null);
        
        // Values go into the caller's profile in place, and the same profile is returned.
        data.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
        data.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
        data.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
        data.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTime.getValue());
        data.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
        data.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getValue());
        
        if(isModal) setModified(false);
        
        return data;
	}
	
	/*----LABEL HELPERS----*/
	
	private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> value) {return guiUtil.newScenarioLbl(() -> d_dataObj, value);}
	
}
