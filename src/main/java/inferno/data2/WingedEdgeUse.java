/*
 * Represents an edge as seen from one triangle. POS follows the base direction n1→n2 and NEG
 * reverses it. Vertex order, direction and interpolation follow that orientation, and side tests
 * are negated for NEG, so the side that is non-negative for the edge becomes negative for a
 * reversed use. Tri builds one use per side so that its interior lies on the non-negative side of
 * each.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public class WingedEdgeUse implements Serializable
{
	static final long serialVersionUID = 1L;
	public static final byte POS = 1;
	public static final byte NEG = -1;
	
	public final WingedEdge wedge;
	public final byte dir;
	
	public WingedEdgeUse(WingedEdge wedge, byte dir)
	{
		this.wedge = wedge;
		this.dir = dir;
	}
	
	public Vertex n1()	{ return dir == POS ? wedge.base.n1 : wedge.base.n2; }
	public Vertex n2()	{ return dir == POS ? wedge.base.n2 : wedge.base.n1;	}
	
	public Vector3d edgeDir()
	{
		return dir == POS ? Util3D.vector(wedge.base.n1.p, wedge.base.n2.p) : Util3D.vector(wedge.base.n2.p, wedge.base.n1.p);
	}
	
	public double whichSide(Point3d p, double epsilon)
	{
		double r = wedge.whichSide(p, epsilon);
		// If the edge reports 2.0 for a point, a NEG use reports -2.0.
		return dir == POS ? r : -r;
	}
	
	public double whichSide(Vector3d v, double epsilon)
	{
		double r = wedge.whichSide(v, epsilon);
		return dir == POS ? r : -r;
	}
	
	public Point3d get(double u)
	{
		switch (dir)
		{
		case POS:
			return wedge.get(u);
		default:
			// For NEG, u=0 gives base n2 and u=1 gives base n1.
			return Util3D.linesegPoint(wedge.base.n2.p, wedge.base.n1.p, u);
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (!(o instanceof WingedEdgeUse)) return false;
		WingedEdgeUse o1 = (WingedEdgeUse)o;
		// Two uses are equal only when they share the same edge object and the same direction.
		return wedge == o1.wedge && o1.dir == dir;
	}
	
	@Override
	public int hashCode()
	{
		return wedge.hashCode() + dir;
	}
}
