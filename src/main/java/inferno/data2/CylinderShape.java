/*
 * Models an agent body as an upright circular cylinder standing on its center point, with an
 * occupancy radius, a separate geometry radius, a height, a facing direction and an occupant id.
 * Footprint queries work in x and y using radius, while the bounding box spans from center.z to
 * center.z plus height. adjust, move and orientTo hand back new shapes (move and orientTo return
 * this when nothing changes), whereas update rewrites center and direction in place. toShapeGen
 * turns the dimensions back into a profile generator, and StaticHash gives a key built only from
 * height, radius and geometry radius, ignoring position, direction and occupant id.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;
import inferno.sim.OccProfileSim$CylShapeGen;

/**
 * Circular cylinder agent body shape, described by its radius, geometry radius and height.
 */
public class CylinderShape implements IAgentBodyShape {
    private static final long serialVersionUID = -1955554314623830289L;
    private static final double MIN_TURNAROUND_TIME;
    static {
        // Read once when the class loads from the system setting CylinderShape.minTurnaroundTime,
        // with 1.0 passed as the fallback, and shared by every instance.
        MIN_TURNAROUND_TIME = theUtil.getSystemDouble("CylinderShape.minTurnaroundTime", 1.0);
    }
    private final int occId;
    final double radius;
    final double geometryRadius;
    final double height;
    private Point3d center;
    private Vector3d dir;

    public CylinderShape(final Point3d center, final double baseRadius, final double geometryRadius,
            final double height, final Vector3d dir, final int occId) {
        this.center = center;
        this.radius = baseRadius;
        this.geometryRadius = geometryRadius;
        // The height is narrowed to float precision before being stored; for example, 1.8 is kept
        // as 1.7999999523162842.
        this.height = (float) height;
        this.dir = dir;
        this.occId = occId;
    }

    @Override
    public String getName() {
        return "Cylinder";
    }

    @Override
    public double getProjectedArea() {
        return Math.PI * radius * radius;
    }

    @Override
    public Point3d getCenter() {
        return center;
    }

    @Override
    public IAgentBodyShape adjust(final Point3d newPos, final double newErs) {
        // Only the occupancy radius scales; for example, radius 0.25 with newErs 0.8 becomes 0.2,
        // while the geometry radius, height, direction and id carry over.
        return new CylinderShape(newPos, radius * newErs, geometryRadius, height, dir, occId);
    }

    @Override
    public double getNearDist2d(final Point3d pos3d) {
        // Point3d.distanceSquared includes the z difference. A point strictly inside the radius
        // gives 0; otherwise the result is the distance minus the radius, so a point 0.5 away from
        // a 0.3 radius gives 0.2.
        final double distSq = center.distanceSquared(pos3d);
        if (distSq < radius * radius) {
            return 0;
        }
        return Math.sqrt(distSq) - radius;
    }

    @Override
    public AABox getAABox3D() {
        // The box covers the square footprint in x and y and rises from the base at center.z by
        // the full height.
        final double minX = center.x - radius;
        final double minY = center.y - radius;
        final double maxX = center.x + radius;
        final double maxY = center.y + radius;
        return new AABox(new Point3d(minX, minY, center.z), new Point3d(maxX, maxY, center.z + height));
    }

    @Override
    public Point3d[] getAABox2DVerts() {
        final Point3d a = new Point3d(center.x - radius, center.y - radius, center.z);
        final Point3d b = new Point3d(center.x - radius, center.y + radius, center.z);
        final Point3d c = new Point3d(center.x + radius, center.y - radius, center.z);
        final Point3d d = new Point3d(center.x + radius, center.y + radius, center.z);
        // Corners are returned in order (min,min), (max,min), (max,max), (min,max), walking around
        // the square at base height.
        return new Point3d[] { a, c, d, b };
    }

    @Override
    public boolean contains2d(final Point3d p) {
        final double dx = p.x - center.x;
        final double dy = p.y - center.y;

        // A point exactly on the rim counts as inside.
        return dx * dx + dy * dy <= radius * radius;
    }

