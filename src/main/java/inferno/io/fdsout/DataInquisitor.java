/*
 * Answers point queries against a DataFinder at any time, interpolating linearly between the two
 * nearest stored times. probeInterp picks the stored time indices, probeDirect samples each one
 * through a VTK probe filter, and memoGetVtkDataAt keeps the data for the two most recently loaded
 * time indices so repeated or neighbouring queries avoid rereading files. update reloads the
 * source only when its modification stamp has advanced, and callers run it before probing. The
 * cache and the last collection time are transient and are rebuilt empty after deserialization.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;

import vtk.vtkCharArray;
import vtk.vtkCompositeDataProbeFilter;
import vtk.vtkDataArray;
import vtk.vtkDataObject;
import vtk.vtkDataSet;
import vtk.vtkFloatArray;
import vtk.vtkObject;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkUnstructuredGrid;

public class DataInquisitor implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Minimum gap between VTK garbage collections triggered by probes.
     */
    private static final long GC_DELAY_MS      = 1000;

    /**
     * Holds at most two entries; the oldest is evicted first.
     */
    private transient List<CacheObj> d_cachePlot3dData = new ArrayList<>(2);
    /**
     * Long.MIN_VALUE plus the delay does not overflow, so the first probe always triggers a
     * collection.
     */
    private transient long d_lastGc = Long.MIN_VALUE;

    private DataFinder d_source;
    /**
     * Source modification stamp from the last reload; the initial Long.MIN_VALUE makes the first
     * update always reload.
     */
    private long d_lastUpdate;

    public DataInquisitor(DataFinder source) {
        d_source = source;
        d_lastUpdate = Long.MIN_VALUE;
    }

    /**
     * Drops the cached VTK data and asks VTK's Java object manager to release native objects no
     * longer referenced from Java.
     */
    public void cleanup() {
        // clear the cache. reserve the possibility for source maintenance.
        d_cachePlot3dData.clear();
        // We should debug-print here whether the GC actually works or not.
        vtkObject.JAVA_OBJECT_MANAGER.gc(false);
    }
    // on deserialize, set transient fields to default values
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Restores the serialized fields first; the transient ones would otherwise be left null or
        // zero.
        ois.defaultReadObject();
        d_cachePlot3dData = new ArrayList<>(2);
        d_lastGc = Long.MIN_VALUE;
    }

    @Override
    public String toString() {
        return String.format("DataInquisitor[d_source=%s,d_lastUpdate=%s]",
                d_source.getClass().getSimpleName(), d_lastUpdate);
    }

    /**
     * @return {first time, last time}, or {0, 0} if there are fewer than two times
     */
    public double[] getTimeRange() {
        Float[] times = d_source.getTimes();
        if (times.length < 2) return new double[]{0, 0};
        return new double[]{ times[0], times[times.length-1] };
    }

    /**
     * Refreshes the source before reading and wraps a read failure as an unchecked exception.
     */
    public DataFinder.Quantity[] getQuantities() {
        try {
            update();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return d_source.getQuantities();
    }

    /**
     * Stores the source's own stamp rather than the clock, so a file changed again later is
     * detected on the next call.
     */
    public void update() throws IOException {
        if (d_lastUpdate < d_source.getLastModified()) {
            d_source.update();
            d_lastUpdate = d_source.getLastModified();
        }
    }

    public double[][] probeInterp(float time, List<Point3d> points) {
        Float[] times = d_source.getTimes(); // known to be sorted
        if (times.length == 0) return new double[0][];
        // use binary search
        int i = Arrays.binarySearch(times, time);
        // return direct value if exists
        if (0 <= i) return probeDirect(i, points);

        // interpolate if isn't lowest or highest value
        int ins = -(i + 1);
        // Times before the first stored time or after the last are clamped to that end instead of
        // extrapolated.
        if (ins == 0) return probeDirect(0, points);
        if (ins == times.length) return probeDirect(ins-1, points);

        // Example: times 0, 10, 20 and time 12 give binarySearch -3, insertion point 2 and t =
        // 0.2, so each value is 0.8 times the value at 10 plus 0.2 times the value at 20.
        double duration = times[ins] - times[ins-1];
        double t = (time - times[ins-1]) / duration;
        double tm1 = 1 - t;
        double[][] before = probeDirect(ins-1, points);
        double[][] after = probeDirect(ins  , points);
        // Columns follow the arrays sampled at the earlier time, so both times must return the
        // same arrays in the same order.
        double[][] result = new double[points.size()][before[0].length];
        for (int n = 0; n < points.size(); n++) {
            for (int komps = 0; komps < result[n].length; komps++) {
                result[n][komps] = tm1 * before[n][komps] + t * after[n][komps];
            }
        }

        return result;
    }

    /**
     * Returns the cached data for timeIndex if present; otherwise loads it from the source and
     * appends it, evicting the older entry when two are already held.
     */
    private vtkDataObject memoGetVtkDataAt(int timeIndex) {
        Optional<CacheObj> cacheHit = d_cachePlot3dData.stream()
            .filter(x -> x.tPos == timeIndex)
            .findFirst();

        if (cacheHit.isPresent()) {
            return cacheHit.get().value;
        }


        vtkDataObject data = d_source.getVtkDataAt(timeIndex);

        CacheObj cacheObj = new CacheObj(timeIndex, data);

        if (d_cachePlot3dData.size() >= 2) {
            // clear first cache only when there are 2 or more items
            d_cachePlot3dData.remove(0);
            assert d_cachePlot3dData.size() == 1;
        }

        d_cachePlot3dData.add(cacheObj);

        assert 0 < d_cachePlot3dData.size() && d_cachePlot3dData.size() <= 2;

        return cacheObj.value;
    }

    /**
     * The finally block runs the debounced collection even when probing throws; a collection
     * within one second of the last one is skipped.
     */
    private double[][] probeDirect(int timeIndex, List<Point3d> points) {
        try {
            return probeDirectVTK(timeIndex, points);
        } finally {
            // debounce 1sec
            if (d_lastGc + GC_DELAY_MS <= System.currentTimeMillis()) {
                vtkObject.JAVA_OBJECT_MANAGER.gc(false);
                d_lastGc = System.currentTimeMillis();
            }
        }
    }

    private double[][] probeDirectVTK(int timeIndex, List<Point3d> points) {
        /*
         * Steps:
         * 1. load timeIndex-th grid
         * 2. load relevant quantity data
         * 3. get points
         * 4.1 set source input to the results of [1]
         * 4.2 set input to the results of [3]
         * 5. get output
         */
        vtkDataObject source = memoGetVtkDataAt(timeIndex); // step 1, 2

        // step 3
        vtkPoints vtkPts = new vtkPoints();
        // Points are packed as x, y, z triplets narrowed to float, so point n starts at index 3n.
        float[] nativePts = new float[points.size()*3];
        int ip = 0;
        for (Point3d p : points) {
            nativePts[ip++] = (float) p.x;
            nativePts[ip++] = (float) p.y;
            nativePts[ip++] = (float) p.z;
        }
        vtkFloatArray vflarr = new vtkFloatArray();
        vflarr.SetNumberOfComponents(3);
        vflarr.SetJavaArray(nativePts);
        vtkPts.SetData(vflarr);

        vtkUnstructuredGrid vtkUgrid = new vtkUnstructuredGrid();
        vtkUgrid.SetPoints(vtkPts);

        // step 4
        vtkCompositeDataProbeFilter probe = new vtkCompositeDataProbeFilter();
        probe.SetSourceData(source);
        probe.SetInputData(vtkUgrid);
        // Keeps arrays that exist in only some pieces in the output instead of dropping them.
        probe.SetPassPartialArrays(true);

        // step 5
        probe.Update();
        vtkDataSet results = probe.GetOutput();

        // Step 6
        return dataSetToArray(results);
    }

    /**
     * Builds one row per point and one column per point-data array, in the output's array order.
     * Float and char arrays are copied through their Java arrays, and any other type contributes
     * only its first component per point. The char branch covers arrays such as the probe filter's
     * valid-point mask.
     */
    private double[][] dataSetToArray(vtkDataSet results) {
        int numPoints = results.GetNumberOfPoints();
        vtkPointData pd = results.GetPointData();
        final int filterInputCount = pd.GetNumberOfArrays();
        double[][] fields = new double[results.GetNumberOfPoints()][filterInputCount];
        // for each field in input
        for (int ifld = 0; ifld < filterInputCount; ifld++) {
            vtkDataArray arr = pd.GetArray(ifld);
            if (arr instanceof vtkFloatArray) {
                float[] javaArr = ((vtkFloatArray) arr).GetJavaArray();
                for (int point = 0; point < numPoints; point++)
                    fields[point][ifld] = javaArr[point];
            }
            else if (arr instanceof vtkCharArray) {
                char[] javaArr = ((vtkCharArray) arr).GetJavaArray();
                for (int point = 0; point < numPoints; point++)
                    fields[point][ifld] = javaArr[point];
            }
            else {
                for (int point = 0; point < numPoints; point++)
                    fields[point][ifld] = arr.GetTuple1(point);
            }
        }
        return fields;
    }

    // cached VTK data for one time index
    private static class CacheObj {
        final int tPos;
        final vtkDataObject value;

        CacheObj(int tPos, vtkDataObject value) {
            this.tPos = tPos;
            this.value = value;
        }
    }
}
