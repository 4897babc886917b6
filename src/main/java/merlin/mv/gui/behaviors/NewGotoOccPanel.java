/*
 * Builds a Goto Occupant behavior panel with a behavior section and an action-create section. The
 * editing happens in activate, which opens a modal dialog. The dialog loads each current value
 * from props() into a fresh field and lays the fields out as labeled rows. On OK it writes every
 * field back to props() between pause() and resume(), then calls create(); any other result calls
 * cancel(). Because the fields are local to activate, each dialog starts from whatever the builder
 * holds at that moment.
 */
package merlin.mv.gui.behaviors;

import java.awt.Window;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.builders.GotoOccActionBuilder;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.property.IDisplayProp;
import merlin.gui.MerlinValueFields;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewGotoOccPanel extends
      ANewBehaviorActionPnl<GotoOccActionBuilder> {

   private static final long serialVersionUID = 1L;

   public NewGotoOccPanel() {
      super();

      // Create behavior panel
      BehaviorPnl<GotoOccActionBuilder> behaviorPnl = new BehaviorPnl<>();
      // Sections appear in the order they are added: behavior first, then a separator, then the
      // create controls.
      this.addSection(behaviorPnl);

      // Create action panel
      this.addSeparator();


      addSection(new ActionCreatePnl<GotoOccActionBuilder>());
   }

   @Override
   public void activate() {
      Window window = guiUtil.getWindow(NewGotoOccPanel.this);
      // The dialog is parented to the window that holds this panel, so it stays modal over that
      // window.
      guiDialog dialog = new guiDialog(window, Intl.intl("Goto Occupant"), 9);
      // Button 1 is relabeled as the create button; index 1 is also the doModal result treated as
      // acceptance below.
      dialog.getButton(1).setText(CREATE);

      // Turns a property into its row label: the localized "Name:" text paired with the property's
      // description.
      Function<IDisplayProp, guiLabel> getLabel = (prop) ->
            guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()),
                            prop.getDisplayDesc());

      // Each TagLogic constant is shown as an HTML label built from its name and desc fields.
      guiComboBox< GotoOcc.TagLogic > tagLogicFld =
            guiUtil.newCombo(logic -> guiUtil.encodeToHtmlLabel(logic.name, logic.desc), GotoOcc.TagLogic.values());
      StrTagsField tagsFld = new StrTagsField();
      // The tags field does not accept null, so the Set read back on OK comes from real user
      // input.
      tagsFld.setNullAllowed(false);
      tagsFld.setColumns(10);
      guiComboBox< GotoOcc.DistancePref > distPrefFld = guiUtil.newEnumCombo(GotoOcc.DistancePref.class);
      guiComboBox< GotoOcc.Tracking > trackingFld = guiUtil.newEnumCombo(GotoOcc.Tracking.class);
      // The arrival radius is in meters, starts at 0.0 and is limited by DoubleVR.above(0.0,
      // true).
      ValueField<UnitDouble> arrivalRadiusFld =
            MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER, 0);
      guiComboBox< GotoOcc.TargetNotFound > noOccsFld = guiUtil.newEnumCombo(GotoOcc.TargetNotFound.class);
      guiComboBox< GotoOcc.TargetUnreachable > unreachableFld = guiUtil.newEnumCombo(
            GotoOcc.TargetUnreachable.class);

      // Fill fields with current values
      tagLogicFld.setSelectedItem(props().get(GotoOcc.PROP_TAG_LOGIC));
      // Every field is filled from props() before the layout is built, so the dialog opens showing
      // the builder's current settings.
      tagsFld.setTypedValue(props().get(GotoOccActionBuilder.STR_TAGS));
      distPrefFld.setSelectedItem(props().get(GotoOcc.PROP_DIST_PREF));
      trackingFld.setSelectedItem(props().get(GotoOcc.PROP_TRACKING));
      arrivalRadiusFld.setTypedValue(props().get(GotoOcc.PROP_ARRIVAL_RADIUS));
      noOccsFld.setSelectedItem(props().get(GotoOcc.PROP_NO_OCCUPANTS));
      unreachableFld.setSelectedItem(props().get(GotoOcc.PROP_UNREACHABLE));

      // Create Panel
      guiPanel tagEditPnl = new guiPanel();
      GridBagHelper tagEditHelper = new GridBagHelper(tagEditPnl);
      tagEditHelper.addRow(tagLogicFld, tagsFld, 1d); // Tag logic followed by the tags it applies to.

      guiPanel dialogPane = dialog.getDialogPane();
      GridBagHelper helper = new GridBagHelper(dialogPane);
      // The goto-tags row holds a sub-panel, so the logic combo and the tags field share one
      // label.
      helper.addRow(getLabel.apply(GotoOcc.PROP_GOTO_TAGS), tagEditPnl, 1d);
      helper.addRow(getLabel.apply(GotoOcc.PROP_DIST_PREF), distPrefFld, 1d);
      helper.addRow(getLabel.apply(GotoOcc.PROP_TRACKING), trackingFld, 1d);
      helper.addRow(getLabel.apply(GotoOcc.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1d);
      helper.addRow(getLabel.apply(GotoOcc.PROP_NO_OCCUPANTS), noOccsFld, 1d);
      helper.addRow(getLabel.apply(GotoOcc.PROP_UNREACHABLE), unreachableFld, 1d);
      // finalizeRows is called only after the last row has been added.
      helper.finalizeRows();

      // doModal blocks until the dialog closes; only the result 1 counts as acceptance.
      if(dialog.doModal() == 1) {
         // Okay pressed.  Update builder

         props().pause();
         // All seven values are set between pause() and resume(), so they go to the builder as one
         // group. The casts match the types each combo or field was built with.
         props().set(GotoOcc.PROP_TAG_LOGIC, (GotoOcc.TagLogic)tagLogicFld.getSelectedItem());
         props().set(GotoOccActionBuilder.STR_TAGS, (Set<String>)tagsFld.getValue());
         props().set(GotoOcc.PROP_DIST_PREF, (GotoOcc.DistancePref)distPrefFld.getSelectedItem());
         props().set(GotoOcc.PROP_TRACKING, (GotoOcc.Tracking)trackingFld.getSelectedItem());
         props().set(GotoOcc.PROP_ARRIVAL_RADIUS, (UnitDouble)arrivalRadiusFld.getValue());
         props().set(GotoOcc.PROP_NO_OCCUPANTS, (GotoOcc.TargetNotFound)noOccsFld.getSelectedItem());
         props().set(GotoOcc.PROP_UNREACHABLE, (GotoOcc.TargetUnreachable)unreachableFld.getSelectedItem());
         // resume() runs before create(), so the builder already holds all the new values when the
         // action is created.
         props().resume();

         create();

      } else {
         // On cancel nothing is written to props(), and the builder keeps its earlier values.
         cancel();
      }
   }
}
