/*
 * Native-object handle that also serves as an IAgent and a scene IObject without adding state. It
 * reports Agent as its native class and is built either empty or from an id and a native pointer.
 */
package results.nativebuffered.data.pathfinder;

import results.api.data.pathfinder.IAgent;

import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.scene3d.nativebuffered.IObject;

public class Agent extends ANativeObject implements IAgent, IObject {
	private static final long serialVersionUID = 933603984517851987L;

	public Agent() { }
	
	protected Agent(Integer id, long nativePointer) { super(id, nativePointer);}
	
	@Override
	public Class<?> resolveNativeClass() { return Agent.class; }
}
