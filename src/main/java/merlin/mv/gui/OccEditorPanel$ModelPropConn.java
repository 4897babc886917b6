/*
 * Binds an AvatarEditor to the occupant 3D model property. Loading wraps a single shared model, or
 * null, in a one-element urn; any other result becomes a non-uniform value. Saving writes only a
 * uniform choice, taking its single avatar and setting it on the selection under the "Edit Model"
 * undo label.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.AvatarEditor;

import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

class OccEditorPanel$ModelPropConn<ObjT> extends SelectionEditorPanel$ASinglePropConnection<AvatarEditor> {
    public OccEditorPanel$ModelPropConn(AvatarEditor avatar) {
        super(OccEditorPanel.translateProp(OccProfile.PROP_OCCMODEL),
                avatar);
        // Each value change in the editor is reported to the connection at once.
        avatar.addValueListener(e -> onControlChanged());
    }


    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor editor) {
        Property uModels = (Property) editor.getValue();
        if (!uModels.isUniform()) {
            // A non-uniform editor value writes nothing, so the objects keep their differing
            // models.
            return;
        }
        List<IAvatar> aModels = new ArrayList<>();
        @SuppressWarnings("unchecked")
        IUrn<IAvatar> urn = (IUrn<IAvatar>) uModels.get();
        // For a uniform value the urn's unique entries hold one avatar, which is taken below.
        urn.getUnique(aModels);
        assert !aModels.isEmpty();
        IAvatar aModel = aModels.get(0);    //all models are the same, so just take the first one.
        SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Model"), (CompElementActions.IObjectProp<ICompElement, IAvatar>) prop, objs, aModel);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor editor) {
        // A null result is not treated as mixed: it falls into the urn branch and becomes an urn
        // holding null.
        Object model = ((CompElementActions.IObjectProp<ICompElement, IAvatar>) prop).get(MerlinApp.getApp().getData(), objs);
        //if not a single occupant with a model selected, create a non-uniform value.
        editor.setValue(!(model instanceof IAvatar) && model != null ?
                Property.nonUniform() :
                Property.of(new Urn<>((IAvatar) model)));
        editor.setModified(false);
    }
}
