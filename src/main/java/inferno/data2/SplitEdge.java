/*
 * Maps between a scalar parameter and points on the straight segment between the edge's two base
 * nodes. It returns closest points on the same triangle, tagged with the edge.
 */
package inferno.data2;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/** Split component wrapping a WingedEdge to allow for determining the closest point on it. */
public class SplitEdge extends ASplitComponent<WingedEdge> {
    /** For serialization */
    static final long serialVersionUID = 1;
    public SplitEdge(WingedEdge comp, double[] values) {
        super(comp, values);
    }

    @Override
    public Point3d get(double dist) {
        return Util3D.linesegPoint(comp.base.n1.p, comp.base.n2.p, dist);
    }
    @Override
    public Pair<Integer, Point3d> getDetailed(double dist) {
        return new Pair<>(0, get(dist));
    }

    /**
     * The inverse of get(double): the parameter of pos along the same segment.
     */
    @Override
    public double get(Point3d pos) {
        return Util3D.tOnLineSeg(comp.base.n1.p, comp.base.n2.p, pos);
    }

    @Override
    public Pair<Integer, Double> getDetailed(Point3d pos, int cand) {
        return new Pair<>(0, get(pos));
    }

    @Override
    public TriPoint findClosest(TriPoint p) {
        Point3d result = findClosest(p.p);
        if (result == null)
            return null;
        // Reference comparison: when the search hands back p's own point object, p itself is
        // returned instead of a new TriPoint.
        if (p.p == result) {
            return p;
        } else {
            return new TriPoint(p.tri, result, comp);
        }
    }
}
