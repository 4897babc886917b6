/*
 * Renders and edits a nullable Boolean table column as a three-state checkbox: TRUE maps to state
 * 1, FALSE to 0, and anything else, null included, to 2. The table asks for either a renderer or
 * an editor component. Both paths first run a stock Swing renderer or text-field editor for the
 * same cell, only to borrow its background and foreground colours. They then hand off to the
 * private getComponent, which sets the state, colours and border. When editing stops,
 * getCellEditorValue turns the editor box's state back into TRUE, FALSE or null.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.gui.guiMultiStateCheckBox;

/**
 * A combined renderer and table cell editor to display tri-state booleans
 * with a tri-state checkbox.
 * 
 */
public class MultiStateBooleanTableCell extends DefaultCellEditor implements TableCellRenderer {
    /**
     * Unfocused cells get this one-pixel empty inset in place of the look-and-feel focus highlight
     * border.
     */
    private static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

    /** The checkbox for manual editing */
    private final guiMultiStateCheckBox d_editor;
    /** The checkbox used for pure rendering. */
    private final guiMultiStateCheckBox d_renderer;
    
    /** A Default renderer used in getting courtesy properties */
    private final DefaultTableCellRenderer d_defaultRend;
    /** A Default cell editor used to get courtesy features that can be copied
     *  (background and foreground color) */
    private final DefaultCellEditor d_defaultEditor;

    /**
     * The box given to super is read back through getComponent() into d_editor, so edits and the
     * value returned on stop refer to that one instance. A second box is kept for rendering
     * because getComponent mutates whatever box it is handed, and painting other rows must not
     * overwrite the state of the cell being edited.
     */
    public MultiStateBooleanTableCell() {
        super(new guiMultiStateCheckBox());
        d_renderer = new guiMultiStateCheckBox();
        d_defaultRend = new DefaultTableCellRenderer();
        d_defaultEditor = new DefaultCellEditor(new JTextField());
        d_editor = (guiMultiStateCheckBox)getComponent();
        d_editor.setHorizontalAlignment(guiMultiStateCheckBox.CENTER);
        d_editor.setBorderPainted(true);
        
        d_renderer.setHorizontalAlignment(guiMultiStateCheckBox.CENTER);
        d_renderer.setBorderPainted(true);
    }
    
    @Override
    public Object getCellEditorValue() {
        Boolean retVal;   
        // States outside 0 to 2 are reported as null, the same as the indeterminate state 2.
        switch(d_editor.getState()) {
        case 0: retVal = Boolean.FALSE; break; // not selected
        case 1: retVal = Boolean.TRUE; break; // selected
        case 2: retVal = null; break; // neither
        default: retVal = null; break;
        }
        return retVal;        
    }
    
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Component comp = d_defaultEditor.getTableCellEditorComponent(
                table, value, isSelected, row, column);
        
        // Passing true for focus means the editor always gets the focus highlight border, whatever
        // the table's own selection and focus are.
        return getComponent(d_editor, comp, table, value, row, column, true, true);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component comp = d_defaultRend.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);

        return getComponent(d_renderer, comp, table, value, row, column, isSelected, hasFocus);
    }

    private Component getComponent(guiMultiStateCheckBox comp, Component defaultComp, JTable table,
            Object value, int row, int column, boolean isSelected, boolean hasFocus) {
        // 1 = selected, 0 = not selected, 2 = neither
        if(value instanceof Boolean) {
            comp.setState((Boolean)value ? 1 : 0);
        }
        else {
            comp.setState(2);
        }
        // The modified flag is reset on every call, right after the state has been loaded from the
        // cell value.
        comp.setModified(false);
        
        Color color = defaultComp.getBackground();
        Color fore = defaultComp.getForeground();
        Border border = hasFocus ?
                UIManager.getBorder( "Table.focusCellHighlightBorder" )
                : NO_FOCUS_BORDER;
        
        comp.setContentAreaFilled(false);
        comp.setBorder(border);
        comp.setBackground(color);
        comp.setForeground(fore);
        // Blanking the text leaves only the box, which the constructor centres in the cell.
        comp.setText("");
        
        
        return comp;
    }

}
