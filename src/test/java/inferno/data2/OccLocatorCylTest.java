/*
 * Checks the cylinder test that occupant look-ups use on a box lying partly inside it, where the
 * answer must be INTERSECTS and not inside.
 */
package inferno.data2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;

/**
 * The search cylinder that occupant look-ups use: a box whose two diagonal corners lie within the
 * radius but whose corner (4.5, -4.5) does not is only partly inside, so its agents must still be
 * tested one by one.
 */
class OccLocatorCylTest {
    @Test
    void boxWithCornerOutsideIsNotInside() {
        // Corners (4.5, 1) and (-1, -4.5) lie at squared distance 21.25 from the centre, below
        // 25.0, while corner (4.5, -4.5) lies at 40.5, above it.
        AABox box = new AABox(-1, -4.5, 0, 4.5, 1, 1);
        assertEquals(Containment.INTERSECTS,
                OccLocator.testCyl(new Point3d(0, 0, 0), 25.0, -1, 2).test(box));
    }
}
