// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

/**
 * Lists the warnings of a report in a table, one row each, under a message. Extra buttons can be
 * put in its action panel.
 */
public class WarningDlg<T extends IWarning> extends guiDialog {
   private static final long serialVersionUID = 1L;

   public enum Severity {
      INFO, WARNING, ERROR
   }

   private final List<T> d_rows;
   private final int[] d_infoTypes;
   private final String[] d_headers;
   private final JLabel d_msg;
   private final JTable d_table;
   private final JPanel d_actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
   private final AbstractTableModel d_model;

   /** A dialog with an OK button. */
   public static <T extends IWarning> WarningDlg<T> create(java.awt.Component owner, String title, String msg,
                                                           WarningReport<? extends T> report) {
      return new WarningDlg<>(guiUtil.getWindow(owner), title, msg, report);
   }

   public WarningDlg(Window owner, String title, String msg, WarningReport<? extends T> report) {
      this(owner, title, msg, report, OK, Severity.WARNING);
   }

   /**
    * @param buttons the buttons, as for {@link guiDialog}
    */
   public WarningDlg(Window owner, String title, String msg, WarningReport<? extends T> report, int buttons,
                     Severity severity) {
      super(owner, title, buttons);
      d_rows = new ArrayList<>(report.getWarnings());
      d_infoTypes = report.getInfoTypes();
      d_headers = report.getHeaders();
      final int sort = report.getSortColumn();
      if (sort >= 0 && sort < d_infoTypes.length)
         d_rows.sort((a, b) -> compare(a.getWarningInfo(d_infoTypes[sort]), b.getWarningInfo(d_infoTypes[sort])));
      d_model = new AbstractTableModel() {
         private static final long serialVersionUID = 1L;

         @Override
         public int getRowCount() {
            return d_rows.size();
         }

         @Override
         public int getColumnCount() {
            return d_infoTypes.length;
         }

         @Override
         public String getColumnName(int col) {
            return col < d_headers.length ? d_headers[col] : "";
         }

         @Override
         public Object getValueAt(int row, int col) {
            final Object v = d_rows.get(row).getWarningInfo(d_infoTypes[col]);
            return v == null ? "" : v;
         }
      };
      d_table = new JTable(d_model);
      d_table.setAutoCreateRowSorter(true);
      d_table.setFillsViewportHeight(true);

      final Icon icon = UIManager.getIcon(severity == Severity.ERROR ? "OptionPane.errorIcon"
                                                                     : severity == Severity.INFO ? "OptionPane.informationIcon"
                                                                                                 : "OptionPane.warningIcon");
      d_msg = new JLabel(msg, icon, JLabel.LEFT);
      final guiPanel pane = getDialogPane();
      pane.setLayout(new BorderLayout(0, 6));
      pane.add(d_msg, BorderLayout.NORTH);
      final JScrollPane sp = new JScrollPane(d_table);
      sp.setPreferredSize(new Dimension(700, 250));
      pane.add(sp, BorderLayout.CENTER);
      pane.add(d_actions, BorderLayout.SOUTH);
      setResizable(true);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static int compare(Comparable a, Comparable b) {
      if (a == null || b == null)
         return a == null ? (b == null ? 0 : -1) : 1;
      try {
         return a.compareTo(b);
      } catch (ClassCastException e) {
         return a.toString().compareTo(b.toString());
      }
   }

   public void setMessage(String msg) {
      d_msg.setText(msg);
   }

   public JTable getTable() {
      return d_table;
   }

   /** A panel under the table for extra buttons. */
   public JPanel getActionPanel() {
      return d_actions;
   }

   public List<T> getWarnings() {
      return new ArrayList<>(d_rows);
   }

   /** The warnings of the selected rows. */
   public List<T> getSelectedWarnings() {
      final List<T> l = new ArrayList<>();
      for (int viewRow : d_table.getSelectedRows())
         l.add(d_rows.get(d_table.convertRowIndexToModel(viewRow)));
      return l;
   }

   /** Removes the rows whose warnings pass the test. */
   public void removeIf(Predicate<? super T> test) {
      if (d_rows.removeIf(test))
         d_model.fireTableDataChanged();
   }
}
