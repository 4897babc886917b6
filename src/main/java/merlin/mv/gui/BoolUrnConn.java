/*
 * Binds a Yes/No combo box to an urn-valued property of the selected elements. A change in the
 * combo calls onControlChanged. setProp wraps the chosen item in a new Urn and writes it through
 * setPropRecursive under the undo text given at construction. initFromProp loads the combo from
 * the selection's current value.
 */
package merlin.mv.gui;

import static merlin.mv.gui.SelectionEditorPanel.setPropRecursive;

import java.util.Collection;
import java.util.Random;

import merlin.MerlinApp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.ICompElement;
import merlin.mv.gui.SelectionEditorPanel$ASinglePropConnection;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

@SuppressWarnings("unchecked")
class BoolUrnConn extends SelectionEditorPanel$ASinglePropConnection<guiComboBox<Boolean>>
{
    /**
     * Undo text sent with every write, so one class can serve several Boolean properties with
     * their own labels.
     */
    private final String m_undoDesc;
    
    public BoolUrnConn(Object p, guiComboBox<Boolean> control, String undoDesc)
    {
        super(p, control);
        m_undoDesc = undoDesc;
        
        control.addActionListener(ev->onControlChanged());
    }

    @Override
    public void setProp(Object p, Collection<? extends ICompElement> objs, guiComboBox<Boolean> control)
    {
        Urn<Boolean> urn = new Urn<Boolean>((Boolean)control.getSelectedItem());
        
        setPropRecursive(m_undoDesc, (IObjectProp<ICompElement, Urn<?>>)p, objs, urn);
    }

    @Override
    public void initFromProp(Object p, Collection<? extends ICompElement> objs, guiComboBox<Boolean> control)
    {
        Object v = ((IObjectProp<ICompElement, ?>)p).get(MerlinApp.getApp().getData(), objs);
        // Sentinels are compared by identity. A mixed or unsupported selection clears the combo,
        // and an urn is sampled with a fresh Random. Any other value leaves the combo as it was.
        if(v == ICompElement.NON_UNIFORM || v == ICompElement.NOT_SUPPORTED)
            control.setSelectedItem(null);
        else if(v instanceof IUrn<?>)
            control.setSelectedItem(((IUrn<Boolean>)v).getValue(new Random()));
        // Cleared after loading, so the loaded value counts as the stored state and not as an
        // edit.
        control.setModified(false);
    }
}
