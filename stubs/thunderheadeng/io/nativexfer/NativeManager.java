// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped; of its answers only a new results session is given.
package thunderheadeng.io.nativexfer;

import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import results.nativebuffered.Api;
import results.nativebuffered.session.Session;

/**
 * Queue of calls to the native viewer, and reader of its answers. No viewer runs with this
 * stand-in: calls are dropped, and calls that expect an answer get none (null, and
 * their readers are not run), but for the new results session.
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
	 * Calls method and reads its answer with reader; null when no answer comes. The one call
	 * answered here is the results API's new session (its method 0): the viewer makes the session
	 * and answers it, and the project's own session object then stands for it.
	 */
	public synchronized <T> T exec(Class<?> cls, Object target, int method, Function<NativeManager, T> reader, Object... args) {
		drop();
		if (cls != Api.class || method != 0) return null;
		d_answer = new Session();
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

	private static NoSuchElementException noAnswer() {
		return new NoSuchElementException("No native viewer: there is no answer to read.");
	}

	public int readInt() { throw noAnswer(); }

	public float readFloat() { throw noAnswer(); }

	public double readDouble() { throw noAnswer(); }

	public String readString() { throw noAnswer(); }

	public Object read() {
		if (d_answer == null) throw noAnswer();
		return d_answer;
	}
}
