/*
 * Makes a profile field edited by a combo box with checkStr listed first and uncheckStr second.
 * Its connection maps the agent's Boolean through translateProp and then BoolToStrProp, so the
 * combo reads and writes those strings.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.egress.agents.IProfilePropDist;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.stat.IUrn;

class OccEditorPanel$BooleanField extends OccEditorPanel$PropField<Boolean, IUrn<Boolean>, guiComboBox<String>> {
    public OccEditorPanel$BooleanField(SelectionEditorPanel$EditorPanel editor, IProfilePropDist<Boolean, IUrn<Boolean>> propDist,
                                       String checkStr, String uncheckStr, boolean invert, String title, String tt) {
        super(editor, propDist, (pf, live) ->
        {
            CompElementActions.IObjectProp<ICompElement, Boolean> prop = OccEditorPanel.translateProp(propDist);
            CompElementActions.IObjectProp<ICompElement, String> translated = new OccEditorPanel$BoolToStrProp(prop, checkStr, uncheckStr, invert);
            SelectionEditorPanel$ComboPropConn<String> conn = new SelectionEditorPanel$ComboPropConn<>(translated, pf.comp);
            conn.setLive(live);
            return conn;
        }, new guiComboBox<>(new String[]{checkStr, uncheckStr}), title, tt);
    }
}
