/*
 * Edits a table cell that holds a set of string tags through one reused StrTagsField. The table
 * calls getTableCellEditorComponent to load the cell value into the field, and the user edits it
 * as text. stopCellEditing then commits that text before the standard AbstractCellEditor stop,
 * after which the new value can be read from getCellEditorValue.
 */
package merlin.data.egress.agents;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import merlin.gui.StrTagsField;

/**
 * Table cell editor for a set of string tags (e.g. the animation tags of a distribution): the cell
 * is edited as a space-separated list of tags. An empty set cannot be entered.
 */
public class TagsTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
    private static final long serialVersionUID = 1L;

    private final StrTagsField d_field;

    public TagsTableCellEditor()
    {
        // The same field serves every cell this editor edits; each edit reloads its value.
        d_field = new StrTagsField(true, Collections.emptySet());
        d_field.setEmptyAllowed(false);
        d_field.setBorder(null);
        // Enter ends the edit
        d_field.addActionListener(e -> stopCellEditing());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // A null cell is shown as an empty set, so the field always receives a set.
        d_field.setValue(value != null ? value : Collections.emptySet());
        return d_field;
    }

    @Override
    public Set<String> getCellEditorValue()
    {
        return d_field.getValue();
    }

    /** A mouse starts editing on a double click, like the table's text cells. */
    @Override
    public boolean isCellEditable(EventObject e)
    {
        if (e instanceof MouseEvent)
            return ((MouseEvent) e).getClickCount() >= 2;
        return true;
    }

    /** Text that does not parse to a valid tag set keeps the cell in editing. */
    @Override
    public boolean stopCellEditing()
    {
        try
        {
            // commitEdit turns the typed text into the field value. On a parse failure this
            // returns false, so the table keeps the editor open and super.stopCellEditing is not
            // reached.
            d_field.commitEdit();
        }
        catch (ParseException e)
        {
            return false;
        }
        return super.stopCellEditing();
    }
}
