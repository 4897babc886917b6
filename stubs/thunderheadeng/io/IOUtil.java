// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** Small file helpers. */
public final class IOUtil
{
	private IOUtil()
	{
	}

	/** A writer of the file in UTF-8. */
	public static PrintWriter newPrintWriterUTF8(final File file) throws IOException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}

	/** A writer of the file named filename in UTF-8. */
	public static PrintWriter newPrintWriterUTF8(final String filename) throws IOException
	{
		return newPrintWriterUTF8(new File(filename));
	}

	/**
	 * The file named by path: path itself when absolute, otherwise relative to base (the folder itself,
	 * or the folder holding base when base is a file). With canonical, the canonical form is returned
	 * when it can be found. Null when path is null.
	 */
	public static File resolvePath(final String path, final File base, final boolean canonical)
	{
		if (path == null)
			return null;
		File f = new File(path);
		if (!f.isAbsolute() && base != null)
			f = new File(base.isFile() ? base.getAbsoluteFile().getParentFile() : base, path);
		if (canonical)
		{
			try
			{
				return f.getCanonicalFile();
			}
			catch (final IOException e)
			{
				return f.getAbsoluteFile();
			}
		}
		return f;
	}
}
