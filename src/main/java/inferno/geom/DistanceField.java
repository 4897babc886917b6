/*
 * Computes a shortest path length for each vertex of goal_n's mesh to the goal edge, using an A*
 * search followed by string pulling. Lengths are stored by vertex id, and getValue interpolates
 * them inside a triangle. Timings for both stages are summed and printed.
 */
package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.sim.path.AStar;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.StringPull;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/**
 * Shortest path distance (not as-the-crow-flies) from any point to a given goal edge
 */
public class DistanceField implements IValueField<Double>, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keyed by Vertex.id; unreachable vertices hold positive infinity.
	 */
	private Map<Integer, Double> d_values;
	
	public DistanceField(Mesh mesh, ANode goal_n, WingedEdge goal_e) {
		assert goal_n != null;
		if (goal_n == null)
			return;
		System.out.printf("creating distance field for n=%s -> goal=%s%n", goal_n.name, goal_e.data.node.name);
		d_values = new HashMap<>();

		// Built once and reused for every vertex's search.
		Predicate<PathChange> filter = PathFilters.filterTriangles(true, TriFilters.filterNodes(Filters.accept(goal_n)));
		
		long total1 = 0, total2 = 0;
		int count = 0;
		
		// find the path length from each vertex of the goal node's mesh to the goal edge
		for (Tri t : goal_n.getMesh()) {
			for (Vertex v : t.v) {
				// Vertices shared by several triangles are computed only once.
				if (d_values.containsKey(v.id))
					continue;
				
				if (v == goal_e.base.n1 || v == goal_e.base.n2)
					d_values.put(v.id, 0.0);
				
				// find path from current node to goal
				long now = System.nanoTime();
				{
					PathGen.EdgeGoal goal = new PathGen.EdgeGoal(goal_e);
					// Each search starts at the vertex's point inside triangle t, with the goal
					// edge as target.
					PathGen.IPathResult result = AStar.getPathAStarDetailed(mesh, t, null, v, v.p,
							goal, 0, Double.MAX_VALUE, filter, null);
					long elapsed = System.nanoTime() - now;
					// Reset so that a failed search adds zero string-pull time to total2.
					now = 0;
					
					if (!result.isSuccessful()) {
						d_values.put(v.id, Double.POSITIVE_INFINITY);
					} else {
						// string pull
						now = System.nanoTime();
						{
							AStar.AStarSuccess success = (AStar.AStarSuccess) result;
							
							// The string-pulled point list's summed segment lengths become the
							// vertex's distance.
							List<TriPoint> points = StringPull.stringPullSlidingEndPoints(mesh, AStar.getPathEdgePoints(success.node),
									goal, success.goalReached, 0, Double.MAX_VALUE);
							assert points != null && !points.isEmpty();
							
							// find path length
							double total = PathGen.getPathLength(points);
							d_values.put(v.id, total);
						}
						now = System.nanoTime() - now;
					}
					total1 += elapsed;
					total2 += now;
					++count;
				}
			}
		}

		// The averages use long division by count before the division by 1000.0: 3,000,501 ns over
		// 2 vertices gives 1,500,250 ns, printed as 1500.25 us. A count of zero makes the long
		// division throw ArithmeticException.
		System.out.printf("done TIME(%.2f ms) VERTS(%d) AVG(%.2f us) AVG-A(%.2f us) AVG-B(%.2f us)%n",
				(total1 + total2) / 1000000.0, count,
				(total1 + total2) / count / 1000.0,
				total1 / count / 1000.0,
				total2 / count / 1000.0);
	}

	@Override
	public Double getValue(TriPoint p) {
		// interpolate on triangle
		Vertex[] v = p.tri.v;
		// Values exist only for vertices of goal_n's mesh, so p's triangle must be one of those.
		return Util3D.interpolateTriValues(v[0].p, v[1].p, v[2].p,
				d_values.get(v[0].id), d_values.get(v[1].id), d_values.get(v[2].id), p.p);
	}

}
