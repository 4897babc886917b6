// Replacement for the maker's thunderheadeng library (images, read with javax.imageio), written from this project's calls.
package thunderheadeng.image;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.io.FileSystem;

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
	 * path; searchOptions are those of the file lookup ({@link FileSystem}).
	 */
	public static synchronized IImage getImage(String path, int searchOptions, int loadOptions) {
		if (path == null) return null;
		String key = new File(path).getAbsolutePath();
		Image img = s_images.get(key);
		if (img != null) return img;
		try {
			img = Image.loadUnchecked(path, FileSystem.INSTANCE.getStreamSrc(key, searchOptions));
		} catch (IOException e) {
			return null;
		}
		if (!img.isValid()) return null;
		s_images.put(key, img);
		return img;
	}
}
