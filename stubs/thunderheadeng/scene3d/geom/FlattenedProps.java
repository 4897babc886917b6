// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.util.Arrays;

/** One props entry per primitive; indices past the end repeat the last entry. */
public class FlattenedProps implements IPropsSrc {
	private static final long serialVersionUID = 1L;

	private final IPrimProps[] d_props;

	public FlattenedProps(IPrimProps[] props) {
		d_props = props.clone();
	}

	public int size() { return d_props.length; }

	@Override
	public IPrimProps get(int idx) {
		if (d_props.length == 0) return IPrimProps.DEF;
		return d_props[Math.min(Math.max(idx, 0), d_props.length - 1)];
	}

	@Override
	public int getUniformCount(int start, int max) {
		if (max <= 1) return 1;
		IPrimProps p = get(start);
		int n = 1;
		while (n < max && start + n < d_props.length && d_props[start + n].equals(p)) n++;
		if (start + n >= d_props.length) n = max; // the last entry repeats
		return n;
	}

	@Override public boolean equals(Object o) {
		return o == this || (o instanceof FlattenedProps && Arrays.equals(((FlattenedProps) o).d_props, d_props));
	}

	@Override public int hashCode() { return Arrays.hashCode(d_props); }
}
