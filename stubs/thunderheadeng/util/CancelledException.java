// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Thrown when the user cancels a task. */
public class CancelledException extends Exception {
	static final long serialVersionUID = 1L;

	public CancelledException() {
		super("Cancelled");
	}

	public CancelledException(Throwable cause) {
		super("Cancelled", cause);
	}
}
