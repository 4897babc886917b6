// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers get no answer.
package thunderheadeng.io.nativexfer;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/** A Java object with a peer in the native viewer, known there by its key. */
public abstract class ANativeObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicInteger s_nextKey = new AtomicInteger(1);

	private final int d_key;
	private transient long d_nativePointer;

	protected ANativeObject() {
		d_key = s_nextKey.getAndIncrement();
	}

	/** An object whose peer the viewer made, with the viewer's id and pointer. */
	protected ANativeObject(Integer id, long nativePointer) {
		d_key = id != null ? id : s_nextKey.getAndIncrement();
		d_nativePointer = nativePointer;
	}

	/** The class the viewer knows this object's peer by. */
	public abstract Class<?> resolveNativeClass();

	/** The key of this object in the viewer. */
	public int getKey() {
		return d_key;
	}

	/** Asks the viewer to make the peer of this object (of native class cls). */
	protected void nativeConstructed(Class<?> cls) {
		Native.manager.execMethod(cls, this, -1);
	}
}
