// Replacement for the maker's thunderheadeng library (images, read with javax.imageio), written from this project's calls.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;

import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * An image read with javax.imageio. The pixels are kept in memory and written into a serialized
 * stream as PNG bytes.
 */
public class Image implements IImage {
	private static final long serialVersionUID = 1L;

	private final String d_filename;
	private transient BufferedImage d_image;

	public Image(String filename, BufferedImage image) {
		d_filename = filename;
		d_image = image;
	}

	/** Reads the image from src; throws an IOException when it can't be read or decoded. */
	public static Image load(String filename, IStreamSrc src) throws IOException {
		Image img = loadUnchecked(filename, src);
		if (!img.isValid()) throw new IOException("Could not read image: " + filename);
		return img;
	}

	/** Reads the image from src; an image that can't be decoded gives an invalid Image. */
	public static Image loadUnchecked(String filename, IStreamSrc src) throws IOException {
		try (InputStream in = src.getInputStream()) {
			return new Image(filename, read(in));
		}
	}

	static BufferedImage read(InputStream in) throws IOException {
		return in == null ? null : ImageIO.read(in);
	}

	@Override public String getFilename() { return d_filename; }

	@Override public boolean isValid() { return d_image != null; }

	@Override public int getWidth() { return d_image == null ? 0 : d_image.getWidth(); }

	@Override public int getHeight() { return d_image == null ? 0 : d_image.getHeight(); }

	@Override public BufferedImage getBufferedImage() { return d_image; }

	@Override public String toString() { return "Image[" + d_filename + ", " + getWidth() + "x" + getHeight() + "]"; }

	private void writeObject(ObjectOutputStream os) throws IOException {
		os.defaultWriteObject();
		byte[] data = null;
		if (d_image != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(d_image, "png", bos);
			data = bos.toByteArray();
		}
		os.writeObject(data);
	}

	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		byte[] data = (byte[]) is.readObject();
		d_image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
	}
}
