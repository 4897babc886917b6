// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.picking.GeomType;

/** Receives the hits of a ray pick on geometry. */
public interface IIsectCollector
{
	/** Called now and then during a pick; throws to stop it. */
	default void validate() throws CancellationException
	{
	}

	/** Face iface was hit at pnt. */
	default void addFace(Object ctx, Point3d pnt, int iface, Supplier<IFace> face, Supplier<Vector3d> normal, IPrimElements elems)
	{
	}

	/** A curve or point (kind type, index) was hit at pnt. */
	default void addNonFace(Object ctx, Point3d pnt, GeomType type, int index, IPrimElements elems)
	{
	}

	/** An unbounded primitive was hit at pnt. */
	default void addInfinite(Object ctx, Point3d pnt, GeomType type, IPrimitive prim)
	{
	}
}
