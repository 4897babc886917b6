/*
 * Keeps at most the given number of entries in one deque whose front is the newest. Push evicts
 * from the back when full, and pop, peek, size and clear all act on that same deque.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A stack holding at most a fixed number of entries. Pushing onto a full stack drops the oldest
 * entry, so an undo history keeps its most recent steps.
 */
public class BoundedStack<T> {
	private final Deque<T> d_items = new ArrayDeque<>();
	private final int d_capacity;

	public BoundedStack(int capacity) {
		d_capacity = capacity;
	}

	public void push(T item) {
		// A capacity of zero or less keeps nothing.
		if (d_capacity <= 0)
			return;
		// ArrayDeque.push adds at the front, so the back holds the oldest entry. With capacity 2,
		// pushing a, b, c leaves c then b.
		if (d_items.size() >= d_capacity)
			d_items.removeLast();
		d_items.push(item);
	}

	/** Removes and returns the newest entry; the stack must not be empty. */
	public T pop() {
		return d_items.pop();
	}

	/** The newest entry, or null when empty. */
	public T peek() {
		return d_items.peek();
	}

	public int size() {
		return d_items.size();
	}

	public void clear() {
		d_items.clear();
	}
}
