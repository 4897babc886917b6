/*
 * Drag handle for one vertex of an EgressModelGeom. getConstraint derives a snap constraint from
 * the crease edges at the original vertex. begin clones the original model and finds the clone's
 * vertex at the same point. Each modify call moves that vertex and rebuilds a fresh Model face by
 * face, returning a new EgressModelGeom. end clears the drag state and runs cleanup on the last
 * result. begin must run before modify, because d_modVert is null until begin finds a match. Edits
 * go to the clone made in begin.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.picking.PointConstraint;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

class EgressModelGeom$VertHandle implements IHandle {
	/**
	 * Replaced by every modify and end call, so it always holds the latest result.
	 */
	private EgressModelGeom d_geom;
	private Model d_origGeom;
	private Vertex d_origVert;
	private Model d_modGeom;
	private Vertex d_modVert;
	private ISnapConstraint d_constraint;

	public EgressModelGeom$VertHandle(final EgressModelGeom geom, final Vertex vert) {
		d_geom = geom;
		d_origGeom = geom.model;
		d_origVert = vert;
		d_modGeom = null;
		d_modVert = null;
		d_constraint = null;
	}

	@Override
	public boolean equals(final Object obj) {
		// Handles are equal when their current vertex points lie within 1e-6 of each other, even
		// if they belong to different geometries.
		return obj == this || (obj instanceof EgressModelGeom$VertHandle
				&& ((EgressModelGeom$VertHandle) obj).getVertGeom().loc.epsilonEquals(getVertGeom().loc, 1e-6));
	}

	public Pair<SnapMode, IIsectFilter> getPickFilter() {
		return null;
	}

	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getVertGeom());
	}

	public Point getVertGeom() {
		// Once begin has found the clone's vertex, the dragged point is shown; before that, the
		// original point is shown.
		final Point3d loc = d_modVert != null ? d_modVert.loc : d_origVert.loc;
		return new Point(loc);
	}

	public ISnapConstraint getConstraint(final Point3d intersector) {
		// The constraint is built once from the original vertex and cached, so it stays fixed
		// during a drag. end clears the cache.
		if (d_constraint == null) {
			d_constraint = generateConstraint(d_origVert);
		}
		return d_constraint;
	}

	/**
	 * Only crease edges are used, meaning edges whose faces do not all share one plane up to
	 * flipping. The first crease gives a line direction. A later crease that is parallel keeps
	 * that line, and a crease at an angle pins the vertex to a point. For example, a vertex on one
	 * straight crease gets a LineConstraint, and a corner where two non-parallel creases meet gets
	 * a PointConstraint.
	 */
	private ISnapConstraint generateConstraint(final Vertex v) {
		Vector3d vxn = null;
		for (final Edge e : v.edges) {
			if (e.faces.size() < 2) {
				continue;
			}
			final Plane3d p1 = e.faces.get(0).plane;
			final Plane3d p2 = p1.negate();
			for (int i = 1; i < e.faces.size(); ++i) {
				final Plane3d p = e.faces.get(i).plane;
				if (!p1.epsilonEquals(p, 1e-6) && !p2.epsilonEquals(p, 1e-6)) {
					// The tangent at parameter 0 is normalized, so a |dot| of 1 means parallel or
					// opposite. For example, (1,0,0)·(-1,0,0) = -1, whose absolute value is 1, so
					// both lie on the same line.
					final Vector3d tan = e.curve.getTangent(0);
					tan.normalize();
					if (vxn == null) {
						vxn = tan;
						// This break only leaves the inner face loop; the scan moves on to the
						// next edge.
						break;
					} else if (theUtil.eq(Math.abs(vxn.dot(tan)), 1, 1e-6)) {
						break;
					} else {
						return new PointConstraint(v.loc);
					}
				}
			}
		}
		if (vxn != null) {
			return new LineConstraint(v.loc, vxn);
		} else if (!v.edges.isEmpty() && !v.edges.get(0).faces.isEmpty()) {
			return new PlanarConstraint(v.edges.get(0).faces.get(0).plane);
		} else if (v.face != null) {
			return new PlanarConstraint(v.face.plane);
		} else {
			EgressModelGeom.LOGGER.log(Level.WARNING, "Unable to generate handle constraint for vertex: " + v);
			return new PointConstraint(v.loc);
		}
	}

	public void begin(final Point3d intersection, final ISnapConstraint constraint) {
		// The clone's vertex is matched by exact coordinate equality, and the first match wins. If
		// no vertex matches, d_modVert stays null.
		d_modGeom = d_origGeom.clone();
		for (final Vertex v : d_modGeom.getVerts()) {
			if (v.loc.equals(d_origVert.loc)) {
				d_modVert = v;
				break;
			}
		}
	}

	@Override
	public EgressModelGeom modify(final Point3d loc) throws ManipException {
		// The Point3d passed in is stored as is, so later changes to that object also move the
		// vertex.
		d_modVert.loc = loc;

		// Each face is rebuilt into a new Model from the segments of its loops. The face plane,
		// face groups and each segment's edge groups are carried over.
		final Model m = new Model();
		for (final Face f : d_modGeom.getFaces()) {
			final List<LineSeg3D> boundary = new ArrayList<>();
			final List<int[]> faceGroups = new ArrayList<>();
			for (final FaceLoop l : f.edgeLoops) {
				if (!l.edges.isEmpty()) {
					// Starting from the end of the last edge use closes the loop. For a loop A→B,
					// B→C, C→A, last starts at A and the segments are A-B, B-C, C-A.
					Vertex last = l.edges.get(l.edges.size() - 1).v2();
					for (final EdgeUse u : l.edges) {
						boundary.add(new LineSeg3D(last.loc, u.v2().loc));
						faceGroups.add(u.edge.groups);
						last = u.v2();
					}
				}
			}
			m.addFace(f.plane, boundary, f.groups, faceGroups, Collections.emptyList());
		}
		// Every edge that is not internal gets this same array instance as its groups.
		final int[] groups = new int[] { 1 };
		for (final Edge e : m.getEdges()) {
			if (!isInternal(e)) {
				e.groups = groups;
			}
		}

		d_geom = new EgressModelGeom(m, d_geom.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter, d_geom.options);
		return d_geom;
	}

	@Override
	public EgressModelGeom end() {
		// After this, a new begin is needed before the next modify.
		d_modGeom = null;
		d_modVert = null;
		d_constraint = null;

		// Cleanup runs only once per drag, on the final model, and is passed inUseEdgeFilter.
		final Model clean = RoomUtil.cleanup(d_geom.model, RoomUtil.CLEANUP_ALL, d_geom.inUseEdgeFilter);
		d_geom = new EgressModelGeom(clean, d_geom.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter, d_geom.options);
		return d_geom;
	}

	/**
	 * An edge shared by two or more faces is internal and an edge with no face is not. For an edge
	 * with a single face, that face decides.
	 */
	private static boolean isInternal(final Edge e) {
		if (e.faces.size() > 1) {
			return true;
		}
		if (e.faces.isEmpty()) {
			return false;
		}
		return e.faces.get(0).isInternalEdge(e);
	}
}
