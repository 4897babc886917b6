/*
 * Shows an ordered selection of objects of one class as a single clickable HTML line, and lets the
 * user reorder that selection in a modal dialog. The candidates are the deep members of a root
 * composite that pass a filter, sorted by a comparator. They are recomputed when the filter or
 * sorter changes, or when data events affect the class. The chosen order is kept in a separate
 * list that is pruned to the current candidates on each recompute, and null in that list means a
 * mixed value. Accepting a changed order in the dialog stores it, marks the panel modified and
 * notifies the owner through the comm touch call.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;

public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver
{
  private static final long serialVersionUID = 5777707841251118554L;

  private final MerlinData d_data;
  private boolean d_modified = false;
  private final JEditorPane d_editor;
  
  private final String d_desc;
  private final String d_emptyDesc;
  private final String d_nonApplicableDesc;
  private final Composite<? extends ICompElement> d_root;
  private final Class<T> d_clazz;
  
  private Predicate<T> d_filter;
  private Comparator<T> d_sorter;
  private List<T> d_availObjs;
  private List<T> d_objs;
  private boolean applicable = true;
  
  public PriorityChooser(MerlinData data, String desc, String emptyDesc, String nonapplicableDesc,
                         Composite<? extends ICompElement> root, Class<T> clazz,
                         Predicate<T> filter)
  {
    super();
    
    d_data = data;
    
    d_desc = desc;
    d_emptyDesc = emptyDesc;
    d_nonApplicableDesc = nonapplicableDesc;
    d_root = root;
    d_clazz = clazz;
    // The shared name comparator is raw, so it needs an unchecked cast; it compares names ignoring
    // case.
    d_sorter = (Comparator<T>)ObjSorter.INSTANCE;
    d_objs = Collections.emptyList();
    // A null filter becomes accept-all, so later filter tests never see null.
    d_filter = filter==null ? Filters.acceptAll(clazz) : filter;
    
    // Clicking the label opens the reorder dialog through edit().
    d_editor = guiUtil.getHtmlLabel("", (e -> edit()));
    
    GridBagHelper gbh = new GridBagHelper(this);
    gbh.addRow(d_editor, 1.0);
    gbh.finalizeRows();
    
    // Registering as an observer makes update() run on data events; updateAvailable() must then
    // run so d_availObjs is set before updateDesc() reads it.
    d_data.getEvents().addObserver(this);
    updateAvailable();
  }
  
  public void setSorter(Comparator<T> sorter)
  {
    d_sorter = sorter;
    updateAvailable();
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void edit()
  {
    // The dialog list holds the current priority in its order, followed by every candidate not yet
    // in it; for example, priority [B, A] with candidates [A, B, C] gives [B, A, C].
    List<T> objs = new ArrayList<T>(d_availObjs.size());
    if (d_objs != null)
      objs.addAll(d_objs);
    for (T o : d_availObjs)
    {
      if (d_objs == null || !d_objs.contains(o))
        objs.add(o);
    }

    Window win = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    EditDlg dlg = new EditDlg(win, d_desc, d_root, d_clazz, d_sorter, objs);
    // Only a result of 1 counts as acceptance; any other result leaves the priority untouched.
    if (dlg.doModal() != 1)
      return;

    List<T> newList = dlg.get();
    // An unchanged order is not counted as a modification.
    if (newList.equals(objs))
      return;

    // setPriority clears d_modified, so the flag must be set after this call, never before.
    setPriority(newList);

    d_modified = true;
    getComm().touch(this);
  }

  @Override
  public void update(Events events)
  {
    // Only events that affect this object class trigger a rescan of the candidates.
    if (events.isAffected(d_clazz))
      updateAvailable();
  }

  public void updateAvailable()
  {
    d_availObjs = getAllAvailableObjs();
    // The list is copied before retainAll so a list passed to setPriority (or the immutable empty
    // list) is never mutated; a null (mixed) priority stays null.
    if (d_objs != null && !d_objs.isEmpty())
    {
      d_objs = new ArrayList<>(d_objs);
      d_objs.retainAll(d_availObjs);
    }
    updateDesc();
  }
  
  @Override
  public void setModified(boolean m)
  {
    d_modified = m;
    super.setModified(m);
  }
  
  @Override
  public boolean isModified()
  {
    return d_modified;
  }

  public void setFilter(Predicate<T> filter)
  {
    if (filter == null)
      filter = Filters.acceptAll();
    // This is an identity test, so passing the same predicate instance again skips the rescan.
    if (d_filter == filter)
      return;
    
    d_filter = filter;
    updateAvailable();
  }
  
  private List<T> getAllAvailableObjs()
  {
    List<T> l = new ArrayList<>();
    
    java.util.Collection<T> objs = d_root.getDeepMembers(d_clazz);
    for (T o : objs)
    {
      if (d_filter.test(o))
        l.add(o);
    }
    
    // The sort order also sets the order in which unselected candidates are appended in edit().
    Collections.sort(l, d_sorter);
    
    return l;
  }
  
  public void setPriority(List<T> obj)
  {
    // The list is stored as given, and getPriority returns that same reference until
    // updateAvailable replaces it with a pruned copy.
    d_objs = obj;
    updateDesc();
    
    d_modified = false;
  }
  
  public List<T> getPriority()
  {
    return d_objs;
  }
  
  public void setApplicable(boolean applicable)
  {
    this.applicable = applicable;
    updateDesc();
  }
  
  protected void updateDesc()
  {
    String v = null;
    
    // Mixed takes precedence over non-applicable, which takes precedence over empty; otherwise the
    // names are joined with "; ".
    if (d_objs == null)
      v = Intl.intl("[mixed]");
    else if (!applicable)
      v = "[" + d_nonApplicableDesc + "]";
    else if (d_objs.isEmpty())
      v = "[" + d_emptyDesc + "]";
    else
    {
      StringBuffer sb = new StringBuffer();
      for (T o : d_objs)
      {
        if (!sb.isEmpty())
          sb.append("; ");

        sb.append(MerlinUtil.getName(o));
      }
      
      v = sb.toString();
    }

    // Long text is shortened using the editor's font metrics with a limit of 100; when shortening
    // happens, the full text goes into the tooltip.
    String sht = thunderheadeng.gui.guiUtil.shorten(v, 100, d_editor.getFontMetrics(d_editor.getFont()));
    boolean tip = !sht.equals(v);
    // The text is wrapped as a link only when there is something to choose and the chooser is
    // applicable.
    if (!d_availObjs.isEmpty() && applicable)
      sht = "<html><a href=\"blank\">" + sht + "</a></html>";
    d_editor.setText(sht);
    
    if (tip)
      d_editor.setToolTipText(v);
    else
      d_editor.setToolTipText(null);
  }
  
  /**
   * A modal dialog with a one-column table of the objects in their current order. The table's
   * cells are not editable, so the order changes only through the move and sort buttons.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  static class EditDlg<T extends IMerlinObj> extends guiDialog
  {
    private static final long serialVersionUID = -6860102906872540439L;

    private Composite<? extends ICompElement> d_root;
    final guiTable d_table;

    public EditDlg(Window p, String desc, Composite<? extends ICompElement> root, Class<T> clazz,
        final Comparator<T> sorter, List<T> props)
    {
      super(p, desc, 9);
      setResizable(true);

      d_root = root;

      final JButton moveUp = new JButton(Intl.intl("Move Up"));
      moveUp.addActionListener(new PriorityButtonListener(this, -1));

      final JButton moveDown = new JButton(Intl.intl("Move Down"));
      moveDown.addActionListener(new PriorityButtonListener(this, 1));

      JButton sort = new JButton(Intl.intl("Sort top-down"));
      sort.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // The sort button reads the rows, sorts them with the panel's comparator and writes them
          // back into the same rows.
          List<T> props = get();
          Collections.sort(props, sorter);
          set(props);
        }
      });

      // The model is created with exactly props.size() rows, and set() only overwrites existing
      // rows, so the row count never changes.
      guiDefaultTableModel tableModel = new guiDefaultTableModel(props.size(), 1, false, props.size(), false,
          JOptionPane.INFORMATION_MESSAGE);
      tableModel.setColumnClass(clazz);
      d_table = new guiTable(tableModel, 16);

      d_table.getColumnModel().getColumn(0).setHeaderValue(desc);
      // Cells of the object class are rendered by object name rather than by toString().
      d_table.setDefaultRenderer(clazz, new DefaultTableCellRenderer()
      {
        private static final long serialVersionUID = 6588290907242155103L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
        {
          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          setText(MerlinUtil.getName((T) value));
          return this;
        }
      });
      d_table.setColumnEditable(0, false);

      JScrollPane scrollPane = new JScrollPane(d_table);

      guiPanel dPane = getDialogPane();

      dPane.setLayout(new MigLayout("insets 0, gap 6"));

      dPane.add(scrollPane, "grow, span, wrap");
      dPane.add(moveUp, "grow");
      dPane.add(moveDown, "grow, wrap");
      dPane.add(sort, "span, grow 0, align center, wrap");

      set(props);
      d_table.autoSizeColumns();
      // Only the preferred height is fixed, at 200; the width stays as computed after autosizing.
      scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, 200));

      d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {

        @Override
        public void valueChanged(ListSelectionEvent e)
        {
          updateButtonStates(moveUp, moveDown);
        }
      });
      
      updateButtonStates(moveUp, moveDown);
    }
    
    // Both buttons are enabled whenever any row is selected; at the ends of the list the move
    // clamps instead of disabling a button.
    final void updateButtonStates(final JButton moveUp, final JButton moveDown)
    {
      boolean enabled = d_table.getSelectedRowCount() > 0;
      moveUp.setEnabled(enabled);
      moveDown.setEnabled(enabled);
    }

    // Writes values row by row into the existing rows; the list must not be longer than the
    // table's row count.
    public void set(List<T> props)
    {
      guiDefaultTableModel tableModel = (guiDefaultTableModel) d_table.getModel();
      
      for (int row = 0; row < props.size(); row++)
        tableModel.setValueAt(props.get(row), row, 0);
    }

    public List<T> get()
    {
      List<T> list = new ArrayList<>(d_table.getModel().getRowCount());

      for (int i = 0; i < d_table.getModel().getRowCount(); i++)
        list.add((T) d_table.getModel().getValueAt(i, 0));

      return list;
    }

    // Moves all selected rows one step up or down as a single contiguous block, even when the
    // selection has gaps.
    class PriorityButtonListener implements ActionListener
    {
      private final int d_dir;
      final EditDlg editDlg;

      public PriorityButtonListener(EditDlg ed, int dir)
      {
        editDlg = ed;
        d_dir = dir;
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
        List<T> list = editDlg.get();
        int[] indices = editDlg.d_table.getSelectedRows();
        Arrays.sort(indices);

        // loc is the index of the block's first item after the selected items are removed; for 5
        // rows with rows 1 and 2 selected, down gives 2-2+2=2, so the block lands on rows 2-3, and
        // up gives 0.
        int loc;
        if (d_dir == -1)
          loc = indices[0] - 1;
        else
          loc = indices[indices.length - 1] - indices.length + 2;

        // Clamps loc to 0..size-count; for 5 rows with rows 3 and 4 selected, down gives 4, which
        // is clamped to 3, so the block stays at the bottom.
        if (loc < 0)
        {
          loc = 0;
        }
        else if (loc >= list.size() - indices.length)
          loc = list.size() - indices.length;

        List<T> itemList = new ArrayList<>(indices.length);
        for (int index : indices)
          itemList.add(list.get(index));
        // removeAll drops every element equal to a selected item, and the block is then inserted
        // at loc.
        list.removeAll(itemList);
        list.addAll(loc, itemList);

        editDlg.set(list);
        // The moved block is reselected so that repeated presses keep moving it.
        editDlg.d_table.setRowSelectionInterval(loc, loc + itemList.size() - 1);
      }
    }

  }
  
  /**
   * Orders objects by name, case-insensitively; the constructor is private, so the single INSTANCE
   * is shared.
   */
  static class ObjSorter<T extends IMerlinObj> implements Comparator<T>
  {
    private ObjSorter()
    {
    }

    @Override
    public int compare(T o1, T o2)
    {
      return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
    }
    
    public static final ObjSorter<?> INSTANCE = new ObjSorter<>();
  }
}
