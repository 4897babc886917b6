// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

/**
 * A named set of colours, each stored under the key of a colour property.
 */
public class ColorScheme {
   private final String d_name;
   private final Map<String, Color> d_colors = new LinkedHashMap<>();

   public ColorScheme(String name) {
      d_name = name;
   }

   public String getName() {
      return d_name;
   }

   public void setColor(IPropertySet.Prop<Color> prop, Color c) {
      setColor(String.valueOf(prop.key), c);
   }

   public void setColor(String key, Color c) {
      if (c == null)
         d_colors.remove(key);
      else
         d_colors.put(key, c);
   }

   /** The colour of the property in this scheme, or the property's default. */
   public Color getColor(IPropertySet.Prop<Color> prop) {
      final Color c = d_colors.get(String.valueOf(prop.key));
      return c != null ? c : prop.defVal;
   }

   public boolean hasColor(IPropertySet.Prop<Color> prop) {
      return d_colors.containsKey(String.valueOf(prop.key));
   }

   /** The colours of this scheme by key. */
   public Map<String, Color> getColors() {
      return Collections.unmodifiableMap(d_colors);
   }

   @Override
   public String toString() {
      return d_name;
   }
}
