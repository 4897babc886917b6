/*
 * Checks that the acceleration timing model gives the kinematic up-then-down time for a trip too
 * short to reach top speed.
 */
package common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * An elevator with the acceleration model on a trip too short to reach its top speed: it speeds
 * up over the first half and slows down over the second, each half taking sqrt(2 d / a).
 */
class ElevatorAccelTimeTest {
    @Test
    void shortTripTakesKinematicTime() {
        // The trip is passed as -2.0 and the expected time is positive, so the model must go by
        // the distance's size and not its sign.
        IElevatorTimingModel model = new IElevatorTimingModel.AccelModel(1.0, 10.0);
        // 2 m at 1 m/s^2: each 1 m half takes sqrt(2) s
        assertEquals(2 * Math.sqrt(2.0), model.getTime(-2.0), 1e-9);
    }
}
