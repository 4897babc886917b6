// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/** One pick hit: what was hit, where, and (for faces) the face and its normal. */
public class IsectInfo {
	/** The kind of primitive hit. */
	public final GeomType searchType;
	/** The object hit. */
	public final Object obj;
	/** The point hit, in world coordinates. */
	public final Point3d isectPoint;
	/** Gives the primitive hit (a point, line or face), or null. */
	public final Supplier<?> getPrimitive;
	/** Gives the normal of the face hit, or null when no face was hit. */
	public final Supplier<Vector3d> getFaceNormal;
	/** The elements (tessellation) of the primitive hit. */
	public final IPrimElements elements;
	/** The display props of the primitive hit, or null. */
	public final IPrimProps props;
	/** Gives the face hit, or null. */
	public final Supplier<IFace> getFace;

	public IsectInfo(GeomType type, Object obj, Point3d isectPoint) {
		this(type, obj, isectPoint, null, null, IPrimElements.NONE, null, null);
	}

	public IsectInfo(GeomType type, Object obj, Point3d isectPoint, Supplier<?> getPrimitive,
			Supplier<Vector3d> getFaceNormal, IPrimElements elements, IPrimProps props, Supplier<IFace> getFace) {
		this.searchType = type;
		this.obj = obj;
		this.isectPoint = isectPoint;
		this.getPrimitive = getPrimitive;
		this.getFaceNormal = getFaceNormal;
		this.elements = elements;
		this.props = props;
		this.getFace = getFace;
	}

	@Override
	public String toString() {
		return "IsectInfo[" + searchType + ", " + obj + ", " + isectPoint + "]";
	}
}
