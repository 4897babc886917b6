package inferno.data2;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;

/**Point class with an epsilonEquals definition*/
class EPoint2d extends Point2d {
	private static final long serialVersionUID = 1L;

	public EPoint2d() {
		super();
	}

	public EPoint2d(Tuple2d t1) {
		super(t1);
	}

	/** Meant only for hash maps; may not behave as expected in other contexts */
	@Override
	@SuppressWarnings("deprecation")
	public boolean equals(Object o) {
		if (o == this)
			return true;
		// Equal when each coordinate differs by at most 1e-09, e.g. (1, 2) and (1.0000000005, 2).
		return (o instanceof Tuple2d && super.epsilonEquals((Tuple2d)o, 1e-09));
	}

	/** Constant, so that points equal within epsilon always share a hash bucket */
	@Override
	public int hashCode() {
		return 0;
	}
}
