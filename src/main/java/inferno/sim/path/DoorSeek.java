/*
 * Picks the point on a door that an agent should head for. The door is taken as a run of mesh
 * edges between two endpoints, and the point on that run nearest the agent becomes the seek
 * target. updateSeekPt recomputes the target. updateVisibility then measures the path obstruction
 * distance to it and, when the seek is not visible, switches to the backup point. getSeekPt and
 * getObstructionDist return whatever those two calls last stored. The door's crossing direction is
 * fixed at construction, and the predicted travel direction is computed once on first request and
 * cached.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.DoorSegmentEndpoint;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Seeking a pathable-edge that leads to a destination door.  The seek point is the
 * closest point on the door to the agent's position.
 * <p>
 * This version represents the door as a sequence of edges in the triangle mesh.
 */
public class DoorSeek implements IPathSeek, Serializable
{
    private static final long serialVersionUID = 1L;

    public final ANode door;
    private final DoorSegmentEndpoint[] endpoints;
    public final DoorDir dir;

    private final TriPoint backupPt;
    private final Predicate<WingedEdge> edgeFilter;
    private TriPoint currPt;
    private Vector3d d_seekDir;
    private boolean d_seekDirCalced = false;
    private TriPoint currEdgeSeek;
    private double obstDist;
    public final boolean isVirtual;

    public DoorSeek(ANode door, DoorSegmentEndpoint[] endpoints, TriPoint backupPt, Predicate<WingedEdge> edgeFilter,
                    boolean isVirtual)
    {
        this.door = door;
        this.endpoints = endpoints;
        this.isVirtual = isVirtual;
        // Exit doors use their own exit direction; any other door derives its direction from the
        // door and the backup point's triangle, so backupPt must be non-null.
        dir = ((Supplier<DoorDir>) () ->
        {
            if (door.isExitDoor())
            {
                return door.getExitDir();
            }
            return DoorDir.get(door, backupPt.tri);
        }).get();
        this.backupPt = backupPt;
        this.edgeFilter = edgeFilter;
        // Infinite until the first updateVisibility call measures a real distance.
        this.obstDist = Double.POSITIVE_INFINITY;
        // Starting at the backup point gives getSeekPt and updateVisibility a target before
        // updateSeekPt has ever run.
        this.currEdgeSeek = backupPt;
    }

    @Override
    public DoorSeek clone()
    {
        DoorSeek rv;
        try
        {
            // Object.clone copies fields shallowly, so the clone shares the endpoints array, the
            // filter and the current TriPoints; if cloning is unsupported the result is null.
            rv = (DoorSeek) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            rv = null;
        }
        return rv;
    }


    @Override
    public TriPoint updateSeekPt(TriPoint agentPos, double agentRad, Mesh mesh)
    {
        // Meant to run before updateVisibility, which measures against the point stored here.
        currEdgeSeek = getIdealSeekPt(agentPos, agentRad, mesh);
        return currEdgeSeek;
    }

    @Override
    public TriPoint getSeekPt()
    {
        return currEdgeSeek;
    }

    @Override
    public boolean updateVisibility(TriPoint agentPos, double agentRad, Mesh mesh)
    {
        // A null seek point counts as obstructed at distance 0.
        obstDist = currEdgeSeek != null
                ? mesh.getPathObstructionDist(agentPos, currEdgeSeek, agentRad, edgeFilter)
                : 0.0;

        // fall back to the backup door position
        if (!isVisible())
        {
            // The backup point replaces the edge point and the distance is measured again, so the
            // returned visibility reflects the backup point.
            currEdgeSeek = backupPt;
            obstDist = mesh.getPathObstructionDist(agentPos, currEdgeSeek, agentRad, edgeFilter);
        }
        return isVisible();
    }

    @Override
    public double getObstructionDist()
    {
        return obstDist;
    }

