/*
 * Packages a triangulation outcome: a connected mesh, a map from each node to a list of mesh
 * vertices, and per-triangle edge data, all held in final fields set once by the constructor.
 */
package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.EdgeData;

import java.util.List;
import java.util.Map;

public class NodeUtil$TriangulateResult {
		public final ConnectedMesh mesh;
		public final Map<ANode, List<ConnectedMesh$Vertex>> doorVerts;
		public final EdgeData[] triEdgeData;
		
		public NodeUtil$TriangulateResult(ConnectedMesh mesh,
				Map<ANode, List<ConnectedMesh$Vertex>> doorVerts,
				EdgeData[] triEdgeData) {		
			this.mesh = mesh;
			this.doorVerts = doorVerts;
			this.triEdgeData = triEdgeData;
		}
	};
