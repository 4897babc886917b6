package inferno.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class ConnectedMesh implements Serializable {
	static final long serialVersionUID = 1L;
	
	public final ConnectedMesh$Vertex[] verts;
	public final ConnectedMesh$Tri[] tris;
	public final ConnectedMesh$Edge[] edges;
	private transient AABox modelBounds;
	private transient RTree<ConnectedMesh$Tri> triSearch;
	
	public ConnectedMesh(ConnectedMesh$Vertex[] verts, ConnectedMesh$Edge[] edges, ConnectedMesh$Tri[] tris) {
		this.verts = verts;
		this.edges = edges;
		this.tris = tris;
		this.triSearch = calcTriSearch(this.tris);
		this.modelBounds = this.triSearch.getBoundingBox();
	}
	
	/**
	 * Triangle links are transient and are written after the default fields, so every referenced
	 * object is already in the stream. readObject must read them in this same order: vertices,
	 * then edges.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		for (ConnectedMesh$Vertex o : this.verts)
			o.writeAdjacency(oos);
		for (ConnectedMesh$Edge o : this.edges)
			o.writeAdjacency(oos);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		for (ConnectedMesh$Vertex o : this.verts)
			o.readAdjacency(ois);
		for (ConnectedMesh$Edge o : this.edges)
			o.readAdjacency(ois);
		// The search tree and bounds are not serialized and must be rebuilt after the links are
		// restored.
		this.triSearch = this.calcTriSearch(this.tris);
		this.modelBounds = this.triSearch.getBoundingBox();
	}
	
	private RTree<ConnectedMesh$Tri> calcTriSearch(ConnectedMesh$Tri[] tris) {
		RTree<ConnectedMesh$Tri> tree = new RTree<>();
		for (int i = 0; i < tris.length; ++i) {
			ConnectedMesh$Tri tri = tris[i];
			tree.insert(new AABox(new Point3d[] {tri.verts[0].p, tri.verts[1].p, tri.verts[2].p}), tri);
		}
		return tree;
	}
	
	/**
	 * Among triangles whose boxes meet a 1e-6 sphere around p, returns the one nearest in plane
	 * distance (at most 1e-6) that contains p. Returns null if none does. One-element arrays let
	 * the lambda update the result.
	 */
	public ConnectedMesh$Tri find(Point3d p) {
		final double d = 1e-6;
		final double[] mindist = new double[] {d};
		final ConnectedMesh$Tri[] found = new ConnectedMesh$Tri[] {null};
		this.triSearch.find(new BoundingSphere(p, d), (tri, c) -> {
			double dist = tri.plane.distance(p);
			if (dist <= mindist[0] && Inter3D.classifyConvexPolyPoint(d, p,
					new Point3d[] {tri.verts[0].p, tri.verts[1].p, tri.verts[2].p}).positive) {
				found[0] = tri;
				mindist[0] = dist;
			}
		});
		return found[0];
	}
	
	/**
	 * Calculate the path of a velocity vector as it walks along the mesh
	 * 
	 * @param start The triangle we start at
	 * @param V0 The starting point of the velocity vector on the plane of the triangle
	 * @param v The velocity vector in x-y space
	 * @param t Parameter along v of the end point
	 *  (Double.MAX_VALUE is treated specially)
	 * @return The crossing at the end of the path, or null if the end point stays in the start triangle
	 */
	public ConnectedMesh$EdgeCrossing getCrossedEdges(ConnectedMesh$Tri start, Point3d V0, Vector3d v, double t) throws ConnectedMesh$CrossedEdgesException {
		// t is in velocity-vector-space -- scale it
		if (t == Double.MAX_VALUE)
			t = (modelBounds.getMin().distance(modelBounds.getMax()) * 1.5) / v.length();
		
		// Double.MAX_VALUE becomes a t whose path spans 1.5 times the bounding-box diagonal. For a
		// diagonal of 10 and |v|=2, t=7.5.
		Point3d V_end = Util3D.linePoint(V0, v, t);
		if (start.containsExact(V_end))
			return null;
		
		// temps
		double[] s_u = new double[2];
		
		// each crossing has a pointer to its parent crossing, whose t value is less than or equal to this instance's t value
		
		// spread search
		Set<ConnectedMesh$Tri> checked = new IdentityHashSet<>();
		// Depth-first over triangles. The checked set keeps each triangle from being expanded
		// twice.
		Deque<ConnectedMesh$EdgeCrossNode> stack = new ArrayDeque<>();
		stack.add(new ConnectedMesh$EdgeCrossNode(start, null));
		while (!stack.isEmpty()) {
			ConnectedMesh$EdgeCrossNode node = stack.pop();
			ConnectedMesh$Tri curr = node.tri;
			
			// skip if already checked this tri
			if (!checked.add(curr))
				continue;
			
			// check edges of tri to find which edges the line crosses
			for (int i = 0; i < 3; ++i) {
				// find linked tri to this one
				ConnectedMesh$Tri linked = curr.adj(i);
				
				// skip if this is outside tri and we've checked it
				if (linked != null && checked.contains(linked))
					continue;
				
				// segment-seg on the first crossing in the linked list
				// line-segment on others, since the portion of the velocity vector before (parent.t - t) has already been used
				
				ConnectedMesh$Edge edge = curr.edges[i];
				// The first triangle tests segment against segment. Later ones test against the
				// whole line, because entry already lies on the path.
				Util.CopLineLine col;
				if (node.crossing == null) {
					col = Util.copLineSegLineSegExact(V0, V_end, edge.n1.p, edge.n2.p, s_u);
				} else {
					col = Util.copLineLineSegExact(V0, V_end, edge.n1.p, edge.n2.p, s_u);
				}
				
				if (col == Util.CopLineLine.INTERSECT) {
					// change the param from 'v' space to 'V' space
					double t_crossing = s_u[0] * t;
					if (t_crossing < 0)
						t_crossing = 0;
					double u_crossing = s_u[1];
					
					Point3d crossing = Util3D.linesegPoint(edge.n1.p, edge.n2.p, u_crossing);
					boolean boundary = isBoundaryHit(edge, linked, V0, v, t_crossing);
					if (boundary || linked != null) {
						ConnectedMesh$EdgeCrossing$Type type = boundary ? ConnectedMesh$EdgeCrossing$Type.BOUNDARY : ConnectedMesh$EdgeCrossing$Type.CROSS;
						ConnectedMesh$Tri linked2 = linked == null ? curr : linked;
						ConnectedMesh$EdgeCrossing new_ = new ConnectedMesh$EdgeCrossing(node.crossing, edge, crossing, linked2, V_end, new Vector3d(v), t_crossing, type);
						// A CROSS crossing only occurs when linked is non-null, so containsExact
						// is reached only with a triangle.
						if (type.terminal || linked.containsExact(V_end)) {
							new_.finalizeCrossings();
							return new_;
						} else {
							// The start point lies on this edge. Here curr is start, so its edge
							// orientation decides whether V_end is really across.
							if (node.crossing == null && s_u[0] == 0) {
								// already stepped onto this edge
								Point3d e1 = edge.n1.p, e2 = edge.n2.p;
								double w = PreciseGeom.orient2d(e1.x, e1.y, e2.x, e2.y, V_end.x, V_end.y);
								boolean edge_left = start.getEdgeOrient(i);
								if ((edge_left && w > 0) || (!edge_left && w < 0))
									// the end point is not on the other side of this edge
									continue;
							}
							
							// recurse into new triangle
							stack.push(new ConnectedMesh$EdgeCrossNode(linked, new_));
						}
					}
				}
				else if (col == Util.CopLineLine.COLINEAR) {
					// don't step into the tri across a colinear edge
					checked.add(linked);
				} // else not intersecting, nothing to do
			}
		}
		
		// search for end point never found
		throw new ConnectedMesh$CrossedEdgesException();
	}

	/**
	 * A crossing behind the start (dist below -1e-6) never counts.
	 */
	private static boolean isBoundaryHit(ConnectedMesh$Edge edge, ConnectedMesh$Tri linked, Point3d src_orig, Vector3d v, double dist) {
		// not crossing this line
		if (theUtil.lt0(dist, 1e-6))	// arbitrary
			return false;
		
		boolean boundary = edge.isBoundary();
		
		// on a boundary edge at (nearly) zero distance, only a hit if moving toward the missing side
		if (boundary && theUtil.eq0(dist, 1e-6)) {
			// At the start, a boundary edge counts only when v points toward the side with no
			// triangle. Motion parallel to the edge does not count.
			if (edge.whichSide(v, 1e-9) == 0)	// another arbitrary constant
				return false;
			else
				return edge.getTri(edge.whichSide(v, 1e-9)) == null;
		}
		
		return boundary;
	}
	
}
