// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Opens text files whose encoding is told by a byte order mark (UTF-8, UTF-16), UTF-8 otherwise. */
public final class TextFileEncoding
{
	private TextFileEncoding()
	{
	}

	/** A reader of in that skips a byte order mark and decodes the text in the encoding it names. */
	public static BufferedReader buildEncodeSafeReader(final InputStream in) throws IOException
	{
		final BufferedInputStream bin = new BufferedInputStream(in);
		bin.mark(4);
		final int b0 = bin.read();
		final int b1 = bin.read();
		final int b2 = bin.read();
		Charset cs = StandardCharsets.UTF_8;
		int skip = 0;
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
			skip = 3;
		else if (b0 == 0xFE && b1 == 0xFF)
		{
			cs = StandardCharsets.UTF_16BE;
			skip = 2;
		}
		else if (b0 == 0xFF && b1 == 0xFE)
		{
			cs = StandardCharsets.UTF_16LE;
			skip = 2;
		}
		bin.reset();
		for (int i = 0; i < skip; i++)
			bin.read();
		return new BufferedReader(new InputStreamReader(bin, cs));
	}
}
