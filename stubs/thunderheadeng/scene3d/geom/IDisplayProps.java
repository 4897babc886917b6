// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

/** Options of a display that turn geometry into drawable primitives. */
public interface IDisplayProps {
	/** Whether obj is drawn as wireframe (then only its edges are shown and picked). */
	default boolean isWireframe(Object geomObj) { return false; }

	/** Largest allowed distance between a curve and its tessellation (0: default). */
	default double getCurveError() { return 0; }

	/** Largest allowed distance between a curved face and its tessellation (0: default). */
	default double getFaceError() { return 0; }
}
