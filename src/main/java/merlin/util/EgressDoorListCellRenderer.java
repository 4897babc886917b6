/*
 * Shows each egress door in a Swing list by its name; a null entry shows the localized "Nearest"
 * label instead.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;

public class EgressDoorListCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 4754156063795684889L;

    public EgressDoorListCellRenderer() {}
    
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	// The value must be an EgressDoor or null; any other type throws ClassCastException.
    	EgressDoor door = (EgressDoor)value;
        // Hands the text to the default renderer, which applies selection and focus styling.
        return super.getListCellRendererComponent(list, door != null ? door.getName() : Intl.intl("Nearest"), index, isSelected, cellHasFocus);
    }
}
