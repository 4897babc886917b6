/*
 * Provides a base for Swing tables whose cells live in a plain two-dimensional array owned by the
 * subclass. The constructor calls initModel, which must fill d_values with at least one row and
 * set d_columnNames. It then wraps them in TableModel, whose getters, setters and row and column
 * appends read and replace those two arrays instead of the inherited data vector. Subclasses
 * change the cells through d_tableModel in update and fire events so the JTable repaints. The
 * renderer alternates row colors and bolds the row held in the table's HIGHLIGHTED_ROW client
 * property, and format rounds vectors for display.
 */
package inferno.vis;

import inferno.sim.KB;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Global;

public abstract class AbstractTable {
	protected Object[][] d_values;
	protected String[] d_columnNames;

	protected JTable d_table;
	protected TableModel d_tableModel;
	protected KB d_kb;

	/**
	 * Called from the constructor before subclass fields are initialized; the KB constructor
	 * assigns d_kb first, so it is already available here.
	 */
	public abstract void initModel(String filter) throws SecurityException, ClassNotFoundException;
	public abstract void update(List<Object> selectedObjects);
	public void update(Object selectedObject) {
		final List<Object> selectedObjects = new ArrayList<Object>();
		selectedObjects.add(selectedObject);

		update(selectedObjects);
	}

	public AbstractTable() {
		createTable(null);
	}
	public AbstractTable(KB kb) {
		d_kb = kb;
		createTable(null);
	}
	public AbstractTable(String filter) {
		createTable(filter);
	}
	private void createTable(String filter) {
		try {
			initModel(filter);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		// The model must be built after initModel because its getters read d_values at once;
		// getColumnCount reads d_values[0], so an empty array would fail.
		d_tableModel = new TableModel(this);
		final JTable table = new JTable(d_tableModel){
			private static final long serialVersionUID = 680681707501706172L;

			// Implement table cell tool tips.
			@Override
			public String getToolTipText( MouseEvent evt ){
				final Point point = evt.getPoint();
				// Outside the rows, rowAtPoint gives -1, the model's range check returns null, and
				// the tooltip is empty.
				final Object value = getValueAt(rowAtPoint(point), convertColumnIndexToModel(columnAtPoint(point)));
				if( value != null )
					return value.toString();
				return "";
			}
		};
		
		// -1 matches no row index, so every row renders plain until the property holds a row
		// number; it must stay an Integer because the renderer casts it.
		table.putClientProperty("HIGHLIGHTED_ROW", -1);

		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer(){
			private static final long serialVersionUID = 4147873430167420174L;

			@Override
			public Component getTableCellRendererComponent( final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column ) {
				final Component cell = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
				cell.setBackground(row%2 == 0 ? new Color(255, 255, 255) : new Color(135, 206, 250));
				cell.setForeground(Color.black);
				// Compares the stored Integer with the view row, e.g. with the property at 2 only
				// row 2 is bold.
				cell.setFont((row==(Integer)table.getClientProperty("HIGHLIGHTED_ROW")) ?
						cell.getFont().deriveFont(Font.BOLD) : cell.getFont().deriveFont(Font.PLAIN));

				return cell;
			}
		});

		table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
		table.setRowSelectionAllowed(true);
		table.setSelectionForeground(new Color(30, 144, 255));
		table.setRowHeight(20);

		d_table = table;

	}
	
	/**
	 * Each component is printed with Global.format and parsed back with the default locale's
	 * NumberFormat, so the result keeps only the precision that text carries; text that does not
	 * parse in that locale raises ParseException, and a null input returns null.
	 */
	protected static Vector3d format(final Tuple3d v) throws ParseException {
		if(v == null)
			return null;
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

		Number x = format.parse(Global.format(v.x));
		Number y = format.parse(Global.format(v.y));
		Number z = format.parse(Global.format(v.z));

		return new Vector3d(x.doubleValue(), y.doubleValue(), z.doubleValue());
	}

	public Component getTable() {return d_table;}

