/*
 * Edits a RandomizedImpulseFunction1d as a table of start, duration and occupant-count rows plus a
 * timing-distribution combo box. getIntervals turns each complete row into an interval whose rate
 * is the count divided by the duration. saveValue sorts those intervals by start and pairs them
 * with the selected distribution, and loadValue converts a value back into rows. Listeners on the
 * table and the combo set a dirty flag and refresh a status label, and getValue calls updateValue
 * only while that flag is set. A one-permit semaphore makes loadValue and the refresh in getValue
 * skip their work while the other holds it.
 */
package merlin.gui.value;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp$PredefFunction;
import merlin.data.value.IFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

public class ScheduledFlowrateEditor extends AValEditor<RandomizedImpulseFunction1d> {
  private static final long serialVersionUID = 1L;
  /**
   * Three columns: start time, duration and number of occupants; rows missing any cell are ignored
   * when intervals are built.
   */
  final guiTable d_table;
  private final guiComboBox<RandomizedImpulseFunction1d.Distribution> d_dist;
  
  /**
   * Starts true so the first getValue calls updateValue before returning.
   */
  private boolean d_valueDirty = true;
  /**
   * Used only with tryAcquire, so it never blocks: a caller that finds the permit taken skips its
   * work instead of waiting.
   */
  private final Semaphore d_valLock = new Semaphore(1);
  
