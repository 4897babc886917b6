/*
 * Saves and loads model files. writeModel streams a model through MerlinOOS, which writes its
 * version header first. openModel wraps the file in MerlinOIS and rejects versions it cannot open.
 * It asks the user before reading a newer file, then reads the model and records whether a
 * topology reset is needed. Failures come out as CancelledException, BadVersionException or
 * IOException, and the input stream is closed in every case.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.TaskProgress;

public class MerlinIO {
	
	public static final int FS_OPTIONS = 3;
	public static final int TECI_VERSION = 19;
	
	/**
	 * Set only by a successful openModel call; it stays false until then and is left unchanged
	 * when opening fails.
	 */
	private boolean d_topologyResetNeeded = false;
		// read-only
	
	
	public boolean isTopologyResetNeeded() {
		return d_topologyResetNeeded;
	}
	
	
	
	public static void writeModel(String filePath, MerlinData model) throws IOException {
		// try-with-resources closes the stream, flushing the buffered output, even when writing
		// throws.
		try(MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filePath)))) {
			oos.writeModel(model);
		}
	}
	
	
	public MerlinIO$OpenResult openModel(Component parent, String filePath, BiConsumer<TaskProgress, Runnable> progCallback, MerlinOIS$DecisionMaker decMaker) 
			throws IOException, CancelledException, MerlinIO$BadVersionException {
		
		// Declared outside the try so the catch and finally blocks can query and close it.
		MerlinOIS ois = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			InputStream is = new BufferedInputStream(fis);
			
			ois = new MerlinOIS(is, false, filePath, progCallback);
			if (!ois.canOpenVersion()) {
				String exceptionStr = String.format(Intl.intl("The file was made with an old version of %s."), "Pathfinder");
				throw new MerlinIO$BadVersionException(exceptionStr, false);
			}
			
			if (ois.isNewer()) {
				if (JOptionPane.showConfirmDialog(parent, String.format(Intl.intl(
							"This file was created with %s, which is newer\n" + 
							"than this version.  Would you like to try to open it anyway?\n" + 
							"NOTE: Some newer features may be lost if the file is resaved."), 
							"Pathfinder " + ois.getRevision()), String.format(Intl.intl("Newer %s File"), "Pathfinder"), 
						JOptionPane.YES_NO_OPTION) 
							!= JOptionPane.YES_OPTION) {
					// Declining throws the unchecked CancellationException, which the first catch
					// turns into the checked CancelledException.
					throw new CancellationException();
				}
			}
			
			MerlinData data = ois.readModel(decMaker);
			
			d_topologyResetNeeded = ois.isTopologyResetNeeded();
			
			return new MerlinIO$OpenResult(data, ois.getWarnings());
		}
		catch(CancellationException ex) {
			throw new CancelledException();
		}
		catch(Throwable ex) {
			// Rethrown as is, so the old-version message is not replaced by the generic branches
			// below.
			if (ex instanceof MerlinIO$BadVersionException) { throw (MerlinIO$BadVersionException)ex; }
			// Any other failure while reading a newer file is reported as a version problem with
			// tooNew true, not as an I/O error.
			if (ois != null && ois.isNewer()) {
				String exceptionStr = String.format(Intl.intl("The file was made with a newer version of %s."), 
						"Pathfinder");
				throw new MerlinIO$BadVersionException(exceptionStr, true);
			}
			if (ex instanceof IOException) { throw (IOException)ex; }
			throw new IOException(ex);
		}
		finally {
			if (ois != null) {
				try {
					ois.close();
				}
				catch(Throwable ex) {
					// A close failure is only printed, so it does not replace the returned result
					// or the exception already being thrown.
					ex.printStackTrace();
				}
			}
		}
	}

}
