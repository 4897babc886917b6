/*
 * Serves the GUI framework on a crash: it offers the folder of the current model file as the log
 * directory, and its cleanup cancels autosave, records any autosave file in the report sections,
 * then calls closeLM.
 */
package merlin;

import common.PathfinderLM;

import java.io.File;
import java.util.List;

import merlin.data.MerlinData;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ICrashHandler;

public class CrashHandler implements ICrashHandler {

	public static final CrashHandler INSTANCE = new CrashHandler();

	@Override
	public String getLogFileDir() {
		MerlinApp app = MerlinApp.getApp();
		// Returns null when there is no app, no data, or the model has no filename yet.
		if (app == null)
			return null;

		MerlinData data = app.getData();
		if (data == null)
			return null;

		String s = data.filename;
		if (s != null)
			return new File(s).getParent();
		else
			return null;
	}

	@Override
	public void cleanup(Application app, List<String> sections) {
		// With no app or data, closeLM is skipped as well, not only the autosave step.
		if (MerlinApp.getApp() == null ||
			MerlinApp.getApp().getData() == null)
			return;

		String file = MerlinApp.getApp().getData().backup.cancelAutosave();
		if (file != null)
			sections.add(Intl.intl("Autosave File") + ": " + file);

		PathfinderLM.getInstance().closeLM();
	}
}
