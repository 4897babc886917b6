// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import thunderheadeng.util.IPropertySet;

/**
 * Keeps colour schemes and the current one; colours are read from the current scheme. The
 * schemes can be stored in and loaded from properties.
 */
public class ColorMgr {
   private static final String PREFIX = "colorscheme.";

   private final List<ColorScheme> d_schemes = new ArrayList<>();
   private final List<ColorChangedListener> d_listeners = new ArrayList<>();
   private ColorScheme d_current = null;

   public ColorMgr() {
   }

   public void addScheme(ColorScheme s) {
      removeScheme(s.getName());
      d_schemes.add(s);
   }

   /** Removes the scheme of that name; when it was current, the first other one becomes current. */
   public void removeScheme(String name) {
      final ColorScheme s = getScheme(name);
      if (s == null)
         return;
      d_schemes.remove(s);
      if (d_current == s)
         d_current = d_schemes.isEmpty() ? null : d_schemes.get(0);
   }

   public ColorScheme getScheme(String name) {
      for (ColorScheme s : d_schemes)
         if (s.getName().equals(name))
            return s;
      return null;
   }

   public List<ColorScheme> getSchemes() {
      return Collections.unmodifiableList(d_schemes);
   }

   public ColorScheme getCurrentColorScheme() {
      return d_current;
   }

   /** Makes a scheme current and tells the listeners. */
   public void setCurrentColorScheme(ColorScheme s) {
      if (s == d_current)
         return;
      d_current = s;
      fireColorChanged();
   }

   /** The colour of the property in the current scheme, or its default. */
   public Color getColor(IPropertySet.Prop<Color> prop) {
      return d_current != null ? d_current.getColor(prop) : prop.defVal;
   }

   /** Sets a colour in the current scheme and tells the listeners. */
   public void setColor(IPropertySet.Prop<Color> prop, Color c) {
      if (d_current == null)
         return;
      d_current.setColor(prop, c);
      fireColorChanged();
   }

   public void addColorChangedListener(ColorChangedListener l) {
      if (!d_listeners.contains(l))
         d_listeners.add(l);
   }

   public void removeColorChangedListener(ColorChangedListener l) {
      d_listeners.remove(l);
   }

   public List<ColorChangedListener> getListeners() {
      return Collections.unmodifiableList(d_listeners);
   }

   protected void fireColorChanged() {
      final ColorChangedEvent e = new ColorChangedEvent(this, d_current);
      for (ColorChangedListener l : new ArrayList<>(d_listeners))
         l.colorChanged(e);
   }

   /**
    * Reads schemes from properties: a scheme of a known name gets the stored colours, an unknown
    * one is added. The stored current scheme becomes current.
    */
   public void load(Properties p) {
      for (int i = 0; p.getProperty(PREFIX + i + ".name") != null; i++) {
         final String name = p.getProperty(PREFIX + i + ".name");
         ColorScheme s = getScheme(name);
         if (s == null) {
            s = new ColorScheme(name);
            d_schemes.add(s);
         }
         final String pre = PREFIX + i + ".color.";
         for (String k : p.stringPropertyNames()) {
            if (!k.startsWith(pre))
               continue;
            try {
               s.setColor(k.substring(pre.length()), new Color(Integer.parseUnsignedInt(p.getProperty(k), 16), true));
            } catch (NumberFormatException e) {
               // A bad entry keeps the scheme's colour.
            }
         }
      }
      final ColorScheme cur = getScheme(p.getProperty(PREFIX + "current"));
      if (cur != null)
         setCurrentColorScheme(cur);
   }

   /** Writes the schemes and the name of the current one to properties. */
   public void store(Properties p) {
      for (String k : new ArrayList<>(p.stringPropertyNames()))
         if (k.startsWith(PREFIX))
            p.remove(k);
      int i = 0;
      for (ColorScheme s : d_schemes) {
         p.setProperty(PREFIX + i + ".name", s.getName());
         for (Map.Entry<String, Color> e : s.getColors().entrySet())
            p.setProperty(PREFIX + i + ".color." + e.getKey(), Integer.toHexString(e.getValue().getRGB()));
         i++;
      }
      if (d_current != null)
         p.setProperty(PREFIX + "current", d_current.getName());
   }
}
