/*
 * Combo connection for choosing a movement group leader, with changes recorded under the "Set
 * Movement Group Leader" label. Its choices are rebuilt on each initialisation from the objects
 * behind the proxies of a single selected occupant group.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;

import thunderheadeng.gui.guiComboBox;

public class SelectionEditorPanel$GroupLeaderPropConn<T extends ICompElement> extends SelectionEditorPanel$ComboPropConn<T> {
    public SelectionEditorPanel$GroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, T> p, guiComboBox<T> control) {
        super(Intl.intl("Set Movement Group Leader"), p, control);
    }
    @Override
    public void initFromProp(Object p, Collection<? extends ICompElement> sel, guiComboBox<T> control) {
        // Items are cleared first. Any selection of zero or several objects, or a non-group
        // object, therefore leaves the combo empty and skips the superclass initialisation.
        control.setItems();
        if (sel.size() != 1) {
            return;
        }
        ICompElement selObj = sel.iterator().next();
        if (!(selObj instanceof OccGroupObj)) {
            return;
        }
        for (Proxy px : ((OccGroupObj)selObj).flatten(Proxy.class)) {
            ICompElement obj = px.getObj();
            // The cast to T is unchecked; each proxy's underlying object is added as is.
            control.add((T) obj);
        }
        // Superclass initialisation runs only after the items have been filled in.
        super.initFromProp(p, sel, control);
    }
}
