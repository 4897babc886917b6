/*
 * Represents one mesh triangle. Its vertices and the geometry derived from them (center, bounding
 * radius, normal, plane, slope) are fixed at construction. Connectivity is filled in later by
 * setAdjacency or readAdjacency. The point tests (test, contains) read eu, so they only work after
 * one of those two has run. The transient links (eu, t, searchConnections, blockages) are
 * serialized separately, and writeAdjacency and readAdjacency must use the same order.
 * updateSpeedModifier picks one modifier from the active blockages, or the node's modifier if none
 * is active, and reports any change to the KB.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.PathGen.SearchConnection;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public class Tri
implements IIdentifiable, Serializable
{
	static final long serialVersionUID = 1L;
	/**
	 * Bit values for flags, checked with testAllFlags and testAnyFlags.
	 */
	public static final int FLAG_NEAR_INVERSE_TRI = 1;
	public static final int FLAG_INVERSE_TRI = 2;
	public final int id;
	public final ANode node;
	public final Vertex[] v;
	public final Point2f[] uv;
	public transient WingedEdgeUse[] eu = new WingedEdgeUse[3];
	/**
	 * Empty until setAdjacency runs; afterwards entry i is the neighbour across eu[i], or null for
	 * a boundary edge.
	 */
	public transient Tri[] t = new Tri[0];		// adjacent triangles
	public final double radius;
	public final Point3d center;
	public final Vector3d normal;
	public final Terrain terrain;
	public final Plane3d plane;
	public final double actualSlope;
	/** The three vertex positions, as a convex polygon for distance queries */
	public final Point3d[] convPoly;
	public int flags = 0;
	private SpeedModifier d_speedMod;

	public transient SearchConnection[] searchConnections;
	
	/**
	 * Starts as an empty list so that updateSpeedModifier finds no blockages before setBlockages
	 * is called.
	 */
	private transient List<Blockage> d_blockages = Collections.emptyList();
	
	public Tri(int id, ANode node, Terrain terrain, Vertex v0, Vertex v1, Vertex v2, Point2f[] uv)
	{
		this.id = id;
		this.node = node;
		this.v = new Vertex[] { v0, v1, v2 }; 
		this.uv = uv;
		this.terrain = terrain;
		// The center must be computed before calcRadius, which measures from it.
		center = calcCenter();
		radius = calcRadius();
		normal = calcNormal();
		plane = new Plane3d(v0.p, v1.p, v2.p);
		convPoly = new Point3d[] { v0.p, v1.p, v2.p };
		actualSlope = Util.getSlope(normal);
		d_speedMod = SpeedModifier.IDENTITY;
		// The node receives this triangle before any adjacency exists.
		node.addMeshElem(this);
	}

	@Override
	public int getId()		{ return id; }
	
	public void setAdjacency(WingedEdge e0, WingedEdge e1, WingedEdge e2)
	{
		// Edge ei must be the edge that starts or ends at vertex v[i]; its use is oriented to run
		// from v[i].
		eu[0] = getEdgeUse(e0, 0);
		eu[1] = getEdgeUse(e1, 1);
		eu[2] = getEdgeUse(e2, 2);
		
		// Built after all three eu entries are set, because adjTri reads eu.
		t = new Tri[]{ adjTri(0), adjTri(1), adjTri(2) };
	}
	
	public void setBlockages(List<Blockage> blockages)
	{
		d_blockages = blockages;
	}
	
	public List<Blockage> getBlockages()
	{
		return d_blockages;
	}
	
	public boolean testAllFlags(int bits)
	{
		// With flags=1, bits=3 gives false here, but testAnyFlags(3) gives true.
		return (flags & bits) == bits;
	}
	
	public boolean testAnyFlags(int bits)
	{
		return (flags & bits) != 0;
	}
	
	private WingedEdgeUse getEdgeUse(WingedEdge e, int i)
	{
		// POS when the stored edge already starts at v[i]; otherwise the use reverses it.
		byte dir = e.base.n1 == v[i] ? WingedEdgeUse.POS : WingedEdgeUse.NEG;
		
		return new WingedEdgeUse(e, dir);
	}

	private Tri adjTri(int i)
	{
		WingedEdge w = eu[i].wedge;

		if (w.isBoundary())
			return null;
		else
			return this == w.t1 ? w.t2 : w.t1;
	}
	
	public void writeAdjacency(java.io.ObjectOutputStream stream) throws IOException
	{
		// The order must match readAdjacency exactly.
		stream.writeObject(eu);
		stream.writeObject(t);
		stream.writeObject(searchConnections);
		stream.writeObject(d_blockages);
	}
	
	public void readAdjacency(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		eu = (WingedEdgeUse[])stream.readObject();
		t = (Tri[])stream.readObject();
		searchConnections = (SearchConnection[])stream.readObject();
		d_blockages = (List<Blockage>)stream.readObject();
	}
	
	private double calcRadius()
	{
		// Takes the largest center-to-vertex distance, so a circle of this radius around center
		// covers the whole triangle.
		return Math.max(Inter.dist(center, v[0].p), Math.max(Inter.dist(center, v[1].p), Inter.dist(center, v[2].p)));
	}
	
	public boolean isPhysicallyAdjacent(Tri t1)
	{
		// Only neighbours that share an edge count; boundary slots hold null and never match a
		// non-null argument.
		for (Tri t : t)
			if (t == t1)
				return true;

		return false;
	}
	
	public boolean isAdjacent(Tri t1)
	{
		// Uses the pathfinding connections rather than shared edges, so the answer can differ from
		// isPhysicallyAdjacent.
		for (SearchConnection c : searchConnections)
			if (c.tri == t1)
				return true;
		
		return false;
	}
	
	private Point3d calcCenter()
	{
		return Util.triCenter(v[0].p, v[1].p, v[2].p);
	}
	
	private Vector3d calcNormal()
	{
		return Util.triNormal(v[0].p, v[1].p, v[2].p);
	}

	public SpeedModifier getSpeedModifier()
	{
		return d_speedMod;
	}
	
	// updates based on Blockages associated with Triangle
	public void updateSpeedModifier(KB kb)
	{
		// a Tri can have multiple blockages, but only one modifier
		SpeedModifier newModifier = null;
		
		// Among the active blockages, the one whose modifier is least by compareTo wins; on a tie
		// the earlier one is kept.
		for (Blockage b : d_blockages)
		{
			if (b.isActive() && (newModifier == null ||
				b.getSpeedModifier().compareTo(newModifier) < 0))
			{
				newModifier = b.getSpeedModifier();
			}
		}
		if (newModifier == null)
			newModifier = node.getSpeedModifier();
		
		if (!d_speedMod.equals(newModifier))
		{
			// Blocking is read before and after the swap so the KB learns whether the blocking
			// state changed, not just the speed.
			boolean oldIsBlocking = isBlocking(), newIsBlocking;
			d_speedMod = newModifier;
			newIsBlocking = isBlocking(); 
			
			kb.markTriSpeedModifierDirty(Collections.singleton(this), oldIsBlocking != newIsBlocking);
		}
	}
	
	public boolean isBlocking()
	{
		return d_speedMod.isBlocking();
	}
	
	public boolean isImpeding()
	{
		return d_speedMod.isImpeding();
	}
	
	public boolean isImpeding(double tol)
	{
		return d_speedMod.isImpeding(tol);
	}

	public double project2dLength(double l)
	{
		// Scales a horizontal length by the slope, e.g. l=3 and slope 0.75 give zProj=2.25 and
		// sqrt(9+5.0625)=3.75.
		double zProj = actualSlope * l;
		
		return Math.sqrt(l * l + zProj * zProj);
	}
	
	public double getArea()
	{
		return Util.triArea(v[0].p, v[1].p, v[2].p);
	}
	
	public Point3d getCenter()
	{
		return center;
	}
	
	public Vector3d getNormal()
	{
		return normal;
	}
	
	public Plane3d getPlane()
	{
		return plane;
	}
	
	public double getSlope(KB kb)
	{
		// Returns 0.0 for any node without stair data.
		return node.stairData != null ? node.stairData.slope : 0.0;
	}
	
	public AABox getBoundingBox()
	{
		return new AABox(new Point3d[] { v[0].p, v[1].p, v[2].p });
	}
	
	public boolean hasVert(Vertex v1)
	{
		assert v1 != null;
		
		return v1 == v[0] || v1 == v[1] || v1 == v[2];
	}
	
	public boolean containsExact(Point3d p)
	{
		Point3d a = v[0].p;
		Point3d b = v[1].p;
		Point3d c = v[2].p;
		// A point counts as contained only if it lies on the non-negative side of every directed
		// edge a→b, b→c and c→a in x/y. Points exactly on an edge are included.
		double tol = 0.0;
		
		return
			PreciseGeom.orient2d(a.x, a.y, b.x, b.y, p.x, p.y) >= tol &&
			PreciseGeom.orient2d(b.x, b.y, c.x, c.y, p.x, p.y) >= tol &&
			PreciseGeom.orient2d(c.x, c.y, a.x, a.y, p.x, p.y) >= tol;
	}

	/**
	 * True if p lies in the triangle seen from above, edges included within tol (see
	 * {@link #test(Point3d, double)}).
	 */
	public boolean contains(Point3d p, double tol)
	{
		return test(p, tol).positive;
	}

	public PointTest test(Point3d p, double tol)
	{
		int flags = 0;
		
		for (int i = 0; i < 3; ++i)
		{
			WingedEdgeUse e = eu[i];
			
			// Each edge use is oriented so that the interior is on its non-negative side.
			double ws = e.whichSide(p, tol);
			
			// A negative result on any edge ends the test at once.
			if (ws < 0.0)
				return PointTest.OUTSIDE;
			
			// A zero result marks the point as lying on an edge or vertex within tol.
			flags |= (ws == 0.0) ? 1 : 0;
		}
		
		return flags != 0 ? PointTest.ON_EDGE : PointTest.INSIDE;
	}
	
	@Override
	public String toString()
	{
		return "TRI[" + v[0].p + "," + v[1].p + "," + v[2].p + "]" + terrain;
	}
	
	public enum PointTest
	{
		INSIDE(true),
		ON_EDGE(true),
		OUTSIDE(false);
		
		/**
		 * True for INSIDE and ON_EDGE; contains uses this value.
		 */
		public final boolean positive;
		
		PointTest(boolean p)
		{
			positive = p;
		}
	}
	
	public enum Terrain
	{
		OPEN("level"),
		STAIR("stair"),
		RAMP("ramp");
		
		public final String description;
		
		Terrain(String description)
		{
			this.description = description;
		}
		
		public boolean isOpen()		{ return this.equals(OPEN); }
		public boolean isStair()	{ return this.equals(STAIR); }
		public boolean isRamp()		{ return this.equals(RAMP); }
	}
}
