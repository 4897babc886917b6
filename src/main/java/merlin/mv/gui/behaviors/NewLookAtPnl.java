/*
 * Builds a LookAt behavior panel with a behavior section and an action-create section. activate
 * opens a modal dialog that edits the target tags, their tag logic and the distance preference.
 * The fields are loaded from props() when the dialog opens. On OK they are written back between
 * pause() and resume() and the action is created; any other result cancels. Nothing is written to
 * the builder until the dialog is accepted.
 */
package merlin.mv.gui.behaviors;

import java.awt.Window;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.builders.LookAtActionBuilder;
import merlin.data.egress.scripting.LookAt;
import merlin.data.property.IDisplayProp;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Panel for creating and editing a LookAt action.
 */
public class NewLookAtPnl
      extends ANewBehaviorActionPnl<LookAtActionBuilder> {

   private static final long serialVersionUID = 1L;

   public NewLookAtPnl() {
      super();

      // Create behavior panel
      BehaviorPnl<LookAtActionBuilder> behaviorPnl = new BehaviorPnl<>();
      this.addSection(behaviorPnl);

      // Create action panel
      this.addSeparator();
      this.addSection(new ActionCreatePnl<LookAtActionBuilder>());
   }

   /**
    * Prompts the user with a dialog to specify the LookAt target tags and
    * distance preference, then creates the action or cancels.
    */
   @Override
   public void activate() {
      Window window = guiUtil.getWindow(NewLookAtPnl.this);

      // The dialog's parent is the window holding this panel, and its title is localized.
      guiDialog dialog = new guiDialog(window, Intl.intl("Look At"), 9);
      // Button 1 becomes the create button, matching the doModal result that is treated as
      // acceptance.
      dialog.getButton(1).setText(CREATE);

      // Each row label is the localized "Name:" for a property, paired with its description.
      Function<IDisplayProp, guiLabel> getLabel = (prop) ->
            guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()),
                            prop.getDisplayDesc());

      // The tag logic combo shows each constant's name and desc as an HTML label.
      guiComboBox< LookAt.TagLogic > tagLogicFld =
            guiUtil.newCombo(logic -> guiUtil.encodeToHtmlLabel(logic.name, logic.desc), LookAt.TagLogic.values());
      StrTagsField tagsFld = new StrTagsField();
      // The tags field rejects null, so the value cast to Set<String> on OK is an actual set.
      tagsFld.setNullAllowed(false);
      tagsFld.setColumns(10);
      guiComboBox< LookAt.DistancePref > distPrefFld = guiUtil.newEnumCombo(LookAt.DistancePref.class);

      // Fill fields with current values
      tagLogicFld.setSelectedItem(props().get(LookAt.PROP_TAG_LOGIC));
      // The tags field is filled with setValue, while the combos are set through setSelectedItem.
      tagsFld.setValue(props().get(LookAtActionBuilder.STR_TAGS));
      distPrefFld.setSelectedItem(props().get(LookAt.PROP_DIST_PREF));

      // Create Panel
      guiPanel tagEditPnl = new guiPanel();
      GridBagHelper tagEditHelper = new GridBagHelper(tagEditPnl);
      tagEditHelper.addRow(tagLogicFld, tagsFld, 1d); // Tag logic followed by the tags it applies to.

      guiPanel dialogPane = dialog.getDialogPane();
      GridBagHelper helper = new GridBagHelper(dialogPane);
      // One label covers both the tag logic combo and the tags field, because they sit together in
      // tagEditPnl.
      helper.addRow(getLabel.apply(LookAt.PROP_TAGS), tagEditPnl, 1d);
      helper.addRow(getLabel.apply(LookAt.PROP_DIST_PREF), distPrefFld, 1d);
      helper.finalizeRows();

      // Only result 1 updates the builder; closing or any other button goes to cancel().
      if(dialog.doModal() == 1) {
         // Okay pressed.  Update builder

         props().pause();
         // The three values are written as one group between pause() and resume(), before create()
         // runs.
         props().set(LookAt.PROP_TAG_LOGIC, (LookAt.TagLogic)tagLogicFld.getSelectedItem());
         props().set(LookAtActionBuilder.STR_TAGS, (Set<String>)tagsFld.getValue());
         props().set(LookAt.PROP_DIST_PREF, (LookAt.DistancePref)distPrefFld.getSelectedItem());
         props().resume();
         // create() follows resume(), so the action is built from the values just set.
         create();

      } else {
         cancel();
      }
   }

}
