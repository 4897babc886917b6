// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrolling list of check boxes, one per item. Observers are told of each change with an
 * {@link EvtMessage}: type 0 when a row is checked, type 1 when it is unchecked.
 */
public class CkBoxListPanel extends guiPanel {
   private static final long serialVersionUID = 1L;

   /** A change of one row: {@link #type} 0 checked, 1 unchecked. */
   public static class EvtMessage {
      public final int type;
      public final int row;

      public EvtMessage(int type, int row) {
         this.type = type;
         this.row = row;
      }
   }

   @SuppressWarnings("deprecation")
   private static final class Notifier extends Observable {
      void fire(Object arg) {
         setChanged();
         notifyObservers(arg);
      }
   }

   private final Notifier d_notifier = new Notifier();
   private final JPanel d_boxes = new JPanel();
   private final List<JCheckBox> d_items = new ArrayList<>();

   public CkBoxListPanel() {
      super(new BorderLayout());
      d_boxes.setLayout(new BoxLayout(d_boxes, BoxLayout.Y_AXIS));
      final JPanel top = new JPanel(new BorderLayout());
      top.add(d_boxes, BorderLayout.NORTH);
      add(new JScrollPane(top), BorderLayout.CENTER);
   }

   @SuppressWarnings("deprecation")
   public void addObserver(Observer o) {
      d_notifier.addObserver(o);
   }

   /** Replaces the rows, all unchecked. */
   public void setItems(Object[] items) {
      d_boxes.removeAll();
      d_items.clear();
      for (Object it : items) {
         final JCheckBox cb = new JCheckBox(String.valueOf(it));
         cb.setAlignmentX(Component.LEFT_ALIGNMENT);
         final int row = d_items.size();
         cb.addItemListener(e -> d_notifier.fire(new EvtMessage(cb.isSelected() ? 0 : 1, row)));
         d_items.add(cb);
         d_boxes.add(cb);
      }
      revalidate();
      repaint();
   }

   public int getItemCount() {
      return d_items.size();
   }

   public boolean isSelected(int row) {
      return row >= 0 && row < d_items.size() && d_items.get(row).isSelected();
   }

   /** Checks or unchecks a row; observers are told when it changes. */
   public void setSelected(int row, boolean selected) {
      if (row >= 0 && row < d_items.size())
         d_items.get(row).setSelected(selected);
   }

   public void setSelectedAll(boolean selected) {
      for (JCheckBox cb : d_items)
         cb.setSelected(selected);
   }
}
