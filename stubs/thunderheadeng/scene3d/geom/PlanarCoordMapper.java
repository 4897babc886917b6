// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;

/**
 * Texture coordinates by planar projection: each face is projected onto the axis plane it is most
 * parallel to, measured from an origin and divided by the size of the face's material. As a UV
 * element source it stands for the same mapping on every primitive; the UVs come from generate.
 */
public class PlanarCoordMapper implements Serializable, IElemSource<Point2d> {
	private static final long serialVersionUID = 1L;

	private final Function<IMaterial, Point2d> d_matSize;
	private final Point3d d_origin;

	/** matSize gives the world size of a material's texture (must be serializable to save this). */
	public PlanarCoordMapper(Function<IMaterial, Point2d> matSize, Point3d origin) {
		d_matSize = matSize;
		d_origin = new Point3d(origin);
	}

	/** The UVs of a face depend on its corners, so a primitive index alone gives none. */
	@Override
	public Point2d getPrimElement(int primIndex) {
		throw new IllegalStateException("Planar mapping of primitive " + primIndex + " needs its corners: use generate");
	}

	/** The same mapping applies to the parts of every primitive. */
	@Override
	public IElemSource<Point2d> getPrimSource(int primIndex) {
		return this;
	}

	/**
	 * Gives out the texture coordinate (as a type: Point2d or Point2f) of each corner of prim,
	 * in the order of orient, for a face with props.
	 */
	public <T> void generate(Class<T> type, IGeom prim, Elements.Orient orient, IPrimProps props, Consumer<T> out) {
		if (!(prim instanceof Triangle)) throw new IllegalArgumentException("Planar mapping of " + prim);
		Triangle t = (Triangle) prim;
		Point3d[] pts = orient == Elements.Orient.CW ? new Point3d[] { t.p3, t.p2, t.p1 } : new Point3d[] { t.p1, t.p2, t.p3 };
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d();
		e1.sub(pts[1], pts[0]);
		e2.sub(pts[2], pts[0]);
		n.cross(e1, e2);
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		IMaterial mat = props == null ? null : props.getMaterial();
		Point2d size = mat == null ? null : d_matSize.apply(mat);
		double w = size == null || size.x == 0 ? 1 : size.x;
		double h = size == null || size.y == 0 ? 1 : size.y;
		for (Point3d p : pts) {
			double u, v;
			if (az >= ax && az >= ay) {
				u = p.x - d_origin.x;
				v = p.y - d_origin.y;
			} else if (ax >= ay) {
				u = p.y - d_origin.y;
				v = p.z - d_origin.z;
			} else {
				u = p.x - d_origin.x;
				v = p.z - d_origin.z;
			}
			u /= w;
			v /= h;
			if (type == Point2f.class) out.accept(type.cast(new Point2f((float) u, (float) v)));
			else out.accept(type.cast(new Point2d(u, v)));
		}
	}
}
