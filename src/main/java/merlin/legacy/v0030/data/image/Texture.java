/*
 * A legacy texture is replaced by a current material when it is read. The image, if there is one,
 * becomes a repeated texture stored under the first texture-typed material attribute. The repeat
 * size, when both sides are present, becomes the material's size.
 */
package merlin.legacy.v0030.data.image;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.units.UnitDouble;

/**
 * Legacy material of models before version 31: an image repeated over a surface, with the size of
 * one repeat. Replaced by a {@link Material} with the image as its texture.
 */
public class Texture extends NamedMerlinObj {

    static final long serialVersionUID = 1L;

    public IImage d_image;
    public UnitDouble d_width;
    public UnitDouble d_height;

    private Object readResolve() throws ObjectStreamException {
        // A flat list that alternates attribute key and value, and is handed to MatAttrs as is. It
        // stays empty without an image.
        final List<Object> attrs = new ArrayList<>();
        if (d_image != null) {
            // the image goes into the first texture channel
            for (IMatAttrs.MatProp<?> attr : IMatAttrs.ALL) {
                // The search runs over IMatAttrs.ALL in order, and the break stops at the first
                // match, so later texture attributes stay unset.
                if (thunderheadeng.scene3d.geom.Texture.class.isAssignableFrom(attr.type)) {
                    attrs.add(attr);
                    attrs.add(thunderheadeng.scene3d.geom.Texture.repeated(d_image, "uvset"));
                    break;
                }
            }
        }
        // a missing size keeps the default size of materials
        if (d_width == null || d_height == null) {
            return new Material(getName(), new MatAttrs(attrs));
        }
        // Both sides are present here, so the material gets the legacy repeat width and height.
        return new Material(getName(), new MatAttrs(attrs), d_width, d_height);
    }
}
