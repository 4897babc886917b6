/*
 * Builds one non-manifold Model from a list of axis-aligned boxes and then queries that model by
 * the box each face came from. Every face is tagged with an int that packs the box index and which
 * of its six sides it is. mergeGrids merges the boxes one at a time, and after each merge deletes
 * faces that lie inside the union or that separate two boxes. The tags later let callers keep only
 * floor faces or pick out the faces of one box.
 */
package merlin.actions.importgeom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.util.Pair;

public class PyroUtil {

	/**
	 * Indices of the six box sides, in the order modelFromGrid pairs them with AABox.getFaces;
	 * each value fits in the three top bits of a model id.
	 */
	public static final int GRIDFACE_MINX = 0;
	public static final int GRIDFACE_MAXX = 1;
	public static final int GRIDFACE_MINY = 2;
	public static final int GRIDFACE_MAXY = 3;
	public static final int GRIDFACE_MINZ = 4;
	public static final int GRIDFACE_MAXZ = 5;

	/**
	 * Returns an empty Model for an empty list. The first box becomes the merged model itself; for
	 * each later box the union so far is cloned before merging, so isMergeDeleteFace can test
	 * faces against the earlier boxes alone.
	 */
	public static Model mergeGrids(List<AABox> grids) {
		Model mergedModel = null;
		List<Face> deleteList = new ArrayList();
		for (int gridIndex = 0; gridIndex < grids.size(); gridIndex++) {
			AABox grid = grids.get(gridIndex);
			final Model model = modelFromGrid(grid, gridIndex);

			if (gridIndex == 0) {
				mergedModel = model;
			} else {
				Model merge_prev = mergedModel.clone();
				mergedModel.merge(model);
				deleteList.clear();
				// Faces are collected first and deleted afterwards, so nothing is removed from the
				// model while its face collection is being walked.
				for (Face face : (Collection<Face>) (Collection) mergedModel.getFaces()) {
					if (isMergeDeleteFace(merge_prev, model, gridIndex,
							mergedModel, face)) {
						deleteList.add(face);
					}
				}
				for (Face deleteFace : deleteList) {
					mergedModel.deleteFace(deleteFace, true, true);
				}
			}
		}
		if (mergedModel == null) {
			mergedModel = new Model();
		}
		return mergedModel;
	}

	/**
	 * Example: gridId 3 with GRIDFACE_MAXY (3) gives (3 << 29) | 3 = 0x60000003. Sides 4 and 5 set
	 * the sign bit, so ids for MINZ and MAXZ faces are negative.
	 */
	public static int encodeModelId(final int gridId, final int gridFaceId) {
		assert gridFaceId < 6 && gridFaceId >= 0;
		final int maxId = (int) Math.pow(2, 29);
		assert gridId < maxId && gridId >= 0;
		// the grid face id goes into the top bits, the grid id into the low 29 bits
		return (gridFaceId << 29) | gridId;
	}

	/**
	 * The unsigned shift stops negative ids from sign-extending, so 0x60000003 yields {3, 3}. The
	 * result is always {gridId, gridFaceId}.
	 */
	public static int[] extractGridFaceId(final int modelId) {
		// bits 0-28 are the grid id (ensured < 2^29)
		final int gridId = modelId & 0x1fffffff;
		// bits 29-31 are the grid face id (ensured < 6)
		final int gridFaceId = modelId >>> 29;
		return new int[] { gridId, gridFaceId };
	}

	/**
	 * Each of the six box sides becomes a planar face whose edge loop is closed by wrapping the
	 * last corner back to the first. Each face is tagged with the encoded id of this box and that
	 * side.
	 */
	private static Model modelFromGrid(AABox grid, int gridID) {
		Model model = new Model();

		final int[] gridFaceIds = new int[] { GRIDFACE_MINX, GRIDFACE_MAXX,
				GRIDFACE_MINY, GRIDFACE_MAXY, GRIDFACE_MINZ, GRIDFACE_MAXZ };

		final Point3d[][] faces = grid.getFaces();
		assert faces.length == gridFaceIds.length;
		for (int i = 0; i < 6; i++) {
			final Point3d[] face = faces[i];
			final Plane3d plane = new Plane3d(true, face);
			final ArrayList<LineSeg3D> edges = new ArrayList<LineSeg3D>(
					face.length);
			for (int j = 0; j < face.length; j++) {
				final Point3d spt = face[j];
				final Point3d ept = face[(j + 1) % face.length];
				edges.add(new LineSeg3D(spt, ept));
			}
			GeomUtil.addFaceToModel(model, encodeModelId(gridID,
					gridFaceIds[i]), plane, edges);
		}

		return model;
	}

