// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A comparator that orders distinct objects the base comparator finds equal, so that a sorted map
 * keeps them all. Only the same instance compares as 0. Ties go by identity hash code, and by
 * order of first meeting where those collide.
 */
public class TieBreaker<T> implements Comparator<T> {
	private final Comparator<? super T> d_base;
	private final Map<Object, Long> d_order = new IdentityHashMap<>();
	private long d_next = 0;

	public TieBreaker(Comparator<? super T> base) {
		d_base = base;
	}

	@Override
	public int compare(T a, T b) {
		int r = d_base.compare(a, b);
		if (r != 0 || a == b) return r;
		int ha = System.identityHashCode(a);
		int hb = System.identityHashCode(b);
		if (ha != hb) return Integer.compare(ha, hb);
		synchronized (d_order) {
			long oa = d_order.computeIfAbsent(a, k -> d_next++);
			long ob = d_order.computeIfAbsent(b, k -> d_next++);
			return Long.compare(oa, ob);
		}
	}
}
