// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.legacy.v10.scene3d.geom;

import java.awt.Color;
import java.util.Arrays;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;

/** The old shape of material attributes: a diffuse and a specular color and a shininess. */
public class DefMaterial implements IMatAttrs
{
	private static final long serialVersionUID = 1L;

	private Color d_diffuse;
	private Color d_specular;
	private double d_shininess;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(final MatProp<T> prop)
	{
		if (prop.strKey.equals(DIFFUSE_COLOR.strKey))
			return (T) d_diffuse;
		if (prop.strKey.equals(SPECULAR_COLOR.strKey))
			return (T) d_specular;
		if (prop.strKey.equals(SHININESS.strKey))
			return (T) Double.valueOf(d_shininess);
		return null;
	}

	/** The same attributes in the current form. */
	public MatAttrs toMatAttrs()
	{
		return new MatAttrs(Arrays.asList(DIFFUSE_COLOR, d_diffuse, SPECULAR_COLOR, d_specular, SHININESS, d_shininess));
	}
}
