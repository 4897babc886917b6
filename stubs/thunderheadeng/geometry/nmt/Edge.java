// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/** A curve of a Model from v1 (t = 0) to v2 (t = 1), with the faces whose loops use it. */
public class Edge extends AModelObj
{
	private static final long serialVersionUID = 1L;

	public Vertex v1;
	public Vertex v2;
	public IParametric3D curve;
	public final List<Face> faces = new ArrayList<>();

	public Edge(Vertex v1, Vertex v2, IParametric3D curve)
	{
		this.v1 = v1;
		this.v2 = v2;
		this.curve = curve;
	}

	public Edge(Vertex v1, Vertex v2)
	{
		this(v1, v2, new LineSeg3D(v1.loc, v2.loc));
	}

	public AABox getBounds()
	{
		AABox b = new AABox(v1.loc, v2.loc);
		if (!curve.isLinear())
			for (int i = 1; i < 8; i++)
				b.add(curve.get(i / 8.0));
		return b;
	}

	public Vertex other(Vertex v)
	{
		return v == v1 ? v2 : v1;
	}

	@Override
	public String toString()
	{
		return "Edge[" + v1.loc + " - " + v2.loc + "]";
	}
}
