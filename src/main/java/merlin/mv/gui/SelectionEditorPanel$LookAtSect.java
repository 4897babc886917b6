/*
 * Editor section for look-at behaviour with two rows. The first row holds a tag-logic combo and a
 * tag field under the tags label; the second holds a distance-preference combo. Each control is
 * bound to its own property: the tags through a tag connection, the two enums through combo
 * connections.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.LookAt;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

class SelectionEditorPanel$LookAtSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 1L;

    public SelectionEditorPanel$LookAtSect() {
        super();
        // A null item renders as a "<mixed>" label with no description. Each enum value renders
        // its name and description through the HTML label encoder.
        final guiComboBox<LookAt.TagLogic> tagLogicCombo = guiUtil.newCombo(typ -> typ == null
                ? new Pair<String, String>(Intl.intl("<mixed>"), null)
                : guiUtil.encodeToHtmlLabel(typ.name, typ.desc), LookAt.TagLogic.values());

        StrTagsField tags = new StrTagsField();
        // The tag field accepts null and does not grab focus when validation fails.
        tags.setRequestFocusOnFailedValidate(false);
        tags.setNullAllowed(true);
        addConnection(new SelectionEditorPanel$TagsPropConnection(LookAt.PROP_TAGS, tags));
        tags.setColumns(10);

        guiComboBox<LookAt.DistancePref> distPrefCombo = guiUtil.newEnumCombo(LookAt.DistancePref.class);

        guiPanel tagsPanel = new guiPanel();
        // The tag-logic combo and the tag field share a nested panel, so together they fill the
        // single cell beside the tags label.
        GridBagHelper gbhPanel = new GridBagHelper(tagsPanel);
        gbhPanel.addRow(new Object[] { tagLogicCombo, tags, 1.0 });
        GridBagHelper gbhPnl = SelectionEditorPanel.newHelper(this);
        gbhPnl.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, LookAt.PROP_TAGS), tagsPanel, 1.0 });
        gbhPnl.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, LookAt.PROP_DIST_PREF), distPrefCombo, 1.0 });

        // The combo connections are added after layout; only the tag connection is registered
        // before the rows are built.
        addConnection(new SelectionEditorPanel$ComboPropConn<LookAt.TagLogic>(new CompElementActions.DefProp<LookAt.TagLogic>(
                LookAt.PROP_TAG_LOGIC), tagLogicCombo));
        addConnection(new SelectionEditorPanel$ComboPropConn<LookAt.DistancePref>(new CompElementActions.DefProp<LookAt.DistancePref>(
                LookAt.PROP_DIST_PREF), distPrefCombo));
    }
}
