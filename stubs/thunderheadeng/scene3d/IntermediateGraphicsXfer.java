// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d;

/**
 * Lends the main render surface's graphics resources to dialogs that draw previews, until
 * release. The stand-in renderer has no graphics resources, so there is nothing to lend; release
 * only marks the loan as over.
 */
public class IntermediateGraphicsXfer<K> {
	private boolean d_released;

	public IntermediateGraphicsXfer() {
	}

	/** Ends the loan. */
	public synchronized void release() {
		d_released = true;
	}
}
