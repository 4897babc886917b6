/*
 * Pairs material attributes with a world width and height and gives value equality: materials are
 * equal when their attributes are equal and both sizes match.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.theUtil;

public class Material implements Serializable, IMaterial{
	static final long serialVersionUID = 1L;
	
	public final IMatAttrs attrs;
	public final double worldWidth, worldHeight;
	public Material(final IMatAttrs attrs, final double worldWidth,
			final double worldHeight) {
		this.attrs = attrs;
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}
	/**
	 * Sizes are compared with ==, so a NaN size makes a material unequal to any copy, though o ==
	 * this still holds.
	 */
	@Override public boolean equals(final Object o) {
		return o == this
				|| ((o instanceof Material) && ((Material)o).attrs.equals(attrs)
						&& ((Material)o).worldWidth == worldWidth
						&& ((Material)o).worldHeight == worldHeight)
				;
	}
	/**
	 * Combines the same three fields that equals compares, offset by a fixed constant.
	 */
	@Override public int hashCode() {
		return 153311119 + attrs.hashCode()
				+ theUtil.hashCode(worldWidth)
				+ theUtil.hashCode(worldHeight);
	}
	@Override public IMatAttrs getAttributes() { return attrs; }
}
