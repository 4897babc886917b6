package inferno.data2;

import inferno.sim.steering.ITpSource;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;

/**
 * A type for keeping track of which triangle the point is in.
 * Field `edge` is a hint about which edge of the triangle is closest to `p`, but
 * can be null.
 */
public class TriPoint implements ITpSource, Serializable
{
	static final long serialVersionUID = 1L;
	public final Tri tri;
	public final Point3d p;
	/**
	 * Tells "given as null" apart from "not given". When known, getEdge returns edge, even null,
	 * without searching.
	 */
	private final boolean edgeKnown;
	private final WingedEdge edge;	// if edge is not null, must be an edge adjacent to tri
	
	public TriPoint(Tri tri, Point3d p, WingedEdge edge)
	{
		this(tri, p, edge, true);
	}
	
	public TriPoint(Tri tri, Point3d p)
	{
		this(tri, p, null, false);
	}
	
	private TriPoint(Tri tri, Point3d p, WingedEdge edge, boolean edgeKnown)
	{
		this.tri = tri;
		this.p = p;
		this.edge = edge;
		this.edgeKnown = edgeKnown;

		assert !edgeKnown || edge == null || tri == null || edge.isAdjacent(tri);
	}

	/**
	 * Equality and hash use only p, so the same point held in different tris compares equal.
	 */
	@Override
	public int hashCode()
	{
		return p.hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		return o == this || (o instanceof TriPoint && ((TriPoint)o).p.equals(p));
	}
	
	@Override
	public boolean isEqual(ITpSource o)
	{
		return equals(o);
	}

	public TriPoint setToAdjacentTri(Tri t2)
	{
		if (t2 == tri)
			return this;
		
		// The edge hint is kept, so with assertions on it must also be adjacent to t2.
		return new TriPoint(t2, p, edge, edgeKnown);
	}
	
	public WingedEdge getEdge()	{ return getEdge(1e-6); }
	
	public WingedEdge getEdge(double tol)
	{
		if (edgeKnown)
			return edge;
		
		// Keeps the nearest edge within tol, comparing squared distances. Ties go to the later
		// edge. Returns null if no edge is within tol.
		double dsq = tol * tol, dsq1;
		WingedEdge e = null;
		
		for (WingedEdgeUse wu : tri.eu)
		{
			if ((dsq1 = Inter3D.distSqToNearestPtOnLineSeg(wu.wedge.p1(), wu.wedge.p2(), p)) <= dsq)
			{
				e = wu.wedge;
				dsq = dsq1;
			}
		}

		return e;
	}

	@Override
	public TriPoint getTriPoint()	{ return this; }
	
	@Override
	public boolean isStatic()		{ return true; }
	
	public boolean tolEquals(TriPoint tp, double tol)
	{
		if (tp == null) return false;
		
		// tol is compared with a squared distance. For example, 1e-4 allows points 0.01 apart.
		return tri == tp.tri && p.distanceSquared(tp.p) <= tol;
	}
	
	@Override
	public String toString()
	{
		return p.toString();
	}
}
