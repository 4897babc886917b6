/*
 * Shows each one-way door direction as an axis label instead of its enum name. East is "+X", west
 * "-X", north "+Y", south "-Y", and any other value, such as ALL, reads "<disabled>". A null value
 * shows an empty label.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoorDir;

class SelectionEditorPanel$OnewayComboBox$1 extends DefaultListCellRenderer {
    private static final long serialVersionUID = -3213510783145668673L;
    
    final SelectionEditorPanel$OnewayComboBox owner;
    
    SelectionEditorPanel$OnewayComboBox$1(SelectionEditorPanel$OnewayComboBox owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass call returns this same label component, so the setText below changes what
        // is drawn for this cell.
        Component renderer = super.getListCellRendererComponent(list, value, index,isSelected, cellHasFocus);
        
        String label = "";
        if (value != null) {
            EgressDoorDir dd = (EgressDoorDir) value;
            switch (dd) {
            case EAST: label = Intl.intl("+X"); break;
            case WEST: label = Intl.intl("-X"); break;
            case NORTH: label = Intl.intl("+Y"); break;
            case SOUTH: label = Intl.intl("-Y"); break;
            default: label = Intl.intl("<disabled>");
            }
        }
        
        setText(label);
        return renderer;
    }
}
