/*
 * Adds a new queue named by the queue name generator and selects it, all as one undo group. The
 * queue goes to the queue root when the action is run from the main menu, or into the selected
 * queue composite when run from the context menu.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewQueueObject extends AMerlinOp implements IEventObserver {

	private static final String s_uiHookLbl = Intl.intl("New Queue...");

	public static final UIHook MENU_HOOK = new UIHook(new NewQueueObject(true), s_uiHookLbl, EntryPointFactory.queueIcon);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewQueueObject(false), s_uiHookLbl);

	private final boolean d_mainMenu;

	/**
	 * Only the context-menu instance follows the selection, and it is enabled for a single
	 * exclusive QueueObjectComp selection; the main-menu instance is not enabled or disabled here.
	 */
	public NewQueueObject(boolean mainMenu) {
		d_mainMenu = mainMenu;
		if (!d_mainMenu) {
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}

	@Override
	public void update(Events eventData) {
		setEnabled(MerlinApp.getApp().getData().selection.isSingleExclusive(QueueObjectComp.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		try (WriteLock lock = data.lockWrite()) {
			Undo.begin(Intl.intl("Add Queue"));

			QueueObjectComp selected = null;
			if (!d_mainMenu) {
				Set<ICompElement> selection = data.selection.getSelected(QueueObjectComp.class);
				if (!selection.isEmpty()) {
					selected = (QueueObjectComp)selection.iterator().next();
				}
			}
			// Falls back to the root when run from the main menu or when no QueueObjectComp is
			// selected.
			if (selected == null) {
				selected = data.queues;
			}

			QueueObject queue = new QueueObject(data.queueObjectNameGen.getCurrentName());
			data.queueObjectNameGen.nextName();
			// The delete entry is recorded before the add so that undo removes the queue, and the
			// selection is saved before it is replaced.
			Undo.insertUndoEntry_delete(data, selected, queue);
			selected.add(queue);

			Undo.insertUndoEntry_restoreSelection(data);
			data.selection.set(queue);

			Undo.end(data);
		}
	}

}
