/*
 * Connects the component restriction property of the selection to a CompRestrictionsEditor.
 * Loading sets the editor to the shared restriction, or null when the value is not a restriction
 * object, and clears its modified flag. Saving writes the editor's value to every selected object
 * under the "Set Component Restrictions" undo label.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile$CompRestrictions;
import merlin.gui.agents.CompRestrictionsEditor;

class OccEditorPanel$CompRestrictionConn extends SelectionEditorPanel$ASinglePropConnection<CompRestrictionsEditor> {
    public OccEditorPanel$CompRestrictionConn(MerlinData data, CompElementActions.IObjectProp<ICompElement, OccProfile$CompRestrictions> rest,
                                              CompRestrictionsEditor ctrl) {
        super(rest, ctrl);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor ctrl) {
        @SuppressWarnings("unchecked")
        CompElementActions.IObjectProp<ICompElement, OccProfile$CompRestrictions> tgtProp = (CompElementActions.IObjectProp<ICompElement, OccProfile$CompRestrictions>) prop;
        SelectionEditorPanel.setPropRecursive(Intl.intl("Set Component Restrictions"), tgtProp, objs, ctrl.getValue());
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor ctrl) {
        Object val = ((CompElementActions.IObjectProp<ICompElement, OccProfile$CompRestrictions>) prop).get(MerlinApp.getApp().getData(), objs);
        ctrl.setValue(val instanceof OccProfile$CompRestrictions ? (OccProfile$CompRestrictions) val : null);
        ctrl.setModified(false);
    }
}
