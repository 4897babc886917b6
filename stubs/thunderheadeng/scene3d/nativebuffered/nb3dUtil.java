// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.NativeManager;

/** Set-up of the link between Java types and the renderer's types, and readers of its answers. */
public class nb3dUtil {
	private static boolean s_registered;

	private nb3dUtil() {
	}

	/** Registers the Java types with the renderer (once); with no renderer there is nothing to tell it. */
	public static synchronized void registerTypes() {
		s_registered = true;
	}

	/** Reads a box answered by the renderer: min x, y, z then max x, y, z. */
	public static AABox readAABox(NativeManager m) {
		return new AABox(new Point3d(m.readDouble(), m.readDouble(), m.readDouble()),
				new Point3d(m.readDouble(), m.readDouble(), m.readDouble()));
	}
}
