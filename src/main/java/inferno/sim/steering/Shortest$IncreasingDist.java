/*
 * Orders path goals nearest first by each goal's minimum distance from one fixed point, measured
 * over mesh edges shortened by the hall radius.
 */
package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.sim.path.PathGen;

import java.util.Comparator;

import javax.vecmath.Point3d;

/**
 * Increasing Shortest distance to goal comparison.
 */
class Shortest$IncreasingDist implements Comparator<PathGen.IPathGoal> {
    private final SplitEdge[] d_sedges;
    private Point3d d_pt;

    public Shortest$IncreasingDist(Mesh mesh, double hallRadius, Point3d p) {
        d_pt = p;
        // Fetched once so each comparison reuses the same edges.
        d_sedges = mesh.getShortenedEdges(hallRadius);
    }

    @Override
    public int compare(PathGen.IPathGoal a, PathGen.IPathGoal b) {
        return Double.compare(a.getMinDistance(d_sedges, d_pt), b.getMinDistance(d_sedges, d_pt));
    }
}
