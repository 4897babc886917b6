/*
 * Builds the floor creation and sorting section of the selection editor, binding two checkboxes
 * and a floor-height field to FloorSort properties. The constructor creates the controls, links
 * their status, registers one property connection per control and lays them out under a bold
 * heading. Refreshes arrive through update, which hands them to the inherited handling only when
 * the event batch touches FloorSort.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.awt.Font;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;

class SelectionEditorPanel$FloorSortPnl extends SelectionEditorPanel$EditorPanel
    {
    private static final long serialVersionUID = -1767295841240590359L;
    /**
     * Created at field initialization, so it already exists when the constructor reads its
     * preferred height to size the distance field.
     */
    private final guiMultiStateCheckBox d_autoCreateFloorsCB =
        new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
    private final guiUnitDoubleField d_autoFloorDistFld;
    private final guiMultiStateCheckBox d_autoSortCompsCB;

    public SelectionEditorPanel$FloorSortPnl(MerlinData p_data)
        {
        super();

        guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl(
            "Automatically create new floors when adding/modifying egress" +
            "\ncomponents if they are outside the <b>Floor height</b> of" +
            " the previous floor."));

        guiLabel lbl0 = new guiLabel(Intl.intl("Floor height:"));
        lbl0.setToolTipText(Intl.intl(
            "The minimum distance between floors to automatically create a new floor."));
        // Assigned here rather than at the declaration, after the tooltips are set; the field
        // starts at 0.
        d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0, false));
        
        d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
        guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl(
            "Automatically sort new and modified egress components (rooms, doors, etc.)" +
            "\ninto appropriate floors."));

        // Keeps the field's natural width but sets its height to the checkbox's preferred height
        // minus 2; for example, a 22-pixel checkbox gives a 20-pixel field.
        d_autoFloorDistFld.setPreferredSize(new Dimension(
            d_autoFloorDistFld.getPreferredSize().width,
            d_autoCreateFloorsCB.getPreferredSize().height-2));

        LinkStatus.link2(d_autoCreateFloorsCB, lbl0, d_autoFloorDistFld);
        // The auto-sort checkbox is linked to the create-floors checkbox as well as to the height
        // label and field, so the height controls are tied to both checkboxes.
        LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, lbl0, d_autoFloorDistFld);

        // The auto-sort checkbox feeds AUTO_SELECT_FLOOR, and the create-floors checkbox feeds
        // AUTO_CREATE_FLOOR; registration order differs from the layout order below.
        addConnection(new SelectionEditorPanel$FloorSortPnl$BoolConn(this, FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
        addConnection(new SelectionEditorPanel$FloorSortPnl$UDConn(this, FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
        addConnection(new SelectionEditorPanel$FloorSortPnl$BoolConn(this, FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

        guiLabel lbl1 = new guiLabel(Intl.intl("Floor Creation/Sorting"));
        lbl1.setFont(lbl1.getFont().deriveFont(Font.BOLD));

        GridBagHelper helper = new GridBagHelper(this);
        helper.rowSpace = 1;
        helper.addRow(lbl1, 2);
        helper.indent();
        helper.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
        helper.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
        // The second indent places the height row one level deeper than the two checkboxes.
        helper.indent();
        helper.addRow(lbl0, d_autoFloorDistFld);
        helper.finalizeRows();
        }

    @Override
    public void update(Events p_events)
        {
        // Event batches that don't touch FloorSort are dropped here, so unrelated edits don't
        // refresh these controls.
        if (!p_events.isAffected(FloorSort.class))
            return;

        super.update(p_events);
        }
    }
