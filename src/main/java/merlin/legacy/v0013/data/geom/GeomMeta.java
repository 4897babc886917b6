/*
 * Holds only the constant Integer keys 0 to 2 for the display settings of stored geometry; each
 * key's comment names the type of value stored under it.
 */
package merlin.legacy.v0013.data.geom;

import thunderheadeng.util.Meta;

/**
 * Legacy metadata of a geometry object; the keys of its display settings.
 */
public class GeomMeta extends Meta {

    static final long serialVersionUID = 1L;

    /** Color of the geometry (a {@link java.awt.Color}). */
    public static final Integer COLOR = 0;
    /** Width of its edges (a {@link Double}). */
    public static final Integer LINE_WIDTH = 1;
    /** Size of its points (a {@link Double}). */
    public static final Integer POINT_SIZE = 2;
}
