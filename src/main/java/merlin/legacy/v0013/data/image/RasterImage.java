/*
 * Deserializes an old raster image and turns it into the current merlin.data.image.RasterImage.
 * The public fromLegacy builds the new component from the stored name and image, and the generic
 * overload copies the image and enabled flag before the superclass conversion finishes it.
 * readObject corrects the enabled flag for streams older than VER_0007.
 */
package merlin.legacy.v0013.data.image;

import java.io.IOException;
import java.io.ObjectInputStream;

import merlin.data.ICompElement;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.v0013.data.geom.AGeom;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;
import merlin.io.MerlinIO$Version;

public class RasterImage extends AGeom {
    static final long serialVersionUID = 1L;
    
    public Image d_image;
    public boolean d_enabled;
    
    @Override
    public ICompElement fromLegacy(HashPool<IPrimProps> propsPool) {
        return fromLegacy(new merlin.data.image.RasterImage(getName(), d_image));
    }
    
    /**
     * Generic so that a caller passing a subclass of the current RasterImage gets its own type
     * back.
     */
    @SuppressWarnings("unchecked")
    protected <T extends merlin.data.image.RasterImage> T fromLegacy(T comp) {
        comp.setImage(d_image);
        comp.setEnabled(d_enabled);
        return (T) super.fromLegacy(comp);
    }
    
    @Override
    protected IGeom convertGeom() {
        // Raster images convert through fromLegacy, so this is not expected to run: with
        // assertions on, a call fails here, and otherwise null is returned.
        assert false;
        return null;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must come first, because default reading leaves a missing boolean false and the check
        // below then overrides it.
        in.defaultReadObject();

        // before 0007, d_enabled didn't exist, all images were enabled
        if (MerlinOIS.isPrior(in, MerlinIO$Version.VER_0007))
            d_enabled = true;
    }   
}