	/**
	 * Decides whether a face is internal after a merge. A face that carries a tag of the added box
	 * counts as also belonging to earlier boxes when it has more than one tag. A face from only
	 * one side is deleted if it lies inside the other side's solid. A face shared by both is
	 * deleted when its probe points on opposite sides fall one in the previous union and one in
	 * the added box, as on a wall between touching boxes.
	 */
	private static boolean isMergeDeleteFace(Model modelPrev,
			Model addedModel, int gridIndex, Model mergedModel, Face face) {
		boolean partOfAddedGrid = false;
		for (int modelId : face.groups) {
			final int gridIndexCandidate = PyroUtil.extractGridFaceId(modelId)[0];
			if (gridIndex == gridIndexCandidate) {
				partOfAddedGrid = true;
				break;
			}
		}
		boolean partOfPrevGrid = !partOfAddedGrid
				|| face.groups.length > 1;
		if (partOfPrevGrid && !partOfAddedGrid) {
			if (NmtSolidUtil.faceInSolid(addedModel, mergedModel, face)) {
				return true;
			}
		} else if (partOfAddedGrid && !partOfPrevGrid) {
			if (NmtSolidUtil.faceInSolid(modelPrev, mergedModel, face)) {
				return true;
			}
		}

		// face belongs to both grids, check whether its two sides lie in different grids
		if (partOfAddedGrid && partOfPrevGrid) {
			final Point3d inFace = mergedModel.findPointInFace(face);
			// A shared face with no interior point is deleted.
			if (inFace == null) {
				return true;
			}
			final Vector3d V = face.plane.getNormal();
			final Point3d p1 = findTestPoint(mergedModel, face, inFace, V);
			// If no probe point is found on either side, the face is kept.
			if (p1 == null) {
				return false;
			}
			V.negate();
			final Point3d p2 = findTestPoint(mergedModel, face, inFace, V);
			if (p2 == null) {
				return false;
			}
			if ((modelPrev.contains(p1) && addedModel.contains(p2))
					|| (modelPrev.contains(p2) && addedModel.contains(p1))) {
				return true;
			}
		}
		return false;
	}

	private static Point3d findTestPoint(Model model, Face face,
			final Point3d inFace, final Vector3d V) {
		// The probe segment runs from the interior point along V for twice the bounding-box
		// diagonal, so it reaches past the whole model. The result sits halfway between the face
		// and the nearest hit on any other face, which is the region next to the face on that
		// side.
		final double L = model.getBoundingBox().getMin()
				.distance(model.getBoundingBox().getMax());
		final Point3d ept = Util3D.add(inFace, Util3D.scale(V, 2 * L));
		final LineSeg3D lSeg = new LineSeg3D(inFace, ept);
		double min = Double.MAX_VALUE;
		for (Face f : (Collection<Face>) (Collection) model.getFaces()) {
			if (f == face) {
				continue;
			}
			Pair<Double, Point3d>[] interPts = model.isect(lSeg, f,
					NmtUtil.acceptPointsOnFace(), 1e-6);
			if (interPts.length > 0 && interPts[0].v1 < min) {
				min = interPts[0].v1;
			}
		}
		return lSeg.get(min * 0.5);
	}

	/**
	 * Delete all the non-floor boundaries in a model.
	 */
	public static void deleteNonFloorBoundaries(Model mdl) {
		// find and delete all faces that are not min z
		List<Face> deleteList = new ArrayList<Face>();
		// A face is kept when any of its tags marks a GRIDFACE_MINZ side, so a floor shared with
		// another box's side survives.
		for (Face face : (Collection<Face>) (Collection) mdl.getFaces()) {
			boolean foundFace = false;
			for (int gId : face.groups) {
				if (extractGridFaceId(gId)[1] == GRIDFACE_MINZ) {
					foundFace = true;
					break;
				}
			}
			if (!foundFace) {
				deleteList.add(face);
			}
		}
		for (Face delFace : deleteList) {
			mdl.deleteFace(delFace, true, true);
		}
	}

	/**
	 * given model and gridid, get all faces in the model associated with that
	 * grid
	 */
	public static List<Face> getGridFaces(Model model, int gridId) {
		List<Face> faces = new ArrayList<Face>();
		for (Face face : (Collection<Face>) (Collection) model.getFaces()) {
			for (int combinedId : face.groups) {
				int currentGridId = PyroUtil.extractGridFaceId(combinedId)[0];
				if (gridId == currentGridId) {
					faces.add(face);
					// Stops at the first matching tag, so a face carrying several ids of the same
					// box is added only once.
					break;
				}
			}
		}
		return faces;
	}

}
