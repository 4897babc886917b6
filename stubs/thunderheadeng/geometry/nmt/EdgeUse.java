// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** An edge as used in a face loop: orient true runs v1 to v2, false v2 to v1. */
public class EdgeUse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Edge edge;
	public final boolean orient;

	public EdgeUse(Edge edge, boolean orient)
	{
		this.edge = edge;
		this.orient = orient;
	}

	/** Start vertex in the direction of use. */
	public Vertex v1()
	{
		return orient ? edge.v1 : edge.v2;
	}

	/** End vertex in the direction of use. */
	public Vertex v2()
	{
		return orient ? edge.v2 : edge.v1;
	}

	/** The curve in the direction of use. */
	public IParametric3D curve()
	{
		return orient ? edge.curve : edge.curve.reverse();
	}

	/** Tangent at t (in the direction of use). */
	public Vector3d getTangent(double t)
	{
		return curve().getTangent(t);
	}

	public EdgeUse reverse()
	{
		return new EdgeUse(edge, !orient);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof EdgeUse && ((EdgeUse) o).edge == edge && ((EdgeUse) o).orient == orient;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(edge) * 2 + (orient ? 1 : 0);
	}
}
