// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable material attributes: a value (or none) per attribute. */
public class MatAttrs implements IMatAttrs {
	private static final long serialVersionUID = 1L;

	/** Keys are the strKeys of the attributes, so that equal attributes compare equal after reading. */
	private final LinkedHashMap<String, Object> d_vals = new LinkedHashMap<>();

	/** keyVals holds pairs: an attribute ({@link IMatAttrs.MatProp}) followed by its value (null: not set). */
	public MatAttrs(List<Object> keyVals) {
		for (int i = 0; i + 1 < keyVals.size(); i += 2) {
			MatProp<?> p = (MatProp<?>) keyVals.get(i);
			put(p, keyVals.get(i + 1));
		}
	}

	private MatAttrs(Map<String, Object> vals) {
		d_vals.putAll(vals);
	}

	static MatAttrs copyOf(IMatAttrs a) {
		MatAttrs res = new MatAttrs(Map.of());
		for (MatProp<?> p : ALL) res.put(p, a.get(p));
		return res;
	}

	private void put(MatProp<?> p, Object v) {
		if (v == null) d_vals.remove(p.strKey);
		else d_vals.put(p.strKey, p.type.cast(v));
	}

	@Override
	public <T> T get(MatProp<T> prop) {
		return prop.type.cast(d_vals.get(prop.strKey));
	}

	/** A copy whose attributes in props take their values from other. */
	public MatAttrs mergeWith(IMatAttrs other, Collection<? extends MatProp<?>> props) {
		MatAttrs res = new MatAttrs(d_vals);
		for (MatProp<?> p : props) res.put(p, other.get(p));
		return res;
	}

	/** A copy with tex as the texture of channel. */
	public MatAttrs applyTexture(MatChannel channel, Texture tex) {
		MatAttrs res = new MatAttrs(d_vals);
		res.put(channel.textureProp(), tex);
		return res;
	}

	/** A copy with color as the color of channel. */
	MatAttrs applyColor(MatChannel channel, java.awt.Color color) {
		MatAttrs res = new MatAttrs(d_vals);
		res.put(channel.colorProp(), color);
		return res;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof MatAttrs && ((MatAttrs) o).d_vals.equals(d_vals));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_vals);
	}

	@Override
	public String toString() {
		return "MatAttrs" + d_vals;
	}
}
