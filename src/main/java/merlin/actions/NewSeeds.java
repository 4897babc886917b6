/*
 * Gives every randomizable element in the selection a fresh seed as one undoable step. The action
 * is enabled only while at least one such element is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.MerlinSelectionModel;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewSeeds extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new NewSeeds(), Intl.intl("Randomize,-,Generate new random seeds for selected occupants and occupant sources."));

	public NewSeeds() {
		SelectionObserver.add(this, ICompElement.class);
		update(null);
	}

	@Override
	public void update(Events eventData) {
		setEnabled(!getObjs(MerlinApp.getApp().getData().selection).isEmpty());
	}

	private Collection<ICompElement> getObjs(MerlinSelectionModel selection) {
		// Flattens the selection to ICompElements and keeps only those that
		// MerlinUtil.canRandomize accepts.
		return selection.flatten(ICompElement.class, MerlinUtil::canRandomize);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		try (WriteLock lock = data.lockWrite()) {
			Undo.begin(Intl.intl("Randomize"));
			Collection<ICompElement> elements = new ArrayList<>(getObjs(data.selection));
			if (elements.isEmpty()) {
				return;
			}
			// The old SEED values of all elements are recorded before any is overwritten, so a
			// single undo restores them all.
			Undo.insertUndoEntry_propRestore(data, elements, MerlinData.SEED);
			for (ICompElement element : elements) {
				element.setProp(MerlinData.SEED, MerlinUtil.newSeed());
			}
			Undo.end(data);
		}
	}

}
