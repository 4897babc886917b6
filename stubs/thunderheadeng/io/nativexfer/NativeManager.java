// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers read an empty answer.
package thunderheadeng.io.nativexfer;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Queue of calls to the native viewer, and reader of its answers. No viewer runs with this
 * stand-in: calls are dropped, and a reader of an answer reads an empty one (no object, no number),
 * so a pick finds nothing.
 */
public class NativeManager {
	private final ReentrantLock d_writeLock = new ReentrantLock();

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

	/** Calls method and reads its answer with reader. */
	public <T> T exec(Class<?> cls, Object target, int method, Function<NativeManager, T> reader, Object... args) {
		drop();
		return reader.apply(this);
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

	public Object read() { return null; }
}
