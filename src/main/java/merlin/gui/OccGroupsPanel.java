/*
 * Edits a movement group object and, when built for a group type, also its group-creation
 * settings. The constructor lays out the name, description, tags, color and movement fields, then
 * for group types adds a choice between one overall member count and per-profile counts, plus a
 * leader-profile combo. That combo is enabled only when following a leader and per-profile counts
 * are both selected. init copies an object's properties into the controls, validateData checks
 * member counts, and commit writes the controls back inside a write lock as one undoable step.
 * d_isGroupType fixes whether the group-type controls exist, and each use of them is guarded by
 * it.
 */
package merlin.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.TagsUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;

public class OccGroupsPanel extends guiPanel implements IEditor<OccGroupObj> {

    private static final long                                                    serialVersionUID = 1L;
    // the name of the item
    private final guiTextField                                                   d_name;
    final guiTextField                                                           d_desc;
    final StrTagsField                                                           d_tags;

    /**
     * Application data, also handed to the leader-profile combo as its source of profiles.
     */
    private final MerlinData                                                     d_md;

    ValueField<UnitDouble>                                                       d_maxDistanceFld;
    guiUnitDoubleField                                                           d_slowdownTimeFld;
    guiUtil.ScenarioComp<guiMultiStateCheckBox>                                  d_socialDistInGroup;
    guiUtil.ScenarioComp<guiMultiStateCheckBox>                                  d_cbFollowLeader;

    /**
     * Fixed at construction; when false, the creation editor, radio buttons, profile panel and
     * leader controls are never created and stay null.
     */
    boolean                                                                      d_isGroupType;

    OccGroupsPanel$ProfileConstraintsPanel                                       d_profileConstraintsPanel;
    private guiRadioButton                                                       d_specifyOverallCount;
    guiRadioButton                                                               d_specifyProfiles;
    OccGroupsPanel$GroupCreationEditor                                           d_groupCreationEditor;

    MerlinComboBox.MerlinComboBoxWithEmptyOption<OccProfile>                     d_cbLeaderProfile;
    private guiUtil.ScenarioComp<guiLabel>                                       d_lLeaderProfile;

    ColorButton                                                                  d_colorBtn;

