/*
 * Form for one group-creation value: a preferred member-count curve, a check box allowing smaller
 * groups, and a minimum member-count curve whose editor and label LinkStatus ties to that check
 * box. load copies a value into the controls and save builds a new value from them, so a caller
 * loads first and saves once the user confirms. The minimum is kept only while the check box is
 * selected.
 */
package merlin.gui;

import java.awt.Component;

import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.gui.stat.VerboseCurveEditor;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class OccGroupsPanel$GroupCreationPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        private VerboseCurveEditor minNumberOfMembers;

        private VerboseCurveEditor prefNumberOfMembers;

        private guiCheckBox        cbAllowSmaller;

        private guiLabel           lMinNumberOfMembers;

        public OccGroupsPanel$GroupCreationPanel(boolean includeMin) {
            // Both curve editors share a lower bound of zero in Unit.ONE; includeMin is passed as
            // that bound's flag, true from the per-profile editors and false from the overall one.
            this.minNumberOfMembers = new VerboseCurveEditor(11,
                    false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), includeMin));
            this.prefNumberOfMembers = new VerboseCurveEditor(11,
                    false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), includeMin));
            this.cbAllowSmaller = new guiCheckBox(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS.getNameWithColon());
            this.lMinNumberOfMembers = new guiLabel(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS.getNameWithColon());

            // Ties the minimum editor and its label to the check box so they follow its state.
            LinkStatus.link2(cbAllowSmaller, (Component)minNumberOfMembers, lMinNumberOfMembers);

            GridBagHelper helper = new GridBagHelper(this);

            helper.addRow(new Object[] { OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS.getNameWithColon(), prefNumberOfMembers, 1.0, GridBagHelper.REMAINING });
            helper.addRow(new Object[] { cbAllowSmaller, 1.0, GridBagHelper.REMAINING });
            // The minimum row is indented under the check box it depends on.
            helper.addIdentRow(new Object[] { lMinNumberOfMembers, minNumberOfMembers, 1.0, GridBagHelper.REMAINING });
        }

        public void load(GroupCreationDataObj groupCreationData) {
            boolean allowSmaller = groupCreationData.allowSmallerGroups;
            cbAllowSmaller.setSelected(allowSmaller);

            ICurve minNumberOfMembers = groupCreationData.minNumberOfMembers;
            // A value saved without smaller groups has no minimum curve, so a constant zero curve
            // stands in to give the editor a value.
            if (minNumberOfMembers == null) {
                minNumberOfMembers = new ConstantCurve(new UnitDouble(0, Unit.ONE));
            }

            this.minNumberOfMembers.setValue(minNumberOfMembers);
            // The preferred curve is set as given, with no null substitute.
            this.prefNumberOfMembers.setValue(groupCreationData.prefNumberOfMembers);
        }

        public GroupCreationDataObj save() {
            // A new object is built on each call; with the box clear the minimum is stored as null
            // whatever the minimum editor shows, so a minimum entered and then unchecked is
            // dropped.
            return new GroupCreationDataObj((ICurve) prefNumberOfMembers.getValue(), cbAllowSmaller.isSelected(),
                    cbAllowSmaller.isSelected() ? (ICurve) minNumberOfMembers.getValue() : null);
        }
    }
