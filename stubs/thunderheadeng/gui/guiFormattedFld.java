// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.ParseException;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.IValueFormat;

/**
 * A text field that edits a typed value through an {@link AFormat}. The text is parsed and
 * checked (null allowed or not, a filter) when it is committed (Enter, focus lost or
 * {@link #validateData(boolean, boolean)}); a text that does not pass is refused.
 */
public class guiFormattedFld<T> extends guiField implements Validateable, Modifiable {
   private static final long serialVersionUID = 1L;

   /** Property of the listeners told of every value change. */
   public static final String VAL_CHANGE = "value";
   /** Property of the listeners told when the user commits an entry. */
   public static final String VAL_COMMIT = "valueCommit";

   /** Places the caret of a field after a formatter installed its text. */
   @FunctionalInterface
   public interface ICursorPosition {
      void place(javax.swing.text.JTextComponent field, int prevPos, int newPos);
   }

   /**
    * Converts between text and value with an {@link AFormat}, and refuses values that are null
    * when null is not allowed or that fail the filter.
    */
   public static class Formatter<T> extends JFormattedTextField.AbstractFormatter {
      private static final long serialVersionUID = 1L;

      private final AFormat<T> d_format;
      private boolean d_nullAllowed;
      private Predicate<? super T> d_filter = null;
      private ICursorPosition d_cursorPos = null;

      public Formatter(AFormat<T> format) {
         this(format, false);
      }

      public Formatter(AFormat<T> format, boolean nullAllowed) {
         d_format = format;
         d_nullAllowed = nullAllowed;
      }

      public AFormat<T> getFormat() {
         return d_format;
      }

      /** Called after this formatter put its text into a field, to place the caret. */
      public void setCursorInstallPosition(ICursorPosition callback) {
         d_cursorPos = callback;
      }

      @Override
      public void install(JFormattedTextField ftf) {
         final int prev = ftf == null ? 0 : ftf.getCaretPosition();
         super.install(ftf);
         if (ftf != null && d_cursorPos != null)
            d_cursorPos.place(ftf, prev, ftf.getCaretPosition());
      }

      public void setNullAllowed(boolean nullAllowed) {
         d_nullAllowed = nullAllowed;
      }

      public boolean isNullAllowed() {
         return d_nullAllowed;
      }

      public void setFilter(Predicate<? super T> filter) {
         d_filter = filter;
      }

      public Predicate<? super T> getFilter() {
         return d_filter;
      }

      /** Throws when the value may not be entered. */
      public void validateValue(T v) throws ParseException {
         if (v == null) {
            if (!d_nullAllowed)
               throw new ParseException("A value is required", 0);
            return;
         }
         if (d_filter != null && !d_filter.test(v))
            throw new ParseException(String.valueOf(d_filter), 0);
      }

      @Override
      public Object stringToValue(String text) throws ParseException {
         final T v;
         if ((text == null || text.trim().isEmpty()) && d_nullAllowed && !d_format.hasAliasedValues())
            v = null;
         else {
            T p;
            try {
               p = d_format.parseValue(text);
            } catch (ParseException e) {
               if (d_nullAllowed && (text == null || text.trim().isEmpty()))
                  p = null;
               else
                  throw e;
            }
            v = p;
         }
         validateValue(v);
         return v;
      }

      @Override
      public String valueToString(Object value) {
         try {
            return d_format.formatValue(value);
         } catch (NullPointerException e) {
            return "";
         }
      }
   }

   private boolean d_modified = false;
   private boolean d_accurate = false;
   private boolean d_focusOnFail = true;
   private Predicate<? super T> d_filter = null;
   private final PropertyChangeSupport d_commitSupport = new PropertyChangeSupport(this);

   public guiFormattedFld() {
      super();
      init();
   }

   public guiFormattedFld(AbstractFormatterFactory factory, Object value) {
      super(factory, value);
      init();
   }

   public guiFormattedFld(AFormat<T> format, T value) {
      this(format, value, false);
   }

   public guiFormattedFld(AFormat<T> format, T value, boolean nullAllowed) {
      super(new DefaultFormatterFactory(new Formatter<>(format, nullAllowed)), value);
      init();
   }

