// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;

/** Helpers for material attributes. */
public class MatUtil {
	private MatUtil() {
	}

	/** Whether attrs give channel a color or a texture. */
	public static boolean isSupported(IMatAttrs attrs, MatChannel channel) {
		return attrs != null && (attrs.getColor(channel) != null || attrs.getTexture(channel) != null);
	}

	/** A copy of attrs whose texture images compare by content (see {@link HashableImage}). */
	public static IMatAttrs makeImagesHashable(IMatAttrs attrs) {
		if (attrs == null) return null;
		MatAttrs res = attrs instanceof MatAttrs ? (MatAttrs) attrs : MatAttrs.copyOf(attrs);
		for (MatChannel c : MatChannel.values()) {
			Texture t = attrs.getTexture(c);
			if (t != null && !(t.image instanceof HashableImage)) res = res.applyTexture(c, t.withImage(new HashableImage(t.image)));
		}
		return res;
	}

	/** Writes img into dir as a PNG file named after the image and gives the image of that file. */
	static IImage saveImage(IImage img, File dir) {
		if (img == null || img.getBufferedImage() == null) return img;
		String name = new File(img.getFilename() == null ? "texture" : img.getFilename()).getName();
		int dot = name.lastIndexOf('.');
		File out = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".png");
		try {
			ImageIO.write(img.getBufferedImage(), "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		IImage saved = ImageManager.getImage(out.getAbsolutePath());
		return saved != null ? saved : img;
	}
}
