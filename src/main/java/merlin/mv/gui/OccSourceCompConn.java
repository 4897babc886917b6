/*
 * Connects a CompPanel to the component property of the selected occupant sources. A commit in the
 * panel's chooser calls onControlChanged. setProp writes the chosen component to every selected
 * element with one undo entry. initFromProp loads the shared value and disables the panel when any
 * region source is selected.
 */
package merlin.mv.gui;

import static merlin.mv.gui.SelectionEditorPanel.setPropRecursive;

import java.util.Collection;
import java.util.Objects;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.ICompElement;
import merlin.data.OccSourceObj;
import merlin.data.OccSourceObj.OccSourceType;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.gui.SelectionEditorPanel$ASinglePropConnection;

import thunderheadeng.util.PropValue;

@SuppressWarnings("unchecked")
class OccSourceCompConn extends SelectionEditorPanel$ASinglePropConnection<CompPanel>
{
    public OccSourceCompConn(Object p, CompPanel control)
    {
        super(p, control);
        
        // Edits are reported when the inner chooser commits a choice.
        control.componentChooser.addCommitAction(()->onControlChanged());
    }

    @Override
    public void setProp(Object p, Collection<? extends ICompElement> objs, CompPanel control)
    {
        IEgressComp v = control.getValue();
        setPropRecursive(Intl.intl("Set Occupant Source Component"), (IObjectProp<ICompElement, IEgressComp>)p, objs, v);
    }

    @Override
    public void initFromProp(Object p, Collection<? extends ICompElement> objs, CompPanel control)
    {
        Object rawVal = ((IObjectProp<ICompElement, ?>)p).get(MerlinApp.getApp().getData(), objs);
        PropValue<IEgressComp> v;
        // A mixed selection becomes a non-uniform PropValue. Any other raw value is cast and
        // wrapped as a single component.
        if(Objects.equals(rawVal, ICompElement.NON_UNIFORM)) v = PropValue.nonUniform();
        else v = PropValue.of((IEgressComp)rawVal);
        
        // region sources don't allow choosing a component
        boolean enabled = true;
        // One REGION source disables the whole panel. For example, selecting a REGION source
        // together with another source leaves it disabled. Elements that are not OccSourceObj are
        // skipped.
        for(ICompElement obj : objs)
        {
            if(obj instanceof OccSourceObj)
            {
                OccSourceObj occSource = (OccSourceObj)obj;
                if(occSource.getType().equals(OccSourceType.REGION))
                {
                    enabled = false;
                    break;
                }
            }
        }
        control.setValue(v);
        control.setEnabled(enabled);
        control.setModified(false);
    }
}
