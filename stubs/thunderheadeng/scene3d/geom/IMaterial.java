// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

/** A surface material: its attributes (colors and textures per channel). */
public interface IMaterial {
	IMatAttrs getAttributes();
}
