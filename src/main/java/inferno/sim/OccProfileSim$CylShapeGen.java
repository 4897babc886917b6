/*
 * Builds cylindrical occupant bodies from distributions for shoulder width and height, plus an
 * optional fixed geometric width. generateShape samples values per occupant. The width, area and
 * template queries read only the curves' min, max and average, so they describe the whole range
 * without randomness. Widths are full diameters in metres, and radii are half of them.
 */
package inferno.sim;

import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

public class OccProfileSim$CylShapeGen implements OccProfileSim$IShapeGen, Serializable {

    static final long serialVersionUID = 1L;

    public final ICurve shoulderWidth;
    public final UnitDouble geomWidth;
    public final ICurve height;

    public OccProfileSim$CylShapeGen(ICurve shoulderWidth, UnitDouble geomWidth, ICurve height) {
        this.shoulderWidth = shoulderWidth;
        this.height = height;
        this.geomWidth = geomWidth;
    }

    @Override
    public int hashCode() {
        return 0xa23be ^ Objects.hash(shoulderWidth, geomWidth, height);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OccProfileSim$CylShapeGen)) {
            return false;
        }
        OccProfileSim$CylShapeGen sg2 = (OccProfileSim$CylShapeGen) o;
        return shoulderWidth.equals(sg2.shoulderWidth)
                && Objects.equals(geomWidth, sg2.geomWidth)
                && height.equals(sg2.height);
    }

    @Override
    public IAgentBodyShape generateShape(Occupant o, Random r, long st, KB kb) {

        // Each draw reseeds r from st and its own seed, so the width and height for one occupant
        // come out the same whichever is drawn first.
        UnitDouble shoulderWidth = OccProfileSim.getDistVal(this.shoulderWidth, 70367L, r, st);
        double radius1 = 0.5 * shoulderWidth.get(SI.METER);
        double radius2 = radius1;
        // The second radius takes the geometric width only when one is set and reactive steering
        // is on; otherwise both radii match. For example, the default 0.4558 m shoulder width
        // gives 0.2279 m for each.
        if (geomWidth != null && kb.getParams().reactive_steering) {
            radius2 = 0.5 * geomWidth.get(SI.METER);
        }
        double h = OccProfileSim.getDistVal(this.height, 4823856332702527L, r, st).get(SI.METER);
        return new CylinderShape(o.loc, radius1, radius2, h, o.orient, o.id);
    }

    @Override
    public double[] getWidthRange(boolean geomOnly) {
        if (geomOnly && geomWidth != null) {
            double dval = geomWidth.get(SI.METER);
            return new double[]{dval, dval};
        }

        // Falls back to the shoulder curve's full span when geomOnly is false or no geometric
        // width exists.
        return new double[]{shoulderWidth.getMin().getValue(SI.METER),
            shoulderWidth.getMax().getValue(SI.METER)};
    }

    @Override
    public double getProjectedArea(boolean min, boolean geomOnly) {
        double radius;
        if (geomOnly && geomWidth != null) {
            radius = 0.5 * geomWidth.get(SI.METER);
        } else {
            radius = (min) ? shoulderWidth.getMin().get(SI.METER) * 0.5
                    : shoulderWidth.getMax().get(SI.METER) * 0.5;
        }
        // Area of a circle of that radius; the default 0.4558 m width gives about 0.163 m².
        return Math.PI * radius * radius;
    }

    @Override
    public void getAllShapes(Consumer<? super IAgentBodyShape> consumer) {
        // Builds one template shape at the origin, facing +x with id -1, sized from the largest
        // shoulder width and height the curves allow.
        double radius1 = shoulderWidth.getMax().get(SI.METER) * 0.5;
        double radius2 = geomWidth != null ? geomWidth.get(SI.METER) * 0.5 : radius1;
        double maxHeight = height.getMax().get(SI.METER);

        consumer.accept(new CylinderShape(new Point3d(), radius1, radius2, maxHeight, new Vector3d(1, 0, 0), -1));
    }

    @Override
    public void getAllWidths(boolean geomOnly, DoubleConsumer consumer) {
        if (geomOnly && geomWidth != null) {
            consumer.accept(geomWidth.get(SI.METER));
        } else {
            double max = shoulderWidth.getMax().get(SI.METER);
            double min = shoulderWidth.getMin().get(SI.METER);
            double avg = shoulderWidth.getAvg().get(SI.METER);
            // The maximum is always emitted; the minimum and the average follow only when they
            // differ from it.
            consumer.accept(max);
            if (min != max) {
                consumer.accept(min);
            }
            if (avg != max) {
                consumer.accept(avg);
            }
        }
    }
}
