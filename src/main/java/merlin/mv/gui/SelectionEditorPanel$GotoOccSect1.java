/*
 * Builds the first part of the go-to-occupant editor: which occupant tags to target and how to
 * combine them, the distance preference and the tracking mode. The tag-logic combo and the tags
 * field share a sub-panel in one row under the PROP_GOTO_TAGS label, yet each is bound to its own
 * property.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.GotoOcc;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

class SelectionEditorPanel$GotoOccSect1 extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 1L;

    public SelectionEditorPanel$GotoOccSect1() {
        // -- selected occupant tags
        guiComboBox gotoLogicCBox = guiUtil.newCombo(logic -> {
        	// A null entry stands for a mixed selection and shows the localized "<mixed>" text
        	// with no description. Real entries become HTML labels built from their name and
        	// description.
        	return (logic != null) ? guiUtil.encodeToHtmlLabel(logic.name, logic.desc) : new Pair<String, String>(Intl.intl("<mixed>"), null);
        }, GotoOcc.TagLogic.values());
                
        final StrTagsField gotoTagsFld = new StrTagsField();
        // A failed validation doesn't pull focus into the field, and both an empty and a null tag
        // list are accepted, so the tags can be cleared.
        gotoTagsFld.setRequestFocusOnFailedValidate(false);
        gotoTagsFld.setEmptyAllowed(true);
        gotoTagsFld.setNullAllowed(true);
        gotoTagsFld.setColumns(10);
        
        guiComboBox distCBox = guiUtil.newEnumCombo(GotoOcc.DistancePref.class);
        guiComboBox trackingCBox = guiUtil.newEnumCombo(GotoOcc.Tracking.class);

        guiPanel gotoTagsPanel = new guiPanel();
        GridBagHelper h = new GridBagHelper(gotoTagsPanel);
        h.addRow(gotoLogicCBox, gotoTagsFld, 1.0);
        
        // -- UI
        GridBagHelper gbh = SelectionEditorPanel.newHelper(this);

        gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOcc.PROP_GOTO_TAGS), gotoTagsPanel, 1.0);
        gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOcc.PROP_DIST_PREF), distCBox, 1.0);
        gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOcc.PROP_TRACKING), trackingCBox, 1.0);
        
        // -- connections
        addConnection(new SelectionEditorPanel$ComboPropConn<GotoOcc.TagLogic>(
        	new CompElementActions.DefProp<GotoOcc.TagLogic>(GotoOcc.PROP_TAG_LOGIC),
	        gotoLogicCBox));
        
        // Tags go through a dedicated tags connection rather than a DefProp combo connection like
        // the other controls.
        addConnection(new SelectionEditorPanel$TagsPropConnection(GotoOcc.PROP_GOTO_TAGS, gotoTagsFld));
        
        addConnection(new SelectionEditorPanel$ComboPropConn<GotoOcc.DistancePref>(
        	new CompElementActions.DefProp<GotoOcc.DistancePref>(GotoOcc.PROP_DIST_PREF),
	        distCBox));
        
        addConnection(new SelectionEditorPanel$ComboPropConn<GotoOcc.Tracking>(
            	new CompElementActions.DefProp<GotoOcc.Tracking>(GotoOcc.PROP_TRACKING),
    	        trackingCBox));
    }
}
