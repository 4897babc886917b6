/*
 * Offers the one-way direction choices: ALL first, then the four compass directions, shown with
 * the axis-label renderer.
 */
package merlin.mv.gui;

import merlin.data.egress.geom.EgressDoorDir;

import thunderheadeng.gui.guiComboBox;

/* package */class SelectionEditorPanel$OnewayComboBox extends guiComboBox<EgressDoorDir> {
    private static final long serialVersionUID = 7458733946367811681L;
    
    public SelectionEditorPanel$OnewayComboBox() {
        super(
                new EgressDoorDir[] { EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST,
                        EgressDoorDir.NORTH, EgressDoorDir.SOUTH });
        
        setRenderer(new SelectionEditorPanel$OnewayComboBox$1(this));
    }
}
