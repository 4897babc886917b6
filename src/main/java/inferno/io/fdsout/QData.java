/*
 * Holds one q file's grid size and its flat value array, which must hold five quantities for every
 * point. Nothing is checked or copied.
 */
package inferno.io.fdsout;

import java.io.Serializable;

/**
 * Values of one PLOT3D (q) file of an FDS mesh: five quantities per point, stored
 * quantity-major with the points i-fastest.
 */
public class QData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Point counts along i, j and k */
    public final int ibar1, jbar1, kbar1;
    /** All values: quantity q of point (i, j, k) is at q*n + (k*jbar1 + j)*ibar1 + i, n the point count */
    public final float[] valuesIJKQ;

    /**
     * The array is kept as passed. Worked index: with ibar1=2, jbar1=3, kbar1=4 there are n=24
     * points. Quantity 1 of point (1,2,3) is then at 24 + (3*3+2)*2 + 1 = 47.
     */
    public QData(int ibar1, int jbar1, int kbar1, float[] valuesIJKQ) {
        this.ibar1 = ibar1;
        this.jbar1 = jbar1;
        this.kbar1 = kbar1;
        this.valuesIJKQ = valuesIJKQ;
    }
}
