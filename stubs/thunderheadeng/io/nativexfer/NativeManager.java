// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers read an empty answer but for a new results session.
package thunderheadeng.io.nativexfer;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import results.nativebuffered.Api;
import results.nativebuffered.session.Session;

/**
 * Queue of calls to the native viewer, and reader of its answers. No viewer runs with this
 * stand-in: calls are dropped, and a reader of an answer reads an empty one (no object, no number),
 * so a pick finds nothing; but for the new results session.
 */
public class NativeManager {
	private final ReentrantLock d_writeLock = new ReentrantLock();
	/** The answer being read, while a reader runs. */
	private Object d_answer;

	NativeManager() {
	}

	/** Queues a call of method (its number) on target (of native class cls). */
	public void execMethod(Class<?> cls, Object target, int method, Object... args) {
		drop();
	}

	/** Queues a call of method (an enum constant naming it) on target. */
	public void execMethod(Class<?> cls, Object target, Enum<?> method, Object... args) {
		execMethod(cls, target, method.ordinal(), args);
	}

	/**
	 * Calls method and reads its answer with reader. The one call answered with an object is the
	 * results API's new session (its method 0): the viewer makes the session and answers it, and
	 * the project's own session object then stands for it.
	 */
	public synchronized <T> T exec(Class<?> cls, Object target, int method, Function<NativeManager, T> reader, Object... args) {
		drop();
		d_answer = cls == Api.class && method == 0 ? new Session() : null;
		try {
			return reader.apply(this);
		} finally {
			d_answer = null;
		}
	}

	public <T> T exec(Class<?> cls, Object target, Enum<?> method, Function<NativeManager, T> reader, Object... args) {
		return exec(cls, target, method.ordinal(), reader, args);
	}

	/** Calls method and hands its answer to reader; reader is not run when no answer comes. */
	public void exec(Class<?> cls, Object target, int method, Consumer<NativeManager> reader, Object... args) {
		drop();
	}

	/** As {@link #exec(Class, Object, int, Consumer, Object...)}; errors of the viewer are thrown. */
	public void execThrowable(Class<?> cls, Object target, int method, Consumer<NativeManager> reader, Object... args)
			throws Throwable {
		drop();
	}

	public void execThrowable(Class<?> cls, Object target, Enum<?> method, Object... args) throws Throwable {
		drop();
	}

	/** The call is dropped: no viewer runs. */
	private void drop() {
	}

	/** Sends the queued calls; they were dropped already. */
	public void flush() {
	}

	/** Keeps other threads from queuing calls until {@link #unlockWriteBuffer()}. */
	public void lockWriteBuffer() {
		d_writeLock.lock();
	}

	public void unlockWriteBuffer() {
		d_writeLock.unlock();
	}

	// The empty answer: no number (NaN, or a count of 0), no text and no object.
	public int readInt() { return 0; }

	public float readFloat() { return Float.NaN; }

	public double readDouble() { return Double.NaN; }

	public String readString() { return null; }

	public Object read() { return d_answer; }
}
