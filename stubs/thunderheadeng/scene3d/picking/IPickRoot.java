// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

/** Gives the sessions through which a picker reaches the pickable objects. */
public interface IPickRoot {
	IPickSession beginPicking();
}
