/*
 * Converts a legacy background image into the current image element. The file name and the
 * inherited image data go to the new element's constructor. The name, the placement and the
 * opacity are then copied onto it, and the inherited fromLegacy overload finishes the conversion
 * of the shared parts.
 */
package merlin.legacy.v0013.data.image;

import javax.vecmath.Point2d;

import merlin.data.ICompElement;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

/**
 * Legacy background image: an image file placed in the model by matching an anchor point and two
 * reference points of the image to the model.
 */
public class BGImage extends RasterImage {
    static final long serialVersionUID = 1L;

    public String d_filename;
    public Point2d d_anchorImage;
    public UnitPoint3D d_anchorModel;
    public Point2d d_aImage;
    public Point2d d_bImage;
    public UnitDouble d_distABModel;
    public UnitDouble d_abAngle;
    public float d_opacity = 1;

    @Override
    public ICompElement fromLegacy(HashPool<IPrimProps> propsPool) {
        // d_image is the raster data inherited from RasterImage, so both the file path and the
        // stored pixels reach the new element.
        final merlin.data.image.BGImage img = new merlin.data.image.BGImage(d_filename, d_image);
        img.setName(getName());
        // The placement is only carried over when it is complete.
        if (d_anchorImage != null && d_anchorModel != null && d_aImage != null && d_bImage != null && d_distABModel != null) {
            img.setTransformInfo(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
        }
        img.setOpacity(d_opacity);
        // The result is whatever the inherited overload returns for img, not img itself.
        return fromLegacy(img);
    }
}
