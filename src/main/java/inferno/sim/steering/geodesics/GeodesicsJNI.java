package inferno.sim.steering.geodesics;

import javax.vecmath.Point3d;

/**
 * Binding to the native geodesic path solver. The solver keeps one mesh on the native side:
 * {@link #createMesh} hands it over once and {@link #findPath} searches it. The natives live in the
 * simulator's native library, which has to be loaded before these are called.
 */
public class GeodesicsJNI {

    /** @return true once a mesh has been handed to the native solver */
    public static native boolean isMeshCreated();

    /**
     * @param points x, y, z of each vertex, at 3 * vertex id
     * @param faces vertex ids of each triangle, at 3 * triangle id
     * @param forcedBoundaryEdges vertex id pairs of the edges the path may not cross
     */
    public static native void createMesh(double[] points, int[] faces, int[] forcedBoundaryEdges);

    /**
     * @return the geodesic polyline between the two points, from end back to start
     */
    public static native Point3d[] findPath(Point3d start, int startFaceIndex, Point3d end, int endFaceIndex);
}
