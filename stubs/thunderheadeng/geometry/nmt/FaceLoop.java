// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A closed loop of edge uses bounding a face (or a lone vertex, vert, with no edges). */
public class FaceLoop implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges = new ArrayList<>();
	public Vertex vert;

	public FaceLoop()
	{
	}

	public FaceLoop(List<EdgeUse> edges)
	{
		this.edges.addAll(edges);
	}

	/** Corner points in loop order (curves sampled when not straight). */
	public Point3d[] getPoints()
	{
		List<Point3d> pts = new ArrayList<>();
		if (edges.isEmpty() && vert != null)
			pts.add(vert.loc);
		for (EdgeUse eu : edges)
		{
			pts.add(eu.v1().loc);
			if (!eu.edge.curve.isLinear())
				for (int i = 1; i < 8; i++)
					pts.add(eu.curve().get(i / 8.0));
		}
		return pts.toArray(new Point3d[0]);
	}
}
