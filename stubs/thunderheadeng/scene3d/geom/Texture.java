// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.util.IPropertySet;

/** An image applied to a material channel, with how it is blended and wrapped. */
public class Texture implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stream property: when true (or not set) the image itself is written into the stream,
	 * otherwise only its file name.
	 */
	public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM = new IPropertySet.Prop<>("Texture.cacheInStream", Boolean.TRUE);

	public enum Mode { BLEND, DECAL, MODULATE, REPLACE }

	public enum Wrap { CLAMP, CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }

	public final transient IImage image;
	public final Mode mode;
	public final Wrap wrapS;
	public final Wrap wrapT;
	public final Color borderColor;
	public final String uvSet;

	/** Kept for reading: the image read from the stream. */
	private transient IImage d_readImage;

	public Texture(IImage image, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor, String uvSet) {
		this.image = image;
		this.mode = mode;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.borderColor = borderColor;
		this.uvSet = uvSet;
	}

	/** A modulated texture repeated in both directions. */
	public static Texture repeated(IImage image, String uvSet) {
		return new Texture(image, Mode.MODULATE, Wrap.REPEAT, Wrap.REPEAT, null, uvSet);
	}

	/** The same texture with another image. */
	public Texture withImage(IImage img) {
		return new Texture(img, mode, wrapS, wrapT, borderColor, uvSet);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Texture)) return false;
		Texture t = (Texture) o;
		return Objects.equals(image, t.image) && mode == t.mode && wrapS == t.wrapS && wrapT == t.wrapT
				&& Objects.equals(borderColor, t.borderColor) && Objects.equals(uvSet, t.uvSet);
	}

	@Override
	public int hashCode() {
		return Objects.hash(image, mode, wrapS, wrapT, borderColor, uvSet);
	}

	private void writeObject(ObjectOutputStream os) throws IOException {
		os.defaultWriteObject();
		boolean cache = true;
		if (os instanceof IPropertySet) {
			Boolean b = ((IPropertySet) os).get(PROP_CACHE_IN_STREAM);
			cache = b == null || b;
		}
		os.writeBoolean(cache);
		if (cache) os.writeObject(image);
		else os.writeObject(image == null ? null : image.getFilename());
	}

	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		is.readBoolean(); // image or file name follows
		Object o = is.readObject();
		d_readImage = o instanceof IImage ? (IImage) o : o == null ? null : ImageManager.getImage((String) o);
	}

	/** Replaces the read object by one whose final image field holds the image read. */
	private Object readResolve() {
		return new Texture(d_readImage, mode, wrapS, wrapT, borderColor, uvSet);
	}
}