    @Override
    public double getEnclosingRadius() {
        return radius;
    }

    @Override
    public double getOccRadius() {
        return radius;
    }

    @Override
    public double getGeomRadius() {
        return geometryRadius;
    }

    @Override
    public double getDistToFront() {
        return radius;
    }

    @Override
    public double getLength() {
        return radius * 2;
    }

    @Override
    public double getWidth() {
        return radius * 2;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getMinTurnaroundTime() {
        return MIN_TURNAROUND_TIME;
    }

    /**
     * Unlike move and adjust, this mutates the shape, so every holder of this instance sees the
     * new center and direction.
     */
    public void update(final Point3d newPos, final Vector3d newDir) {
        center = newPos;
        dir = newDir;
    }

    @Override
    public boolean canRotate360(final KB kb) {
        return true;
    }

    @Override
    public boolean canTravel360() {
        return true;
    }

    @Override
    public int getOccId() {
        return occId;
    }

    @Override
    public List<TriPoint> getVisibilityPoints(final KB kb, final OccAgent occAgent) {
        // Uses the agent's own location from occAgent rather than this shape's center.
        return Collections.singletonList(occAgent.getLoc()); // Just our center point.
    }

    @Override
    public IAgentBodyShape moveInDirBy(final double dist) {
        return moveInDirBy(dir, dist);
    }

    @Override
    public Vector3d getDir() {
        return dir;
    }

    @Override
    public IAgentBodyShape move(final Vector3d v) {
        // A zero vector returns the same instance; otherwise the new shape gets a copy of the
        // direction rather than sharing it.
        if (v.lengthSquared() == 0) {
            return this;
        }
        return new CylinderShape(Util3D.add(center, v), radius, geometryRadius, height, new Vector3d(dir), occId);
    }

    @Override
    public CylinderShape orientTo(final Vector3d newFacing) {
        // Equality is exact per component, so a nearly equal facing still yields a new instance,
        // which keeps a reference to newFacing itself.
        if (newFacing.equals(dir)) {
            return this;
        }
        return new CylinderShape(center, radius, geometryRadius, height, newFacing, occId);
    }

    @Override
    public boolean getPrefersLateralAvoidance() {
        return false;
    }

    @Override
    public String toString() {
        return String.format("CylinderShape: radius=%g, geomRadius=%g, height=%g", this.radius, this.geometryRadius, this.height);
    }

    private static ICurve constantCurve(final double value, final Unit unit) {
        return new ConstantCurve(new UnitDouble(value, unit));
    }

    /**
     * Radius and height go in as constant curves. The geometry diameter is passed only when it
     * differs from the radius and is null otherwise; for example, radius 0.25 with geometry radius
     * 0.3 gives 0.5 and 0.6.
     */
    @Override
    public OccProfileSim$CylShapeGen toShapeGen() {
        // The shape generator takes diameters
        return new OccProfileSim$CylShapeGen(
            constantCurve(radius * 2.0, SI.METER),
            geometryRadius != radius ? new UnitDouble(geometryRadius * 2.0, SI.METER) : null,
            constantCurve(height, SI.METER));
    }

    public static class StaticHash {
        public final CylinderShape shape;

        public StaticHash(final CylinderShape shape) {
            this.shape = shape;
        }

        @Override
        public int hashCode() {
            // Hash and equality use the same three dimensions, so two shapes of equal size map to
            // equal keys wherever they stand.
            return 0x9a9f83 ^ Objects.hash(shape.height, shape.radius, shape.geometryRadius);
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof StaticHash)) {
                return false;
            }
            final StaticHash h = (StaticHash)o;
            return
                shape.height == h.shape.height &&
                shape.radius == h.shape.radius &&
                shape.geometryRadius == h.shape.geometryRadius;
        }
    }

    @Override
    public Object getStaticHash() {
        return new StaticHash(this);
    }
}