   private void init() {
      setFocusLostBehavior(COMMIT_OR_REVERT);
      getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            showValidity();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            showValidity();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
         }
      });
   }

   /** With accurate validation the text turns red while it does not parse to a valid value. */
   public void setAccurateValidate(boolean accurate) {
      d_accurate = accurate;
      showValidity();
   }

   private void showValidity() {
      if (!d_accurate)
         return;
      final AbstractFormatter f = getFormatter();
      boolean ok = true;
      if (f != null) {
         try {
            checkFilter(f.stringToValue(getText()));
         } catch (ParseException e) {
            ok = false;
         }
      }
      setForeground(ok ? UIManager.getColor("TextField.foreground") : Color.RED);
   }

   @SuppressWarnings("unchecked")
   private void checkFilter(Object v) throws ParseException {
      if (v != null && d_filter != null && !d_filter.test((T)v))
         throw new ParseException(String.valueOf(d_filter), 0);
   }

   @SuppressWarnings("unchecked")
   @Override
   public T getValue() {
      return (T)super.getValue();
   }

   /** Sets the value with its type checked by the compiler. */
   public void setTypedValue(T value) {
      setValue(value);
   }

   /** The format of the current formatter, or null when it is not a {@link Formatter}. */
   @SuppressWarnings("unchecked")
   public AFormat<T> getFormat() {
      AbstractFormatter f = getFormatter();
      if (f == null && getFormatterFactory() != null)
         f = getFormatterFactory().getFormatter(this);
      return f instanceof Formatter ? ((Formatter<T>)f).getFormat() : null;
   }

   public Optional<IValueFormat<? super T>> getValueFormat() {
      return Optional.ofNullable(getFormat());
   }

   /** Formatters of the factory: default, display, edit and null. */
   @SuppressWarnings("unchecked")
   private Formatter<T>[] formatters() {
      final java.util.List<Formatter<T>> l = new java.util.ArrayList<>();
      final AbstractFormatterFactory ff = getFormatterFactory();
      if (ff instanceof DefaultFormatterFactory) {
         final DefaultFormatterFactory d = (DefaultFormatterFactory)ff;
         for (AbstractFormatter f : new AbstractFormatter[] { d.getDefaultFormatter(), d.getDisplayFormatter(),
                                                              d.getEditFormatter(), d.getNullFormatter() })
            if (f instanceof Formatter && !l.contains(f))
               l.add((Formatter<T>)f);
      } else if (getFormatter() instanceof Formatter) {
         l.add((Formatter<T>)getFormatter());
      }
      return l.toArray(new Formatter[0]);
   }

   /** Only values passing the filter can be entered; null lifts the restriction. */
   public void setFilter(Predicate<? super T> filter) {
      d_filter = filter;
      for (Formatter<T> f : formatters())
         f.setFilter(filter);
   }

   @SuppressWarnings("unchecked")
   public Predicate<T> getFilter() {
      return (Predicate<T>)d_filter;
   }

   public void setNullAllowed(boolean nullAllowed) {
      for (Formatter<T> f : formatters())
         f.setNullAllowed(nullAllowed);
   }

   /** Whether an empty entry is accepted (as a null value). */
   public void setEmptyAllowed(boolean emptyAllowed) {
      setNullAllowed(emptyAllowed);
   }

   /**
    * Shows a value as alias texts: the first is the text shown for it, and every one of them is
    * read as the value.
    */
   public void aliasValue(T value, String... aliases) {
      final AFormat<T> f = getFormat();
      if (f != null) {
         f.alias(value, aliases);
         setValue(getValue());
      }
   }

   /** Lets a value be entered as the given text (and shown as it). */
   public void addSpecialValue(String text, T value) {
      aliasValue(value, text);
   }

   /** Removes a text added by {@link #addSpecialValue(String, Object)}. */
   public void removeSpecialValue(String text) {
      final AFormat<T> f = getFormat();
      if (f != null)
         f.removeAliasText(text);
   }

   /** Commits the text; when the value changed, commit listeners are told the old and new value. */
   @Override
   public void commitEdit() throws ParseException {
      final Object old = super.getValue();
      final AbstractFormatter f = getFormatter();
      if (f != null)
         checkFilter(f.stringToValue(getText()));
      super.commitEdit();
      final Object now = super.getValue();
      if (java.util.Objects.equals(old, now))
         return;
      d_modified = true;
      d_commitSupport.firePropertyChange(new PropertyChangeEvent(this, VAL_COMMIT, old, now));
   }

   public void addValueChangeListener(PropertyChangeListener l) {
      addPropertyChangeListener(VAL_CHANGE, l);
   }

   public void removeValueChangeListener(PropertyChangeListener l) {
      removePropertyChangeListener(VAL_CHANGE, l);
   }

   public void addValueCommitListener(PropertyChangeListener l) {
      d_commitSupport.addPropertyChangeListener(l);
   }

   public void removeValueCommitListener(PropertyChangeListener l) {
      d_commitSupport.removePropertyChangeListener(l);
   }

   public PropertyChangeListener[] getValueCommitListeners() {
      return d_commitSupport.getPropertyChangeListeners();
   }

   public PropertyChangeListener[] getValueChangeListeners() {
      return getPropertyChangeListeners(VAL_CHANGE);
   }

   /** Adds a listener for {@link #VAL_CHANGE} or {@link #VAL_COMMIT}. */
   public void addValueListener(String property, PropertyChangeListener l) {
      if (VAL_COMMIT.equals(property))
         addValueCommitListener(l);
      else
         addPropertyChangeListener(property, l);
   }

   public void removeValueListener(String property, PropertyChangeListener l) {
      if (VAL_COMMIT.equals(property))
         removeValueCommitListener(l);
      else
         removePropertyChangeListener(property, l);
   }

   /**
    * Commits the text. When it is not valid, tells the user (if asked) and puts the focus back
    * in the field.
    */
   @Override
   public boolean validateData(boolean showErrors, boolean other) {
      if (!isEnabled() || !isEditable())
         return true;
      try {
         commitEdit();
         return true;
      } catch (ParseException e) {
         if (showErrors) {
            if (d_focusOnFail) {
               requestFocusInWindow();
               selectAll();
            }
            final String msg = e.getMessage() == null || e.getMessage().isEmpty() ? "Invalid value" : e.getMessage();
            JOptionPane.showMessageDialog(this, "Invalid entry \"" + getText() + "\":\n" + msg, "Invalid Entry",
                                          JOptionPane.ERROR_MESSAGE);
         }
         return false;
      }
   }

   /** Whether a failed validation puts the focus into the field. */
   public void setRequestFocusOnFailedValidate(boolean request) {
      d_focusOnFail = request;
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
   }
}
