/*
 * Computes the signed horizontal turn from one direction to another.
 */
package common.geom;

import javax.vecmath.Tuple3d;

/**
 * Angles between directions.
 */
public class Trig
{
    /**
     * Signed angle in the xy plane (z ignored) that turns a onto b, in radians in (-pi, pi]:
     * positive counterclockwise seen from above. E.g. from (1,0) to (0,1) it is pi/2, from (0,1)
     * to (1,0) it is -pi/2. 0 if either has no horizontal length.
     */
    public static double angle(Tuple3d a, Tuple3d b)
    {
        double cross = a.x * b.y - a.y * b.x;
        double dot = a.x * b.x + a.y * b.y;
        if (cross == 0 && dot == 0)
        {
            return 0;
        }
        // atan2 of the cross and dot products gives the angle without normalizing the vectors;
        // from (1,0) to (0,1) the cross is 1 and the dot is 0, so the result is pi/2.
        return Math.atan2(cross, dot);
    }
}
