/*
 * Copies bytes from one stream to another in 4096-byte chunks until the source reports end of
 * stream, flushing after each chunk. Any read or write error ends the copy quietly.
 */
package merlin.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another until the source ends, e.g. the output of a child process to this
 * program's console, so the child never blocks on a full pipe. Run it on a thread of its own.
 */
public class Pipe implements Runnable {
	private final InputStream d_in;
	private final OutputStream d_out;

	public Pipe(InputStream in, OutputStream out) {
		d_in = in;
		d_out = out;
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		try {
			int n;
			// read returns -1 only at end of stream, which is the normal way the loop stops.
			while ((n = d_in.read(buf)) >= 0) {
				d_out.write(buf, 0, n);
				// Each chunk is flushed at once, so copied output shows as it arrives instead of
				// when a buffer fills.
				d_out.flush();
			}
		} catch (IOException e) {
			// The source closes when the process ends; nothing more to copy.
		}
	}
}
