/*
 * Shows a summary of an IVariant value and opens a modal dialog to edit it. Each click builds a
 * fresh panel from the IVariantEditor and loads the current value into it. When the dialog returns
 * 1 with modifications, the panel is saved. A non-null result that differs replaces the value,
 * fires a VALUE property change and refreshes the text. setValue changes the value and text
 * without firing.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.util.Objects;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.value.IVariant;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class VariantButton<T> extends HTMLBtn {
  private static final long serialVersionUID = 1L;
  
  private final IVariantEditor<T> d_varEditor;
  private final String d_propDesc;
  
  private IVariant<T> d_currVal;
  
  public static final String VALUE = "value";
  
  public VariantButton(String propDesc, IVariantEditor<T> varEditor) {
    // The text starts empty and is set by sync below, which shows the varies text because no value
    // exists yet.
    super("");
    
    d_varEditor = varEditor;
    d_propDesc = propDesc;
    
    sync();
    
    addActionListener(e->{
      guiPanel editorPanel = d_varEditor.getEditorPanel(UnitSystem.getType(1,true));
      d_varEditor.load(editorPanel, d_currVal);
      guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), 
          String.format(Intl.intl("Edit %s"),propDesc), 9);
      guiPanel dlgPane = dlg.getDialogPane();
      dlgPane.setLayout(new BorderLayout());
      dlgPane.add(editorPanel,BorderLayout.CENTER);
      
      if(dlg.doModal()==1 && dlg.isModified()) {
        IVariant<T> val = d_varEditor.save(editorPanel);
        // A null or equal result changes nothing and fires no event.
        if(val!=null && !Objects.equals(d_currVal, val)) {
          IVariant<T> oldVal = d_currVal;
          d_currVal = val;
          // Listeners are notified before the text is refreshed.
          firePropertyChange(VALUE, oldVal, val);
          sync();
        }
      }
    });
  }
  
  public String getPropDescription() { return d_propDesc; }
  /**
   * Fires no property change, unlike edits made through the dialog.
   */
  public void setValue(IVariant<T> val) {
    d_currVal = val;
    sync();
  }
  public IVariant<T> getValue() { return d_currVal; }
  
  private void sync() {
    // A null value means the value varies; its angle brackets are written as HTML entities.
    if(d_currVal!=null)
      setText(d_varEditor.describe(d_currVal));
    else
      setText("&lt;"+Intl.intl("varies")+"&gt;");
  }
}
