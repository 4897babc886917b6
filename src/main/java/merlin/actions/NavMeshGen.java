/*
 * Java side of a native navigation-mesh builder. addTri queues each triangle through
 * Native.manager, using the method and type ordinals. buildNavMesh then runs the build and fetches
 * a NavMeshGen$Result, so all triangles must be added before it is called.
 */
package merlin.actions;

import java.nio.ByteBuffer;

import javax.vecmath.Point3d;

import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.util.JniTaskProgress;
import thunderheadeng.util.TaskProgress;

public class NavMeshGen extends ANativeObject {
	private static final long serialVersionUID = -66259366304775219L;

	/**
	 * Flushes calls queued on the native manager before this object starts use.
	 */
	public NavMeshGen() {
		Native.manager.flush();
	}

	public Class<?> resolveNativeClass() {
		return NavMeshGen.class;
	}

	private native void setTaskProgress(int key, ByteBuffer progressPtr);

	private native NavMeshGen$Result getResult(int key);

	public void addTri(NavMeshGen$TriType type, Point3d v1, Point3d v2, Point3d v3) {
		Native.manager.execMethod(NavMeshGen.class, this, NavMeshGen$Methods.addTri.ordinal(),
				type.ordinal(),
				v1.x, v1.y, v1.z,
				v2.x, v2.y, v2.z,
				v3.x, v3.y, v3.z);
	}

	/**
	 * The progress buffer is registered synchronously before the build is queued. The flush comes
	 * before getResult, so the queued calls have been sent first. The JniTaskProgress is closed
	 * only after the result is read.
	 */
	public NavMeshGen$Result buildNavMesh(TaskProgress progress, double navMeshSize) {
		try (JniTaskProgress jniProg = new JniTaskProgress(progress)) {
			Native.invokeAndWait(() -> setTaskProgress(getKey(), jniProg.getBuffer()));
			Native.manager.execMethod(NavMeshGen.class, this, NavMeshGen$Methods.buildNavMesh.ordinal(),
					navMeshSize);
			Native.manager.flush();
			return getResult(getKey());
		}
	}
}
