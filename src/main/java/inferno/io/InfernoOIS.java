/*
 * Reads a snapshot stream whose header is followed by a version int and then the engine object.
 * The constructor reads the version at once, so canOpenVersion can be checked before readSnapshot.
 * adjustOutputPath uses the stored snapshot file to remap recorded output files into the
 * snapshot's folder.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads a snapshot written by {@link InfernoOOS}: the format version, then the engine. Output
 * files named in the snapshot are looked for beside the snapshot file, so a results folder can be
 * moved or copied and a run still resumed from it.
 */
public class InfernoOIS extends ObjectInputStream {

	/** Format version this reader understands; InfernoOOS writes it after the stream header */
	public static final int CURRENT_VERSION = 0;

	/**
	 * Used only to locate relocated output files in adjustOutputPath.
	 */
	private final File d_snapshotsFile;
	private final int d_version;

	/**
	 * @param snapshotsFile the file the snapshot is read from
	 * @throws IOException if the stream header or version cannot be read
	 */
	public InfernoOIS(InputStream in, File snapshotsFile) throws IOException {
		super(in);
		d_snapshotsFile = snapshotsFile;
		// Read right after the stream header and before any object, matching the order InfernoOIS
		// expects from the writer.
		d_version = readInt();
	}

	/** Format version of the snapshot */
	public int getVersion() {
		return d_version;
	}

	/** True if the snapshot's format can be read by this version */
	public boolean canOpenVersion() {
		// Negative or newer versions are refused; e.g. version 1 with CURRENT_VERSION 0 gives
		// false.
		return d_version >= 0 && d_version <= CURRENT_VERSION;
	}

	/** Reads the engine of the snapshot */
	public Engine readSnapshot() throws IOException, ClassNotFoundException {
		return (Engine) readObject();
	}

	/** The file the snapshot is read from */
	public File getSnapshotsFile() {
		return d_snapshotsFile;
	}

	/**
	 * Where an output file recorded in a snapshot is now: when the snapshot is read from another
	 * folder than the one the file was in, the file of that name beside the snapshot file.
	 * Streams other than InfernoOIS leave the name as it is.
	 */
	public static String adjustOutputPath(ObjectInputStream in, String filename) {
		if (filename == null || !(in instanceof InfernoOIS)) {
			return filename;
		}
		File snapshots = ((InfernoOIS) in).d_snapshotsFile;
		// The absolute form gives a relative snapshot name a parent folder.
		File dir = snapshots != null ? snapshots.getAbsoluteFile().getParentFile() : null;
		if (dir == null) {
			return filename;
		}
		File recorded = new File(filename).getAbsoluteFile();
		// A file still in the snapshot's folder keeps its name as recorded.
		if (dir.equals(recorded.getParentFile())) {
			return filename;
		}
		// For example, a file recorded in folder A, read from a snapshot in folder B, becomes the
		// file of the same name in B.
		return new File(dir, recorded.getName()).getPath();
	}
}
