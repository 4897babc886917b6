/*
 * Checks the moving-polygon test against a segment for a unit square whose top edge lies on the
 * wall line y = 1.
 */
package inferno.geom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

/** A square footprint beside a wall, as Mesh.movingPolygonLineSegIsect2d asks for it. */
class MovingPolySlideTest {
    @Test
    void slidingAlongATouchedWallIsNoHitButMovingIntoItIs() {
        Point3d[] box = { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0) };
        Point3d[] wall = { new Point3d(-5, 1, 0), new Point3d(5, 1, 0) };
        // A move along +x runs parallel to the touched wall, so it must not count as a hit; the
        // tolerance is 1e-6.
        assertFalse(Inter.movingCPolyCPoly2d(box, new Vector3d(1, 0, 0), wall, new double[2], 1e-6));
        // A move along +y pushes the top edge into the wall, so it must count as a hit.
        assertTrue(Inter.movingCPolyCPoly2d(box, new Vector3d(0, 1, 0), wall, new double[2], 1e-6));
    }
}
