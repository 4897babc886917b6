/*
 * Mesh triangle whose edges[i] neighbours verts[i]; its plane is computed once from the vertex
 * points.
 */
package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class ConnectedMesh$Tri implements Serializable {
	static final long serialVersionUID = 1L;

	public final int id;
	public final ConnectedMesh$Vertex[] verts;
	public final Plane3d plane;
	public final ConnectedMesh$Edge[] edges;
	
	public ConnectedMesh$Tri(int id, ConnectedMesh$Vertex[] verts, ConnectedMesh$Edge[] edges) {
		this.id = id;
		this.verts = verts;
		this.edges = edges;
		
		// plane through the triangle's vertices
		this.plane = new Plane3d(verts[0].p, verts[1].p, verts[2].p);
	}

	/**
	 * Only x and y are tested; a point fails as soon as any orient2d value is negative, and zero
	 * values pass, so points on an edge are accepted.
	 */
	public boolean containsExact(Point3d p) {
		Point3d a = verts[0].p, b = verts[1].p, c = verts[2].p;
		double p_ab = PreciseGeom.orient2d(a.x, a.y, b.x, b.y, p.x, p.y);
		if (p_ab < 0)
			return false;
		double p_bc = PreciseGeom.orient2d(b.x, b.y, c.x, c.y, p.x, p.y);
		if (p_bc < 0)
			return false;
		double p_ca = PreciseGeom.orient2d(c.x, c.y, a.x, a.y, p.x, p.y);
		if (p_ca < 0)
			return false;
		return true;
	}
	
	/**
	 * Returns the triangle across edges[i], or null when that edge is a boundary.
	 */
	public ConnectedMesh$Tri adj(int i)
	{
		return edges[i].getAdjTri(this);
	}
	
	/**
	 * Return true if edge[i_edge] starts at verts[i_edge]
	 */
	public boolean getEdgeOrient(int i_edge) {
		// Identity comparison, so this relies on edges and triangles sharing the same Vertex
		// objects.
		return edges[i_edge].n1 == verts[i_edge];
	}
	
}
