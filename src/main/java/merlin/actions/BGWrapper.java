/*
 * Exposes a model background image through the geometry writer's BGImage interface by forwarding
 * transform, opacity, name and image to the wrapped merlin.data.image.BGImage, which shares that
 * simple name.
 */
package merlin.actions;

import javax.vecmath.Matrix4d;

import thunderheadeng.cad.out.TeciGeomWriter.BGImage;
import thunderheadeng.image.IImage;

class BGWrapper implements BGImage {

	public final merlin.data.image.BGImage img;

	public BGWrapper(merlin.data.image.BGImage img) {
		this.img = img;
	}

	@Override
	public Matrix4d getLWXform() {
		return img.getLWXform();
	}

	@Override
	public float getOpacity() {
		return img.getOpacity();
	}

	@Override
	public String getName() {
		return img.getName();
	}

	@Override
	public IImage getImage() {
		return img.getImage();
	}

}
