// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.File;

import thunderheadeng.io.streamsrc.FileStreamSrc;
import thunderheadeng.io.streamsrc.IStreamSrc;

/** Access to files by name. */
public final class FileSystem
{
	public static final FileSystem INSTANCE = new FileSystem();

	private FileSystem()
	{
	}

	/**
	 * A source of the contents of the file named filename on the local file system. The flags are
	 * those the image loaders pass on; the local file system reads every file the same way.
	 */
	public IStreamSrc getStreamSrc(final String filename, final int flags)
	{
		return new FileStreamSrc(new File(filename));
	}
}
