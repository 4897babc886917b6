/*
 * Connects the attractor trigger restriction property of the selection to an
 * AttrRestrictionsEditor. Loading reads the value shared by the selected objects into the editor
 * and clears its modified flag. Saving writes the editor's value to every object under the "Set
 * Trigger Restrictions" undo label.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.attractors.Attractor;

class OccEditorPanel$AttrRestrictionConn extends SelectionEditorPanel$ASinglePropConnection<OccEditorPanel$AttrRestrictionsEditor> {
    public OccEditorPanel$AttrRestrictionConn(MerlinData data, CompElementActions.IObjectProp<ICompElement, ObjsFilter<Attractor>> prop,
                                              OccEditorPanel$AttrRestrictionsEditor ctrl) {
        super(prop, ctrl);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, OccEditorPanel$AttrRestrictionsEditor ctrl) {
        @SuppressWarnings("unchecked")
        CompElementActions.IObjectProp<ICompElement, ObjsFilter<Attractor>> tgtProp = (CompElementActions.IObjectProp<ICompElement, ObjsFilter<Attractor>>) prop;
        // ctrl.commit() only returns the filter held by the editor, which may be null.
        SelectionEditorPanel.setPropRecursive(Intl.intl("Set Trigger Restrictions"), tgtProp, objs, ctrl.commit());
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, OccEditorPanel$AttrRestrictionsEditor ctrl) {
        // A result that is not an ObjsFilter, such as a marker for differing values, is passed to
        // the editor as null, which it shows as mixed.
        Object val = ((CompElementActions.IObjectProp<ICompElement, ObjsFilter<Attractor>>) prop).get(MerlinApp.getApp().getData(), objs);
        ctrl.init(val instanceof ObjsFilter ? (ObjsFilter<Attractor>) val : null);
        ctrl.setModified(false);
    }
}
