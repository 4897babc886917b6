/*
 * Gives positions along a door node by delegating to the node's optional door geometry, with
 * defaults when the node has none. It also maps a point on a triangle beside the door to its
 * closest reachable point on the far side.
 */
package inferno.data2;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/** A split component of a door node. */
public class SplitDoor extends ASplitComponent<ANode> {
    /** For serialization */
    static final long serialVersionUID = 1;

    public SplitDoor(ANode comp, double[] values) {
        super(comp, values);
    }
    @Override
    public Pair<Integer, Point3d> getDetailed(double dist) {
        // Falls back to index 0 at the origin if the node has no door geometry
        return comp.getOptionalDoorGeom().map(dd -> dd.get(dist))
                   .orElse(new Pair<>(0, new Point3d()));
    }

    @Override
    public Pair<Integer, Double> getDetailed(Point3d pos, int cand) {
        return comp.getOptionalDoorGeom().map(dd -> dd.get(pos, cand))
                   .orElse(new Pair<>(0, 0.0));
    }

    @Override
    public double findClosest(double dist) {
        return findClosest(dist, DEF_RESOLVER);
    }
    /**
     * Returns null when the door is not travellable, when no door edge borders p's triangle, or
     * when the closest-point search yields nothing; only the first matching edge is used, with its
     * index as the candidate.
     */
    @Override
    public TriPoint findClosest(TriPoint p) {
        // Find the edge
        if (!isTravellable())
            return null;
        List<WingedEdge> edges = comp.getDoorEdges();
        for (int i = 0; i < edges.size(); i++) {
            WingedEdge e = edges.get(i);
            if (e.t1 == p.tri || e.t2 == p.tri) {
                Pair<Integer, Point3d> result = findClosestDetailed(p.p, i);
                if (result == null) // cannot be reached
                    return null;
                // The side p stands on picks which triangle of the edge receives the result.
                DoorDir destDir = DoorDir.get(comp, p.tri);
                return new TriPoint(e.getDestTri(destDir), result.v2);
            }
        }
        return null;
    }

}
