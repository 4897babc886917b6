/*
 * Provides the Delete command. On creation it registers as a selection observer, and update
 * recomputes enablement from whether the app's selection is empty. run reads the selected
 * IMerlinObjs under a read lock and passes them to the generic Deletion framework. Each call
 * builds a new Deletion around a new Delete$AppCallback for the given data, so no deletion state
 * is kept between calls. UI deletion has two steps: startUiDelete returns a status and a Runnable,
 * and uiDelete runs the Runnable only when the status is SUCCESS. The headless overloads go
 * through the same helper.
 */
package merlin.actions;

import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.framework.Deletion$DelStatus;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

/**
 * Operation to delete objects from the data.
 */
public class Delete extends AMerlinOp implements IEventObserver {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif");
	
	public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete...,D,Delete selected objects"), ICON);
	static {
		// Delete and Backspace both trigger the action; the second key is stored under the custom
		// "AcceleratorKey1" key.
		UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
	}
	
	public Delete() {
		SelectionObserver.add(this, Object.class);
		// Sets the initial enabled state; update ignores its events argument.
		update(null);
	}

	private boolean canDelete(MerlinData md) {
		boolean enable = !md.selection.isEmpty();
		return testShouldEnable(md, enable);
	}
	
	/** Hook for adjusting whether deletion is enabled.  @param enable is the result that would
	 * otherwise be returned. */
	public static boolean testShouldEnable(MerlinData md, boolean enable) {
		return enable;
	}

	@Override
	public void update(Events events) {
		setEnabled(canDelete(MerlinApp.getApp().getData()));
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		Set<IMerlinObj> candidates;
		try (MerlinData.ReadLock lock = md.lockRead()) {
			candidates = md.selection.getSelected(IMerlinObj.class);
		}
		// The read lock is released before uiDelete, which may show dialogs and takes its own
		// write lock to delete.
		uiDelete(app, md, candidates, true);
	}
	
	public static Deletion$DelStatus uiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> candidates, boolean showDlg) {
		Pair<Deletion$DelStatus, Runnable> deleteInfo = startUiDelete(app, md, candidates, showDlg);
		
		// Any status other than SUCCESS is returned without running the deletion step.
		if (deleteInfo.v1 != Deletion$DelStatus.SUCCESS)
			return deleteInfo.v1;
		
		deleteInfo.v2.run();
		
		return deleteInfo.v1;
	}
	
	public static Pair<Deletion$DelStatus, Runnable> startUiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> candidates, boolean showDlg) {
		return helper(md).startUiDelete(app, candidates, showDlg);
	}
	
	private static Deletion<MerlinData, IMerlinObj> helper(MerlinData md) {
		return new Deletion<>(new Delete$AppCallback(md));
	}
	
	/** Deletes objects in a headless application. */
	public static Deletion$DelStatus headlessDelete(MerlinData md, Collection<? extends IMerlinObj> candidates, boolean replaceWithGroups) {
		return helper(md).headlessDelete(md, candidates, replaceWithGroups);
	}
	
	/** Deletes objects in a headless application. */
	public static Deletion$DelStatus headlessDelete(MerlinData md, Collection<? extends IMerlinObj> candidates, boolean replaceWithGroups, Consumer<? super IMerlinObj> deletionAnalyzer) {
		return helper(md).headlessDelete(md, candidates, replaceWithGroups, deletionAnalyzer);
	}
}
