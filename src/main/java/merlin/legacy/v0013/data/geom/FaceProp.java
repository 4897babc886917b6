/*
 * Serializable holder of one face's color, with no logic of its own.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

/**
 * Legacy per-face display data of a {@link Mesh}: its color.
 */
public class FaceProp implements Serializable {

    static final long serialVersionUID = 1L;

    public Color color;
}
