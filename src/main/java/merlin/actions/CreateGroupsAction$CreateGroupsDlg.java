/*
 * Builds the settings dialog for creating movement groups and exposes the user's choices through
 * four getters. The choices are the template distribution, the same-room restriction, travel
 * versus geometric distance, and a height multiplier. Callers read the getters after doModal
 * returns. The template editor offers d.occGroupTypes plus the data's NO_GROUP_TYPE entry, so
 * clusters can also be left without a group. CreateGroupsAction keeps one instance of this dialog,
 * so the selections made in one run are still set in the next.
 */
package merlin.actions;

import java.awt.Window;
import java.util.Collections;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IUrn;

public class CreateGroupsAction$CreateGroupsDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    private guiCheckBox d_cbRestrictRoom;
    private guiRadioButton d_rbExact;
    private guiRadioButton d_rbFast;
    private guiUnitDoubleField d_heightMultiplier;
    private DistributionEditor<OccGroupTypeObj> d_groupTemplateChooser;

    public CreateGroupsAction$CreateGroupsDlg(Window parent, MerlinData d) {
        super(parent, CreateGroupsAction.actionName, 0x9);

        d_groupTemplateChooser = new DistributionEditor<OccGroupTypeObj>(d, Intl.intl("Movement Group Templates"),
                d.occGroupTypes, OccGroupTypeObj.class, null);
        // Adds NO_GROUP_TYPE as a choice on top of the defined templates. Clusters given this
        // template are skipped when groups are created, so their members stay as they were.
        d_groupTemplateChooser.setExtraObjs(theData -> Collections.singleton(theData.occGroupTypes.NO_GROUP_TYPE));
        d_groupTemplateChooser.updateAvailable();

        guiLabel lDistanceCalcOpts = new guiLabel(Intl.intl("Distance Calculation:"));
        lDistanceCalcOpts
                .setToolTipText(Intl.intl("Method for distance calculation used in group creation."));

        d_cbRestrictRoom = new guiCheckBox(Intl.intl("Restrict Members to Same Room"));
        d_cbRestrictRoom
                .setToolTipText(Intl.intl("Specify whether the group members have to "
                        + "be in the same room at the time of group creation."));
        // Room restriction is on by default, which makes CreateGroupsAction cluster each room
        // separately.
        d_cbRestrictRoom.setSelected(true);

        d_rbExact = new guiRadioButton(Intl.intl("Travel Distance"));
        d_rbExact.setToolTipText(Intl.intl("Travel distance calculation uses length of occupant paths."));

        d_rbFast = new guiRadioButton(Intl.intl("Geometric Distance"));
        d_rbFast.setToolTipText(Intl.intl("Geometric distance calculation uses Euclidean distance."));

        guiUtil.group(d_rbExact, d_rbFast);

        // Travel distance is the default; isExactCalc reads only this button, so a false result
        // means the geometric option.
        d_rbExact.setSelected(true);

        guiLabel lHeightMultiplier = new guiLabel(Intl.intl("Height Multiplier:"));
        lHeightMultiplier.setToolTipText(
                Intl.intl("Multiplies distance in the vertical direction" + " so that groups are not formed across floors."));
        // Dimensionless field whose validation range is built from a lower bound of 1, so the
        // multiplier can stretch vertical distance but is not meant to shrink it.
        d_heightMultiplier = new guiUnitDoubleField(Unit.ONE, UnitDoubleVR.above(1., Unit.ONE, true));

        // Ties the multiplier field and its label to the geometric-distance button, since the
        // tooltip describes scaling the vertical part of the Euclidean distance.
        LinkStatus.link2(d_rbFast, d_heightMultiplier, lHeightMultiplier);

        GridBagHelper helper = new GridBagHelper(getDialogPane());
        helper.addRow(Intl.intl("Movement Group Templates:"));
        helper.addIdentRow(d_groupTemplateChooser, 2);
        helper.addRow(d_cbRestrictRoom, 2);
        helper.addRow(lDistanceCalcOpts);
        helper.indent();
        helper.addRow(d_rbExact);
        helper.addRow(d_rbFast, new double[]{1, 0}, GridBagHelper.REMAINING);
        helper.addIdentRow(lHeightMultiplier, d_heightMultiplier, new double[]{1, 0}, GridBagHelper.REMAINING);
        helper.unindent();
    }

    public boolean isRestrictRooms() {
        return d_cbRestrictRoom.isSelected();
    }

    public double getHeightMultiplier() {
        // Converts the unit value to Unit.ONE to return a plain factor that can be passed straight
        // to SizeConstrainedKMeans.
        return ((UnitDouble) d_heightMultiplier.getValue()).get(Unit.ONE);
    }

    public boolean isExactCalc() {
        return d_rbExact.isSelected();
    }

    public IUrn<OccGroupTypeObj> getGroupTemplates() {
        return d_groupTemplateChooser.getValue();
    }
}