  public ScheduledFlowrateEditor(Function1dProp propData) {
    super(RandomizedImpulseFunction1d.class);
    
    String title = propData.x.desc;
    String deltaTitle = propData.x.deltaDesc;
    
    String numOccsTitle = Intl.intl("Num. Occupants");
    String[] cols = {title, deltaTitle, numOccsTitle};
    Class<?>[] types = {UnitDouble.class, UnitDouble.class, Integer.class};
    
    final guiTableEditor guiTableEditor = 
        new guiTableEditor(guiTableUtil.fixedColumnTable(cols, types),30);
    // A null selection is shown as "<mixed>"; it appears after loadValue clears the combo, and
    // validateData rejects it.
    d_dist = guiUtil.newCombo(
        d->d==null ? new Pair<>(Intl.intl("<mixed>"),null) : 
          guiUtil.encodeToHtmlLabel(d.name, d.occFlowrateDesc), 
        RandomizedImpulseFunction1d.Distribution.values());
    d_table = guiTableEditor.getTable();
    d_table.setNullValuesAllowed(true);
    
    d_table.getColumnModel().getColumn(0).setCellEditor(
        new guiTable.UnitDoubleEditor(SI.SECOND));
    // Durations must be strictly positive, since getIntervals divides the occupant count by the
    // duration.
    d_table.getColumnModel().getColumn(1).setCellEditor(
        new guiTable.UnitDoubleEditor(SI.SECOND,UnitDoubleVR.gt(0,SI.SECOND),true));
    // Occupant counts may be zero; such rows give zero-rate intervals, which validateData
    // tolerates as long as one interval is non-zero.
    d_table.getColumnModel().getColumn(2).setCellEditor(
        guiTable.newNumberEditor(Integer.class, IntVR.ge(0), true));
    
    d_table.autoSizeColumns(700);
    // Replaces the auto-sized widths with a uniform preferred width of 100 for every column.
    for(int ii=0; ii<cols.length; ++ii)
      d_table.getColumnModel().getColumn(ii).setPreferredWidth(100);
    
    // Keeps the table viewport at least 300 pixels tall even when it has few rows.
    d_table.setPreferredScrollableViewportSize(new Dimension(
        d_table.getPreferredSize().width, 
        Math.max(300, d_table.getPreferredSize().height)));
    
    List<JButton> btns = new ArrayList<>(propData.predef.length);
    // One button per predefined function; each replaces the whole table with that function's
    // intervals.
    for(Function1dProp$PredefFunction pf : propData.predef) {
      JButton btn = new JButton(pf.longDesc);
      btn.addActionListener(new ActionListener() {
        @Override public void actionPerformed(ActionEvent e) {
          // Any answer other than Yes, including closing the dialog, leaves the table untouched.
          if(JOptionPane.showConfirmDialog(ScheduledFlowrateEditor.this,
              Intl.intl("The current values will be overwritten. Do you want to continue?"),
              Intl.intl("Reset Values?"), JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
            return;
          
          {
            // Discards any pending cell edit so a half-typed value is not written back over the
            // values about to be loaded.
            TableCellEditor cellEditor = d_table.getCellEditor();
            if(cellEditor!=null)
              cellEditor.cancelCellEditing();
          }
          
          // Parent for any dialog the predefined function shows, falling back to the active frame
          // when the event source is not a component.
          Component c = e.getSource() instanceof Component ? (Component) e.getSource() :
            Application.getApp().getActiveFrame();
          
          IFunction1d fn = pf.getFunction.apply(c);
          // A null function is treated as cancelled, leaving the current values as they are.
          if(fn==null) return;
          setValue(fn.toRandomizedImpulse(propData));
        }
      });
      btns.add(btn);
    }
    
    final guiLabel lblNumOccs = new guiLabel();
    // Shows a red hint when validation fails; otherwise counts occupants between 0 and the
    // integration range, prefixing the count with an approximation sign unless the distribution is
    // exact.
    Runnable updateLabel = () -> {
      // Silent check with no focus change, so typing in the table never pops up dialogs.
      if(!validateData(false, false)) {
        lblNumOccs.setText("<html>"+Intl.intl("Invalid interval table. Press <b>OK</b> to see the errors."));
        lblNumOccs.setForeground(Color.RED);
      } else {
        // A null foreground restores the default colour after an earlier error.
        lblNumOccs.setForeground(null);
        RandomizedImpulseFunction1d value = saveValue(null);
        int numOccs = value.getMaxNumOccs(0, getMaxX(propData));
        lblNumOccs.setText(String.format(
            value.dist.exact ? "%d" : Intl.intl("\u2248%d"), numOccs));
      }
    };
    
    // Fills the label once before any listener fires.
    updateLabel.run();
    d_table.getModel().addTableModelListener(e -> { d_valueDirty = true; updateLabel.run(); });
    // A selection change delivers both a deselect and a select event; acting only on SELECTED
    // refreshes once per change.
    d_dist.addItemListener(e -> {
      if(e.getStateChange()==ItemEvent.SELECTED) {
        d_valueDirty = true; updateLabel.run();
      }
    });
    
    GridBagHelper helper = new GridBagHelper(this);
    helper.addRow(guiUtil.lbl(
        Intl.intl("Timing Distribution:"), 
        Intl.intl("Specifies the distribution of insertion timing intervals.")), 
        d_dist, 0);
    
    helper.addTitle(Intl.intl("Insertion Intervals"));
    
    helper.addRow(guiTableEditor, new double[] {1,1}, new int[] {0, 1});
    
    guiPanel panel = new guiPanel();
    GridBagHelper gridBuilder = new GridBagHelper(panel);
    for(JButton btn : btns)
      gridBuilder.addRow(btn, 1.0, 0);
    gridBuilder.finalizeRows();
    helper.addRow(panel);
    
    guiPanel statusPnl = new guiPanel();
    GridBagHelper statusHelper = new GridBagHelper(statusPnl);
    // The status row is captioned with the integration's description and shows the live occupant
    // count.
    statusHelper.addRow(propData.integration.desc, lblNumOccs, 0);
    statusHelper.finalizeRows();
    helper.addFilledRow(statusPnl);
  }
  
  @Override public boolean isLive() {
    return true;
  }
  
  /**
   * isLive returns true in every case, so this text is always empty.
   */
  @Override public String formatNonLiveValue() {
    return "";
  }
  
  /**
   * The upper limit for counting occupants comes from the integration's range applied to the
   * application's current data.
   */
  private UnitDouble getMaxX(Function1dProp prop) {
    return prop.integration.getRange.apply(MerlinApp.getApp().getData());
  }
  
  @Override public void add(GridBagHelper helper) {
    helper.addRow(this, 1.0);
  }
  
  @Override public RandomizedImpulseFunction1d getValue() {
    // If loadValue holds the permit, the stored value is returned unchanged and the flag stays set
    // for a later call.
    if(d_valueDirty && d_valLock.tryAcquire()) {
      updateValue();
      d_valueDirty = false;
      d_valLock.release();
    }
    return super.getValue();
  }
  
  /**
   * Checks in order: superclass, a chosen distribution, at least one complete row, at least one
   * non-zero interval, and no overlaps. It returns false at the first failure, showing a dialog
   * only when verbose and moving focus only when focus is set.
   */
  @Override public boolean validateData(boolean verbose, boolean focus) {
    if(!super.validateData(verbose, focus)) return false;
    
    if(d_dist.getSelectedItem()==null) {
      if(focus) d_dist.requestFocusInWindow();
      if(verbose)
        JOptionPane.showMessageDialog(guiUtil.getWindow(this), 
            Intl.intl("A Timing Distribution must be specified."),
            Intl.intl("Choose a Timing Distribution"), JOptionPane.WARNING_MESSAGE);
      return false;
    }
    
    List<Pair<Integer, RandomizedImpulseFunction1d.Interval>> intervals = getSortedIntervals();
    
    if(intervals.isEmpty()) {
      if(focus) d_table.requestFocusInWindow();
      if(verbose)
        JOptionPane.showMessageDialog(guiUtil.getWindow(this), 
            Intl.intl("There must be at least one entry."),
            Intl.intl("Missing Entries"), JOptionPane.WARNING_MESSAGE);
      return false;
    }
    
    // Builds the candidate value from the current table; a zero occupant count gives a zero rate
    // and does not count as non-zero.
    RandomizedImpulseFunction1d value = saveValue(null);
    if(value.getNonZeroIntervals().isEmpty()) {
      if(focus) d_table.requestFocusInWindow();
      if(verbose)
        JOptionPane.showMessageDialog(guiUtil.getWindow(this), 
            Intl.intl("There must be at least one positive flowrate interval."),
            Intl.intl("Validation Error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    // Check the intervals
    for(int ii=0; ii<intervals.size()-1; ++ii) {
      Pair<Integer, RandomizedImpulseFunction1d.Interval> interval1 = intervals.get(ii);
      Pair<Integer, RandomizedImpulseFunction1d.Interval> interval2 = intervals.get(ii+1);
      if(interval1.v2.x.add(interval1.v2.duration).gt(interval2.v2.x,1e-12)) {
        if(focus) {
          d_table.clearSelection();
          // v1 is the row's position in the table, not in the sorted list, so the highlighted rows
          // are the ones the user sees.
          d_table.addRowSelectionInterval(interval1.v1, interval1.v1);
          d_table.addRowSelectionInterval(interval2.v1, interval2.v1);
          d_table.requestFocusInWindow();
        }
        if(verbose)
          JOptionPane.showMessageDialog(guiUtil.getWindow(this), String.format(
              Intl.intl("The interval on row %1$d overlaps the interval on row %2$d."),
              interval1.v1+1, interval2.v1+1),
              Intl.intl("Overlapping Intervals"), JOptionPane.WARNING_MESSAGE);
        return false;
      }
    }
    
    return true;
  }
  
  public List<Pair<Integer, RandomizedImpulseFunction1d.Interval>> getSortedIntervals() {
    List<Pair<Integer, RandomizedImpulseFunction1d.Interval>> sorted = 
        getIntervals().collect(Collectors.toCollection(() -> new ArrayList<>()));
    // Collections.sort is stable, so rows with equal starts keep their table order.
    Collections.sort(sorted,
        (a, b) -> a.v2.x.compareTo(b.v2.x));
    return sorted;
  }
  
  /**
   * Pairs each complete row with its table index. The rate is the count divided by the duration,
   * for example 30 occupants over 60 s gives 0.5 per second.
   */
  public Stream<Pair<Integer, RandomizedImpulseFunction1d.Interval>> getIntervals() {
    guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
    return IntStream.range(0, model.getRowCount())
      .mapToObj(row -> {
        UnitDouble start = (UnitDouble) model.getValueAt(row, 0);
        UnitDouble duration = (UnitDouble) model.getValueAt(row, 1);
        Integer numOccs = (Integer) model.getValueAt(row, 2);
        
        // Incomplete rows are skipped
        if(start==null || duration==null || numOccs==null) return null;
        
        return new Pair<Integer, RandomizedImpulseFunction1d.Interval>(row, new RandomizedImpulseFunction1d.Interval(
            start, duration, 
            new UnitDouble(numOccs,Unit.ONE).divide(duration)));
      })
      .filter(p -> p!=null);
  }
  
  @Override protected void loadValue(RandomizedImpulseFunction1d value) {
    // Skips the whole load if getValue is mid-refresh. Loading refills the table, which sets the
    // dirty flag through the listener, so the flag is cleared again at the end.
    if(!d_valLock.tryAcquire()) return;
    
    guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
    d_table.clearRows();
    d_dist.setSelectedItem(null);
    if(value!=null) {
      model.setNumRows(value.intervals.size());
      int row = 0;
      for(RandomizedImpulseFunction1d.Interval interval : value.intervals) {
        // Infinite durations are shown as one hour
        UnitDouble duration = interval.duration.isInfinite() ? new UnitDouble(3600,SI.SECOND) : interval.duration;
        // Rounds to the nearest integer, so a product of 2.6 is shown as 3 occupants.
        int numOccs = (int) Math.round(duration.multiply(interval.rate).get(Unit.ONE));
        model.setValueAt(interval.x, row, 0);
        model.setValueAt(duration, row, 1);
        model.setValueAt(numOccs, row, 2);
        ++ row;
      }
      
      // For a null value the combo stays unselected and the table empty.
      d_dist.setSelectedItem(value.dist);
    }
    super.setValue(value);
    d_valueDirty = false;
    // The table now matches the stored value, so it is not reported as an unsaved change.
    setModified(false);
    
    d_valLock.release();
  }
  
  /**
   * The data argument is not read; validateData and the status label pass null. The distribution
   * may be null if none is selected.
   */
  @Override protected RandomizedImpulseFunction1d saveValue(Mediator data) {
    List<RandomizedImpulseFunction1d.Interval> intervals = 
        getSortedIntervals().stream().map(p -> p.v2)
        .collect(Collectors.toCollection(() -> new ArrayList<>()));
    
    RandomizedImpulseFunction1d.Distribution dist = (RandomizedImpulseFunction1d.Distribution) d_dist.getSelectedItem();
    
    return new RandomizedImpulseFunction1d(dist, intervals);
  }
}
