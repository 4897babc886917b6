package inferno.data2;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Geometry information about a door. Wraps the door's boundary edges in order to provide a single
 * 3D curve object representing the door.
 */
public class DoorGeom implements Serializable {
    private static final long serialVersionUID = 1L;

    public final List<WingedEdge> edges;
    public final Vertex[] verts;
    public final double[] vt;
    public final double length;
    public final double length2d;

    /**
     * edges must form a chain, each edge starting at the vertex where the previous one ends, which
     * gives edges.size() + 1 vertices.
     */
    public DoorGeom(final List<WingedEdge> edges) {
        assert !edges.isEmpty();
        this.edges = edges;
        verts = new Vertex[edges.size() + 1];
        verts[0] = edges.get(0).v1();
        for (int i = 0; i < edges.size(); ++i) {
            verts[i + 1] = edges.get(i).v2();
            assert verts[i] == edges.get(i).v1();
        }

        double length = 0;
        double length2d = 0;
        for (final WingedEdge e : edges) {
            length += e.p1().distance(e.p2());
            length2d += Mesh.length2d(e);
        }
        this.length = length;
        this.length2d = length2d;

        // Assign t parameter to each vertex. t==0.0 for verts[0], t==1.0 for last vert
        final double invLength = 1.0 / length;
        // vt holds the cumulative 3D length up to each vertex divided by the total length. Edges
        // of length 3 and 1 give vt = {0, 0.75, 1}.
        vt = new double[verts.length];
        vt[0] = 0;
        double linearDist = 0;
        for (int i = 1; i < verts.length - 1; ++i) {
            linearDist += verts[i - 1].p.distance(verts[i].p);
            vt[i] = linearDist * invLength;
        }
        // Set to exactly 1.0 so rounding in the running sum cannot leave the end slightly off.
        vt[vt.length - 1] = 1.0;
    }

    public Pair<Integer, Point3d> getMidpoint() {
        return get(0.5);
    }

    /**
     * Returns the edge and the point on this door that are nearest to the given point.
     */
    public Pair<WingedEdge, Point3d> getNearestInfoOnDoor(final Point3d p) {
        WingedEdge bestEdge = null;
        double bestT = Double.NaN;
        double bestDistSq = Double.POSITIVE_INFINITY;

        // The nearest edge is chosen by distance in the xy plane; the returned point comes from
        // the edge's 3D base at that t. On ties the first edge wins.
        final Point2d p2d = to2d(p);

        for (final WingedEdge edge : edges) {
            final Point2d n1p = to2d(edge.base.n1.p);
            final Point2d n2p = to2d(edge.base.n2.p);

            final double t = Inter2D.nearestTOnLineSeg(p2d, n1p, n2p);

            final Point2d q = Util2D.linePoint(n1p, n2p, t);
            final double distSq = q.distanceSquared(p2d);

            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestT = t;
                bestEdge = edge;
            }
        }

        return new Pair<WingedEdge, Point3d>(bestEdge, bestEdge.base.get(bestT));
    }

    /**
     * edges must be non-empty, otherwise getAsDouble throws NoSuchElementException.
     */
    public double distSqToProjectedPoint(final Point3d p) {
        return
            edges.stream()
                .mapToDouble((final WingedEdge e) -> Inter3D.distSqToNearestPtOnLineSeg(e.p1(), e.p2(), p))
                .min().getAsDouble();
    }

    private static Point2d to2d(final Point3d p) {
        return new Point2d(p.x, p.y);
    }

    /**
     * Returns the point on this door at the given t parameter. Door t is a [0,1] curve parameter
     * representing the length of path it would take to get from vert 0 to vert t. The result is
     * represented as a tuple containing the edge index on which the point was found and the point
     * in world space.
     */
    public Pair<Integer, Point3d> get(final double t) {
        final Pair<Integer, Double> edgeInfo = getEdgeT(t);
        final WingedEdge e = edges.get(edgeInfo.v1);
        return new Pair(edgeInfo.v1, e.base.get(edgeInfo.v2));
    }

    /**
     * Returns the edge index and edge local T corresponding to the given door local T. The door
     * local T lies in the interval [0,1] and represents the distance along the sequence of
     * concatenated door segments, with vt[i] the normalized path length at vertex i.
     */
    public Pair<Integer, Double> getEdgeT(final double t) {
        // With one edge, door t and edge t coincide.
        if (edges.size() == 1) {
            return new Pair(0, t);
        }

        // When t is absent, binarySearch returns -(insertion point) - 1, so -seg - 2 is the index
        // of the vertex before t. The clamp keeps t below 0 on the first segment and t above 1 on
        // the last. With vt = {0, 0.75, 1}: t = 0.9 gives j = 1, eT = 0.6, and t = 1.0 gives j =
        // 1, eT = 1.
        final int seg = Arrays.binarySearch(vt, t);
        final int j; // Segment index, in [0..N-2]
        if (seg < 0) {
            // Not found: use the segment before the insertion point.
            j = Math.max(0, Math.min(vt.length - 2, -seg - 2));
        } else {
            // t lies exactly on a vertex: take the segment starting there.
            j = Math.min(seg, vt.length - 2);
        }

        assert j >= 0 && j < vt.length - 1;

        final double t1 = vt[j];
        final double t2 = vt[j + 1];
        final double eT = (t - t1) / (t2 - t1);

        return new Pair<Integer, Double>(j, eT);
    }

    /**
     * Returns the edge index and door T corresponding to the given point in 3D space. If a
     * known edge is hinted, the point is projected into that one edge. Otherwise, the point is
     * projected into every edge and the nearest edge is used.
     */
    public Pair<Integer, Double> get(final Point3d p, final int hintedEdge) {
        if (edges.size() == 1) {
            final WingedEdge e = edges.get(0);
            return new Pair<Integer, Double>(0, Util3D.tOnLineSeg(e.base.n1.p, e.base.n2.p, p));
        }

        // A non-negative hint is used directly as the edge index, without comparing distances to
        // other edges.
        int minIndex = hintedEdge;
        if (hintedEdge < 0) {
            // Do expensive search to determine which edge the point should project into.
            double minDistSq = Double.MAX_VALUE;
            for (int i = 0; i < edges.size(); ++i) {
                final WingedEdge e = edges.get(i);
                final double distSq = Inter3D.distSqToNearestPtOnLineSeg(e.p1(), e.p2(), p);

                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    minIndex = i;
                }
            }
        }

        final WingedEdge e = edges.get(minIndex);
        final double eT = Util3D.tOnLineSeg(e.base.n1.p, e.base.n2.p, p);
        final double tl = vt[minIndex];
        final double th = vt[minIndex + 1];
        final double t = theUtil.lerp(tl, th, eT);

        return new Pair<Integer, Double>(minIndex, t);
    }

    public double toEdgeT(final int edge, final double doorT) {
        return (doorT - vt[edge]) / (vt[edge + 1] - vt[edge]);
    }

    public double toDoorT(final int edge, final double edgeT) {
        return theUtil.lerp(vt[edge], vt[edge + 1], edgeT);
    }
}
