// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** Something that opens a stream of bytes, each time from the start. */
public interface IStreamSrc
{
	InputStream getInputStream() throws IOException;
}
