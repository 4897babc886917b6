// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Compares files by content. */
public final class CompareFiles
{
	private CompareFiles()
	{
	}

	/** True when both files hold the same bytes. */
	public static boolean equalsFiles(final Path a, final Path b) throws IOException
	{
		if (Files.size(a) != Files.size(b))
			return false;
		return Files.mismatch(a, b) == -1L;
	}
}
