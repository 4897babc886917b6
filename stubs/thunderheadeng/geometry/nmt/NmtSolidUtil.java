// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.IPolygon;

/** Tests on models taken as closed solids. */
public final class NmtSolidUtil
{
	private NmtSolidUtil()
	{
	}

	/**
	 * @return true if face (of model faceModel) lies inside the closed solid bounded by the faces
	 *         of solid, judged at a point inside the face.
	 */
	public static boolean faceInSolid(Model solid, Model faceModel, Face face)
	{
		Point3d p = faceModel.findPointInFace(face);
		if (p == null)
			return false;
		RTree<IPolygon> tree = new RTree<>();
		for (Face f : solid.getFaces())
		{
			IPolygon poly = (IPolygon) f.toGeomFace();
			tree.insert(f.getBounds(), poly);
		}
		Inter3D.PointClassify c = Inter3D.testPointInSolid(tree, true, p, thunderheadeng.geometry.GeomConstants.VEC3D_ZPOS, 1e-6);
		if (c == null)
			c = Inter3D.testPointInSolid(tree, true, p, new javax.vecmath.Vector3d(0.577, 0.577, 0.577), 1e-6);
		return c != null && c == Inter3D.PointClassify.INSIDE;
	}
}
