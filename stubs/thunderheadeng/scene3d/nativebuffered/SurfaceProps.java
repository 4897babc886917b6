// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** Settings asked of a render surface when it is made. */
public class SurfaceProps {
	/** Whether colors are gamma corrected. */
	public boolean gammaCorrect;
	/** Samples per pixel for anti-aliasing (0: none). */
	public int multisamples;

	public SurfaceProps() {
	}
}
