// Replacement for the maker's thunderheadeng library (images, read with javax.imageio), written from this project's calls.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Objects;

/** Wraps an image so that it compares and hashes by file name and pixels instead of identity. */
public class HashableImage implements IImage {
	private static final long serialVersionUID = 1L;

	public final IImage image;
	private transient int[] d_pixels;

	public HashableImage(IImage image) {
		this.image = image instanceof HashableImage ? ((HashableImage) image).image : image;
	}

	private int[] pixels() {
		if (d_pixels == null) {
			BufferedImage b = image.getBufferedImage();
			d_pixels = b == null ? new int[0] : b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
		}
		return d_pixels;
	}

	@Override public String getFilename() { return image.getFilename(); }
	@Override public boolean isValid() { return image.isValid(); }
	@Override public int getWidth() { return image.getWidth(); }
	@Override public int getHeight() { return image.getHeight(); }
	@Override public BufferedImage getBufferedImage() { return image.getBufferedImage(); }

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof IImage)) return false;
		HashableImage h = o instanceof HashableImage ? (HashableImage) o : new HashableImage((IImage) o);
		return Objects.equals(getFilename(), h.getFilename()) && getWidth() == h.getWidth()
				&& getHeight() == h.getHeight() && Arrays.equals(pixels(), h.pixels());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getFilename()) * 31 + Arrays.hashCode(pixels());
	}
}
