// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.Plane3d;

/** A flat face. */
public interface IPlanarFace extends IFace
{
	/** The plane of the face; unit makes the normal a unit vector. */
	Plane3d getPlane(boolean unit);

	/** The face as a polygon within tolerance. */
	IPolygon toPoly(double tolerance);
}
