/*
 * Builds a panel for actions that join or lead an occupant group. Its sections are behavior, a
 * group chooser and the create controls. The Type argument only picks the tooltip on the group
 * label. OccGroupsPanel mirrors one value, the builder's group. It loads the group into a combo
 * box, and each new selection is pushed back through updateToProps as a property update.
 */
package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccGroupBuilder;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.PropValue;

/**
 * Panel for constructing/editing JoinOccGroup/OccGroupLeader actions.
 */
public class NewJoinGroupPnl extends ANewBehaviorActionPnl<OccGroupBuilder> {

   private static final long serialVersionUID = 1L;

   public NewJoinGroupPnl(Type joinGroupType) {
      super();

      MerlinData data = MerlinApp.getApp().getData();

      // Create behavior panel
      BehaviorPnl<OccGroupBuilder> behaviorPnl = new BehaviorPnl<>();
      this.addSection(behaviorPnl);

      // Create group panel
      this.addSeparator();
      // The same OccGroupsPanel serves both action kinds; joinGroupType changes only its label
      // tooltip.
      this.addSection(new OccGroupsPanel(data, joinGroupType));

      // Create action panel
      this.addSeparator();
      this.addSection(new ActionCreatePnl<OccGroupBuilder>());
   }

   /**
    * Panel for editing the group to join in JoinOccGroup and
    * OccGroupLeader.
    */
   static class OccGroupsPanel extends APropEditPanel<OccGroupBuilder> {

      private static final long serialVersionUID = 1L;

      /**
       * The combo lists the OccGroupObj entries from the application's data.
       */
      private final MerlinComboBox< OccGroupObj > d_chooser;

      public OccGroupsPanel(MerlinData data, Type joinGroupType) {
         super(OccGroupBuilder.GROUP_CHANGED);

         d_chooser = new MerlinComboBox<>(data, OccGroupObj.class);
         // Only SELECTED events trigger an update, so a single change of selection sends one
         // update, not one for the deselected item as well.
         d_chooser.addItemListener(i -> {
            if(i.getStateChange() == ItemEvent.SELECTED) {
               getUpdateToCommand().updateProp(d_chooser, true);
            }
         });
         // The width is fixed at 120 while the combo's own preferred height is kept.
         d_chooser.setPreferredSize(new Dimension(120, (int)d_chooser.getPreferredSize().getHeight()));

         GridBagHelper helper = new GridBagHelper(this);
         guiLabel groupLabel = new guiLabel(Intl.intl("Group:"));
         // JOIN_OCC_GROUP gets a plural-occupants tooltip and OCC_GROUP_LEADER a single-leader
         // tooltip. The default branch leaves the label without a tooltip.
         switch(joinGroupType) {
            case JOIN_OCC_GROUP :
               groupLabel.setToolTipText(Intl.intl("The group that the occupants will join."));
               break;
            case OCC_GROUP_LEADER :
               groupLabel.setToolTipText(Intl.intl("The group that the occupant will lead."));
               break;
            default :
               break;
         }
         helper.addRow(groupLabel, d_chooser);
      }

      @Override
      protected void updateFromProps(OccGroupBuilder b) {
         // The group is wrapped with PropValue.of before selection, so the combo receives the form
         // it holds as items.
         d_chooser.setSelectedItem(PropValue.of(b.getGroup()));
      }

      @Override
      protected void updateToProps(OccGroupBuilder b) {
         // The selected item is cast straight to OccGroupObj and stored as the builder's group.
         b.setGroup((OccGroupObj)d_chooser.getSelectedItem());
      }
   }

   /**
    * Enum for determining a panel's use in JoinOccGroup or
    * OccGroupLeader creation/editing.
    */
   public enum Type {
      JOIN_OCC_GROUP,
      OCC_GROUP_LEADER;
   }
}
