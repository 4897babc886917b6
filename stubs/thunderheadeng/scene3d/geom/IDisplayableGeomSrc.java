// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

/** Something with geometry that a scene can show. */
public interface IDisplayableGeomSrc {
	/** The bounds of the geometry (for finding it). */
	AABox getBounds();

	boolean isVisible();

	void setVisible(boolean visible);

	/** The geometry to show, with the props of its primitives, for the display options given. */
	DisplayGeom getDisplayGeom(IDisplayProps props);
}
