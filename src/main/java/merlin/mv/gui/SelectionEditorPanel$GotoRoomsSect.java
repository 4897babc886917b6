/*
 * Editor section with one row: an overridable rooms label beside a room chooser built from the
 * application data, wired to the rooms property through a GotoRooms connection.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.data.egress.scripting.GotoRooms;
import merlin.gui.RoomChooser;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$GotoRoomsSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = -6920240952279377180L;

    public SelectionEditorPanel$GotoRoomsSect() {
        final MerlinApp app = MerlinApp.getApp();
        RoomChooser rc = new RoomChooser(app.getData());
        // The same chooser instance is both connected and laid out, so edits made in the row reach
        // the property.
        addConnection(new SelectionEditorPanel$GotoRoomsPropConn(rc));

        GridBagHelper h = new GridBagHelper(this);
        h.addRow(new Object[] { SelectionEditorPanel
                .lblOverride(this, GotoRooms.PROP_ROOMS), rc });
    }
}
