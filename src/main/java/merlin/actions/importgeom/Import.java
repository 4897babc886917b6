/*
 * Imports external files into the model through a registry of IImporter implementations chosen by
 * file extension. run lets the user pick a file, finds its importer, reuses or creates options for
 * that importer and extension, shows a wizard and then calls open. open reads the file under a
 * read lock, and only after that succeeds does it merge geometry, materials and extra objects
 * under a write lock as one undo step. Cached options also receive model events through update, so
 * importers can keep their settings current between runs.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Action to import a variety of file formats, such as geometry, csv occupancy, or trajectories.
 *
 */
public class Import extends AMerlinOp implements IEventObserver {

	/**
	 * Trajectory import is registered only in development builds or when the import.trajectory
	 * system property test passes.
	 */
	public static final boolean TRAJECTORY = Application.isDev() || theUtil.testSystemProp("import.trajectory");
	public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Import16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Import(),
			Intl.intl("&Import...,-,Import File,Import File"),
			ICON);

	private static final List<IImporter> s_importers = new ArrayList<>();
	/**
	 * Options persist for each (importer, extension) pair as long as the class is loaded, so
	 * settings from an earlier import of the same type are offered again.
	 */
	private static final Map<Pair<IImporter, String>, ImportOptions> s_cachedOptions = new HashMap<>();

	public static void registerImporter(IImporter importer) {
		s_importers.add(importer);
	}

	static {
		// Registration order matters: run picks the first importer whose filters list the
		// extension.
		registerImporter(new ImportPSM());
		registerImporter(new ImportCAD());
		registerImporter(new ImportCSV());
		if(TRAJECTORY)
			registerImporter(new ImportTraj());
	}

	private Import() {
		MerlinData data = MerlinApp.getAppData();
		if(data!=null)
			data.getEvents().addObserver(this);
	}

	@Override
	public void update(Events events) {
		MerlinData data = MerlinApp.getAppData();
		if(data==null)
			return;
		// Only importers that have been used at least once have cached options, so only they are
		// notified.
		for (Map.Entry<Pair<IImporter,String>,ImportOptions> entry : s_cachedOptions.entrySet()) {
			IImporter importer = entry.getKey().v1;
			ImportOptions options = entry.getValue();
			importer.update(data, events, options);
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {

		List<ExtensionFilter> fileFilters = new ArrayList<>();
		for (IImporter importer : s_importers) {
			fileFilters.addAll(Arrays.asList(importer.getFileFilters()));
		}

		String openDir = (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
		guiJFXFileChooser dlg = new guiJFXFileChooser(null, openDir, null, true, true, false, fileFilters);

		File f = dlg.showOpenDialog();
		if(f == null)
			return;

		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

		// A file with no extension cannot be matched to an importer, so the user is told and the
		// import stops.
		String ext = FilenameManager.getExtension(f.getAbsolutePath());
		if(ext.isEmpty()) {
			String msg = Intl.intl("Could not determine file type.");
			guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
			return;
		}

		IImporter importer = null;
		search : for (IImporter i : s_importers) {
			for (ExtensionFilter filter : i.getFileFilters()) {
				// Matching is an exact string comparison against patterns such as "*.dxf", so for
				// plan.dxf the importer is the first one whose filter lists exactly "*.dxf".
				if(filter.getExtensions().contains("*." + ext)) {
					importer = i;
					break search;
				}
			}
		}
		assert importer != null;
		if(importer == null)
			return;

		ImportOptions options = null;
		app.beginWaitCursor();
		try {
			options = s_cachedOptions.get(new Pair<IImporter, String>(importer, ext));
			// The first import of an extension builds options from defaults; later runs reuse
			// them, and reset(f) rebinds them to the chosen file each time.
			if(options == null) {
				options = new ImportOptions(data);
				importer.initDefaultOptions(data, ext, options);
				s_cachedOptions.put(new Pair<IImporter, String>(importer, ext), options);
			}

			try {
				options.reset(f);
			}
			catch (IOException e) {
				showError(app, f.getAbsolutePath(), e);
				return;
			}
			// A fresh warning report each run keeps warnings from an earlier import out of this
			// one.
			options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class,
					Warning.getWarningInfoTypes(),
					Warning.getWarningInfoDescriptions(),
					0));

			AWizardCard<IPropertySet> geomCard = importer.getCard(options);

			@SuppressWarnings("unchecked")
			AWizardCard<? extends IPropertySet> mainCard = geomCard;
			// Only importers that allow a new file get the location card in front of their own
			// card.
			if(importer.getAllowNewFile(data, ext, options)) {
				mainCard = new ImportWhereCard(geomCard, f);
			}
			else {
				// this importer can't create a new model, so always import into the current one
				options.set(ImportOptions.NEW_MODEL, false);
			}

			// mainCard is null only when the importer supplies no card and no location card was
			// added; the import then goes ahead without a wizard.
			if(mainCard != null) {
				WizardDlg dlg2 = new WizardDlg(app.getActiveFrame(),
						Intl.intl("Import"),
						String.format(Intl.intl("Import %s"), f.getName()),
						mainCard);
				dlg2.init(options);
				int rc = dlg2.doModal();
				// Any result other than 1 ends the import; the finally block still cleans up.
				if(rc != 1)
					return;
			}

			open(app, data, f.getPath(), importer, options);

			WarningReport warnings = options.get(CadImportUI.WARNINGS);
			if(!warnings.isEmpty())
				new WarningDlg(app.getActiveFrame(), Intl.intl("Import Warning"), Intl.intl("Problem importing model."), options.get(CadImportUI.WARNINGS)).doModal();
		}
		finally {
			// Runs on every exit after an importer was found, including cancellation and errors;
			// importer is non-null here because the null case returns before the try.
			if(options!=null) {
				options.cleanup();
			}
			importer.cleanup(options);
			app.endWaitCursor();
		}
	}

	//imports the file at the given path with the given importer and options
	public static boolean open(MerlinApp app, MerlinData data, String path, IImporter importer, ImportOptions options) {
		app.beginWaitCursor();
		try {
			//confirm saving the current model before it gets replaced
			if(options.get(ImportOptions.NEW_MODEL) && !app.promptSaveIfModified())
				return false;

			//Load data to a temp object so we confirm success before clearing current model
			IImporter.Result res;
			// Only a read lock is held while the importer runs; writes to the model wait until the
			// result is complete.
			try (ReadLock read = data.lockRead()) {
				res = importer.read(app, path, options);
			}
			//prune the tree of any and all empty groups
			res.root.prune();
			// If the file is empty, do nothing.
			if(res.root.isEmpty() && res.additionalObjs.isEmpty())
				return true;

			// Materials the cache added while reading are kept only if imported geometry uses
			// them. For example, if the cache added three materials and the geometry uses one,
			// only that one is added to the model.
			IdentityHashSet importedMats = new IdentityHashSet();
			ImportUtil.getUsedMaterials(res.root.flatten(ImportedGeom.class), importedMats);
			Set addedMats = new LinkedIdentityHashSet(options.get(ImportOptions.MAT_CACHE).get().getAddedMaterials());
			addedMats.retainAll(importedMats);

			//now open write lock so we can finish updating our data model with the geometry
			try (WriteLock lock = data.lockWrite()) {
				// Each addition is preceded by insertUndoEntry_delete, since undoing an addition
				// means deleting it; New.newModel runs first so the additions land in the new
				// model.
				Undo.begin(Intl.intl("Import"));
				if(options.get(ImportOptions.NEW_MODEL))
					New.newModel(app, data);
				if(!addedMats.isEmpty()) {
					Undo.insertUndoEntry_delete(data, data.materials, addedMats);
					data.materials.addAll(addedMats);
				}
				if(!res.root.isEmpty()) {
					Undo.insertUndoEntry_delete(data, data.sceneGeom, res.root);
					data.sceneGeom.add(res.root);
				}
				Collection<ICompElement> toSelect = new ArrayList<>();
				// Each extra object is added to its own parent and then selected, replacing the
				// previous selection, which is saved for undo first.
				for(Pair<Composite<?>, ICompElement> entry : res.additionalObjs) {
					Undo.insertUndoEntry_delete(data, entry.v1, entry.v2);
					((Composite) entry.v1).add(entry.v2);
					toSelect.add(entry.v2);
				}
				if(!toSelect.isEmpty()) {
					Undo.insertUndoEntry_restoreSelection(data);
					data.selection.set(toSelect);
				}
				data.getEvents().changed(data, MODEL_IMPORTED);
				data.getEvents().changed(data, ModelView.EVT_RESET_CAMERAS);
				Undo.end(data);
			}
		}
		catch (CancelledException e) {
			//user cancelled, no action needed
		}
		catch (Exception e) {
			// Any failure other than cancellation is reported and returns false; a cancellation
			// falls through and returns true.
			showError(app, path, e);
			return false;
		}
		finally {
			app.endWaitCursor();
		}
		System.gc();
		return true;
	}

	private static void showError(MerlinApp app, String path, Exception e) {
		String msg = String.format(Intl.intl("Error importing %s."), path);
		guiUtil.showError(app,
				Intl.intl("Import Error"),
				msg,
				e);
	}

}
