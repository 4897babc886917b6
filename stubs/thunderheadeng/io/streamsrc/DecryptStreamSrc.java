// Stand-in for the maker's decryption of image data embedded in another program's model files: it decrypts nothing and reports that the data cannot be read.
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** Encrypted bytes from another source. Their encryption is not available here, so opening them fails. */
public class DecryptStreamSrc implements IStreamSrc
{
	private final IStreamSrc d_src; // kept as handed in

	public DecryptStreamSrc(final IStreamSrc src)
	{
		d_src = src;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		throw new IOException("Encrypted embedded image data cannot be read: its decryption is not available");
	}
}
