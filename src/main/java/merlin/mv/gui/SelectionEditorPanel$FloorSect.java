/*
 * Editor panel for a floor's working Z and its minimum and maximum Z filter values, each shown in
 * a unit-aware double field that a UDPropConnection links to its property, and laid out as a
 * labelled row.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.egress.Floor;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$FloorSect extends SelectionEditorPanel$EditorPanel {

    private static final long serialVersionUID = 5269600870831455532L;

    public SelectionEditorPanel$FloorSect() {

        // create components
        MerlinUDF workingZ = new MerlinUDF(0);
        MerlinUDF zMin = new MerlinUDF(0);
        // The min field displays the special Floor.CURR_FLOOR value under a localized alias rather
        // than as a number.
        zMin.aliasValue(Floor.CURR_FLOOR, new String[] {
            Intl.intl("CURR_FLOOR") //$NON-NLS-1$
            , "" //$NON-NLS-1$
        }); //$NON-NLS-1$
        MerlinUDF zMax = new MerlinUDF(0);
        // Likewise the max field displays Floor.NEXT_FLOOR under its own alias.
        zMax.aliasValue(Floor.NEXT_FLOOR, new String[] {
            Intl.intl("NEXT_FLOOR") //$NON-NLS-1$
            , "" //$NON-NLS-1$
        }); //$NON-NLS-1$

        // add connections
        addConnection(
            new SelectionEditorPanel$UDPropConnection(
                new CompElementActions.DefProp<>(Floor.WORKING_Z),
                workingZ));
        addConnection(
            new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Floor.ZMIN_FILTER), zMin));
        addConnection(
            new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Floor.ZMAX_FILTER), zMax));

        // stretch gaps
        GridBagHelper gbl = new GridBagHelper(this);
        gbl.rowSpace = 3;

        // add components
        gbl.addRow(Floor.WORKING_Z.getNameWithColon(), workingZ, 1.0, 0);
        gbl.addRow(Floor.ZMIN_FILTER.getNameWithColon(), zMin, 1.0, 0);
        gbl.addRow(Floor.ZMAX_FILTER.getNameWithColon(), zMax, 1.0, 0);
    }
}
