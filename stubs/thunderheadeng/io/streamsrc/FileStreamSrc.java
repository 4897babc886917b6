// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io.streamsrc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The contents of a file. */
public class FileStreamSrc implements IStreamSrc
{
	private final File d_file;

	public FileStreamSrc(final File file)
	{
		d_file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return new BufferedInputStream(new FileInputStream(d_file));
	}
}
