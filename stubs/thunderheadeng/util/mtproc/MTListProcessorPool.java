// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.mtproc;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker threads shared by the multi-threaded processors: daemon threads made as needed and
 * ended after a minute idle, so nested parallel work never waits for a free thread.
 */
public class MTListProcessorPool extends ThreadPoolExecutor {
	private static final AtomicInteger s_poolCount = new AtomicInteger();

	public MTListProcessorPool() {
		super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), newFactory());
	}

	/** Ends the idle worker threads now; the pool stays usable and makes new threads as needed. */
	public void stopAndClearThreads() {
		setKeepAliveTime(1, TimeUnit.NANOSECONDS);
		setKeepAliveTime(60L, TimeUnit.SECONDS);
	}

	private static ThreadFactory newFactory() {
		final int pool = s_poolCount.incrementAndGet();
		final AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, "MTProc-" + pool + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
