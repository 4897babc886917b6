// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

/** A material that can be copied. */
public interface IAdvancedMaterial extends IMaterial {
	IAdvancedMaterial clone_2();
}
