/*
 * Text connection for names that commits through the rename action rather than a plain property
 * set.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.actions.RenameAction;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.gui.guiTextField;

/**
 * For setting names which makes sure that the name does not overlap an existing name
 */
public class SelectionEditorPanel$NamePropConnection extends SelectionEditorPanel$TextPropConnection {

    public SelectionEditorPanel$NamePropConnection(guiTextField control, Object prop) {
        super(prop, control);
    }
    public SelectionEditorPanel$NamePropConnection(guiTextField control) {
        super(NamedMerlinObj.NAME, control);
    }

    @Override
    public void setProp(Object p, Collection<? extends ICompElement> sel, Object newNm) {
        // When rename returns false, the field is reloaded from the property, so it shows the name
        // still in the model instead of the rejected text.
        if (!RenameAction.rename(MerlinApp.getApp().getData(), null, sel, (String) newNm)) {
            initFromProp(p, sel, getControl());
        }
    }
}
