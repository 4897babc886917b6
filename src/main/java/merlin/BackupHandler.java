/*
 * Writes the application's current model data to the given backup file, holding the data's read
 * lock until the write finishes.
 */
package merlin;

import java.io.File;

import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.ModelBackup.IHandler;

public class BackupHandler implements IHandler {

	@Override
	public void save(File file) throws Exception {
		MerlinData data = MerlinApp.getAppData();
		try (MerlinData.ReadLock lock = data.lockRead()) {
			MerlinIO.writeModel(file.getAbsolutePath(), data);
		}

	}

}
