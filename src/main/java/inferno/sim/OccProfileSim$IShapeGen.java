/*
 * Creates per-occupant body shapes and answers size queries about a body type: widths, width
 * range, projected area and template shapes. PROP_SHAPE uses it when applying, and OccProfileSim
 * uses it for occupant width queries.
 */
package inferno.sim;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;

import java.util.Random;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

public interface OccProfileSim$IShapeGen {

    public IAgentBodyShape generateShape(Occupant o, Random r, long st, KB kb);

    public void getAllShapes(Consumer<? super IAgentBodyShape> shapes);

    public void getAllWidths(boolean geomOnly, DoubleConsumer consumer);

    public double[] getWidthRange(boolean geomOnly);

    public double getProjectedArea(boolean min, boolean geomOnly);
}
