// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers get no answer.
package thunderheadeng.io.nativexfer;

/** A native object whose data is written to its peer. */
public abstract class ANativelyMirrored extends ANativeObject {
	private static final long serialVersionUID = 1L;

	protected ANativelyMirrored() {
	}

	private transient int d_pause;
	private transient boolean d_dirty;

	/** Writes this object's data for its peer. */
	public abstract void writeNativeData(INativeStream o);

	/** Tells the viewer that this object's data changed (at the end of a pause, if paused). */
	protected synchronized void markNativeDirty() {
		if (d_pause > 0) {
			d_dirty = true;
			return;
		}
		d_dirty = false;
		Native.manager.execMethod(resolveNativeClass(), this, -2);
	}

	/** Holds back data changes until {@link #resumeUpdates()}. */
	public synchronized void pauseUpdates() {
		d_pause++;
	}

	public synchronized void resumeUpdates() {
		if (d_pause > 0 && --d_pause == 0 && d_dirty) markNativeDirty();
	}
}
