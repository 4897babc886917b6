/*
 * Bare native-object handle with no state of its own. It reports Unknown as its native class and
 * is built either empty or from an id and a native pointer.
 */
package results.nativebuffered.data;

import thunderheadeng.io.nativexfer.ANativeObject;

public class Unknown extends ANativeObject {
	private static final long serialVersionUID = 1274640191965412415L;

	public Unknown() { }
	
	protected Unknown(Integer id, long nativePointer) { super(id, nativePointer);}
	
	@Override
	public Class<?> resolveNativeClass() { return Unknown.class; }
}
