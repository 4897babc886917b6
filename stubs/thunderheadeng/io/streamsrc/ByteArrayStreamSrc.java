// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Bytes held in memory. */
public class ByteArrayStreamSrc implements IStreamSrc
{
	private final byte[] d_data;

	public ByteArrayStreamSrc(final byte[] data)
	{
		d_data = data;
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(d_data);
	}
}