    // get the closest point on the door to the agent's position.
    private TriPoint getIdealSeekPt(TriPoint agentPos, double agentRad, Mesh mesh)
    {
        // Holds the edge whose clipped segment lies closest to the agent; closest holds the
        // nearest point on it.
        WingedEdge eSeek = null;
        Point3d closest;
        {
            List<WingedEdge> edges = door.getDoorEdges();
            double closestDist = Double.MAX_VALUE;
            closest = null;
            // Edges are taken from endpoints[0].edgeIx to endpoints[1].edgeIx inclusive, e.g.
            // indices 3 and 5 give ct = 3 (edges 3, 4, 5); the second index must not be below the
            // first, so at least one edge is tested.
            int ct = endpoints[1].edgeIx - endpoints[0].edgeIx + 1;
            for (int i = 0; i < ct; ++i)
            {
                WingedEdge e = edges.get(endpoints[0].edgeIx + i);
                // The first edge starts at endpoint 0's parameter t and the last ends at endpoint
                // 1's; edges between are used whole, and a single edge is clipped at both ends.
                Point3d p0 = i == 0 ? e.get(endpoints[0].t) : e.p1();
                Point3d p1 = i == ct - 1 ? e.get(endpoints[1].t) : e.p2();
                Point3d n = Inter3D.nearestPointOnLineSeg(p0, p1, agentPos.p);
                // Squared distance is enough for comparison; with the strict < the earlier edge
                // wins a tie.
                double d = n.distanceSquared(agentPos.p);
                if (d < closestDist)
                {
                    eSeek = e;
                    closest = n;
                    closestDist = d;
                }
            }
        }

        // The point is placed in the triangle on the destination side of the chosen edge for this
        // door direction.
        Tri tSeek = eSeek.getDestTri(dir);
        currPt = new TriPoint(tSeek, closest, eSeek);
        return currPt;
    }

    @Override
    public Vector3d getPredictDir()
    {
        // The flag, not a null test, marks the cache, so a null result is also computed only once.
        if (!d_seekDirCalced)
        {
            ANode node = door;
            // Same inclusive edge range as getIdealSeekPt; subList's end bound is exclusive, hence
            // the + 1.
            List<WingedEdge> edges = node.getDoorEdges().subList(endpoints[0].edgeIx, endpoints[1].edgeIx + 1);
            d_seekDir = calcDoorPredictDir(node, edges, backupPt.tri, true);
            d_seekDirCalced = true;
        }
        return d_seekDir;
    }

    /**
     * get the seek direction for a collection of door edges.  null if the collection
     * of edges are not uniform.
     */
    public static Vector3d calcDoorPredictDir(ANode node, List<WingedEdge> edges, Tri t, boolean flip)
    {
        // A single edge skips the check; several edges must all share a unit direction within
        // 1e-9.
        if (edges.size() > 1)
        {
            List<Vector3d> dirs = theUtil.map (edges, WingedEdge::getDirN);
            if (!theUtil.isUniform(dirs, (v0, v1) -> v0.epsilonEquals(v1, 1e-9)))
            {
                return null;
            }
        }

        // The direction comes from the first edge use of triangle t whose edge belongs to this
        // door node.
        for (WingedEdgeUse eu : t.eu)
        {
            WingedEdge e = eu.wedge;
            if (e.getDoorNode() == node)
            {
                Vector3d norm = t.normal;
                // A normal with z near 0 (within 1e-6) marks a vertical triangle, so +Z is used
                // instead to keep the result horizontal.
                if (theUtil.eq0(norm.z, 1e-6))
                {
                    norm = GeomConstants.VEC3D_ZPOS;
                }
                Vector3d dir = eu.edgeDir();
                // flip reverses the perpendicular: with normal +Z and edge direction +X,
                // cross(norm, dir) is +Y and cross(dir, norm) is -Y.
                Vector3d rv = flip
                        ? Util3D.cross(norm, dir)
                        : Util3D.cross(dir, norm);
                rv.normalize();
                return rv;
            }
        }
        // Reached only when t has no edge of this door; with assertions off the result is null.
        assert (false); // Expecting to find
        return null;
    }

    @Override
    public boolean isVirtual(ANode node)
    {
        // A non-virtual seek is never virtual; otherwise it is virtual for any node whose doors do
        // not include this door.
        if (!isVirtual)
        {
            return false;
        }
        return !node.getDoors().contains(door);
    }

    @Override
    public Pair<ANode, DoorDir> getTargetDoor()
    {
        return new Pair<>(door, dir);
    }
}
