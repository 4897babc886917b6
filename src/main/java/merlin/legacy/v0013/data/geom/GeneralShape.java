/*
 * Holds an arbitrary java.awt.Shape drawn by its outline; getShape returns the stored instance
 * itself.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

/**
 * Legacy outline of an arbitrary 2D shape (a path).
 */
public class GeneralShape extends AOutlinedShape {

    static final long serialVersionUID = 1L;

    public Shape d_shape;

    @Override
    protected Shape getShape() {
        return d_shape;
    }
}
