// Stand-in for the maker's Windows native calls: there is no native library here, so the calls change nothing.
package thunderheadeng.util;

/**
 * Stand-in for the maker's Windows native calls: there is no native library here, so the call
 * changes nothing and reports that.
 */
public final class Win32Native {
	private Win32Native() {
	}

	/** Would let the process bring its window to the front; returns false as nothing was done. */
	public static boolean allowSetForegroundWindow(int pid) {
		return false;
	}
}
