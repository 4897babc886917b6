// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

/** Thrown by a collector to stop picking the current object. */
public class CancelObjectPicking extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelObjectPicking() {
		super(null, null, false, false);
	}
}
