/*
 * Draws navigation-mesh triangles as a wireframe with black edges and black vertex points,
 * replacing whatever the actor held before. regenerateDisplay builds meshes through InfernoUtil
 * and draws each triangle whose best source is visible merlin geometry. regenerateDisplay__l
 * instead triangulates every room face directly and adds a short red normal at each triangle's
 * centroid. Both methods put all their drawing between resetData and finalizeData.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoGeomBuilder.NavTriangle;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Face.RefinementOptions;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.util.EmptyTaskProgress;

public class NavMeshTriDisplay extends GenericActor
{
	private static final long serialVersionUID = 3833210511036298391L;

	public NavMeshTriDisplay()
	{
		this.setFaceColor(Color.GREEN);
		this.setEdgeColor(Color.BLACK);
		this.setPointSize(5.0);
		this.setVertexColor(Color.BLACK);
	}

	public void regenerateDisplay(MerlinData data)
	{
		// Starts a new batch of geometry, closed by finalizeData at the end of the method.
		resetData();

		// The empty progress instance is passed to both steps, so this call reports no progress.
		List<InfernoGeom> igeoms = InfernoUtil.collectInfernoGeom(EmptyTaskProgress.INSTANCE, data).igeoms;
		List<SimError> errors = new ArrayList<>();
		// Meshing problems are collected in errors rather than ending the loop, and are printed
		// only after all triangles are drawn.
		InfernoGeomBuilder[] contexts = InfernoUtil.constructMeshes(EmptyTaskProgress.INSTANCE, data, igeoms, errors);

		for (InfernoGeomBuilder context : contexts)
		{
			List<Point3d> points = context.getPoints();
			List<NavTriangle> tris = context.getTriangles();

			for (NavTriangle tri : tris)
			{
				InfernoGeom best = tri.getBestSource();

				// Skips triangles whose best source is not merlin geometry or is hidden.
				if (!(best.source instanceof IMerlinGeomSrc) || !((IMerlinGeomSrc) best.source).isVisible())
					continue;

				// i1, i2 and i3 index this context's own point list, so each triangle must be read
				// against the points of its own context.
				Point3d p1 = points.get(tri.i1);
				Point3d p2 = points.get(tri.i2);
				Point3d p3 = points.get(tri.i3);

				// An edge shared by two triangles is added once for each of them.
				addLine(p1, p2);
				addLine(p2, p3);
				addLine(p3, p1);
				addPoint(p1);
				addPoint(p2);
				addPoint(p3);
			}
		}

		for (SimError e : errors)
			System.err.printf("[%s] %s%n", e.level.toString(), e.cause);

		finalizeData();
	}

	public void regenerateDisplay__l(MerlinData data)
	{
		resetData();

		RefinementOptions o = data.simParams.getFaceRefinementOptions();

		for (EgressRoom r : data.floors.getDeepMembers(EgressRoom.class))
		{
			for (Face f : r.getModel().getFaces())
			{
				Triangulation tri = f.triangulate(o);

				// tris holds vertex indices in flat groups of three, so the loop steps by 3: a
				// face split into 2 triangles has 6 indices and is read at i = 0 and i = 3.
				for (int i = 0; i < tri.tris.length; i += 3)
				{
					Point3d p1 = tri.verts[tri.tris[i]];
					Point3d p2 = tri.verts[tri.tris[i + 1]];
					Point3d p3 = tri.verts[tri.tris[i + 2]];

					Point3d c = new Point3d((p1.x + p2.x + p3.x) / 3.0, (p1.y + p2.y + p3.y) / 3.0, (p1.z + p2.z + p3.z) / 3.0);
					// Works on a copy, so normalizing and scaling it to length 0.5 leaves the
					// value from the plane untouched; nd is the centroid moved half a unit along
					// the normal.
					Vector3d nv = new Vector3d(f.plane.getNormal());
					nv.normalize();
					nv.scale(0.5);
					Point3d nd = new Point3d(c);
					nd.add(nv);

					addLine(p1, p2);
					addLine(p2, p3);
					addLine(p3, p1);
					addPoint(p1);
					addPoint(p2);
					addPoint(p3);

					// face normal drawn from the triangle's centroid
					addLine(c, nd, Color.RED);
				}
			}
		}

		finalizeData();
	}
}
