// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

/** Decides which objects and which kinds of primitives a pick may hit. */
public interface IIsectFilter {
	/** Whether objects of this class can be hit at all. */
	boolean acceptPickObjType(Class<?> type);

	/** Whether this object can be hit. */
	boolean acceptPickObject(Object obj);

	/** Whether primitives of this kind of obj can be hit. */
	boolean acceptGeomType(Object obj, GeomType type);
}
