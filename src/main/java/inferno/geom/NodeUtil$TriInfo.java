/*
 * Bundles triangulation arrays (vertex points, triangle indices, per-triangle edge data and
 * adjacency) into one object whose final fields keep the constructor's arguments as given, with no
 * copying or checks.
 */
package inferno.geom;

import inferno.data2.EdgeData;

import javax.vecmath.Point3d;

class NodeUtil$TriInfo {
		public final Point3d[] verts;
		public final int[] tris;
		public final EdgeData[] triEdges;
		public final int[] triAdjacency;
		
		public NodeUtil$TriInfo(Point3d[] verts, int[] tris, EdgeData[] triEdges, int[] triAdjacency) {
			this.verts = verts;
			this.tris = tris;
			this.triEdges = triEdges;
			this.triAdjacency = triAdjacency;
		}
	};
