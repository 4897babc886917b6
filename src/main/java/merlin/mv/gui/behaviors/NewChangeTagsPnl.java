/*
 * Builds a change-tags action through a modal dialog. activate loads an operation combo and a tags
 * field from the props and shows them for editing. If the dialog returns 1, the result of the
 * button relabeled CREATE, both values are written back between pause and resume, and then create
 * is called. Any other result calls cancel. The updateUI runnable links the tags field's emptiness
 * rule to the selected operation.
 */
package merlin.mv.gui.behaviors;

import java.awt.event.ItemEvent;
import java.util.Set;

import merlin.Intl;
import merlin.builders.ChangeTagsActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.ChangeTags.Operation;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class NewChangeTagsPnl extends ANewBehaviorActionPnl<ChangeTagsActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewChangeTagsPnl(MerlinData data) {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
    
    @Override
    public void activate() {
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Change Tags"), 9);
        dlg.getButton(1).setText(ANewBehaviorActionPnl.CREATE);
        guiPanel pnl = dlg.getDialogPane();
        guiComboBox<Operation> operationCombo = guiUtil.newCombo((op) -> 
                guiUtil.encodeToHtmlLabel(op.name, op.description), Operation.values());
        StrTagsField tagsField = new StrTagsField();
        // Null tags are always rejected, while updateUI decides whether an empty set is allowed,
        // based on the operation's tagsCanBeEmpty.
        tagsField.setNullAllowed(false);
        
        Runnable updateUI = () -> {
            Operation selectedOperation = (Operation) operationCombo.getSelectedItem();
            tagsField.setEmptyAllowed(selectedOperation.tagsCanBeEmpty);
        };
        // Running updateUI once here makes the rule match the initial selection. The listener then
        // reruns it only on SELECTED events and skips the matching deselection.
        updateUI.run();
        operationCombo.addItemListener((e) -> {
            if(e.getStateChange() != ItemEvent.SELECTED)
                return;
            updateUI.run();
        });
        // If the stored operation differs from the current item, this selection fires the
        // listener, so the emptiness rule matches that operation before the stored tags are
        // loaded.
        operationCombo.setSelectedItem(props().get(ChangeTags.OPERATION));
        tagsField.setValue(props().get(ChangeTagsActionBuilder.STR_TAGS));

        pnl.removeAll();
        GridBagHelper g = new GridBagHelper(pnl);
        g.addRow(guiUtil.lbl(ChangeTags.OPERATION.getNameWithColon(), 
                ChangeTags.OPERATION.getDisplayDesc()), operationCombo,1.0);
        g.addRow(guiUtil.lbl(Intl.intl("Tags:"), Intl.intl("The tags for the operation.")),
                tagsField, 1.0);
        g.finalizeRows();
        
        if(dlg.doModal() != 1) {
            cancel();
            return;
        }

        props().pause();
        props().set(ChangeTags.OPERATION, (Operation) operationCombo.getSelectedItem());
        props().set(ChangeTagsActionBuilder.STR_TAGS, (Set<String>) tagsField.getValue());
        props().resume();
        create();
    }
}
