/*
 * Represents a mesh edge between up to two triangles: t1 on the side where whichSide is
 * non-negative (left of n1→n2 seen from above) and t2 on the other side. Side tests map points and
 * directions to one of the two wings. Door direction methods map a DoorDir to a destination or
 * source triangle, and from there to a node, using the door queue when the edge is a door between
 * nodes. The blocking checks compare the speed modifiers of the two wings to classify edges for
 * pathing.
 */
package inferno.data2;

import inferno.geom.PreciseGeom;
import inferno.sim.DoorQueue;

import java.io.Serializable;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class WingedEdge
implements IIdentifiable, Serializable
{
	static final long serialVersionUID = 1L;
	public final int id;
	public final EdgeData data;
	public final Edge base;
	public final Tri t1, t2;
	
	public WingedEdge(int id, EdgeData data, Edge base, Tri t1, Tri t2)
	{
		this.id = id;
		this.data = data;
		this.base = base;
		this.t1 = t1;
		this.t2 = t2;
	}
	
	public Point3d p1()		{ return base.n1.p; }
	public Vertex v1()		{ return base.n1; }
	public Point3d p2()		{ return base.n2.p; }
	public Vertex v2()		{ return base.n2; }
	public Vector3d getDirN()	{ return Util3D.vectorN(p1(), p2()); }
	
	@Override
	public int getId()    { return id; }
	
	public Tri triForPt(Point3d p)
	{
		// Uses exact arithmetic; a point lying on the edge line goes to t1.
		return whichSide(p, 0.0) >= 0.0 ? t1 : t2;
	}
	
	public double whichSide(Point3d p, double sideTol)
	{
		// With zero tolerance the exact orient2d sign is used; otherwise a plain cross product is
		// snapped to 0 within sideTol. For n1=(0,0), n2=(1,0) and p=(0,1), the result is 1, so p
		// is on t1's side.
		if (sideTol == 0.0)
			return PreciseGeom.orient2d(base.n1.p.x, base.n1.p.y, base.n2.p.x, base.n2.p.y, p.x, p.y);
		else
		{
			double ws = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y,
					p.x - base.n1.p.x, p.y - base.n1.p.y);
			
			return theUtil.eq0(ws, sideTol) ? 0.0 : ws;
		}
	}
	
	public double whichSide(Vector3d v, double sideTol)
	{
		// A direction vector is compared with the edge as it is, without subtracting n1.
		double ws = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y,
								// direction doesn't need to be offset
				v.x, v.y);
		
		return theUtil.eq0(ws, sideTol) ? 0.0 : ws;
	}
	
	public Tri getTri(double whichSide)
	{
		return whichSide >= 0 ? t1 : t2;
	}
	
	public Tri getTri(ANode n)
	{
		// Requires an edge whose two sides lie in different nodes; node1 maps to t1 and any other
		// node maps to t2.
		assert !isInternal();
		
		return n == getNode1() ? t1 : t2;
	}
	
	public Point3d get(double u)
	{
		return base.get(u);
	}
	
	public boolean isBoundary()
	{
		return data.type == 4;
	}
	
	public boolean isExit()
	{
		return data.type == 3;
	}

	public boolean isDoor()
	{
		return data.isDoor();
	}
	
	public boolean isOnewayDoor()
	{
		return isDoor() && data.node.getOnewayDir() != null;
	}
	
	public boolean isInternal()
	{
		// True when both wings lie in the same node, which includes the case where both are null.
		return getNode1() == getNode2();
	}

	public boolean isElevatorDoor()
	{
		if (!isDoor()) return false;
		
		return getDoorQueue().isElevatorDoor();
	}
	
	public boolean isAdjacent(ANode n)	{ return getNode1() == n || getNode2() == n; }
	public boolean isAdjacent(Tri t)	{ return this.t1 == t || this.t2 == t; }
	
	public ANode getNode1()
	{
		return t1 == null ? null : t1.node;
	}

	public ANode getNode2()
	{
		return t2 == null ? null : t2.node;
	}
	
	public Tri getDestTri(DoorDir dir)
	{
		Tri destTri;
		
		// For a door between nodes, the door queue decides which node is the destination;
		// otherwise POSITIVE means t1.
		if (isDoor() && !data.node.isInternalDoor())
			destTri = data.node.doorQueue.dest(dir) == getNode1() ? t1 : t2;
		else
			destTri = dir == DoorDir.POSITIVE ? t1 : t2;
			
		return destTri;
	}
	
	public Tri getSrcTri(DoorDir dir)
	{
		// The source is always the wing opposite the destination.
		return getAdjTri(getDestTri(dir));
	}
	
	public ANode getDestNode(DoorDir dir)
	{
		Tri t = getDestTri(dir);
		return t != null ? t.node : null;
	}
	
	public ANode getAdjNode(ANode n)
	{
		ANode n1 = getNode1();
		
		// Returns node2 when n is node1; any other argument gets node1.
		return n1 == n ? getNode2() : n1;
	}
	
	public ANode getSrcNode(DoorDir dir)
	{
		Tri t = getSrcTri(dir);
		return t != null ? t.node : null;
	}

	public DoorDir getDir(Tri t)
	{
		if (isDoor())
			return DoorDir.get(data.node, t);
		else
		{
			// Without a door, t1 is POSITIVE and every other argument is NEGATIVE.
			return t == t1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
		}
	}

	public DoorDir getExitDir(Tri t)
	{
		if (isExit())
			return DoorDir.getExitDir(data.node);
		else
			return getDir(t);
	}
	
	public DoorDir getExitDir()
	{
		assert isExit();
		return DoorDir.getExitDir(data.node);
	}
	
	public DoorDir getDir(ANode n)
	{
		assert getNode1() != getNode2();	// must be topologically adjacent

		return n == getNode1() ? getDir(t1) : getDir(t2);
	}
	
	public DoorDir getDir(Vector3d v)
	{
		Vector3d n = Util3D.vectorN(base.n1.p, base.n2.p);
		
		// The z part of (unit edge) × v gives the side v points to. For an edge along +x and
		// v=(0,1,0), z=1, so the result is t1's direction. A direction parallel to the edge
		// returns null.
		n.cross(n, v);
		
		if (theUtil.eq0(n.z, 1e-12))
			return null;
		else
			return getDir(n.z > 0.0 ? t1 : t2);
	}
	
	public DoorQueue getDoorQueue()
	{
		assert isDoor();
		return data.node.doorQueue;
	}
	
	public ANode getDoorNode()
	{
		return data.node;
	}
	
	public Tri getAdjTri(Tri t)
	{
		return t == this.t1 ? t2 : t1;
	}
	
	public Tri[] getAdjTris()
	{
		// When both wings are the same triangle, it is listed once.
		if (t1 != null && t2 != null && t1 != t2)
			return new Tri[] { t1, t2 }; 
		else if (t1 != null)
			return new Tri[] { t1 };
		else if (t2 != null)
			return new Tri[] { t2 };
		else
			return new Tri[0];
	}
	
	public boolean isValid()
	{
		Vector3d vec;
		
		if (t1 != null)
		{
			// Checks that each wing's center lies on the side that getTri assigns to that wing,
			// measured from the edge midpoint.
			vec = Util3D.vector(base.midpoint(), t1.center);
			if (getTri(whichSide(vec, 1e-9)) != t1)
				return false;
		}

		if (t2 != null)
		{
			vec = Util3D.vector(base.midpoint(), t2.center);
			if (getTri(whichSide(vec, 1e-9)) != t2)
				return false;
		}
		
		return true;
	}

	@Override
	public String toString()
	{
		return String.format("WingedEdge[node=%s, (%s) -> (%s)] : %d (%d, %d)",
				data.node != null ? data.node.name : null,
				base.n1.p.toString(), base.n2.p.toString(),
				data.type, t1 != null ? t1.id : -1, t2 != null ? t2.id : -1);
	}
	
	public boolean isTransportDoor()
	{
		return data.node != null && data.node.isTransportDoor();
	}

	// an edge is considered dangerous if it is a oneway door, an elevator door,
	//    or lies between a blocking and a non-blocking tri
	public boolean isDangerous()
	{
		return isOnewayDoor() || isElevatorDoor() || isBlocking();
	}
	
	private static boolean isBlocking(Tri t)
	{
		return t != null && t.isBlocking();
	}
	
	// true if exactly one adjacent tri is blocking
	public boolean isBlocking()
	{
		// Works as an exclusive or; a missing wing counts as not blocking.
		return isBlocking(t1) != isBlocking(t2);
	}
	
	public boolean isInBlockingRegion()
	{
		return isBlocking(t1) && isBlocking(t2);
	}
	
	public Optional<DoorDir> getSafeDir()
	{
		// Checked in this order: one-way door, then elevator door, then a blocking boundary. If
		// none applies, the result is empty.
		if (isOnewayDoor())
			return Optional.of(data.node.getOnewayDir());
		else if (isElevatorDoor())	// preferred direction of elevator is into the room
			return Optional.of(getDir(data.node.getElevatorExitRoom()));
		else
		{
			return Optional.ofNullable(getExitBlockingDir());
		}
		
	}
	
	/**
	 * if one tri is blocking but the other isn't, returns the direction that points to the not-blocking tri
	 */
	public DoorDir getExitBlockingDir()
	{
		boolean block = isBlocking(t1);
		
		if (block != isBlocking(t2))
		{
			// Points toward the wing that is not blocking.
			return block ? getDir(t2) : getDir(t1);
		}
		
		return null;
	}
}
