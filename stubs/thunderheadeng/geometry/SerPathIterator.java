// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A path (as from a PathIterator) kept as serializable segments. */
public class SerPathIterator implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** One segment: its PathIterator type and coordinates. */
	public static class PathSegment implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final int type;
		public final double[] coords;

		public PathSegment(int type, double[] coords)
		{
			this.type = type;
			this.coords = coords.clone();
		}
	}

	public final int windingRule;
	public final List<PathSegment> segments = new ArrayList<>();

	public SerPathIterator(Shape s)
	{
		PathIterator it = s.getPathIterator(null);
		windingRule = it.getWindingRule();
		double[] c = new double[6];
		while (!it.isDone())
		{
			int type = it.currentSegment(c);
			segments.add(new PathSegment(type, c));
			it.next();
		}
	}

	/** The path as a shape. */
	public Path2D.Double toPath(AffineTransform at)
	{
		Path2D.Double p = new Path2D.Double(windingRule);
		for (PathSegment s : segments)
		{
			double[] c = s.coords;
			switch (s.type)
			{
			case PathIterator.SEG_MOVETO:
				p.moveTo(c[0], c[1]);
				break;
			case PathIterator.SEG_LINETO:
				p.lineTo(c[0], c[1]);
				break;
			case PathIterator.SEG_QUADTO:
				p.quadTo(c[0], c[1], c[2], c[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
				break;
			default:
				p.closePath();
			}
		}
		if (at != null)
			p.transform(at);
		return p;
	}
}
