/*
 * A display manager for raster images. The inherited manager tracks the model's RasterImage
 * objects and calls createDisplay for each one, and a DefSceneFinder puts every display into the
 * single scene passed in.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Shows the model's background images, each as an image display in the background image scene.
 */
public class ImageDispMgr extends AMerlinDispMgr<RasterImage, ImageDisplay> {

	public ImageDispMgr(MerlinData data, ModelView view, ModelScene scene) {
		super(data, RasterImage.class, new DefSceneFinder<>(scene));
	}

	@Override
	protected ImageDisplay createDisplay(RasterImage img, boolean visible, boolean selected) {
		ImageDisplay disp = new ImageDisplay(img);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;
	}
}
