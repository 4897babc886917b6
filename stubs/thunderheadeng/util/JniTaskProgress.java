// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Links a TaskProgress to native code through a shared direct buffer of three ints in native
 * order: [0] the cancel flag (written here), [1] the progress and [2] the maximum (written by the
 * native side). A daemon thread copies the values over until closed.
 */
public class JniTaskProgress implements AutoCloseable {
	private static final int CANCEL = 0;
	private static final int PROGRESS = 4;
	private static final int MAX = 8;

	private final TaskProgress d_progress;
	private final ByteBuffer d_buffer;
	private final Thread d_poller;
	private volatile boolean d_open = true;

	public JniTaskProgress(TaskProgress progress) {
		d_progress = progress;
		d_buffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
		d_buffer.putInt(CANCEL, 0);
		d_buffer.putInt(PROGRESS, 0);
		d_buffer.putInt(MAX, 0);
		d_poller = new Thread(() -> {
			while (d_open) {
				sync();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "JniTaskProgress");
		d_poller.setDaemon(true);
		d_poller.start();
	}

	/** The buffer to hand to the native side. */
	public ByteBuffer getBuffer() {
		return d_buffer;
	}

	private synchronized void sync() {
		int max = d_buffer.getInt(MAX);
		if (max > 0) {
			d_progress.setMax(max);
			d_progress.setIndeterminate(false);
			d_progress.setProgress(d_buffer.getInt(PROGRESS));
		}
		if (d_progress.isCancelled()) d_buffer.putInt(CANCEL, 1);
	}

	@Override
	public void close() {
		d_open = false;
		d_poller.interrupt();
		sync();
	}
}
