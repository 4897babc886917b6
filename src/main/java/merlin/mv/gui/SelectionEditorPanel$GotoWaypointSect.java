/*
 * Editor section exposing the arrive radius of a waypoint goal as one labelled unit field, bound
 * to the property through a unit-value connection over a default property accessor.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$GotoWaypointSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = -8858082683244902555L;

    public SelectionEditorPanel$GotoWaypointSect() {
        MerlinUDF u = new MerlinUDF(0);
        // The field is created first so one instance serves as both the connection's control and
        // the row's editor.
        addConnection(new SelectionEditorPanel$UDPropConnection(
                new CompElementActions.DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS), u));

        GridBagHelper h2 = new GridBagHelper(this);
        h2.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, GotoWaypoint.PROP_ARRIVE_RADIUS), u });
    }

}
