// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.util.function.Function;

import thunderheadeng.gui.Mediator;

/**
 * Edits a value of one type with an editor of another type, converting both ways.
 *
 * @param <T> the type of the edited value
 * @param <S> the type of the inner editor's value
 */
public class MappedValEditor<T, S> extends AValEditor<T> {
   private static final long serialVersionUID = 1L;

   private final IValEditor<S> d_inner;
   private final Function<S, T> d_toOuter;
   private final Function<T, S> d_toInner;

   public MappedValEditor(Class<?> type, IValEditor<S> inner, Function<S, T> toOuter, Function<T, S> toInner) {
      super(type);
      d_inner = inner;
      d_toOuter = toOuter;
      d_toInner = toInner;
      setLayout(new BorderLayout());
      add(inner.getComponent(), BorderLayout.CENTER);
      inner.addValueListener(e -> {
         if (inner.isLive())
            updateValue();
         else
            fireNonLiveValueEdited();
      });
   }

   public IValEditor<S> getInnerEditor() {
      return d_inner;
   }

   @Override
   protected void loadValue(T value) {
      d_inner.setValue(d_toInner.apply(value));
   }

   @Override
   protected T saveValue(Mediator domain) {
      return d_toOuter.apply(domain == null ? d_inner.getValue() : d_inner.commit(domain));
   }

   @Override
   public boolean isLive() {
      return d_inner.isLive();
   }

   @Override
   public String formatNonLiveValue() {
      return d_inner.formatNonLiveValue();
   }

   @Override
   public boolean validateData(boolean showErrors, boolean other) {
      final javax.swing.JComponent c = d_inner.getComponent();
      if (c instanceof thunderheadeng.gui.Validateable)
         return ((thunderheadeng.gui.Validateable)c).validateData(showErrors, other);
      return super.validateData(showErrors, other);
   }
}
