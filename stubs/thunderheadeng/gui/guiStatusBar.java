// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A status bar: the message on the left, taking the spare width, and panes added to its right.
 * Panes are known by the index {@link #addPane(Component, int)} returned.
 */
public class guiStatusBar extends JPanel {
   private static final long serialVersionUID = 1L;

   private final List<Component> d_panes = new ArrayList<>();
   private final List<Integer> d_widths = new ArrayList<>();
   private Component d_message = null;

   public guiStatusBar() {
      super(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
   }

   /** Puts the message on the left of the bar. */
   public void setStatusMessage(guiStatusMessage msg) {
      d_message = msg;
      relayout();
   }

   public Component getStatusMessage() {
      return d_message;
   }

   /**
    * Adds a pane on the right.
    *
    * @param width preferred width in pixels; 0 keeps the pane's own
    * @return the index of the pane
    */
   public int addPane(Component c, int width) {
      d_panes.add(c);
      d_widths.add(width);
      relayout();
      return d_panes.size() - 1;
   }

   public Component getPane(int index) {
      return d_panes.get(index);
   }

   /** Removes a pane; the panes after it keep their indices only when removed from the last down. */
   public void removePane(int index) {
      if (index < 0 || index >= d_panes.size())
         return;
      d_panes.remove(index);
      d_widths.remove(index);
      relayout();
   }

   private void relayout() {
      removeAll();
      final GridBagConstraints g = new GridBagConstraints();
      g.gridy = 0;
      g.gridx = 0;
      g.weightx = 1.0;
      g.fill = GridBagConstraints.HORIZONTAL;
      g.anchor = GridBagConstraints.WEST;
      add(d_message != null ? d_message : new JPanel(), g);
      g.weightx = 0;
      g.fill = GridBagConstraints.VERTICAL;
      for (int i = 0; i < d_panes.size(); i++) {
         g.gridx++;
         g.insets = new Insets(0, 4, 0, 4);
         add(new JSeparator(SwingConstants.VERTICAL), g);
         g.gridx++;
         g.insets = new Insets(0, 0, 0, 0);
         final Component c = d_panes.get(i);
         final int w = d_widths.get(i);
         if (w > 0)
            c.setPreferredSize(new Dimension(w, c.getPreferredSize().height));
         add(c, g);
      }
      revalidate();
      repaint();
   }
}
