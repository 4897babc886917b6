/*
 * Builds a Goto behavior panel whose destination is a list of occupant targets. It has three
 * sections: behavior, a LocsPanel editor and the create controls. LocsPanel mirrors the builder in
 * both directions. updateFromProps copies the targets and the priority and distance preferences
 * into its widgets, and updateToProps writes them back. Any change in the targets chooser is
 * pushed through getUpdateToCommand().updateProp. An "edit" property change whose new value is
 * true commits the edits to props().
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoOccTarget.DistancePref;
import merlin.data.egress.scripting.GotoOccTarget.PriorityPref;
import merlin.gui.APropEditPanel;
import merlin.gui.OccTargetsChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Pair;

/**
 * Panel for creating and editing a Goto action for a list of occupant targets.
 */
public class NewGotoOccTargetPnl extends ANewBehaviorActionPnl<GotoActionBuilder> {

   private static final long serialVersionUID = 1L;

   public NewGotoOccTargetPnl() {
      super();

      // The application's data is fetched once and handed to LocsPanel, which passes it on to the
      // targets chooser.
      MerlinData data = MerlinApp.getApp().getData();

      // Create behavior panel
      BehaviorPnl<GotoActionBuilder> behaviorPnl = new BehaviorPnl<>();
      this.addSection(behaviorPnl);

      // Create targets panel
      this.addSeparator();
      // LocsPanel sits between the two separators, so destination editing comes after the behavior
      // section and before creation.
      this.addSection(new LocsPanel(data));

      // Create action panel
      this.addSeparator();
      this.addSection(new ActionCreatePnl<GotoActionBuilder>());
   }

   /**
    * Panel for choosing occupant target destinations in a provisional
    * {@link GotoActionBuilder}. Supports GotoOccTarget behavior.
    */
   static class LocsPanel extends APropEditPanel<GotoActionBuilder> {

      private static final long serialVersionUID = 1L;

      /**
       * The chooser holds the list of occupant targets that updateToProps stores as the builder's
       * destination.
       */
      private final OccTargetsChooser d_occTargets;
      private final guiComboBox< DistancePref > d_distPref;
      private final guiComboBox< PriorityPref > d_priorityPref;

      /**
       * Construct new LocsPanel.
       *
       * @param data MerlinData
       */
      public LocsPanel(MerlinData data) {
         // Passes the destination-changed key and both preference properties to the base panel.
         // These are exactly the values that updateFromProps and updateToProps move.
         super(GotoActionBuilder.DEST_CHANGED,
               GotoOccTarget.PROP_PRIORITY_PREF,
               GotoOccTarget.PROP_DIST_PREF);
         d_occTargets = new OccTargetsChooser(data);
         // Every value change in the chooser is sent as a property update, with the chooser as
         // source and the flag true.
         d_occTargets.addValueListener(e -> getUpdateToCommand().updateProp(d_occTargets, true));
         // Chooser buttons 1 and 8 reuse the outer panel's CREATE and GO_BACK labels.
         d_occTargets.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
         d_occTargets.setButtonLabel(8, ANewBehaviorActionPnl.GO_BACK);

         // Each preference constant is displayed as a name/description Pair.
         d_distPref = initComboBox(guiUtil.newCombo(v -> new Pair<>(v.name, v.desc), DistancePref.values()));
         d_priorityPref = initComboBox(guiUtil.newCombo(v -> new Pair<>(v.name, v.desc), PriorityPref.values()));

         GridBagHelper helper = new GridBagHelper(this);
         helper.rowSpace = 1;
         helper.addRow(Intl.intl("Occ Targets:"), d_occTargets);

         // The "<html>" prefix sits outside Intl.intl, so only the message text is localized.
         helper.addRow(guiUtil.lbl(Intl.intl("Priority Preference:"),
                                   "<html>" + Intl.intl(
                                   "Defines the occupant's preference for a target based on the" +
                                   "<br>target's priority. This interacts with the <b>Distance" +
                                   " Preference</b>" +
                                   "<br>to define how the occupant chooses a target.")),
                     d_priorityPref,
                     1.0);

         helper.addRow(guiUtil.lbl(Intl.intl("Distance Preference:"),
                                   "<html>" + Intl.intl(
                                   "Defines the occupant's preference for a target based on the distance" +
                                   "<br>to the target. This is secondary to the <b>Priority" +
                                   " Preference</b>," +
                                   "<br>but also helps define how the occupant chooses a target.")),
                     d_distPref,
                     1.0);

         // Only an "edit" event whose new value is true commits this panel's edits; a false value
         // does nothing.
         d_occTargets.addPropertyChangeListener("edit", e -> {
            if((boolean)e.getNewValue()) {
               props().commit(LocsPanel.this);
            }
         });
      }

      @Override
      protected void updateFromProps(GotoActionBuilder b) {
         d_occTargets.setObjs(b.getOccTargets());
         // The explicit type witness makes get return the enum type that setSelectedItem expects.
         d_distPref.setSelectedItem(b.<DistancePref>get(GotoOccTarget.PROP_DIST_PREF));
         d_priorityPref.setSelectedItem(b.<PriorityPref>get(GotoOccTarget.PROP_PRIORITY_PREF));
      }

      @Override
      protected void updateToProps(GotoActionBuilder b) {
         // The targets are written before the two preferences, using the order the chooser
         // currently holds.
         b.setOccTargetsDest(d_occTargets.getObjs());
         b.set(GotoOccTarget.PROP_DIST_PREF, (DistancePref)d_distPref.getSelectedItem());
         b.set(GotoOccTarget.PROP_PRIORITY_PREF, (PriorityPref)d_priorityPref.getSelectedItem());
      }

   }
}
