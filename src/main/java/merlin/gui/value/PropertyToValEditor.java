/*
 * Adapts an editor of Property<T> to IValEditor<T>. Liveness, formatting, layout, the component
 * and listeners all pass straight to the wrapped editor. Reads unwrap with orElse(null), and
 * writes wrap with Property.ofNullable, so null on this side corresponds to an empty Property.
 */
package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Property;

/** Class used to convert between a property and a value editor. */
public class PropertyToValEditor<T> implements IValEditor<T> {
    /**
     * Returned by getType, because the wrapped editor's own type is Property rather than T.
     */
    private final Class<T> d_type;
    private final IValEditor<Property<T>> d_editor;

    /**
     * Initializes a new instance of the {@link PropertyToValEditor} class.
     *
     * @param type The contained type of {@code editor}.
     * @param editor The editor containing the actual value.
     */
    public PropertyToValEditor(final Class<T> type, final IValEditor<Property<T>> editor) {
        d_type = type;
        d_editor = editor;
    }

    @Override
    public boolean isLive() {
        return d_editor.isLive();
    }

    @Override
    public String formatNonLiveValue() {
        return d_editor.formatNonLiveValue();
    }

    @Override
    public <DomainT extends Mediator> T commit(final DomainT domain) {
        // The wrapped editor's commit result is dropped; the value is read back through getValue
        // so that it comes out unwrapped.
        d_editor.commit(domain);
        return getValue();
    }

    @Override
    public Class<T> getType() {
        return d_type;
    }

    @Override
    public T getValue() {
        // An empty Property reads as null.
        return d_editor.getValue().orElse(null);
    }

    @Override
    public void setValue(final T val) {
        // Null is wrapped as an empty Property rather than being passed through.
        d_editor.setValue(Property.ofNullable(val));
    }

    @Override
    public JComponent getComponent() {
        return d_editor.getComponent();
    }

    @Override
    public void add(final GridBagHelper gbh) {
        d_editor.add(gbh);
    }

    @Override
    public void addListener(final String pName, final PropertyChangeListener listener) {
        // Listeners are registered on the wrapped editor itself, so getListeners and
        // removeListener work on that same registry.
        d_editor.addListener(pName, listener);
    }

    @Override
    public void removeListener(final String pName, final PropertyChangeListener listener) {
        d_editor.removeListener(pName, listener);
    }

    @Override
    public PropertyChangeListener[] getListeners(final String pName) {
        return d_editor.getListeners(pName);
    }
}
