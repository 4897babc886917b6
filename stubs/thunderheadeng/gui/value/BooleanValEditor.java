// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiCheckBox;

/**
 * A value editor of a boolean, made of a check box.
 */
public class BooleanValEditor extends AValEditor<Boolean> {
   private static final long serialVersionUID = 1L;

   private final guiCheckBox d_cb;

   public BooleanValEditor() {
      this(false);
   }

   public BooleanValEditor(boolean initial) {
      super(Boolean.class);
      d_cb = new guiCheckBox("", initial);
      setLayout(new BorderLayout());
      add(d_cb, BorderLayout.WEST);
      setValue(initial);
      d_cb.addActionListener(e -> updateValue());
   }

   @Override
   protected void loadValue(Boolean value) {
      d_cb.setSelected(value != null && value);
   }

   @Override
   protected Boolean saveValue(Mediator domain) {
      return d_cb.isSelected();
   }

   @Override
   public boolean isLive() {
      return true;
   }

   @Override
   public String formatNonLiveValue() {
      return String.valueOf(d_cb.isSelected());
   }
}
