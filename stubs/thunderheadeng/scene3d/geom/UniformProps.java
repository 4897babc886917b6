// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.util.Objects;

/** The same props for every primitive. */
public class UniformProps implements IPropsSrc {
	private static final long serialVersionUID = 1L;

	public final IPrimProps props;

	public UniformProps(IPrimProps props) {
		this.props = props;
	}

	@Override public IPrimProps get(int idx) { return props; }

	@Override public int getUniformCount(int start, int max) { return Math.max(1, max); }

	@Override public boolean equals(Object o) {
		return o == this || (o instanceof UniformProps && Objects.equals(((UniformProps) o).props, props));
	}

	@Override public int hashCode() { return 31 + Objects.hashCode(props); }
}
