/*
 * Serializable named avatar holding a geometry node, with a blank preview image.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import thunderheadeng.geometry.objs.node.IGeomNode;

public class CustomAvatar implements Serializable, IAvatar
{
    static final long serialVersionUID = 1L;
    public final String name;
    public final IGeomNode geom;

    public CustomAvatar(String name, IGeomNode geom)
    {
        this.name = name;
        this.geom = geom;
    }

    @Override
    public String getName()
    {
        return name;
    }
    
    /**
     * One shared 1×200 ARGB image serves every instance. A new TYPE_INT_ARGB image starts with
     * zeroed pixels, so it is fully transparent, and as a static field it is never serialized.
     */
    private static Image EMPTY_IMAGE = new BufferedImage(1, 200, BufferedImage.TYPE_INT_ARGB);

    @Override
    public Image getPreviewImage()
    {
        return EMPTY_IMAGE;
    }
}
