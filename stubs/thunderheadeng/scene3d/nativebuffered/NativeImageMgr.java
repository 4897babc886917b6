// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import thunderheadeng.image.IImage;

/** Shares one renderer-side image per image. */
public class NativeImageMgr {
	/** An image as handed to the renderer. */
	public static class NativeImage {
		private final IImage d_base;

		NativeImage(IImage base) {
			d_base = base;
		}

		/** The image this was made from. */
		public IImage getBaseImage() { return d_base; }
	}

	private static final Map<IImage, NativeImage> s_images = new WeakHashMap<>();

	private NativeImageMgr() {
	}

	/** The renderer-side image of img. */
	public static synchronized NativeImage getImage(IImage img) {
		if (img == null) return null;
		return s_images.computeIfAbsent(img, NativeImage::new);
	}
}
