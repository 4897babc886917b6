/*
 * Builds a two-column Swing table whose first column lists property names and whose second column
 * holds values for the current selection. Construction first calls the subclass's initModel, which
 * must fill d_properties. The table model then reads names straight from d_properties and keeps
 * values in an array sized once from it. Subclasses push values in through the model's setValueAt
 * from update, and the single-object update just wraps its argument in a one-element list before
 * delegating. Callers place the component returned by getTable in their own layout.
 */
package inferno.vis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class AbstractPropertiesTable {
	
	/**
	 * Runs from the superclass constructor, before any subclass field initializers have run, and
	 * must assign d_properties; fields is null when the no-argument constructor is used.
	 */
	public abstract void initModel(Field[] fields) throws SecurityException, ClassNotFoundException;

	public abstract void update(List<Object> selectedObjects);

	public void update(Object selectedObject) {
		final List<Object> selectedObjects = new ArrayList<Object>();
		selectedObjects.add(selectedObject);
		
		update(selectedObjects);
	}

	
	String[] d_columnNames = {"Property", "Value"};
	protected String[] d_properties;
	protected Field[] d_fields;

	protected JTable d_table;

	public AbstractPropertiesTable() {
		createPropertiesTable(null);
	}
	public AbstractPropertiesTable(final Field[] fields) {
		createPropertiesTable(fields);
	}
	private synchronized void createPropertiesTable(final Field[] fields) {
		try {
			initModel(fields);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		// Value storage lives only inside the anonymous model, one slot per property row, and is
		// sized here once from d_properties.
		final Object[] values = new Object[d_properties.length];
		final JTable table = new JTable(
				new AbstractTableModel(){
					private static final long serialVersionUID = 5907506267694790168L;



					@Override
					public Object getValueAt( int row, int column ){
						// Rows outside the property range, such as -1 from a pointer below the
						// last row, yield null; any column other than 0 is treated as the value
						// column.
						if((row >= 0) && (row < d_properties.length)){
							switch(column){
							case 0:
								return d_properties[row];
							case 1:
							default:
								return values[row];
							}
						}
						return null;
					}
					@Override
					public int getRowCount(){
						return d_properties.length;
					}
					@Override
					public int getColumnCount(){
						return d_columnNames.length;
					}
					@Override
					public String getColumnName(int column){
						return d_columnNames[column];
					}
					@Override
					public void setValueAt(final Object value, final int row, final int column){
						// The assertion only runs with assertions enabled; otherwise the value
						// lands in the row's slot whatever the column, and the cell-updated event
						// makes the JTable repaint that cell.
						assert(column==1);
						values[row] = value;
						fireTableCellUpdated(row, column);
					}
				}){
			private static final long serialVersionUID = 5764059496306031210L;

			// Implement table cell tool tips.
			@Override
			public String getToolTipText( MouseEvent evt ){
				final Point point = evt.getPoint();
				// A null cell value gives an empty tooltip instead of the text "null".
				final Object value = getValueAt(rowAtPoint(point), convertColumnIndexToModel(columnAtPoint(point)));
				if( value != null )
					return value.toString();
				return "";
			}
		};
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer(){
			private static final long serialVersionUID = 6390069329843694744L;

			@Override
			public Component getTableCellRendererComponent( final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column ) {
				try{
					final Component cell = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
					// Rows alternate by parity: even rows are white and odd rows get the second
					// color, e.g. row 3 gives 3 % 2 = 1.
					cell.setBackground(row%2 == 0 ? new Color(255, 255, 255) : new Color(135, 206, 250));
					cell.setForeground(Color.black);
	
					return cell;
				}catch(ConcurrentModificationException e){
					return null;
				}
			}
		});

		table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
		table.setRowSelectionAllowed(true);
		table.setSelectionForeground(new Color(30, 144, 255));
		table.setRowHeight(20);
		
		d_table = table;
	}
	
	public Component getTable() {return d_table;}

	
	/**
	 * Orders pairs by name only, so pairs with equal names compare as 0 whatever their fields;
	 * comparing with an object of any other type throws ClassCastException.
	 */
	public static class FieldNamePair implements Comparable<Object> {
		protected Field field;
		protected String name;

		public FieldNamePair(AbstractPropertiesTable parent, Field field, String name) {
			this.field = field;
			this.name = name;
		}

		@Override
		public int compareTo(Object o) {
			FieldNamePair f = (FieldNamePair)o;
			return name.compareTo(f.name);
		}
	}
}
