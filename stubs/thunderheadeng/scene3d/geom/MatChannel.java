// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

/** The lighting channels a material gives a color and a texture for. */
public enum MatChannel {
	DIFFUSE,
	SPECULAR;

	/** The color attribute of this channel. */
	public IMatAttrs.MatProp<java.awt.Color> colorProp() {
		return this == DIFFUSE ? IMatAttrs.DIFFUSE_COLOR : IMatAttrs.SPECULAR_COLOR;
	}

	/** The texture attribute of this channel. */
	public IMatAttrs.MatProp<Texture> textureProp() {
		return this == DIFFUSE ? IMatAttrs.DIFFUSE_TEX : IMatAttrs.SPECULAR_TEX;
	}
}
