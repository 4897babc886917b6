/*
 * Body-shape generator backed by a fixed VehicleBody polygon. Every occupant gets the same body,
 * placed at its location and orientation. The random source, seed and knowledge base are therefore
 * ignored, and the min and geomOnly flags change nothing.
 */
package inferno.sim;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;

import java.io.Serializable;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class OccProfileSim$PolyShapeGen implements OccProfileSim$IShapeGen, Serializable {

    static final long serialVersionUID = 1L;

    public final VehicleBody shape;

    public OccProfileSim$PolyShapeGen(VehicleBody shape) {
        this.shape = shape;
    }

    @Override
    public int hashCode() {
        return 0x77a9f8 ^ shape.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof OccProfileSim$PolyShapeGen
                && ((OccProfileSim$PolyShapeGen) o).shape.equals(shape));
    }

    @Override
    public IAgentBodyShape generateShape(Occupant o, Random r, long st, KB kb) {
        return new PolygonShape(o.loc, o.orient, o.id, shape);
    }

    @Override
    public double[] getWidthRange(boolean geomOnly) {
        // The width is twice radiusUnattached and is reported as both ends of the range; a radius
        // of 1.2 gives 2.4.
        double rad = shape.radiusUnattached * 2;
        return new double[]{rad, rad};
    }

    @Override
    public double getProjectedArea(boolean min, boolean geomOnly) {
        return shape.area;
    }

    @Override
    public void getAllShapes(Consumer<? super IAgentBodyShape> consumer) {
        // Template at the origin, facing +x with id -1, like the cylinder generator's template.
        consumer.accept(new PolygonShape(new Point3d(), new Vector3d(1, 0, 0), -1, shape));
    }

    @Override
    public void getAllWidths(boolean geomOnly, DoubleConsumer consumer) {
        consumer.accept(shape.radiusUnattached * 2);
    }
}
