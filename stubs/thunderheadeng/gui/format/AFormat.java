// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the value formats: a subclass turns a value into text ({@link #toString(Object)}) and
 * back ({@link #parse(String)}). Aliases come first in both directions: a value given an alias
 * is shown as its first alias text, and every alias text parses to its value.
 */
public abstract class AFormat<T> extends Format implements IValueFormat<T> {
   private static final long serialVersionUID = 1L;

   /** Alias text (trimmed) to value, in the order the aliases were added. */
   private Map<String, T> d_aliasToValue;
   /** Values with aliases, each with the text it is shown as. */
   private final List<Object[]> d_valueToAlias = new ArrayList<>();

   protected AFormat() {
   }

   /** Parses a text that is not an alias. */
   protected abstract T parse(String input) throws ParseException;

   /** Formats a value that has no alias. */
   protected abstract String toString(T value);

   /** The map that keeps the aliases; its iteration order is the order aliases are tried. */
   protected Map<String, T> newAliasMap() {
      return new java.util.LinkedHashMap<>();
   }

   private Map<String, T> aliases() {
      if (d_aliasToValue == null)
         d_aliasToValue = newAliasMap();
      return d_aliasToValue;
   }

   /**
    * Gives a value alias texts. The first is the text the value is shown as; all of them parse
    * to the value.
    */
   public void alias(T value, String... texts) {
      if (texts == null || texts.length == 0)
         return;
      removeAlias(value);
      d_valueToAlias.add(new Object[] { value, texts[0] });
      for (String s : texts)
         if (s != null)
            aliases().put(s.trim(), value);
   }

   /** Gives this format the alias texts of another (a format that replaces it). */
   public void copyAliases(AFormat<T> other) {
      d_valueToAlias.addAll(other.d_valueToAlias);
      if (other.d_aliasToValue != null)
         aliases().putAll(other.d_aliasToValue);
   }

   /** Removes all alias texts of a value. */
   public void removeAlias(T value) {
      d_valueToAlias.removeIf(e -> Objects.equals(e[0], value));
      aliases().values().removeIf(v -> Objects.equals(v, value));
   }

   /** Removes one alias text (and the value's display text when it is that text). */
   public void removeAliasText(String text) {
      final String key = text == null ? "" : text.trim();
      if (d_aliasToValue != null)
         d_aliasToValue.remove(key);
      d_valueToAlias.removeIf(e -> key.equals(e[1] == null ? null : ((String)e[1]).trim()));
   }

   @Override
   public boolean hasAliasedValues() {
      return !d_valueToAlias.isEmpty();
   }

   @Override
   public Format get() {
      return this;
   }

   /** Formats a value, using its alias when it has one. */
   @SuppressWarnings("unchecked")
   public String formatValue(Object value) {
      for (Object[] e : d_valueToAlias)
         if (Objects.equals(e[0], value))
            return (String)e[1];
      return toString((T)value);
   }

   /** Parses a text, aliases first. */
   public T parseValue(String text) throws ParseException {
      final String key = text == null ? "" : text.trim();
      if (d_aliasToValue != null && d_aliasToValue.containsKey(key))
         return d_aliasToValue.get(key);
      return parse(text == null ? "" : text);
   }

   @Override
   public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
      return toAppendTo.append(formatValue(obj));
   }

   @Override
   public Object parseObject(String source, ParsePosition pos) {
      final String text = source.substring(pos.getIndex());
      try {
         final T v = parseValue(text);
         pos.setIndex(source.length());
         return v;
      } catch (ParseException e) {
         pos.setErrorIndex(pos.getIndex() + Math.max(0, e.getErrorOffset()));
         return null;
      }
   }

   @Override
   public Object parseObject(String source) throws ParseException {
      return parseValue(source);
   }
}
