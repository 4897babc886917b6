package merlin.data.egress.agents;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import merlin.Intl;

/**
 * Represent a non-stylized avatar for a vehicle (i.e., just a shape).
 */
public class ShapeAvatar implements Serializable, IAvatar {
	static final long serialVersionUID = 1L;

	/** The single instance */
	public static final ShapeAvatar INSTANCE = new ShapeAvatar();

	/**
	 * Creates a <tt>new</tt> instance. This constructor is private, so instances should instead be
	 * retrieved via {@link #INSTANCE}.
	 */
	private ShapeAvatar() {
	}

	/** @return Returns the shape representation used for the "plain shapes" avatar mode. */
	 @Override
	public String getName() {
		// The name is localized on every call.
		return Intl.intl("<shape>");
	}

	/**
	 * @return the only instance of {@link ShapeAvatar}.
	 */
	private Object readResolve() throws ObjectStreamException {
		// maintain singleton
		return INSTANCE;
	}

	/**
	 * Retrieves the preview image that should be displayed for this avatar.
	 * 
	 * @return simple shape image
	 */
	@Override
	public Image getPreviewImage() {
		try {
			// The resource is looked up next to this class and read again on every call. An
			// IOException falls back to the shared empty image.
			return ImageIO.read(new BufferedInputStream(getClass().getResourceAsStream("shape_preview.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ResourceAvatar.EMPTY_PREVIEW_IMAGE;
	}
}
