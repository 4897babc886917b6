/*
 * Holds one mesh's grid as read from its XYZ file: the point counts, one coordinate array per axis
 * and a per-point blank flag. The constructor stores the arrays as given, without checking their
 * sizes.
 */
package inferno.io.fdsout;

import java.io.Serializable;

/**
 * Grid of one FDS mesh as read from its XYZ file: the point counts, the coordinates along each
 * axis and the blank (solid) flag of each point.
 */
public class XyzData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Point counts along i, j and k */
    public final int ibar1, jbar1, kbar1;
    /** Coordinates of the grid lines along x (ibar1 values), y (jbar1) and z (kbar1) */
    public final float[] xs, ys, zs;
    /** Blank flag of each point, indexed [i][j][k] */
    public final int[][][] blanks;

    /**
     * The arrays are stored as passed, so the caller must not change them afterwards. xs should
     * hold ibar1 values, and blanks should be sized [ibar1][jbar1][kbar1].
     */
    public XyzData(int ibar1, int jbar1, int kbar1, float[] xs, float[] ys, float[] zs, int[][][] blanks) {
        this.ibar1 = ibar1;
        this.jbar1 = jbar1;
        this.kbar1 = kbar1;
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
        this.blanks = blanks;
    }
}
