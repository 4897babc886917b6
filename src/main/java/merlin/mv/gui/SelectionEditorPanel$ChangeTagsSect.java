/*
 * Edits change-tags objects with an operation combo box and a tags field, each tied to its
 * property by a connection. A third connection reruns a check on bind and on each update. That
 * check lets the tags field be empty only when the selected objects' operations permit empty tags,
 * so the field's validation follows the chosen operation.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeTags;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.Pair;

class SelectionEditorPanel$ChangeTagsSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$ChangeTagsSect(final MerlinData data) {

		// Create components
		final guiComboBox<ChangeTags.Operation> oprCombo = guiUtil.newCombo(
			(oper)-> oper == null ? new Pair<>(Intl.intl("<mixed>"), null) : guiUtil.encodeToHtmlLabel(oper.name, oper.description),
			ChangeTags.Operation.values());
		addConnection(new SelectionEditorPanel$ComboPropConn<ChangeTags.Operation>(
			new CompElementActions.DefProp<ChangeTags.Operation>(ChangeTags.OPERATION), oprCombo));

		final StrTagsField tagsField = new StrTagsField();
		tagsField.setRequestFocusOnFailedValidate(false);
		tagsField.setEmptyAllowed(false);
		// Empty tags are refused by default while null is accepted; the runnable below may relax
		// the empty rule.
		tagsField.setNullAllowed(true);
		addConnection(new SelectionEditorPanel$TagsPropConnection(ChangeTags.TAGS, tagsField));

		// Force enabling/disabling when operation property changes
		final Runnable runnable = ()-> {
			// allMatch is true on an empty stream, so if no locally defined operation value is
			// found, empty tags are allowed.
			boolean enable = CompElementActions.flattenToLocallyDefined(ChangeTags.OPERATION, getObjects()).stream()
				.map((c)-> c.getProperty(ChangeTags.OPERATION))
				.filter((o)-> o instanceof ChangeTags.Operation)
				.map((v)-> (ChangeTags.Operation)v)
				.allMatch((op)-> op.tagsCanBeEmpty);
			tagsField.setEmptyAllowed(enable);
		};
		// Run once at construction so the field starts with a rule before any objects are bound.
		runnable.run();
		// This connection exists only to rerun the check; release and commit have nothing to do.
		addConnection(new SelectionEditorPanel$IPropConnection() {
			public void bind(final Collection<ICompElement> objs) {
				runnable.run();
			}

			public void update(final Events ev) {
				runnable.run();
			}

			public void release() {
			}

			public void commit() {
			}
		});

		// Instantiate layout
		GridBagHelper b = new GridBagHelper(this);
		b.rowSpace = 1;
		b.addRow(new Object[] {
			SelectionEditorPanel.lblOverride(this, ChangeTags.OPERATION), oprCombo,
			1.0
		});
		b.addRow(new Object[] {
			SelectionEditorPanel.lblOverride(this, ChangeTags.TAGS), tagsField,
			1.0
		});
	}
}
