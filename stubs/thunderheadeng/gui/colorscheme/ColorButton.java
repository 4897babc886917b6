// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.Modifiable;

/**
 * A button showing a colour swatch; clicking it lets the user choose another colour. Observers
 * are told of each choice.
 */
public class ColorButton extends JButton implements Modifiable {
   private static final long serialVersionUID = 1L;

   /** Tells the observers; Observable needs setChanged before notifying. */
   private static final class Notifier extends Observable {
      void fire(Object arg) {
         setChanged();
         notifyObservers(arg);
      }
   }

   private final transient Notifier d_notifier = new Notifier();
   private final int d_border;
   private Color d_color = Color.white;
   private boolean d_modified = false;

   public ColorButton() {
      this(0);
   }

   /**
    * @param border width in pixels of the dark frame around the swatch
    */
   public ColorButton(int border) {
      d_border = Math.max(0, border);
      setIcon(new Icon() {
         @Override
         public void paintIcon(Component c, Graphics g, int x, int y) {
            if (d_color == null)
               return;
            g.setColor(Color.darkGray);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
            g.setColor(d_color);
            g.fillRect(x + d_border, y + d_border, getIconWidth() - 2 * d_border, getIconHeight() - 2 * d_border);
         }

         @Override
         public int getIconWidth() {
            return 24;
         }

         @Override
         public int getIconHeight() {
            return 12;
         }
      });
      addActionListener(e -> chooseColor());
   }

   private void chooseColor() {
      final Color c = JColorChooser.showDialog(this, "Choose Color", d_color);
      if (c == null)
         return;
      setColor(c);
      d_modified = true;
      d_notifier.fire(c);
   }

   /** The colour shown; null when mixed or unset. */
   public Color getColor() {
      return d_color;
   }

   public void setColor(Color c) {
      d_color = c;
      if (c != null)
         setText("");
      repaint();
   }

   public void addObserver(Observer o) {
      d_notifier.addObserver(o);
   }

   public void deleteObserver(Observer o) {
      d_notifier.deleteObserver(o);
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
