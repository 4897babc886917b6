// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, mixed state. State 0 is unchecked, 1 checked and 2 mixed (shown
 * as a dash). In mode 0 clicks toggle between unchecked and checked; in mode 1 a click from the
 * mixed state goes to checked, so the mixed state can be shown but not chosen again.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
   private static final long serialVersionUID = 1L;

   public static final int UNCHECKED = 0;
   public static final int CHECKED = 1;
   public static final int MIXED = 2;

   private int d_state = UNCHECKED;
   private int d_mode = 0;
   private boolean d_modified = false;
   private boolean d_checkAfterSemi = true;

   public guiMultiStateCheckBox() {
      this("");
   }

   public guiMultiStateCheckBox(String text) {
      this(text, false);
   }

   public guiMultiStateCheckBox(String text, boolean selected) {
      super(text, selected);
      d_state = selected ? CHECKED : UNCHECKED;
      final Icon base = UIManager.getIcon("CheckBox.icon");
      setIcon(new Icon() {
         @Override
         public void paintIcon(Component c, Graphics g, int x, int y) {
            if (base != null)
               base.paintIcon(c, g, x, y);
            if (d_state == MIXED) {
               g.setColor(isEnabled() ? getForeground() : java.awt.Color.gray);
               final int w = getIconWidth();
               final int h = getIconHeight();
               g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
            }
         }

         @Override
         public int getIconWidth() {
            return base != null ? base.getIconWidth() : 13;
         }

         @Override
         public int getIconHeight() {
            return base != null ? base.getIconHeight() : 13;
         }
      });
      addActionListener(e -> {
         if (d_state == MIXED)
            super.setSelected(d_checkAfterSemi);
         d_state = isSelected() ? CHECKED : UNCHECKED;
         d_modified = true;
         repaint();
      });
   }

   /** 0 unchecked, 1 checked, 2 mixed. */
   public int getState() {
      return d_state;
   }

   public void setState(int state) {
      d_state = state;
      super.setSelected(state == CHECKED);
      repaint();
   }

   @Override
   public void setSelected(boolean b) {
      super.setSelected(b);
      d_state = b ? CHECKED : UNCHECKED;
      repaint();
   }

   /** 0: two states; 1: the mixed state is shown until the user clicks. */
   public void setMode(int mode) {
      d_mode = mode;
   }

   public int getMode() {
      return d_mode;
   }

   /** Whether a click on the mixed state checks the box (else it unchecks it). */
   public void setCheckAfterSemi(boolean check) {
      d_checkAfterSemi = check;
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
