/*
 * Connects a multi-state checkbox to the enabled flag of the bound elements. A click runs the
 * enable or disable UI hook later on the event thread and then queues a refresh, while bind and
 * change events call initFromProp to show the current value. commit is empty, so changes go only
 * through the hooks.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Collections;

import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.EnableAction;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.Events;

class SelectionEditorPanel$EnabledPropConnection implements SelectionEditorPanel$IPropConnection {

    private final guiMultiStateCheckBox d_control;
    /**
     * Starts empty so initFromProp does nothing until bind supplies objects.
     */
    private Collection<ICompElement> d_objs = Collections.emptyList();
    private final CompElementActions.DefProp<Boolean> d_prop = new CompElementActions.DefProp<Boolean>(MerlinData.ENABLED);

    public SelectionEditorPanel$EnabledPropConnection(guiMultiStateCheckBox control) {
        d_control = control;
        
        control.addActionListener(e -> {
            // The hook is deferred to a later event-dispatch pass, after the click's own handling
            // has finished.
            SwingUtilities.invokeLater(() -> {
                if (control.isSelected()) {
                    EnableAction.UI_ENABLE_HOOK.run(control);
                } else {
                    EnableAction.UI_DISABLE_HOOK.run(control);
                }
                // A second deferral reloads the checkbox from the data after the hook, replacing
                // the clicked state with whatever the elements now hold.
                SwingUtilities.invokeLater(() -> initFromProp());
            });
        });
    }

    /* (non-Javadoc)
     * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#commit()
     */
    @Override
    public void commit() {
        
    }

    /* (non-Javadoc)
     * @see thunderheadeng.util.Events.IObserver#update(thunderheadeng.util.Events)
     */
    @Override
    public void update(Events evt) {
        initFromProp();
    }

    /* (non-Javadoc)
     * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#bind(java.util.Collection)
     */
    @Override
    public void bind(Collection<ICompElement> objs) {
        d_objs = objs;
        initFromProp();
    }

    /* (non-Javadoc)
     * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#release()
     */
    @Override
    public void release() {
        // With the objects cleared, later updates and refreshes leave the control unchanged.
        d_objs = Collections.emptyList();
    }

    // shows the enabled state of the bound objects, or the mixed state if they differ
    private void initFromProp() {
        if (d_objs.isEmpty()) return;
        
        Object enabled = d_prop.get(MerlinApp.getAppData(), d_objs);
        if (enabled instanceof Boolean) {
            d_control.setSelected(
                ((Boolean)enabled).booleanValue());
        } else {
            d_control.setState(2);
        }
    }

}
