/*
 * Replaces the current model with an empty one. After the save prompt, rendering is paused, the
 * data is reset under a write lock with the preferred unit system, and then the view is reset and
 * rendering resumed.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

public class New extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/New16.gif");

	public static final UIHook UI_HOOK = new UIHook(
			new New(),
			Intl.intl("&New,N,New Model,Create a new model"),
			ICON);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Nothing changes if the save prompt is not passed.
		if (!app.promptSaveIfModified())
			return;
		newModel(app, data);
	}

	/**
	 * Always returns true. Rendering stays paused for the whole reset.
	 */
	public static boolean newModel(MerlinApp app, MerlinData data) {
		app.getModelView().getRenderComp().pauseRender();
		try (MerlinData.WriteLock w = data.lockWrite()) {
			Undo.insertEntry_breakChain(data);
			String unitPref = MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
			// Only a preference equal to the EnglishUS system name selects EnglishUS. A missing or
			// any other value selects SI.
			if (unitPref == null ||
					!unitPref.equals(EnglishUS.getInstance().getSystemName()))
				app.getData().setUnitSystem(SIUS.getInstance());
			else
				app.getData().setUnitSystem(EnglishUS.getInstance());
			data.reset();
		}
		// The view is reset after the write lock is released.
		app.getModelView().reset();
		app.getModelView().getRenderComp().resumeRender(true);
		return true;
	}
}
