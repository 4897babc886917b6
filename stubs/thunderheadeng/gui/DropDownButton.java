// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button with a drop-down arrow. A click on the arrow (or any click when the button has no
 * main action) shows a menu of the available actions; a click elsewhere runs the main action.
 */
public class DropDownButton extends JButton {
   private static final long serialVersionUID = 1L;

   private static final int ARROW_W = 12;

   private final Action d_main;
   private final int d_style;
   private final List<Action> d_available = new ArrayList<>();

   public DropDownButton(Action[] actions) {
      this(Arrays.asList(actions), 0);
   }

   /**
    * @param actions the actions; with one, it is also the main action run by a click
    * @param style display style kept for the tool bar (0 plain)
    */
   public DropDownButton(Collection<? extends Action> actions, int style) {
      d_available.addAll(actions);
      d_main = actions.size() == 1 ? actions.iterator().next() : null;
      d_style = style;
      if (d_main != null) {
         setText((String)d_main.getValue(Action.NAME));
         setIcon((Icon)d_main.getValue(Action.SMALL_ICON));
         setToolTipText((String)d_main.getValue(Action.SHORT_DESCRIPTION));
         if (getIcon() != null)
            setText("");
      } else if (!actions.isEmpty()) {
         final Action a = actions.iterator().next();
         setText((String)a.getValue(Action.NAME));
      }
      setHorizontalTextPosition(LEFT);
      setIconTextGap(ARROW_W);
      addMouseListener(new MouseAdapter() {
         @Override
         public void mouseReleased(MouseEvent e) {
            if (!isEnabled() || !contains(e.getPoint()))
               return;
            if (d_main == null || e.getX() >= getWidth() - ARROW_W - getInsets().right)
               showMenu();
            else
               d_main.actionPerformed(new java.awt.event.ActionEvent(DropDownButton.this, 0, ""));
         }
      });
   }

   public int getStyle() {
      return d_style;
   }

   /** The actions the menu offers. */
   public List<Action> getAvailableActions() {
      return new ArrayList<>(d_available);
   }

   public void setAvailableActions(Collection<? extends Action> actions) {
      d_available.clear();
      d_available.addAll(actions);
      repaint();
   }

   public void updateAvailableActions(Collection<? extends Action> actions) {
      setAvailableActions(actions);
   }

   private void showMenu() {
      final JPopupMenu m = new JPopupMenu();
      for (Action a : d_available)
         m.add(a);
      if (m.getComponentCount() > 0)
         m.show(this, 0, getHeight());
   }

   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      final int x = getWidth() - getInsets().right - ARROW_W / 2 - 3;
      final int y = getHeight() / 2 - 1;
      g.setColor(isEnabled() ? getForeground() : java.awt.Color.gray);
      g.fillPolygon(new int[] { x - 3, x + 4, x }, new int[] { y, y, y + 4 }, 3);
   }
}
