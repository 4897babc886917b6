// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** Set-up of the link between Java types and the renderer's types. */
public class nb3dUtil {
	private static boolean s_registered;

	private nb3dUtil() {
	}

	/** Registers the Java types with the renderer (once); with no renderer there is nothing to tell it. */
	public static synchronized void registerTypes() {
		s_registered = true;
	}
}
