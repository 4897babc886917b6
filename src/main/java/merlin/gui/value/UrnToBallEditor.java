/*
 * Lets an editor for a single value T act as an editor for IUrn<T>. Reading wraps the inner value
 * in a new Urn, and writing reduces an urn to its dominant ball through UrnUtil. Display, layout
 * and listener calls pass straight to the wrapped editor, so listeners see the inner value's
 * events, not urn-level ones.
 */
package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

public class UrnToBallEditor<T> implements IValEditor<IUrn<T>> {
  private final IValEditor<T> d_editor;
  
  public UrnToBallEditor(IValEditor<T> editor) {
    d_editor = editor;
  }
  
  @Override
  public Class<IUrn<T>> getType() {
    // A generic class literal cannot be written, so the raw IUrn class is cast.
    return (Class) IUrn.class;
  }
  
  @Override public IUrn<T> getValue() {
    // An empty inner editor yields a null urn; otherwise every call builds a fresh single-value
    // Urn.
    return d_editor.getValue()==null ? null : new Urn<>(d_editor.getValue());
  }
  
  @Override public void setValue(IUrn<T> universe) {
    // A null urn clears the inner editor; any other urn is reduced to its dominant ball, so the
    // urn's other contents are not kept.
    d_editor.setValue(universe==null ? null : UrnUtil.getDominant(universe));
  }
  
  @Override public boolean isLive() {
    return d_editor.isLive();
  }
  
  @Override public String formatNonLiveValue() {
    return d_editor.formatNonLiveValue();
  }
  
  @Override public <DomainT extends Mediator> IUrn<T> commit(DomainT data) {
    // The inner commit's result is discarded and the urn is rebuilt from the inner editor's value.
    d_editor.commit(data);
    return getValue();
  }
  
  @Override public JComponent getComponent() {
    return d_editor.getComponent();
  }
  
  @Override public void add(GridBagHelper h) {
    d_editor.add(h);
  }
  
  @Override public void addListener(String propName, PropertyChangeListener listener) {
    d_editor.addListener(propName, listener);
  }
  @Override public void removeListener(String propName, PropertyChangeListener listener) {
    d_editor.removeListener(propName, listener);
  }
  @Override public PropertyChangeListener[] getListeners(String propName) {
    return d_editor.getListeners(propName);
  }
}
