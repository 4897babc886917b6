/*
 * Connects a material button to the material property of the selection. The button is seeded from
 * the property, and each change the button reports is committed through a recursive, undoable set
 * labelled "Set Material".
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MaterialBtn;

import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
 * Connect between materials and our single selected material.
 */
class SelectionEditorPanel$MaterialConn extends SelectionEditorPanel$ASinglePropConnection<MaterialBtn> implements IObserver {

    public SelectionEditorPanel$MaterialConn(MaterialBtn control) {
        super(new SelectionEditorPanel$MaterialProp(), control);
        // Registering as the button's observer routes its change notifications into update, which
        // starts the commit through onControlChanged.
        control.addObserver(this, true);
    }

    @Override
    public void update(IObservable o, Object arg) {
        onControlChanged();
    }

    @Override
    public void setProp(Object p, Collection<? extends ICompElement> sel, MaterialBtn control) {
        Material material = (Material) control.getMaterial();
        SelectionEditorPanel.setPropRecursive(Intl.intl("Set Material"), (CompElementActions.IObjectProp) p, sel, material); //$NON-NLS-1$
    }

    @Override
    public void initFromProp(Object p0, Collection<? extends ICompElement> sel, MaterialBtn control) {
        MerlinData md = MerlinApp.getApp().getData();
        Object value = ((CompElementActions.IObjectProp) p0).get(md, sel);
        // A non-null value that is not a Material, such as the non-uniform marker returned by
        // MaterialProp, puts the button in its multiple state. Null or a single Material is shown
        // directly.
        if (!(value instanceof Material) && value != null) {
            control.setMultiple();
        } else {
            control.setMaterial((Material) value);
        }
        // Clearing the modified flag after seeding keeps the loaded value from counting as a user
        // edit.
        control.setModified(false);
    }
}
