/*
 * Holds a stored java.awt.Shape and hands it unchanged to PlanarGeom as the shape to convert.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

/**
 * Legacy filled 2D shape.
 */
public class FilledShape extends PlanarGeom {

    static final long serialVersionUID = 1L;

    public Shape d_shape;

    @Override
    protected Shape getShape() {
        return d_shape;
    }
}
