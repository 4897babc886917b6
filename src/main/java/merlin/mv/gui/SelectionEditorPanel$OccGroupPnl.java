/*
 * Builds the occupant-group editor as two separate sub-panels, so callers lay them out through
 * getPanels rather than adding this panel itself. The first sub-panel holds maximum distance,
 * slowdown time and the group-leader checkbox with its agent combo. The second holds the
 * social-distance checkbox and the color button. Each control is bound to its group property by a
 * connection added to the sub-panel that holds its row.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;

import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

class SelectionEditorPanel$OccGroupPnl extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 1328596925645869644L;
    
    /**
     * Both sub-panels are created with the instance, before the constructor body runs, so the
     * override helpers can add their labels and checkboxes to them.
     */
    private SelectionEditorPanel$EditorPanel panel1 = new SelectionEditorPanel$EditorPanel();
    private SelectionEditorPanel$EditorPanel panel2 = new SelectionEditorPanel$EditorPanel();
    
    public SelectionEditorPanel$OccGroupPnl(MerlinData data) {
        guiUtil.ScenarioComp reqLeaderCss = SelectionEditorPanel.checkBoxOverride(panel1, OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
        guiUtil.ScenarioComp socialInGroupCss = SelectionEditorPanel.checkBoxOverride(panel2, OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, false);
        
        MerlinComboBox<EgressAgent> leaderCombo = new MerlinComboBox<EgressAgent>(data, EgressAgent.class);
        // Ties the leader combo to the state of the requires-leader checkbox, so the agent choice
        // follows that box.
        LinkStatus.link2((AbstractButton) reqLeaderCss.comp, leaderCombo);
        
        MerlinUDF maxDist_ud = new MerlinUDF(0,
                DoubleVR.above(0.0, true));
        // Slowdown time is entered in seconds and accepts only values above zero.
        MerlinUDF ud = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));
        guiUtil.ScenarioComp maxDistCss = SelectionEditorPanel.lblOverride(panel1, OccGroupObj.PROP_MAX_DISTANCE);
        ColorButton colorButton = SelectionEditorPanel.newColorButton();
        // Keeps the button's own preferred height but fixes its width at 70 pixels, so the color
        // row does not stretch with the button's text.
        int h = (int) colorButton.getPreferredSize().getHeight();
        colorButton.setPreferredSize(new Dimension(70,h));
        
        GridBagHelper gbh1 = new GridBagHelper(panel1);
        gbh1.rowSpace = 2;
        
        gbh1.addRow(maxDistCss, maxDist_ud, 1.0, GridBagHelper.REMAINING);
        guiUtil.ScenarioComp slowdownTimeCss = SelectionEditorPanel.lblOverride(panel1, OccGroupObj.PROP_SLOWDOWN_TIME);
        gbh1.addRow(slowdownTimeCss, ud, 1.0, GridBagHelper.REMAINING);
        
        gbh1.addRow(reqLeaderCss, leaderCombo, 1.0, GridBagHelper.REMAINING);
        
        GridBagHelper gbh2 = new GridBagHelper(panel2);
        gbh2.rowSpace = 2;
        gbh2.addRow(socialInGroupCss, 1.0,GridBagHelper.REMAINING);
        gbh2.addRow(SelectionEditorPanel.lblOverride(panel2, OccGroupObj.PROP_COLOR), colorButton);
        gbh2.finalizeRows();
        
        // One property object is shared by the checkbox connection and the combo connection, so
        // both read and write the same group-leader property.
        CompElementActions.DefProp leaderProp = new CompElementActions.DefProp<>(OccGroupObj.PROP_GROUP_LEADER);
        
        // The checkbox connection gets both the requires-leader property and the leader property,
        // plus the model data, so it works with both values rather than just the flag.
        panel1.addConnection(new SelectionEditorPanel$FollowGroupLeaderPropConn(new CompElementActions.DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER),
                leaderProp, (guiMultiStateCheckBox) reqLeaderCss.comp, data));
        panel1.addConnection(new SelectionEditorPanel$GroupLeaderPropConn<EgressAgent>(leaderProp, leaderCombo));
        panel1.addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(OccGroupObj.PROP_MAX_DISTANCE),maxDist_ud));
        panel1.addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(OccGroupObj.PROP_SLOWDOWN_TIME),ud));
        panel2.addConnection(new SelectionEditorPanel$BoolPropConnection(new CompElementActions.DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP),(guiMultiStateCheckBox) socialInGroupCss.comp));
        
        panel2.addConnection(new SelectionEditorPanel$ColorConn(colorButton, OccGroupObj.PROP_COLOR));
        
    }
    
    /**
     * Returns panel1 then panel2, in that order, so the leader and distance fields come before the
     * color and social-distance rows.
     */
    public List<SelectionEditorPanel$EditorPanel> getPanels() {
        return Arrays.asList(panel1,panel2);
    }
}
