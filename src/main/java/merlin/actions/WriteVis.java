/*
 * Saves the model's imported geometry, CAD-displayed egress blockages and background images to a
 * .geom visualization file. run asks for a path, remembers its folder and runs writeVis as a long
 * task, showing the cause of any failure. writeVis gathers the objects through a DisplayRecorder
 * and hands them to TeciGeomWriter.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockage.DisplayType;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.cad.out.TeciGeomWriter.IObject;
import thunderheadeng.cad.out.TeciGeomWriter.Options;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.TaskProgress;

public class WriteVis extends AMerlinOp {

	public static final UIHook UI_HOOK = new UIHook(new WriteVis(), Intl.intl("Save Imported Geometry file...,-,Write Imported Geometry file"));

	@Override
	public void run(MerlinApp app, MerlinData data) {
		final Path newFilePath = data.getNewFilePath(".geom");

		// The dialog starts from the .geom path that the data proposes, or in the remembered open
		// folder when that path has no parent.
		final File saveFile = new guiJFXFileChooser(newFilePath.getFileName().toString(), 
				(newFilePath.getParent() != null) ? newFilePath.getParent().toString() : (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), 
						null, false, false, false, FileFilters.EXT_FILTER_GEOM).showSaveDialog();

		if (saveFile == null) {
			return;
		}
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, saveFile.getParent());

		try {
			var progress = new TaskProgress();
			// emptyFileOk is true here, so a file is written even when there is nothing to put in
			// it.
			execLongReadTask(app.getActiveFrame(), data, Intl.intl("Writing Visualization File"), progress, ()->{
				writeVis(data, saveFile, true);
				return null;
			});
		} catch (CancellationException ce) {
			//do nothing
		} catch (ExecutionException e) {
			guiUtil.showError(app, Intl.intl("Geom File Error"), Intl.intl("Could not create file"), e.getCause());
		}
	}

	public static boolean writeVis(MerlinData data, File saveFile, boolean emptyFileOk) throws IOException {

		DisplayRecorder recorder = new DisplayRecorder();
		Collection<BGWrapper> bgImgs = data.sceneGeom.getDeepMembers(BGImage.class).stream().map(BGWrapper::new).collect(Collectors.toList());
		// Stopping ancestor recording at sceneGeom keeps the scene root itself out of the groups;
		// BIM Space objects are left out.
		recorder.record(data.sceneGeom, 
				data.sceneGeom.flatten(ImportedGeom.class, (geom)->!geom.isA(BIMType.Space)),
				ImportedGeomWrapper::new);
		recorder.record(data.blockages, 
				data.blockages.flatten(EgressBlockage.class, (blockage)-> blockage.getDisplayType() == DisplayType.CAD_GEOM),
				BlockageWrapper::new);

		final List<IObject> allDisplays = recorder.getAllDisplays();
		// When emptyFileOk is false and there are neither objects nor images, any existing file at
		// the path is deleted, and false reports that nothing was written.
		if (!emptyFileOk && allDisplays.isEmpty() && bgImgs.isEmpty()) {
			saveFile.delete();
			return false;
		}

		TeciGeomWriter.writeVis(saveFile, 
				new Options(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR), 
						MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)), 
				allDisplays, bgImgs);
		return true;
	}

}
