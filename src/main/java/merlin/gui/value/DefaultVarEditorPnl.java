/*
 * Builds a Swing panel that edits a time-varying value as an initial value plus a two-column table
 * of time and value rows. The constructor picks one of two modes. If a map of discrete values to
 * aliases is given, a combo box and alias-wrapped table cells are used. Otherwise the supplied
 * value field edits the initial value, and its format configures the table's value column. load
 * fills the widgets from a variant, validateData tests each table value against the field's
 * filter, and save rebuilds a variant from the initial value and the rows; getValue and setValue
 * hide the alias wrapping from all three.
 */
package merlin.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.value.DiscreteVariant.Entry;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.CopyableLabel;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.IValueFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;

public class DefaultVarEditorPnl<ValType> extends guiPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Pairs a discrete value with its display alias so a table cell shows the alias; equality
	 * compares only the wrapped value and ignores the alias.
	 */
	private static class AliasedVal<ValType> implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ValType value;
		public final String alias;
		public AliasedVal(ValType value, String alias) {
			this.value = value;
			this.alias = alias;
		}
		@Override
		public String toString() {
			return alias;
		}
		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof AliasedVal && 
					Objects.equals(((AliasedVal<?>)obj).value, value);
		}
	}
	
	/**
	 * Value-to-alias map, empty in field mode; its emptiness decides which one of d_valFld and
	 * d_discreteValCB the constructor sets, leaving the other null.
	 */
	private final Map<ValType, String> d_discreteVals;
	private final guiFormattedFld<ValType> d_valFld;
	private final guiComboBox<ValType> d_discreteValCB;
	private final guiTable d_table;
	
	protected DefaultVarEditorPnl(IUnitSrc unitSrc, Class<ValType> valueClass, ValueField<ValType> valFld, Map<ValType, String> discreteVals, List<String> sources) {
		d_discreteVals = discreteVals;
		
		String[] cols = new String[] {Intl.intl("Time"), Intl.intl("Value")};
		// In discrete mode column 1 holds AliasedVal cells rather than raw values, so every read
		// and write of that column goes through getValue and setValue.
		Class<?> valClass = discreteVals.size() > 0 ? AliasedVal.class : valueClass;
		guiTableEditor tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(cols, new Class<?>[] {UnitDouble.class, valClass}), 30);
		d_table = tableEditor.getTable();
		d_table.setNullValuesAllowed(false);

		// Times are entered in the unit supplied by unitSrc.
		d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(unitSrc.getUnit()));
		
		if(discreteVals.size() > 0) {
			// Limits column 1 to the discrete options, in the map's iteration order.
			d_table.setColumnOptions(1, toValues(discreteVals));
			d_valFld = null;
			d_discreteValCB = new guiComboBox<>(discreteVals.keySet());
			// Shows each option's alias instead of its toString; a value with no alias keeps the
			// default text.
			d_discreteValCB.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component 	getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					String alias = d_discreteVals.get(value);
					if(alias != null)
						setText(alias);
					return this;
				}
			});
		} else {
			// Field mode needs a value field, since both the initial-value editor and the column
			// setup depend on it.
			assert valFld != null;
			
			d_discreteValCB = null;
			d_valFld = valFld;
			Runnable init = () -> {
				Optional<IValueFormat<? super ValType>> optFmt = d_valFld.getValueFormat();
				// A format with aliased values formats and parses the value cells. Otherwise a
				// UnitDouble value type gets a unit editor built from the field format's unit
				// type. Any other type keeps the table's default editor.
				if(optFmt.isPresent() && optFmt.get().hasAliasedValues())
					d_table.setColumnToFormattedNumber(1, (ValType val) -> optFmt.get().get().format(val), val -> optFmt.get().get().parseObject(val));
				else if(UnitDouble.class.isAssignableFrom(valueClass)) {
					@SuppressWarnings("unchecked")
					UnitDoubleFormat unitFmt = (UnitDoubleFormat)d_valFld.getFormat();
					d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(unitFmt.getUnitType().getUnit()));
				}
			};
			init.run();
		}
		
		d_table.autoSizeColumns(500);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		
		// Caps the visible height at 500 pixels so a long table scrolls instead of growing the
		// panel.
		d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, Math.min(500, d_table.getPreferredSize().height)));

		GridBagHelper gb = new GridBagHelper(this);
		
		JComponent editor = d_valFld != null ? d_valFld : d_discreteValCB;
		gb.addRow(new Object[] {Intl.intl("Initial Value:"), editor, 0});
		
		gb.addFilledRow(new TitleSeparator(Intl.intl("Timed Values")));
		gb.addRow(new Object[] {tableEditor, new double[] {1, 1}, new int[] {0, 1}});
		// Each source string gets its own copyable label row below the table.
		for(String source : sources)
			gb.addRow(new Object[] {new CopyableLabel(source), 1.0, 0});
		gb.finalizeRows();
	}
	
	private List<AliasedVal<ValType>> toValues(Map<ValType, String> discreteVals) {
		List<AliasedVal<ValType>> ret = new ArrayList<>(discreteVals.size());
		for(Map.Entry<ValType, String> entry : discreteVals.entrySet())
			ret.add(new AliasedVal<>(entry.getKey(), entry.getValue()));
		return ret;
	}
	
	/**
	 * The value class is the runtime class of the map's first key, so the map must be non-empty
	 * and that key non-null.
	 */
	public static <ValType> DefaultVarEditorPnl<ValType> newPnl(IUnitSrc unitSrc, Map<ValType, String> discreteVals, List<String> sources) {
		assert discreteVals.isEmpty() == false;
		@SuppressWarnings("unchecked")
		Class<ValType> valClass = (Class<ValType>) discreteVals.keySet().iterator().next().getClass();
		return new DefaultVarEditorPnl<>(unitSrc, valClass, null, discreteVals, sources);
	}
	
	public static <T> DefaultVarEditorPnl<T> newPnl(IUnitSrc unitSrc, Class<T> valClass, ValueField<T> valFld, List<String> sources) {
		return new DefaultVarEditorPnl<>(unitSrc, valClass, valFld, Collections.emptyMap(), sources);
	}

	@SuppressWarnings("unchecked")
	private ValType getValue(int row) {
		Object valObj = ((guiDefaultTableModel)d_table.getModel()).getValueAt(row, 1);
		return valObj instanceof AliasedVal ? ((AliasedVal<ValType>)valObj).value : (ValType)valObj;
	}
	
	@SuppressWarnings("unchecked")
	private void setValue(int row, ValType value) {
		// In discrete mode the value is wrapped with its alias; a value missing from the map gets
		// a null alias.
		Object valObj = !d_discreteVals.isEmpty() ? new AliasedVal<>(value, d_discreteVals.get(value)) : value;
		((guiDefaultTableModel)d_table.getModel()).setValueAt(valObj, row, 1);
	}

	@Override
	public boolean validateData(boolean showError, boolean autoFormat) {
		if(super.validateData(showError, autoFormat) == false)
			return false;
		
		Predicate<ValType> filter = Filters.acceptAll();
		if(d_valFld != null && d_valFld.getFilter() != null) 
				filter = d_valFld.getFilter();
		
		// Compared by reference, so the loop is skipped only while filter is still the object
		// returned by acceptAll.
		if(filter != Filters.acceptAll()) {
			int col = 1;
			int numRows = d_table.getModel().getRowCount();
			for(int row = 0; row < numRows; ++row) 
				if(filter.test(getValue(row)) == false) {
					if(showError)
						JOptionPane.showMessageDialog(this, String.format(Intl.intl("Error in table at row %d, col %d:%n%s"), (row + 1), (col + 1), filter.toString()), 
								Intl.intl("Invalid Value"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
		}
		
		return true;
	}
	
	/**
	 * A null variant clears the initial-value editor and leaves the table untouched. Otherwise
	 * entry i is written to row i, with its time in column 0 and its value through setValue.
	 */
	public void load(IVariant<ValType> var) {
		if(var == null) {
			if(d_valFld != null)
				d_valFld.setValue(null);
			else
				d_discreteValCB.setSelectedIndex(-1);
		} else {
			ValType initPos = VariantUtil.getInitialValue(var);
			List<Entry<ValType>> entries = VariantUtil.getDiscreteValues(var, false);
			
			if(d_valFld != null)
				d_valFld.setValue(initPos);
			else
				d_discreteValCB.setSelectedItem(initPos);

			guiDefaultTableModel tableModel = (guiDefaultTableModel)d_table.getModel();
			for(int i = 0; i < entries.size(); ++i) {
				Entry<ValType> entry = entries.get(i);
				tableModel.setValueAt(entry.t, i, 0);
				setValue(i, entry.val);
			}
		}
		
		// Clears the modified flag so loading does not count as a user edit.
		setModified(false);
	}
	
	@SuppressWarnings("unchecked")
	public IVariant<ValType> save() {
		ValType initPos = d_valFld != null ? d_valFld.getValue() : (ValType) d_discreteValCB.getSelectedItem();
		if(initPos == null && isNullAllowed() == false)
			return null;

		guiDefaultTableModel tableModel = (guiDefaultTableModel) d_table.getModel();
		int numRows = tableModel.getRowCount();
		List<Entry<ValType>> values = new ArrayList<>(numRows);
		for(int i = 0; i < numRows; ++i) {
			UnitDouble time = (UnitDouble) tableModel.getValueAt(i, 0);
			if(time == null)
				continue;
			
			ValType val = getValue(i);
			if(val == null && isNullAllowed() == false)
				continue;
			
			values.add(new Entry<>(time, val));
		}
		
		return VariantUtil.newVariant(initPos, values);
	}

	/**
	 * Null is allowed only in discrete mode, and only when the map has a null key.
	 */
	private boolean isNullAllowed() {
		return d_valFld == null && d_discreteVals.containsKey(null);
	}
}
