/*
 * Binds a ShapeEditor to the occupant shape property and keeps its own modified flag. On each
 * value change in the editor the connection marks itself modified, reports the change through
 * onControlChanged, and then reloads the editor from the property with initFromProp(). Loading
 * sets the shared shape, or null for differing, unsupported or unknown values, and clears the
 * flag.
 */
package merlin.mv.gui;

import java.util.Collection;

import javax.swing.JComponent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.agents.ShapeEditor;

import thunderheadeng.gui.HTMLBtn;

public class OccEditorPanel$ShapePropConn extends SelectionEditorPanel$ASinglePropConnection<ShapeEditor> {
    private boolean d_modified;
    private ShapeEditor d_shapeEditor;

    @SuppressWarnings("unchecked")
    public OccEditorPanel$ShapePropConn(ShapeEditor ctrl) {
        super(OccEditorPanel.translateProp(OccProfile.PROP_SHAPE), ctrl);
        d_shapeEditor = ctrl;
        d_shapeEditor.addValueListener(e ->
        {
            d_modified = true;
            onControlChanged();
            // Reloading after the change report makes the editor show what the property now holds.
            initFromProp();
        });
        d_modified = false;
    }

    protected boolean isModified(HTMLBtn editor) {
        return d_modified;
    }

    protected void setModified(HTMLBtn editor, boolean m) {
        d_modified = m;
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, ShapeEditor ctrl) {
        @SuppressWarnings("unchecked")
        CompElementActions.IObjectProp<ICompElement, OccProfile.OccShape> tgtProp = (CompElementActions.IObjectProp<ICompElement, OccProfile.OccShape>) prop;
        // Reads from the stored editor, which is the same ShapeEditor passed to the constructor.
        OccProfile.OccShape shape = d_shapeEditor.getValue();
        SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Shape"), tgtProp, objs, shape);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ShapeEditor ctrl) {
        Object val = ((CompElementActions.IObjectProp<ICompElement, OccProfile.OccShape>) prop).get(MerlinApp.getApp().getData(), objs);
        // Differing values and properties the selection does not support both clear the editor.
        if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED) {
            ctrl.setValue(null);
        } else if (val instanceof OccProfile.OccShape) {
            ctrl.setValue((OccProfile.OccShape) val);
        } else {
            ctrl.setValue(null);
        }
        setModified(ctrl, false);
    }
}
