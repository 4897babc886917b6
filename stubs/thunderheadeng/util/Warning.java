// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;

/** A warning with a message and a hint on how to fix it. */
public class Warning implements IWarning, Serializable {
	static final long serialVersionUID = 1L;

	/** Info index of the message. */
	public static final int WARNINGINFO_MESSAGE = 0;
	/** Info index of the fix. */
	public static final int WARNINGINFO_FIX = 1;

	private final String d_message;
	private final String d_fix;

	public Warning(String message, String fix) {
		d_message = message;
		d_fix = fix;
	}

	@Override
	public Comparable<?> getWarningInfo(int index) {
		switch (index) {
		case WARNINGINFO_MESSAGE:
			return d_message == null ? "" : d_message;
		case WARNINGINFO_FIX:
			return d_fix == null ? "" : d_fix;
		default:
			return "";
		}
	}

	/** The info indexes a report of plain warnings shows. */
	public static int[] getWarningInfoTypes() {
		return new int[] { WARNINGINFO_MESSAGE, WARNINGINFO_FIX };
	}

	/** The column headers matching getWarningInfoTypes. */
	public static String[] getWarningInfoDescriptions() {
		return new String[] { "Message", "How to Fix" };
	}

	@Override
	public String toString() {
		return d_message + (d_fix == null || d_fix.isEmpty() ? "" : " (" + d_fix + ")");
	}
}