    public OccGroupsPanel(JFrame jFrame, boolean isGroupType) {
        d_isGroupType = isGroupType;

        setLayout(new GridBagLayout());
        d_md = MerlinApp.getApp().getData();

        // Group name
        guiUtil.ScenarioComp<guiLabel> _lbl_Name = lbl(OccGroupObj.PROP_NAME);

        d_name = new guiTextField();
        // The name is shown read-only and commit never writes it back.
        d_name.setEditable(false);

        guiUtil.ScenarioComp<guiLabel> _lbl_Desc = lbl(OccGroupObj.PROP_DESC);
        d_desc = new guiTextField();
        d_desc.setColumns(25);
        // Each change to the description text is reported to the panel's Comm.
        d_desc.getDocument().addDocumentListener(d_comm);

        guiUtil.ScenarioComp<guiLabel> _lbl_Tags = lbl(MerlinData.TAGS);
        d_tags = new StrTagsField();

        // One listener, shared by the follow-leader box and both radio buttons, reapplies the
        // leader-profile enable rule.
        ActionListener setEnabledListener = (event) -> updateEnabled();

        d_cbFollowLeader = newCheckBox(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
        d_cbFollowLeader.comp.addActionListener(setEnabledListener);

        d_socialDistInGroup = newCheckBox(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);

        d_maxDistanceFld = MerlinValueFields.udFld(0);

        // Slowdown time is entered in seconds, with zero seconds as the lower bound.
        d_slowdownTimeFld = new guiUnitDoubleField(SI.SECOND, UnitDoubleVR.above(0, SI.SECOND, true));

        guiUtil.ScenarioComp<guiLabel> _lbl_Color = lbl(OccGroupObj.PROP_COLOR, Intl.intl("Color:"), "");
        d_colorBtn = new ColorButton(1);
        // Pins the minimum size to the preferred size so the grid layout cannot squeeze the color
        // button.
        d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());

        GridBagHelper m_helper = new GridBagHelper(this);

        m_helper.addRow(new Object[] { _lbl_Name, d_name, 1.0, GridBagHelper.REMAINING });
        m_helper.addRow(new Object[] { _lbl_Desc, d_desc, 1.0, GridBagHelper.REMAINING });
        m_helper.addRow(new Object[] { _lbl_Tags, d_tags, 1.0, GridBagHelper.REMAINING });
        m_helper.addRow(new Object[] { _lbl_Color, d_colorBtn });

        m_helper.addFilledRow(new TitleSeparator(Intl.intl("Movement")));

        guiUtil.ScenarioComp<guiLabel> _lbl_MaxDistance = lbl(OccGroupObj.PROP_MAX_DISTANCE);
        m_helper.addIdentRow(new Object[] { _lbl_MaxDistance, d_maxDistanceFld, 1.0, GridBagHelper.REMAINING });

        guiUtil.ScenarioComp<guiLabel> _lbl_SlowdownTime = lbl(OccGroupObj.PROP_SLOWDOWN_TIME);
        m_helper.addIdentRow(new Object[] { _lbl_SlowdownTime, d_slowdownTimeFld, 1.0, GridBagHelper.REMAINING });

        m_helper.addIdentRow(new Object[] { d_cbFollowLeader, 1.0, GridBagHelper.REMAINING });
        m_helper.addIdentRow(new Object[] { d_socialDistInGroup, 1.0, GridBagHelper.REMAINING });

        if (d_isGroupType) {

            // Passes false for includeMin, while the per-profile editors pass true.
            d_groupCreationEditor = new OccGroupsPanel$GroupCreationEditor(getComm(), false);

            guiUtil.ScenarioComp<guiLabel> _lbl_Creation = lbl(OccGroupTypeObj.PROP_CREATION);
            m_helper.addFilledRow(new TitleSeparator(_lbl_Creation));
            m_helper.indent();

            // Radio buttons to specify whether group creation is specific to each profile, or overall regardless of profile

            d_specifyOverallCount = new guiRadioButton(Intl.intl("Specify Number of Members"));
            d_specifyOverallCount.setToolTipText(Intl.intl("Specify total number of members regardless of their profiles."));
            String specifyByProfileTT = Intl.intl("Specify Number of Members per Profile");
            d_specifyProfiles = new guiRadioButton(specifyByProfileTT);
            d_specifyProfiles.setToolTipText(Intl.intl("Specify number of members with each profile."));
            // Grouping the buttons makes selecting one clear the other.
            guiUtil.group(d_specifyProfiles, d_specifyOverallCount);

            // Link specifyOverallCount with editor for number of members

            LinkStatus.link2(d_specifyOverallCount, d_groupCreationEditor);

            // Link both radio buttons with setEnabled updater

            d_specifyOverallCount.addActionListener(setEnabledListener);
            d_specifyProfiles.addActionListener(setEnabledListener);

            // Group creation by profile objects

            d_profileConstraintsPanel = new OccGroupsPanel$ProfileConstraintsPanel();

            // Profile data for group leader, if any

            d_cbLeaderProfile = new MerlinComboBox.MerlinComboBoxWithEmptyOption<>(d_md, OccProfile.class, Intl.intl("[Any]"));
            // Starts disabled; init and updateEnabled later set it from the follow-leader box and
            // the per-profile button.
            d_cbLeaderProfile.setEnabled(false);
            d_lLeaderProfile = lbl(OccGroupTypeObj.PROP_LEADER_PROFILE);

            // Link both radio buttons with leader profile controls

            LinkStatus.link2(d_specifyProfiles, d_profileConstraintsPanel, d_cbLeaderProfile, d_lLeaderProfile);
            // The leader controls are linked to both the per-profile button and the follow-leader
            // box, matching the two conditions updateEnabled checks.
            LinkStatus.link2(d_cbFollowLeader.comp, d_cbLeaderProfile, d_lLeaderProfile);

            // Componentize the bottom part

            m_helper.addRow(new Object[] { d_specifyOverallCount, GridBagHelper.REMAINING });
            m_helper.indent();
            // The overall count editor sits indented under its radio button.
            m_helper.addFilledRow(d_groupCreationEditor);
            m_helper.unindent();
            m_helper.addRow(new Object[] { d_specifyProfiles, GridBagHelper.REMAINING });
            m_helper.addIdentRow(new Object[] { d_profileConstraintsPanel, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING });
            m_helper.addIdentRow(new Object[] { d_lLeaderProfile, d_cbLeaderProfile, new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING });
            m_helper.unindent();
        }

        // Building the controls is not an edit, so the panel starts unmodified.
        setModified(false);
    }

