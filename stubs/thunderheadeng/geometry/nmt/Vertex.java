// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A point of a Model, with the edges ending at it (and the face, for a lone vertex in a face). */
public class Vertex extends AModelObj implements Comparable<Vertex>
{
	private static final long serialVersionUID = 1L;

	public Point3d loc;
	public final List<Edge> edges = new ArrayList<>();
	/** Face holding this vertex as a lone point, or null. */
	public Face face;

	public Vertex(Point3d loc)
	{
		this.loc = new Point3d(loc);
	}

	/** Orders by x, then y, then z. */
	@Override
	public int compareTo(Vertex o)
	{
		int c = Double.compare(loc.x, o.loc.x);
		if (c == 0)
			c = Double.compare(loc.y, o.loc.y);
		if (c == 0)
			c = Double.compare(loc.z, o.loc.z);
		return c;
	}

	@Override
	public String toString()
	{
		return "Vertex" + loc;
	}
}
