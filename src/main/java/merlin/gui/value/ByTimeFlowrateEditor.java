/*
 * Table editor for occupant entry times, one time per row, stored as an ImpulseFunction1d.
 * loadValue expands each pulse into duration×y rows of its time. saveValue collects the non-null
 * times, sorts them and builds the function. A dirty flag and a one-permit semaphore make getValue
 * rebuild only after table edits, and they stop a rebuild while loadValue is writing rows.
 */
package merlin.gui.value;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.ImpulseFunction1d.Pulse;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

public class ByTimeFlowrateEditor extends AValEditor<ImpulseFunction1d> {
	private static final long serialVersionUID = 1L;
	
	private final guiTable d_table;
	
	/**
	 * tryAcquire never blocks, so an overlapping load or rebuild is skipped instead of waiting.
	 */
	private final Semaphore d_valLock = new Semaphore(1); // used in getting/setting value.
	/**
	 * Starts true so the first getValue rebuilds.
	 */
	private boolean d_valueDirty = true;
	
	public ByTimeFlowrateEditor(Function1dProp prop) {
		super(ImpulseFunction1d.class);
		
		String[] colNames = new String[] {Intl.intl("Time")};
		Class<?>[] colTypes = new Class<?>[] {UnitDouble.class};
		guiDefaultTableModel model = guiTableUtil.fixedColumnTable(colNames, colTypes);
		final guiTableEditor editor = new guiTableEditor(model, 30);
		d_table = editor.getTable();
		d_table.setNullValuesAllowed(true);
		// Time cells are edited in seconds.
		d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(SI.SECOND));
		d_table.autoSizeColumns(700);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		// Viewport is at least 300 pixels tall.
		d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, Math.max(300, d_table.getPreferredSize().height)));
		// Any table change, including the rows written by loadValue, marks the value stale.
		d_table.getModel().addTableModelListener(e -> d_valueDirty = true);
		
		// Add the GUI components to this JPanel:
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addTitle(Intl.intl("Occupant Entry Times"));
		gbh.addRow(editor, new double[] {1, 1}, new int[] {1, 1});
	}

	@Override public boolean isLive() {return true;}
	@Override public String formatNonLiveValue() {return "";}
	@Override public void add(final GridBagHelper gbh) {
		gbh.addRow(this, 1.0);
	}
	@Override public ImpulseFunction1d getValue() {
		// While the lock is held this returns the stored value unchanged, and the flag stays true
		// so a later call rebuilds.
		if (d_valueDirty && d_valLock.tryAcquire()) {
			updateValue();
			d_valueDirty = false;
			d_valLock.release();
		}
		return super.getValue();
	}
	@Override public boolean validateData(boolean showErrors, boolean checkACSVariation) {
		if (!super.validateData(showErrors, checkACSVariation)) return false;
		// Blank rows do not count, so a table of empty cells fails.
		if (!getTimes().findAny().isPresent()) {
			if (showErrors) JOptionPane.showMessageDialog(guiUtil.getWindow(this), Intl.intl("There must be at least one entry."), Intl.intl("Missing Occupants"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}
	
	public Stream<UnitDouble> getTimes() {
		final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		// Drops null cells, which the table allows.
		return IntStream.range(0, model.getRowCount()).mapToObj(i -> (UnitDouble)model.getValueAt(i, 0))
				.filter(ud -> ud != null);
	}
	@Override protected void loadValue(final ImpulseFunction1d value) {
		if (!d_valLock.tryAcquire()) return; // Avoid deadlocks
		d_table.clearRows();
		final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		if (value != null) {
			// Only pulses are loaded; the default value is expected to be zero.
			assert value.defaultValue.getRawValue() == 0;
			int i = 0;
			for (Pulse pulse : value.entries) {
				// Example: duration 2 s times y 1.5 per second gives 3, so three rows hold
				// pulse.x; a product of 2.4 rounds to 2.
				int num = (int)Math.round(pulse.duration.multiply(pulse.y).get(Unit.ONE));
				for (int j = 0; j < num; j++) model.setValueAt(pulse.x, i++, 0);
			}
		}
		super.setValue(value);
		// Cleared after the rows are written, because each write set it to true.
		d_valueDirty = false;
		setModified(false);
		d_valLock.release();
	}
	@Override protected ImpulseFunction1d saveValue(final Mediator mrg) {
		final List<UnitDouble> times = getTimes().collect(Collectors.toCollection(() -> new ArrayList<>()));
		// Ascending order, whatever the row order.
		Collections.sort(times);
		return ImpulseFunction1d.toImpulseFunction(13, times);
	}
}
