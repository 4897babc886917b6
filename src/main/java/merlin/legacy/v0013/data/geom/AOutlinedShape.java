/*
 * Marks planar shapes drawn by their outline; it adds no state or behavior to PlanarGeom.
 */
package merlin.legacy.v0013.data.geom;

/**
 * Legacy 2D geometry shown by its outline.
 */
public abstract class AOutlinedShape extends PlanarGeom {

    static final long serialVersionUID = 1L;
}
