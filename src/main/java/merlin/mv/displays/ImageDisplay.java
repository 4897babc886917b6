/*
 * Shows a raster image from the model as a single raster object, with its image, transform and
 * opacity copied in on each update.
 */
package merlin.mv.displays;

import merlin.data.image.RasterImage;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import thunderheadeng.scene3d.nativebuffered.RasterObj;

public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable {

	private static final long serialVersionUID = 3854716983938938371L;

	private final RasterImage d_bgImage;

	public ImageDisplay(RasterImage img) {
		d_bgImage = img;
		update();
	}

	@Override
	public IDisplayable[] getDisplayObjs() {
		// The display is its own and only displayable object.
		return new IDisplayable[]{this};
	}

	private IImage getBaseImg() {
		return (getImage() != null) ? getImage().getBaseImage() : null;
	}

	@Override
	public void update() {
		if (d_bgImage.getImage() != null) {
			// The native image is fetched again only when the model's image is a different object
			// from the one already shown; a null model image clears the display.
			if (d_bgImage.getImage() != getBaseImg()) {
				setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
			}
		} else {
			setImage(null);
		}

		// Transform and opacity are copied on every update, even when the image is unchanged.
		setTransform(d_bgImage.getLWXform());
		setOpacity(d_bgImage.getOpacity());
	}
}
