/*
 * Pairs a triangle with one of its edges so the pair can serve as a value key. Equality and hash
 * use both fields and accept nulls.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

public class TriEdge implements Serializable
{
	static final long serialVersionUID = 1L;
	public final Tri tri;
	public final WingedEdge edge;
	
	public TriEdge(Tri t, WingedEdge e)
	{
		tri = t;
		edge = e;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(tri) + Objects.hashCode(edge);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (!(o instanceof TriEdge)) return false;
		TriEdge o1 = (TriEdge)o;
		return Objects.equals(tri, o1.tri) &&
				Objects.equals(edge, o1.edge);
	}
	
	public EdgeDir getDirTo()		{ return EdgeDir.getTo(edge, tri); }	
	public EdgeDir getDirFrom()		{ return EdgeDir.getFrom(edge, tri); }
	/**
	 * If tri is null, getAdjTri(null) returns t1, or t2 when t1 is null.
	 */
	public Tri getValidTri()		{ return tri == null ? edge.getAdjTri(null) : tri; }	// used when we know either tri or edge.t1 is valid
}
