/*
 * Orders door search results so that the result closest to an original boundary sorts first.
 * Results whose thinness matches the original come before those that do not, and two matching
 * results are ordered by their summed point-distance error.
 */
package merlin.data.egress.geom;

import java.util.Comparator;

import javax.vecmath.Point3d;

class EgressDoor$ThickDoorBoundaryComparator implements Comparator<EgressDoor$DoorSearchResult> {
    public final Point3d[] originalBoundary;
    
    public EgressDoor$ThickDoorBoundaryComparator(Point3d[] originalBoundary) {
        this.originalBoundary = originalBoundary;
    }

    @Override
    public int compare(EgressDoor$DoorSearchResult dsr1, EgressDoor$DoorSearchResult dsr2) {
        boolean thinOrig = originalBoundary.length == 2;

        boolean thin1 = thinOrig == dsr1.dg.isThin();
        boolean thin2 = thinOrig == dsr2.dg.isThin();

        if ( thin1 != thin2 )
           // Prefer the result whose thinness matches the original boundary
           return thin1 ? -1 : 1;

        // Neither result matches the original's thinness, so their boundaries cannot be compared.
        if ( !thin1 )
           return 0;

        // When both match the original's thinness, the lower summed point distance wins.
        return Double.compare(getError(dsr1), getError(dsr2));
    }

    /**
     * Sums the distances between paired points twice: once in direct order, and once for the door
     * reversed (a thin door swaps its endpoints; a thick door pairs corner i with corner (i+2)%4,
     * the order reverseDoor gives). The smaller sum is used. For example, a thin original
     * (0,0),(1,0) against (1,0),(0,0) gives 2 directly and 0 when swapped. compare calls this only
     * when the thinness matches, which keeps the lengths equal.
     */
    private double getError(EgressDoor$DoorSearchResult dsr) {
        Point3d[] ourBoundary = dsr.dg.d_boundary;
        assert originalBoundary.length == ourBoundary.length;

        if ( dsr.dg.isThin() ) {
           return
               Math.min(
                   ourBoundary[0].distance(originalBoundary[0]) + ourBoundary[1].distance(originalBoundary[1]),
                   ourBoundary[1].distance(originalBoundary[0]) + ourBoundary[0].distance(originalBoundary[1])
               );
        } else {
            double errorDirect = 0.0;
            for ( int i=0; i < 4; i++ )
                errorDirect += ourBoundary[i].distance(originalBoundary[i]);

            double errorCross = 0.0;
            for ( int i=0; i < 4; i++ )
                errorCross  += ourBoundary[i].distance(originalBoundary[(i+2) % 4]);

            return Math.min(errorDirect, errorCross);
        }
    }
}
