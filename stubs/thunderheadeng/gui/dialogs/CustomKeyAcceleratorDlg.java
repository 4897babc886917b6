// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Pair;

/**
 * Edits the keyboard shortcuts of the application's actions, one tab per group. Select a row
 * and press the new key combination; Delete or Backspace clears it. Keys already used by
 * another action are refused.
 */
public class CustomKeyAcceleratorDlg extends guiDialog {
   private static final long serialVersionUID = 1L;

   private final CustomKeyAcceleratorDlg$ICustomKeyUIHelper d_helper;
   private final Map<String, KeyStroke> d_keys = new LinkedHashMap<>();
   private final List<AbstractTableModel> d_models = new ArrayList<>();

   public CustomKeyAcceleratorDlg(Window owner, CustomKeyAcceleratorDlg$ICustomKeyUIHelper helper) {
      super(owner, "Keyboard Shortcuts", OK | CANCEL);
      d_helper = helper;
      final JTabbedPane tabs = new JTabbedPane();
      for (Pair<String, Collection<String>> tab : helper.getTabStrings()) {
         final List<String> ids = new ArrayList<>(tab.v2);
         for (String id : ids)
            d_keys.put(id, helper.getKeyStrokeForID(id));
         tabs.addTab(tab.v1, newTable(ids));
      }
      final JButton reset = new JButton("Reset All");
      reset.addActionListener(e -> {
         for (String id : d_keys.keySet())
            d_keys.put(id, helper.getDefaultKeyStrokeForID(id));
         d_models.forEach(AbstractTableModel::fireTableDataChanged);
      });
      final JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT));
      south.add(reset);
      getDialogPane().setLayout(new BorderLayout(0, 6));
      getDialogPane().add(tabs, BorderLayout.CENTER);
      getDialogPane().add(south, BorderLayout.SOUTH);
      setResizable(true);
   }

   private JScrollPane newTable(List<String> ids) {
      final AbstractTableModel m = new AbstractTableModel() {
         private static final long serialVersionUID = 1L;

         @Override
         public int getRowCount() {
            return ids.size();
         }

         @Override
         public int getColumnCount() {
            return 2;
         }

         @Override
         public String getColumnName(int c) {
            return c == 0 ? "Action" : "Shortcut";
         }

         @Override
         public Object getValueAt(int r, int c) {
            final String id = ids.get(r);
            if (c == 0)
               return d_helper.getActionNameForID(id);
            final KeyStroke ks = d_keys.get(id);
            return ks == null ? "" : guiUtil.keyText(ks);
         }
      };
      d_models.add(m);
      final JTable t = new JTable(m) {
         private static final long serialVersionUID = 1L;

         @Override
         public String getToolTipText(java.awt.event.MouseEvent e) {
            final int r = rowAtPoint(e.getPoint());
            return r < 0 ? null : d_helper.getTooltipForID(ids.get(r));
         }
      };
      t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      t.setFocusTraversalKeysEnabled(false);
      t.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent e) {
            final int r = t.getSelectedRow();
            final int code = e.getKeyCode();
            if (r < 0 || code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
                  || code == KeyEvent.VK_META || code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_ENTER)
               return;
            e.consume();
            final String id = ids.get(r);
            if ((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) && e.getModifiersEx() == 0) {
               d_keys.put(id, null);
            } else {
               final KeyStroke ks = KeyStroke.getKeyStroke(code, e.getModifiersEx());
               for (Map.Entry<String, KeyStroke> en : d_keys.entrySet()) {
                  if (!en.getKey().equals(id) && Objects.equals(en.getValue(), ks)) {
                     JOptionPane.showMessageDialog(CustomKeyAcceleratorDlg.this,
                                                   guiUtil.keyText(ks) + " is already used by " + d_helper.getActionNameForID(en.getKey()) + ".",
                                                   "Shortcut In Use", JOptionPane.WARNING_MESSAGE);
                     return;
                  }
               }
               d_keys.put(id, ks);
            }
            m.fireTableRowsUpdated(r, r);
         }
      });
      final JScrollPane sp = new JScrollPane(t);
      sp.setPreferredSize(new Dimension(480, 360));
      return sp;
   }

   /** Stores the edited shortcuts through the helper. */
   public void saveData() {
      d_helper.saveToActionMap(new LinkedHashMap<>(d_keys));
   }
}