    // -------------------------------------------------------------------------------------------------------------------------------------
    // less generic methods -----------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------

    private OccGroupObj d_dataObj;

    @Override
    public void init(OccGroupObj dataObj) {
        // With a null object the controls keep their contents, but the modified flag is still
        // cleared below.
        if (dataObj != null) {
            d_dataObj = dataObj;

            d_name.setText(dataObj.getProperty(OccGroupObj.PROP_NAME));
            d_desc.setText(dataObj.getProperty(OccGroupObj.PROP_DESC));
            d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.getProperty(MerlinData.TAGS)));
            d_maxDistanceFld.setValue(dataObj.getProperty(OccGroupObj.PROP_MAX_DISTANCE));
            d_slowdownTimeFld.setValue(dataObj.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME));
            d_cbFollowLeader.comp.setSelected(dataObj.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
            d_socialDistInGroup.comp.setSelected(dataObj.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP));
            d_colorBtn.setColor(dataObj.getProperty(OccGroupObj.PROP_COLOR));

            if (d_isGroupType) {
                // Builds the creation value straight from the group type object rather than from
                // separate properties.
                d_groupCreationEditor.setValue(new GroupCreationDataObj((OccGroupTypeObj) dataObj));
                d_specifyProfiles.setSelected(dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
                // Both buttons are set from one property, so exactly one ends up selected.
                d_specifyOverallCount.setSelected(!dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
                d_profileConstraintsPanel.init(dataObj.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA));
                // setSelected fires no action events, so the listener that runs updateEnabled does
                // not run here and the leader-combo rule is applied directly.
                d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
                d_cbLeaderProfile.setSelectedItem(dataObj.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE));
            }
        }

        setModified(false);
    }

    @Override
    public OccGroupObj commit(OccGroupObj dataObj) {
        if (dataObj != null) {
            // The write runs as a UI operation that receives the application and its data.
            UIHook.run(this, "OccGroupsPanel.commit", new AMerlinOp() {

                @Override
                public void run(MerlinApp app, MerlinData data) {
                    // try-with-resources releases the write lock even if a property write throws.
                    try (MerlinData.WriteLock lock = data.lockWrite()) {
                        // Always undoable
                        Undo.begin(Intl.intl("Edit Movement Group Templates"));
                        // Records the object's current state before any property changes, so undo
                        // restores the values that existed before this commit.
                        Undo.insertUndoEntry_restore(data, dataObj);

                        dataObj.setProperty(OccGroupObj.PROP_DESC, d_desc.getText());
                        
                        // Tag strings are turned into tag objects in the data, creating any that
                        // do not yet exist.
                        Set tagObjs = TagsUtil.getOrCreateTags(d_tags.getValue(), data);
                        dataObj.setProperty(MerlinData.TAGS, tagObjs);

                        dataObj.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_cbFollowLeader.comp.isSelected());

                        dataObj.setProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, d_socialDistInGroup.comp.isSelected());

                        dataObj.setProperty(OccGroupObj.PROP_MAX_DISTANCE, d_maxDistanceFld.getValue());

                        dataObj.setProperty(OccGroupObj.PROP_SLOWDOWN_TIME, d_slowdownTimeFld.getValue());

                        dataObj.setProperty(OccGroupObj.PROP_COLOR, d_colorBtn.getColor());

                        if (d_isGroupType) {
                            // The three creation properties come from the editor's held value, as
                            // last set by init or by its dialog.
                            GroupCreationDataObj creationData = d_groupCreationEditor.getValue();
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, creationData.minNumberOfMembers);
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, creationData.prefNumberOfMembers);
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, creationData.allowSmallerGroups);

                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, d_specifyProfiles.isSelected());
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_PROFILE_DATA, d_profileConstraintsPanel.commit());
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_LEADER_PROFILE, (OccProfile) d_cbLeaderProfile.getSelectedItem());
                        }

                        // Closes the undo step begun above, so all property changes undo together.
                        Undo.end(MerlinApp.getApp().getData());
                    }
                }

            }, 0);
        }

        // Cleared whether or not an object was given.
        setModified(false);

        return dataObj;
    }

    private void updateEnabled() {
        if (d_isGroupType) {
            // Both conditions must hold: following a leader with an overall count leaves the combo
            // and its label disabled.
            d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
            d_lLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
        }
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    private boolean d_isModified = false;

    @Override
    public boolean isModified() {
        // Edits recorded by the superclass also count, not only this panel's own flag.
        return d_isModified || super.isModified();
    }

    @Override
    public void setModified(boolean modified) {
        d_isModified = modified;

        // Passes the same flag to the superclass so that isModified returns false after a reset.
        super.setModified(d_isModified);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            // Disabling the panel blanks the shown name.
            clear();
        }

        super.setEnabled(enabled);

        if (enabled) {
            // After everything is enabled again, the leader-profile rule is reapplied so those
            // controls follow the current selections.
            updateEnabled();
        }
    }

    public void clear() {
        d_name.setText("");
    }

    /**
     * Shared by the overall-count check and the per-profile total check.
     */
    public static final String MIN_WARNING = Intl.intl("Total number of members must be at least 1.");

    @Override
    public boolean validateData(boolean quiet, boolean cancelling) {
        if (d_isGroupType) {
            // The leader check runs only when following a leader with per-profile counts; with the
            // "[Any]" choice the selected item is null and the check is skipped.
            if (d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected()) {
                OccProfile leaderProfile = (OccProfile) d_cbLeaderProfile.getSelectedItem();

                if (leaderProfile != null) {
                    ICurve minCurve = d_profileConstraintsPanel.getMinConstraints(leaderProfile);

                    // Only a minimum of exactly zero is rejected; a leader profile that disallows
                    // smaller groups with a constant preferred count of 0 fails here.
                    if (minCurve.getMin().getValue(Unit.ONE) == 0) {
                        JOptionPane.showMessageDialog(this, Intl.intl("Leader's Profile must have minimum number of members set to at least 1."), Intl.intl("Invalid data"),
                                JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }

            // Uses the lowest value the preferred curve can take, so a curve whose minimum is 0.5
            // is rejected while a constant 1 passes.
            if (d_specifyOverallCount.isSelected() && d_groupCreationEditor.getValue().prefNumberOfMembers.getMin().get(Unit.ONE) < 1) {
                JOptionPane.showMessageDialog(this, MIN_WARNING, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (d_specifyProfiles.isSelected()) {
                // Sums each profile's lowest preferred count; the group is valid once the sum
                // reaches 1.
                double minTotal = 0;

                for (OccProfile prof : d_profileConstraintsPanel.profMap.keySet()) {
                    minTotal += d_profileConstraintsPanel.profMap.get(prof).getValue().prefNumberOfMembers.getMin().get(Unit.ONE);

                    // Stops early once the total reaches 1: for profiles in order with minimums 0,
                    // 1, 0 the loop ends at the second profile with 1.
                    if (minTotal >= 1) {
                        break;
                    }
                }

                if (minTotal < 1) {
                    JOptionPane.showMessageDialog(this, MIN_WARNING, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        // Group-type checks passed or did not apply, so the superclass makes the final decision.
        return super.validateData(quiet, cancelling);
    }

    // ------------------------------------------------------//
    // common methods used in all editor panels. //
    // ------------------------------------------------------//
    private guiUtil.ScenarioComp<guiLabel> lbl(Object prop, String forcedLabelText, String forcedTooltipText) {
        // The supplier reads d_dataObj when the label needs it, not when the label is built in the
        // constructor, so init can change it later.
        return guiUtil.newScenarioLbl(() -> d_dataObj, prop, forcedLabelText, forcedTooltipText);
    }

    private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
        return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
    }

    private guiUtil.ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> displayProp) {
        return guiUtil.newScenarioCB(() -> d_dataObj, displayProp);
    }

}
