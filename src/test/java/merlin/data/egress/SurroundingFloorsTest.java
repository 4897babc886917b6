/*
 * Adds a floor at 6 m before one at 3 m and asks for the floors around 4 m. The lower floor is
 * expected first and the upper second, regardless of the order in which they were added.
 */
package merlin.data.egress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

/** The floors below and above an elevation, with floors added out of elevation order. */
class SurroundingFloorsTest {

    private static UnitDouble m(double z) {
        return new UnitDouble(z, SI.METER);
    }

    @Test
    void floorsAddedHighestFirstGiveTheFloorsAroundTheElevation() {
        FloorComposite floors = new FloorComposite();
        Floor top = new Floor("Top", m(6));
        Floor middle = new Floor("Middle", m(3));
        floors.add(top);
        floors.add(middle);

        // 4 m lies between 3 m and 6 m, so index 0 must hold Middle and index 1 Top.
        Floor[] around = floors.getSurroundingFloors(m(4));

        assertEquals(middle, around[0]);
        assertEquals(top, around[1]);
    }
}
