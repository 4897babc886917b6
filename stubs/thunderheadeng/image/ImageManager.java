// Replacement for the maker's thunderheadeng library (images, read with javax.imageio), written from this project's calls.
package thunderheadeng.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Shares one loaded image per file. */
public class ImageManager {
	private static final Map<String, Image> s_images = new HashMap<>();

	private ImageManager() {
	}

	/** The image of the file at path, or null when it can't be read. */
	public static IImage getImage(String path) {
		return getImage(path, 3, 0);
	}

	/**
	 * The image of the file at path, or null when it can't be read. Images are shared by absolute
	 * path; the options are those of the file lookup and are not needed for plain files.
	 */
	public static synchronized IImage getImage(String path, int searchOptions, int loadOptions) {
		if (path == null) return null;
		String key = new File(path).getAbsolutePath();
		Image img = s_images.get(key);
		if (img != null) return img;
		try (InputStream in = new FileInputStream(key)) {
			img = new Image(path, Image.read(in));
		} catch (IOException e) {
			return null;
		}
		if (!img.isValid()) return null;
		s_images.put(key, img);
		return img;
	}
}
