// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the props of primitives in order, as runs of equal props. It is itself a props source;
 * {@link #finalizeProps()} gives a compact immutable copy.
 */
public class PropsBuilder implements IPropsSrc {
	private static final long serialVersionUID = 1L;

	/** Props of each run. */
	private final List<IPrimProps> d_props = new ArrayList<>();
	/** Index of the first primitive after each run. */
	private int[] d_ends = new int[8];
	private int d_size;

	public PropsBuilder() {
	}

	/** Appends the props of one primitive. */
	public PropsBuilder add(IPrimProps props) {
		return add(props, 1);
	}

	/** Appends the props of count primitives. */
	public PropsBuilder add(IPrimProps props, int count) {
		if (count <= 0) return this;
		int n = d_props.size();
		if (n > 0 && d_props.get(n - 1).equals(props)) {
			d_ends[n - 1] += count;
		} else {
			if (n == d_ends.length) d_ends = Arrays.copyOf(d_ends, n * 2);
			d_props.add(props);
			d_ends[n] = d_size + count;
		}
		d_size += count;
		return this;
	}

	/** Appends the props of the first count primitives of src. */
	public PropsBuilder add(IPropsSrc src, int count) {
		for (int i = 0, rem; i < count; i += rem) {
			rem = Math.max(1, src.getUniformCount(i, count - i));
			add(src.get(i), Math.min(rem, count - i));
		}
		return this;
	}

	/** The number of primitives added. */
	public int size() {
		return d_size;
	}

	private int run(int idx) {
		int n = d_props.size();
		int r = Arrays.binarySearch(d_ends, 0, n, idx);
		r = r >= 0 ? r + 1 : -r - 1;
		return Math.min(r, n - 1);
	}

	@Override
	public IPrimProps get(int idx) {
		if (d_props.isEmpty()) return IPrimProps.DEF;
		return d_props.get(run(idx));
	}

	@Override
	public int getUniformCount(int start, int max) {
		if (d_props.isEmpty() || max <= 1) return 1;
		int r = run(start);
		if (r == d_props.size() - 1) return max; // the last run repeats
		return Math.max(1, Math.min(max, d_ends[r] - start));
	}

	/** An immutable source with the props added so far. */
	public IPropsSrc finalizeProps() {
		if (d_props.size() == 1) return new UniformProps(d_props.get(0));
		PropsBuilder copy = new PropsBuilder();
		for (int i = 0; i < d_props.size(); i++) {
			copy.add(d_props.get(i), d_ends[i] - (i == 0 ? 0 : d_ends[i - 1]));
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof PropsBuilder)) return false;
		PropsBuilder b = (PropsBuilder) o;
		return d_size == b.d_size && d_props.equals(b.d_props)
				&& Arrays.equals(d_ends, 0, d_props.size(), b.d_ends, 0, b.d_props.size());
	}

	@Override
	public int hashCode() {
		return d_props.hashCode() * 31 + d_size;
	}
}
