/*
 * Gives, for a mesh point, the vector to the nearest point on a set of goal edges. Each edge is
 * projected onto in the XY plane, and the candidate with the smallest squared distance to the
 * query point wins.
 */
package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class NaiveDistanceField implements IValueField<Vector3d>, Serializable {
	private static final long serialVersionUID = 2533441525863686389L;
	private List<WingedEdge> d_goal;

	public NaiveDistanceField (Collection<WingedEdge> goal) {
		// Empty or null input is caught only when assertions are on.
		assert goal != null && !goal.isEmpty();

		if (goal.size() == 1)
			d_goal = Collections.singletonList(goal.iterator().next());
		else
			d_goal = new ArrayList<>(goal);
	}

	@Override public Vector3d getValue (TriPoint p) {
		// Find the closest point of edge set to node point
		// & return direction.
		Point3d out = null;
		// Starts at the largest double, so the first edge's distance replaces it.
		double dist = Double.MAX_VALUE;

		for (WingedEdge e : d_goal) {
			Point3d x = null;
			double t = e.base.n2.p.x - e.base.n1.p.x;
			double u = e.base.n2.p.y - e.base.n1.p.y;

			// An edge whose XY length squared is within 1e-9 of zero is taken as its end point n2
			// instead of being projected.
			if (theUtil.eq0(t*t + u*u, 1e-9))
				x = e.base.n2.p;
			else {
				t = thunderheadeng.geometry.Inter2D.nearestTOnLineSeg(
					p.p.x, p.p.y, e.base.n1.p.x, e.base.n1.p.y, e.base.n2.p.x, e.base.n2.p.y);
				x = Util3D.linesegPoint(e.base.n1.p, e.base.n2.p, t);
			}
			// Squared distance is enough for comparing and avoids a square root; ties keep the
			// earlier edge.
			double d = p.p.distanceSquared(x);

			if (d < dist) {
				out = x;
				dist = d;
			}
		}

		// No normalization is applied here.
		return Util3D.vector(p.p, out);
	}


}
