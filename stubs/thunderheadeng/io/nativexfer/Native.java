// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers get no answer.
package thunderheadeng.io.nativexfer;

/** Entry point of the link to the native viewer. */
public class Native {
	private Native() {
	}

	/** The link's queue of calls. */
	public static final NativeManager manager = new NativeManager();

	/**
	 * Runs r on the viewer's thread and waits for it. With no viewer process, the caller's thread
	 * is that thread.
	 */
	public static void invokeAndWait(Runnable r) {
		manager.flush();
		r.run();
	}
}
