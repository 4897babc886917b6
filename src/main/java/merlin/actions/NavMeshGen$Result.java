/*
 * Collects generated navigation meshes as polygon groups with one boundary flag per polygon edge.
 * Calls follow the order beginMesh, addPoly repeatedly, then endMesh, which stores the group in
 * result. The vertex map is shared across all meshes, so equal coordinates reuse one Point3d
 * instance. getDebugObjects turns each stored mesh into a displayable object with green faces and
 * black lines on boundary edges.
 */
package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.Pair;

public class NavMeshGen$Result {
	public final List<Pair<IGeom, List<Boolean>>> result = new ArrayList<>();

	/**
	 * Each key and its value are the same instance. Lookups use a reused mutable key, but only
	 * fresh copies are ever stored.
	 */
	private final Map<Point3d, Point3d> d_uniqueVerts = new HashMap<>();
	private ArrayList<IPolygon> d_currPolyList;
	private ArrayList<Boolean> d_currBoundaryEdges;

	/**
	 * n is only a capacity hint. This must be called before addPoly, since endMesh nulls the
	 * lists.
	 */
	public void beginMesh(int n) {
		d_currPolyList = new ArrayList<>(n);
		d_currBoundaryEdges = new ArrayList<>(n);
	}

	/**
	 * An empty mesh is not stored and its lists stay in place. A stored mesh clears the fields, so
	 * addPoly must wait for the next beginMesh.
	 */
	public void endMesh() {
		if (d_currPolyList.isEmpty())
			return;
		d_currPolyList.trimToSize();
		d_currBoundaryEdges.trimToSize();
		result.add(new Pair<>(GeomUtil.group(d_currPolyList), d_currBoundaryEdges));
		d_currPolyList = null;
		d_currBoundaryEdges = null;
	}

	/**
	 * tris holds xyz triples and n counts doubles: n = 9 reads tris[0..8] as three points.
	 * boundaryEdges needs at least n/3 flags, one per edge starting at each vertex.
	 */
	public void addPoly(double[] tris, int n, boolean[] boundaryEdges) {
		Point3d[] pts = new Point3d[n / 3];
		Point3d key = new Point3d();
		for (int i = 0; i < pts.length; i++) {
			int off = i * 3;
			key.set(tris[0 + off], tris[1 + off], tris[2 + off]);
			Point3d val = d_uniqueVerts.get(key);
			if (val == null) {
				val = new Point3d(key);
				d_uniqueVerts.put(val, val);
			}
			pts[i] = val;
		}

		for (int i = 0; i < pts.length; i++)
			d_currBoundaryEdges.add(boundaryEdges[i]);

		d_currPolyList.add(PolyUtil.newPoly(pts));
	}

	/**
	 * The boundary flags of a mesh form one flat list across its polygons, and i is each polygon's
	 * offset into it. Edge j runs from vertex j to vertex (j + 1) % n, so in a triangle edge 2
	 * joins vertex 2 back to vertex 0.
	 */
	public Composite<ICompElement> getDebugObjects(MerlinData data) {
		final String NAME = "NavMesh";
		IPrimProps.Face face = new IPrimProps.Face(Color.GREEN, null, 0);
		final UniformProps FACE_PROPS = new UniformProps(face);
		IPrimProps.Edge edge = new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0);
		final UniformProps EDGE_PROPS = new UniformProps(edge);
		Composite root = data.sceneGeom.newGroup("NavMesh");
		for (Pair<IGeom, List<Boolean>> triMesh : result) {
			List<LineSeg> lines = new ArrayList<>();
			int i = 0;
			for (IPolygon poly : (List<IPolygon>) (List<?>) GeomUtil.explode(triMesh.v1, IPolygon.class)) {
				int n = poly.getNumVerts();
				List<Boolean> bEdges = triMesh.v2.subList(i, i + n);
				for (int j = 0; j < n; j++) {
					if (bEdges.get(j)) {
						Point3d p1 = poly.getPoint(0, j);
						Point3d p2 = poly.getPoint(0, (j + 1) % n);
						lines.add(new LineSeg(p1, p2));
					}
				}
				i += n;
			}
			PropsBuilder props = new PropsBuilder();
			List<IGeom> geoms = new ArrayList<>();
			geoms.add(triMesh.v1);
			// Face props cover the mesh's primitives and edge props cover the lines, in the same
			// order the geometry is grouped.
			props.add(FACE_PROPS, triMesh.v1.getNumPrims(7));

			geoms.addAll(lines);

			props.add(EDGE_PROPS, lines.size());
			root.add(new ImportedGeom(NAME, GeomNodeUtil.newNode(GeomUtil.group(geoms)), props.finalizeProps()));
		}
		return root;
	}
}
