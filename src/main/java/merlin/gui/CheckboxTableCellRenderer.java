/*
 * A single centred check box used as the renderer for every cell it is given, enabled whenever the
 * table is enabled. It ignores the cell value; instead it listens to the table header and toggles
 * itself on each header click.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class CheckboxTableCellRenderer extends JCheckBox
    implements MouseListener,TableCellRenderer {

	private static final long serialVersionUID = 1L;
	
	public CheckboxTableCellRenderer() {
		super();
        setHorizontalAlignment(JCheckBox.CENTER);
    }

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        if(table != null) {
			JTableHeader header = table.getTableHeader();
			if(header != null) {
				// Removing before adding keeps exactly one registration, even though this method
				// runs each time the table repaints.
				header.removeMouseListener(this);
				header.addMouseListener(this);
			}
			this.setEnabled(table.isEnabled());
        }
        return this;
    }

    public void mouseClicked(MouseEvent e) {
        // A zero press time toggles the box at once and fires its action listeners.
        this.doClick(0);
	}
	
	public void mouseEntered(MouseEvent e) {
	}
	
	public void mouseExited(MouseEvent e) {
	}
	
	public void mousePressed(MouseEvent e) {
	}
	
	public void mouseReleased(MouseEvent e) {
	}
}
