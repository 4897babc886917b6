// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

/** Measures of java.awt areas. */
public final class AreaUtil
{
	private AreaUtil()
	{
	}

	/**
	 * Enclosed area of a (through at, when given), its curves flattened within flatness. The loops
	 * of an Area do not overlap and holes wind against their outer loops, so the signed loop
	 * areas add up to the area.
	 */
	public static double area(Area a, AffineTransform at, int unused, double flatness)
	{
		PathIterator it = a.getPathIterator(at, Math.max(flatness, 1e-12));
		double[] c = new double[6];
		double total = 0, loop = 0, sx = 0, sy = 0, lx = 0, ly = 0;
		boolean open = false;
		while (!it.isDone())
		{
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
			{
				if (open)
					total += loop + (lx * sy - sx * ly);
				loop = 0;
				sx = lx = c[0];
				sy = ly = c[1];
				open = true;
			}
			else if (type == PathIterator.SEG_LINETO)
			{
				loop += lx * c[1] - c[0] * ly;
				lx = c[0];
				ly = c[1];
			}
			else if (type == PathIterator.SEG_CLOSE)
			{
				total += loop + (lx * sy - sx * ly);
				loop = 0;
				lx = sx;
				ly = sy;
				open = false;
			}
			it.next();
		}
		if (open)
			total += loop + (lx * sy - sx * ly);
		return Math.abs(total / 2);
	}
}
