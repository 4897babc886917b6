/*
 * A sphere selector for status queries, with a point test for agents and a box test for rooms.
 */
package prilenor;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * A sphere given with "-sphere cx cy cz r".
 */
public class Status$SphereData {
    public final double x, y, z, r;

    public Status$SphereData(double x, double y, double z, double r) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.r = r;
    }

    public boolean contains(Point3d p) {
        return p.distance(new Point3d(x, y, z)) <= r;
    }

    /** @return true if the sphere touches the box. */
    public boolean intersects(AABox box) {
        // Per axis, this is the distance from the center to the box, or zero when the center lies
        // inside the box's span; e.g. x=5 with box 0..3 gives dx=2, x=1 gives 0, and the squared
        // sum is compared with r*r.
        double dx = Math.max(box.getMinX() - x, Math.max(0, x - box.getMaxX()));
        double dy = Math.max(box.getMinY() - y, Math.max(0, y - box.getMaxY()));
        double dz = Math.max(box.getMinZ() - z, Math.max(0, z - box.getMaxZ()));
        return dx*dx + dy*dy + dz*dz <= r*r;
    }
}
