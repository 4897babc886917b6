package merlin.mv.gui;

import java.util.Collection;

import merlin.data.ICompElement;

import thunderheadeng.util.IEventObserver;

/**
 * Connection among components and editor panel for specific sets of compatible components.<br>
 * Each implementation should be able to get properties from an initial set of components,
 * put those properties into a control, have its control commit changes
 * to a set (possibly different than the initial set of components).  <br>
 */
public interface SelectionEditorPanel$IPropConnection extends IEventObserver {

    /** bind to the model; the panel will attempt to initialize itself with sel */
    public abstract void bind(Collection<ICompElement> sel);

    /** release connection from model. releases observers */
    public abstract void release();

    /**
     * takes the values in the panel, and commits them to the appropriate components
     * in the model
     */
    public abstract void commit();

}
