// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers get no answer.
package thunderheadeng.io.nativexfer;

/** A native object whose data is written to its peer. */
public abstract class ANativelyMirrored extends ANativeObject {
	private static final long serialVersionUID = 1L;

	protected ANativelyMirrored() {
	}

	/** Writes this object's data for its peer. */
	public abstract void writeNativeData(INativeStream o);
}
