// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.stat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.value.APopupValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * Edits a discrete distribution (values with weights): shows it as a link that opens a table of
 * values and weights.
 */
public class UrnValEditor<T> extends APopupValEditor<IUrn<T>> {
   private static final long serialVersionUID = 1L;

   private final Class<T> d_type;
   private final String d_valueLabel;
   private final String d_note;
   private final int d_height;
   private final TableCellEditor d_cellEditor;
   private final TableCellRenderer d_cellRenderer;
   private final HTMLBtn d_link = new HTMLBtn("");

   /**
    * @param valueLabel header of the value column
    * @param note text shown above the table, or null
    * @param height height of the table in pixels
    * @param cellEditor editor of the value cells, or null for the default of the type
    * @param cellRenderer renderer of the value cells, or null
    */
   public UrnValEditor(Class<T> type, String valueLabel, String note, int height, TableCellEditor cellEditor,
                       TableCellRenderer cellRenderer) {
      super(IUrn.class);
      d_type = type;
      d_valueLabel = valueLabel;
      d_note = note;
      d_height = height;
      d_cellEditor = cellEditor;
      d_cellRenderer = cellRenderer;
      d_link.addActionListener(e -> SwingUtilities.invokeLater(this::editValue));
      setLayout(new BorderLayout());
      add(d_link, BorderLayout.CENTER);
   }

   private String describe(IUrn<T> urn) {
      return urn == null ? "" : urn.format2(v -> v == null ? "" : v.toString());
   }

   /** Opens the table; OK takes the edited distribution. */
   public boolean editValue() {
      final guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_valueLabel, guiDialog.OK | guiDialog.CANCEL);
      applyButtonLabels(dlg);
      final guiDefaultTableModel model = new guiDefaultTableModel(new String[] { d_valueLabel, "Weight" },
                                                                  new Class<?>[] { d_type, Double.class });
      final IUrn<T> cur = getValue();
      if (cur != null)
         for (Map.Entry<T, Double> e : cur.getWeights().entrySet())
            model.addRow(new Object[] { e.getKey(), e.getValue() });
      final guiTableEditor ed = new guiTableEditor(model, 10);
      final guiTable table = ed.getTable();
      if (d_cellEditor != null)
         table.getColumnModel().getColumn(0).setCellEditor(d_cellEditor);
      if (d_cellRenderer != null)
         table.getColumnModel().getColumn(0).setCellRenderer(d_cellRenderer);
      table.getColumnModel().getColumn(1).setCellEditor(guiTable.newNumberEditor(Double.class, w -> w >= 0, false));
      final GridBagHelper h = new GridBagHelper(dlg.getDialogPane());
      if (d_note != null && !d_note.isEmpty()) {
         final MultiLineLabel note = new MultiLineLabel(d_note);
         note.setColumns(40);
         h.addFilledRow(note);
      }
      ed.setPreferredSize(new Dimension(Math.max(300, ed.getPreferredSize().width), Math.max(100, d_height)));
      h.addRow(ed, new double[] { 1, 1 }, 0);
      if (dlg.doModal() != guiDialog.OK)
         return false;
      final Map<T, Double> weights = new LinkedHashMap<>();
      for (int r = 0; r < model.getRowCount(); r++) {
         @SuppressWarnings("unchecked")
         final T v = (T)model.getValueAt(r, 0);
         final Object w = model.getValueAt(r, 1);
         if (v == null)
            continue;
         weights.merge(v, w instanceof Number ? ((Number)w).doubleValue() : 1.0, Double::sum);
      }
      if (weights.isEmpty()) {
         guiDialog.showInvalidEntryMessage(this, "Enter at least one value.");
         return false;
      }
      setValue(new InfiniteUrn<>(weights));
      updateValue();
      return true;
   }

   @Override
   protected void loadValue(IUrn<T> value) {
      final String full = describe(value);
      final String shown = guiUtil.shorten(full, 150, d_link.getFontMetrics(d_link.getFont()));
      d_link.setText("<a href=\"edit\">" + guiUtil.escapeHTML(shown.isEmpty() ? "Edit..." : shown) + "</a>");
      d_link.setToolTipText(full.equals(shown) ? null : full);
   }

   @Override
   protected IUrn<T> saveValue(Mediator domain) {
      return getValue();
   }

   @Override
   public boolean isLive() {
      return true;
   }

   @Override
   public String formatNonLiveValue() {
      return describe(getValue());
   }

   @Override
   public void add(GridBagHelper helper) {
      helper.add(this, 1.0);
   }
}
