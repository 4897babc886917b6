/*
 * Static helpers only: two ways to open a UTF-8 print stream, on a plain file or on a
 * snapshot-aware stream, and a close that logs IO failures instead of throwing them.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens and closes the simulator's text output files. Text is written in UTF-8.
 */
public final class Output {

	private static final Logger LOGGER = Logger.getLogger(Output.class.getName());

	/**
	 * No instances; every member is static.
	 */
	private Output() {
	}

	/**
	 * Opens a text file for writing, replacing any file of that name.
	 * @throws FileNotFoundException if the file cannot be created
	 */
	public static PrintStream openTxtStream(String filename) throws FileNotFoundException {
		// Autoflush is off and the output is buffered, so text reaches the file only on flush or
		// close.
		return new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)), false,
				StandardCharsets.UTF_8);
	}

	/**
	 * Opens text output on a stream that survives snapshots (it records the file and position).
	 * Nothing is buffered between the print stream and the file, so a snapshot taken between
	 * writes records the position after everything printed so far.
	 * @throws FileNotFoundException if the file cannot be created
	 */
	public static PrintStream openTxtStream(SerializedOutputStream stream) throws FileNotFoundException {
		return new PrintStream(stream.stream(), false, StandardCharsets.UTF_8);
	}

	/**
	 * Closes c, logging rather than throwing a failure, so that the other outputs still get
	 * closed. A null c is ignored.
	 */
	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// The exception is passed as the log record's thrown value as well as in the message,
			// so its stack trace is kept.
			LOGGER.log(Level.WARNING, "Could not close output: " + e, e);
		}
	}
}
