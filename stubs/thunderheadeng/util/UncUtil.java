// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.File;
import java.io.IOException;

/** Network (UNC) paths. */
public final class UncUtil {
	private UncUtil() {
	}

	/**
	 * The path in a form another machine can use: the canonical path, which resolves links and
	 * relative parts. Drive letters mapped to network shares stay as they are, since the mapping
	 * cannot be read without native calls.
	 */
	public static String convertToUnc(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return new File(path).getAbsolutePath();
		}
	}
}
