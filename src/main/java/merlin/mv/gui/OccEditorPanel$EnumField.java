/*
 * Makes a profile field edited by a combo box of the given enum constants, labelled with txtFunc's
 * text. The connection is a ComboPropConn over translateProp, so a chosen constant is stored as a
 * local value on the agent.
 */
package merlin.mv.gui;

import java.util.function.Function;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;

class OccEditorPanel$EnumField<T extends Enum<T>> extends OccEditorPanel$PropField<T, IUrn<T>, guiComboBox<T>> {
    public OccEditorPanel$EnumField(SelectionEditorPanel$EditorPanel editor, IProfilePropDist<T, IUrn<T>> key,
                                    String title, String desc, T[] vals, Function<T, String> txtFunc) {
        super(editor, key, (fld, live) ->
        {
            CompElementActions.IObjectProp<ICompElement, T> prop = OccEditorPanel.translateProp(key);
            final SelectionEditorPanel$ComboPropConn<T> conn = new SelectionEditorPanel$ComboPropConn<>(prop, fld.comp);
            conn.setLive(live);
            return conn;
        }, guiUtil.newCombo(val -> new Pair<>(txtFunc.apply(val), null), vals), title, desc);
    }
}
