// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A stack that keeps at most a number of major entries and at most a number of entries in all,
 * dropping the oldest entries when over either limit.
 */
public class MajorMinorBoundedStack<T> {
	private final List<T> d_items = new ArrayList<>();
	private final Predicate<? super T> d_isMajor;
	private int d_maxMajor;
	private int d_maxTotal;

	public MajorMinorBoundedStack(int maxMajor, int maxTotal, Predicate<? super T> isMajor) {
		d_maxMajor = maxMajor;
		d_maxTotal = maxTotal;
		d_isMajor = isMajor;
	}

	public synchronized void setLimit(int maxMajor, int maxTotal) {
		d_maxMajor = maxMajor;
		d_maxTotal = maxTotal;
		trim();
	}

	public synchronized void push(T item) {
		d_items.add(item);
		trim();
	}

	public synchronized T pop() {
		if (d_items.isEmpty()) throw new EmptyStackException();
		return d_items.remove(d_items.size() - 1);
	}

	public synchronized T peek() {
		if (d_items.isEmpty()) throw new EmptyStackException();
		return d_items.get(d_items.size() - 1);
	}

	public synchronized int size() {
		return d_items.size();
	}

	public synchronized void clear() {
		d_items.clear();
	}

	/** The entries from the oldest to the top. */
	public synchronized List<T> toList() {
		return new ArrayList<>(d_items);
	}

	private void trim() {
		int majors = 0;
		for (T t : d_items) {
			if (d_isMajor.test(t)) majors++;
		}
		Iterator<T> it = d_items.iterator();
		while (it.hasNext() && (majors > d_maxMajor || d_items.size() > d_maxTotal)) {
			T t = it.next();
			if (d_isMajor.test(t)) majors--;
			it.remove();
		}
	}
}
