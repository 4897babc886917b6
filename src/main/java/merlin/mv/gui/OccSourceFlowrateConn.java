/*
 * Ties the flow-rate editor to OccSourceObj.PROP_FLOW_RATE for the selected elements. Value events
 * from the editor call onControlChanged. setProp writes a non-null IFunction1d through
 * setPropRecursive with an undo entry. initFromProp shows the selection's current function, or
 * nothing when values differ or are unsupported.
 */
package merlin.mv.gui;

import static merlin.mv.gui.SelectionEditorPanel.setPropRecursive;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.ICompElement;
import merlin.data.OccSourceObj;
import merlin.data.value.IFunction1d;
import merlin.gui.value.MultiValEditor;
import merlin.mv.gui.SelectionEditorPanel$ASinglePropConnection;

/** Connection between OccSource flowrate and the appropriate controls. */
@SuppressWarnings("unchecked")
class OccSourceFlowrateConn extends SelectionEditorPanel$ASinglePropConnection<MultiValEditor<IFunction1d>>
{
    public OccSourceFlowrateConn(MultiValEditor<IFunction1d> control)
    {
        // The property is fixed here, so callers pass only the editor.
        super(new DefProp<>(OccSourceObj.PROP_FLOW_RATE), control);
        
        control.addValueListener(ev->onControlChanged());
    }

    @Override
    public void setProp(Object p, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> control)
    {
        IFunction1d v = (IFunction1d)control.getValue();
        // A null value writes nothing, so an editor left empty by initFromProp for a mixed
        // selection does not overwrite the sources.
        if(v==null) return;
        
        setPropRecursive(Intl.intl("Set Occ Source Flowrate"), (IObjectProp<ICompElement, IFunction1d>)p, objs, v);
    }

    @Override
    public void initFromProp(Object p, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> control)
    {
        Object v = ((IObjectProp<ICompElement, ?>)p).get(MerlinApp.getApp().getData(), objs);
        // A value of any other type leaves the editor unchanged.
        if(v instanceof IFunction1d)
            control.setValue((IFunction1d)v);
        else if(v == ICompElement.NON_UNIFORM || v == ICompElement.NOT_SUPPORTED)
            control.setValue(null);
        control.setModified(false);
    }
}
