// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiFormattedFld;

/**
 * A value editor made of one value field; the value changes when an entry is committed.
 */
public class ValueFieldEditor<T> extends AValEditor<T> {
   private static final long serialVersionUID = 1L;

   private final guiFormattedFld<T> d_field;

   public ValueFieldEditor(Class<?> type, guiFormattedFld<T> field) {
      super(type);
      d_field = field;
      setLayout(new BorderLayout());
      add(field, BorderLayout.CENTER);
      field.addValueCommitListener(e -> updateValue());
   }

   public guiFormattedFld<T> getField() {
      return d_field;
   }

   @Override
   protected void loadValue(T value) {
      d_field.setValue(value);
   }

   @Override
   protected T saveValue(Mediator domain) {
      return d_field.getValue();
   }

   @Override
   public boolean isLive() {
      return true;
   }

   @Override
   public String formatNonLiveValue() {
      return d_field.getText();
   }

   @Override
   public boolean validateData(boolean showErrors, boolean other) {
      return d_field.validateData(showErrors, other);
   }

   @Override
   public void add(GridBagHelper helper) {
      helper.add(this, 1.0);
   }
}
