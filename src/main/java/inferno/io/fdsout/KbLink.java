/*
 * Connects a DataInquisitor to callers that register sensors and ask for field values at points
 * and times. query refreshes the source when its file has changed and returns one row of
 * interpolated values per point. getQuanityIndex maps a quantity to its position among the
 * source's quantities. The quantity list is read once and kept for later lookups.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * An object to relate {@link DataInquisitor} to the rest of the system.
 */
public class KbLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private DataInquisitor d_inquisitor;     // fetches data given a spatiotemporal query
    private List<SensorInfo> d_sensors;      // keeps tracks of sensor placements of each solver

    private List<DataFinder.Quantity> d_quantities;     // cache of quantities

    public KbLink(DataInquisitor inquisitor) {
        d_inquisitor = inquisitor;
        d_sensors = new ArrayList<>();
        d_quantities = null;
        VtkLibLoader.loadReq();
    }

    /**
     * @see DataInquisitor#cleanup() 
     */
    public void cleanup() {
        d_inquisitor.cleanup();
    }

    /**
     * @param sensor to add
     */
    public void addSensor(SensorInfo sensor) {
        d_sensors.add(sensor);
    }

    /**
     * @return list of sensors
     */
    public List<SensorInfo> getSensors() {
        return Collections.unmodifiableList(d_sensors);
    }

    /**
     * @param quantity to lookup
     * @return fds quantity index
     */
    public int getQuanityIndex(DataFinder.Quantity quantity) {
        // Fetched once, so later source reloads do not refresh this list. indexOf compares with
        // equals, which Quantity inherits from Object, so only the same instance matches and -1 is
        // returned otherwise.
        if (d_quantities == null)
            d_quantities = Arrays.asList(d_inquisitor.getQuantities());
        return d_quantities.indexOf(quantity);
    }

    public double[][] query(double time, List<Point3d> points) {
        // An empty point list returns early, before the source is refreshed or probed.
        if (points.isEmpty())
            return new double[0][0];
        
        try {
            d_inquisitor.update();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The time is narrowed to float to match the source's time array.
        return d_inquisitor.probeInterp((float) time, points);
    }

    public double getEndTime() {
        // Yields 0 when the source has fewer than two times.
        return d_inquisitor.getTimeRange()[1];
    }

    @Override
    public String toString() {
        return String.format("KbLink[d_inquisitor=%s,d_sensors=%s]", d_inquisitor, Arrays.asList(d_sensors));
    }

    public static class SensorInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public final DataFinder.Quantity quantity;
        public final String label;

        public SensorInfo(DataFinder.Quantity quantity, String label) {
            this.quantity = quantity;
            this.label = label;
        }

        @Override
        public String toString() {
            return String.format("SensorInfo[quantity=%s,label=%s]", quantity, label);
        }
    }
}
