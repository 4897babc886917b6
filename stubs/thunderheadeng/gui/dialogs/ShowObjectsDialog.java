// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Lists objects; choosing rows selects those objects in the application, and the list follows
 * the application's selection and names while open.
 */
public class ShowObjectsDialog<T> extends guiDialog {
   private static final long serialVersionUID = 1L;

   /** The application side of the list. */
   public interface ICallback<T> {
      Events getEvents();

      boolean isSelectionEvent(IEventRecord<?> e);

      boolean isDecorationEvent(IEventRecord<?> e);

      boolean isSelected(T obj);

      void setSelection(ShowObjectsDialog<T> dlg, Collection<? extends T> objs);

      void decorateCells(DefaultListCellRenderer renderer, JList<? extends T> list, Object value, int index,
                         boolean isSelected, boolean cellHasFocus);

      JPopupMenu getContextMenu(MouseEvent e);
   }

   private final ICallback<T> d_cb;
   private final DefaultListModel<T> d_model = new DefaultListModel<>();
   private final JList<T> d_list = new JList<>(d_model);
   private final IEventObserver d_observer;
   private boolean d_syncing = false;

   /**
    * @param ownerModal whether the dialog blocks its owner while open
    */
   public ShowObjectsDialog(Window owner, String title, boolean ownerModal, ICallback<T> cb, Collection<? extends T> objs) {
      super(owner, title, CLOSE);
      d_cb = cb;
      setModalityType(ownerModal ? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
      for (T t : objs)
         d_model.addElement(t);
      d_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      d_list.setCellRenderer(new DefaultListCellRenderer() {
         private static final long serialVersionUID = 1L;

         @Override
         public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            d_cb.decorateCells(this, d_list, value, index, isSelected, cellHasFocus);
            return this;
         }
      });
      d_list.addListSelectionListener(e -> {
         if (e.getValueIsAdjusting() || d_syncing)
            return;
         d_cb.setSelection(this, d_list.getSelectedValuesList());
      });
      d_list.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            popup(e);
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            popup(e);
         }
      });
      final JScrollPane sp = new JScrollPane(d_list);
      sp.setPreferredSize(new Dimension(320, 300));
      getDialogPane().setLayout(new BorderLayout());
      getDialogPane().add(sp, BorderLayout.CENTER);
      setResizable(true);

      d_observer = ev -> {
         final IEventRecord<Object> rec = ev.getEvents(Object.class);
         if (d_cb.isSelectionEvent(rec))
            syncSelection();
         else if (d_cb.isDecorationEvent(rec))
            d_list.repaint();
      };
      syncSelection();
   }

   /** The list follows the application while shown. */
   @Override
   public void setVisible(boolean visible) {
      if (visible) {
         if (!d_cb.getEvents().isObserver(d_observer))
            d_cb.getEvents().addObserver(d_observer);
         syncSelection();
      } else {
         d_cb.getEvents().removeObserver(d_observer);
      }
      super.setVisible(visible);
   }

   private void popup(MouseEvent e) {
      if (!e.isPopupTrigger())
         return;
      final JPopupMenu m = d_cb.getContextMenu(e);
      if (m != null)
         m.show(d_list, e.getX(), e.getY());
   }

   /** Selects the rows of the objects selected in the application. */
   private void syncSelection() {
      d_syncing = true;
      try {
         final List<Integer> rows = new ArrayList<>();
         for (int i = 0; i < d_model.size(); i++)
            if (d_cb.isSelected(d_model.get(i)))
               rows.add(i);
         d_list.setSelectedIndices(rows.stream().mapToInt(Integer::intValue).toArray());
      } finally {
         d_syncing = false;
      }
   }

   /** The objects listed. */
   public List<T> getObjects() {
      final List<T> l = new ArrayList<>();
      for (int i = 0; i < d_model.size(); i++)
         l.add(d_model.get(i));
      return l;
   }
}