	public static class ColumnModel extends DefaultTableColumnModel {
		private static final long serialVersionUID = 6998306007582175707L;
		/**
		 * Keeps a reference to its owning table; column handling itself is inherited unchanged.
		 */
		final AbstractTable owner;

		public ColumnModel(final AbstractTable owner) {
			super();
			this.owner = owner;
		}
	}

	/**
	 * Serves cell data from the owner's arrays rather than from the inherited data vector, so
	 * d_values and d_columnNames are the source for counts, names and values.
	 */
	public static class TableModel extends DefaultTableModel {
		private static final long serialVersionUID = -1617280053445478855L;
		final AbstractTable owner;

		public TableModel(final AbstractTable owner) {
			super();
			this.owner = owner;
		}

		@Override
		public Object getValueAt( int row, int column ){
			// Indices outside the array give null, which also covers -1 from pointer lookups.
			if ((row>=0) && (column>=0) && (row < getRowCount()) && (column < getColumnCount())) {
				return owner.d_values[row][column];
			}
			return null;
		}
		@Override
		public int getRowCount(){
			// DefaultTableModel's constructor asks for the row count before owner is set.
			return owner == null ? 0 : owner.d_values.length;
		}
		@Override
		public int getColumnCount(){
			// Column count comes from the first row, so every row must be as wide as row 0 and
			// d_values needs at least one row.
			return owner.d_values[0].length;
		}
		@Override
		public String getColumnName(int column){
			return owner.d_columnNames[column];
		}

		@Override
		public void setValueAt(final Object value, final int row, final int column){
			if ((row>=0) && (column>=0) && (row < getRowCount()) && (column < getColumnCount())) {
				owner.d_values[row][column] = value;
			}
			// The update event fires even for out-of-range indices, where nothing was stored.
			fireTableCellUpdated(row, column);
		}


		@Override
		public void addRow(Object[] newValues) {
			// Copies into a new array one row longer, e.g. 2×3 becomes 3×3 with newValues in row
			// 2; newValues needs at least as many entries as there are columns, and extra entries
			// are ignored.
			Object[][] newFullValues = new Object[owner.d_values.length+1][owner.d_values[0].length];
			for(int row = 0; row < owner.d_values.length; ++row)
				for(int col = 0; col < owner.d_values[0].length; ++col)
					newFullValues[row][col] = owner.d_values[row][col];

			for(int col = 0; col < owner.d_values[0].length; ++col)
				newFullValues[owner.d_values.length][col] = newValues[col];

			owner.d_values = newFullValues;

			// A full data-changed event makes the JTable requery the row count.
			fireTableDataChanged();
		}

		@Override
		public void addColumn(Object columnName, Object[] newValues) {
			// Builds an array one column wider; the owner's new column name is its index as text,
			// so the names "0" become "0","1", while columnName only reaches the inherited model.
			Object[][] newFullValues = new Object[owner.d_values.length][owner.d_values[0].length + 1];
			String[] newFullNames = new String[owner.d_columnNames.length + 1];

			for(int row = 0; row < owner.d_values.length; ++row)
				for(int col = 0; col < owner.d_values[0].length; ++col)
					newFullValues[row][col] = owner.d_values[row][col];

			for(int col = 0; col < owner.d_columnNames.length; ++col)
				newFullNames[col] = owner.d_columnNames[col];
			newFullNames[newFullNames.length-1] = (newFullNames.length-1) + "";
			owner.d_columnNames = newFullNames;

			// Values fill the new column from the top: if newValues is shorter than the row count
			// the remaining cells stay null, and a longer array is cut off.
			for(int row = 0; row < owner.d_values.length && row < newValues.length; ++row)
				newFullValues[row][owner.d_values[0].length] = newValues[row];
			owner.d_values = newFullValues;

			// The inherited addColumn records columnName in its own identifiers and fires a
			// structure change, after which the JTable rebuilds its columns from this model's
			// counts and names.
			super.addColumn(columnName, newValues);

			fireTableDataChanged();
		}
	}
}
