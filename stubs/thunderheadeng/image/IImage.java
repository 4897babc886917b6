// Replacement for the maker's thunderheadeng library (images, read with javax.imageio), written from this project's calls.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/** An image with the name of the file it came from. */
public interface IImage extends Serializable {
	/** The file the image was read from (may be a name only, for embedded images). */
	String getFilename();

	/** Whether the pixels could be read. */
	boolean isValid();

	int getWidth();

	int getHeight();

	/** The pixels, or null when the image is not valid. */
	BufferedImage getBufferedImage();
}
