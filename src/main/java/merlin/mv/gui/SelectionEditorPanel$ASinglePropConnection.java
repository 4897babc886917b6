/*
 * Implements the two abstract steps of a connection by delegating to property-based versions.
 * forceCommit writes the control's value for the stored key to the bound objects and then clears
 * the modified flag. initFromProp loads the control from that key under the update lock.
 */
package merlin.mv.gui;

import java.util.Collection;

import javax.swing.JComponent;

import merlin.data.ICompElement;

/**
 * Connection of one property (a key, or a CompElementActions.IObjectProp) to one control. The
 * subclass reads the property into the control and writes the control to the property.
 */
public abstract class SelectionEditorPanel$ASinglePropConnection<CompT extends JComponent> extends SelectionEditorPanel$APropConnection<CompT> {
    /**
     * Passed unchanged as the first argument of setProp and initFromProp.
     */
    protected final Object d_propKey;

    public SelectionEditorPanel$ASinglePropConnection(Object prop, CompT comp) {
        this(prop, comp, false);
    }

    public SelectionEditorPanel$ASinglePropConnection(Object prop, CompT comp, boolean autoListen) {
        super(comp, autoListen);
        d_propKey = prop;
    }

    public Object getProp() {
        return d_propKey;
    }

    /** Writes the value in the control to the property of the objects. */
    public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, CompT control);

    /** Shows the property of the objects in the control. */
    public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompT control);

    @Override
    protected void forceCommit() {
        setProp(d_propKey, getObjs(), d_control);
        // The flag is cleared after the write, so update reloads this control again on later model
        // changes.
        setModified(d_control, false);
    }

    @Override
    public void initFromProp() {
        // Control events fired while loading find the lock held and are not taken as edits. When
        // called from update the lock is already held, and this runs directly.
        runWhileLocked(() -> initFromProp(d_propKey, getObjs(), d_control));
    }
}
