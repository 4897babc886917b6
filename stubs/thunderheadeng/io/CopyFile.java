// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies files. */
public final class CopyFile
{
	private CopyFile()
	{
	}

	/** Copies src to dst, replacing dst. */
	public static void copy(final File src, final File dst) throws IOException
	{
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
