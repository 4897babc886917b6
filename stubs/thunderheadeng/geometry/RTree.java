// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * Dynamic R-tree of items keyed by axis aligned boxes (Guttman, quadratic split). Searches prune
 * whole nodes with the test: an OUTSIDE node is skipped, items of an INSIDE node are reported
 * INSIDE without further tests. Removal shrinks the boxes above the item unless condensing is
 * paused, in which case that is done on resume.
 */
public class RTree<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Receives each item a search finds, with its box. */
	public abstract static class Visitor<B, T>
	{
		public abstract void visitData(B box, T data);
	}

	private static final class Node<T> implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final AABox box = new AABox();
		final boolean leaf;
		Node<T> parent;
		final List<Node<T>> children = new ArrayList<>();
		final List<AABox> boxes = new ArrayList<>();
		final List<T> items = new ArrayList<>();

		Node(boolean leaf)
		{
			this.leaf = leaf;
		}

		int size()
		{
			return leaf ? items.size() : children.size();
		}

		AABox childBox(int i)
		{
			return leaf ? boxes.get(i) : children.get(i).box;
		}

		void recompute()
		{
			box.reset();
			for (int i = 0; i < size(); i++)
				box.add(childBox(i));
		}
	}

	private final int d_minEntries;
	private final int d_maxEntries;
	private Node<T> d_root;
	private Map<T, Node<T>> d_leafOf = new IdentityHashMap<>();
	private int d_pause;
	private boolean d_dirty;

	public RTree()
	{
		this(2, 16);
	}

	public RTree(int minEntries, int maxEntries)
	{
		d_maxEntries = Math.max(4, maxEntries);
		d_minEntries = Math.max(1, Math.min(minEntries, d_maxEntries / 2));
		d_root = new Node<>(true);
	}

	public int size()
	{
		return d_leafOf.size();
	}

	public boolean isEmpty()
	{
		return d_leafOf.isEmpty();
	}

	public boolean contains(T item)
	{
		return d_leafOf.containsKey(item);
	}

	/** Box around all items (invalid when the tree is empty). */
	public AABox getBoundingBox()
	{
		if (d_dirty)
			recomputeAll(d_root);
		return new AABox(d_root.box);
	}

	public void clear()
	{
		d_root = new Node<>(true);
		d_leafOf = new IdentityHashMap<>();
		d_dirty = false;
	}

	public void pauseCondensing()
	{
		d_pause++;
	}

	public void resumeCondensing()
	{
		if (d_pause > 0)
			d_pause--;
		if (d_pause == 0 && d_dirty)
		{
			recomputeAll(d_root);
			d_dirty = false;
		}
	}

	/** Adds item with the given box (the box is copied). An item already held is moved. */
	public void insert(AABox box, T item)
	{
		if (d_leafOf.containsKey(item))
			remove(item);
		if (d_dirty)
		{
			recomputeAll(d_root);
			d_dirty = false;
		}
		AABox b = new AABox(box);
		Node<T> leaf = chooseLeaf(d_root, b);
		leaf.boxes.add(b);
		leaf.items.add(item);
		d_leafOf.put(item, leaf);
		Node<T> n = leaf;
		while (n != null)
		{
			n.box.add(b);
			n = n.parent;
		}
		if (leaf.size() > d_maxEntries)
			split(leaf);
	}

	/** @return false if the item was not in the tree. */
	public boolean remove(T item)
	{
		Node<T> leaf = d_leafOf.remove(item);
		if (leaf == null)
			return false;
		for (int i = 0; i < leaf.items.size(); i++)
		{
			if (leaf.items.get(i) == item)
			{
				leaf.items.remove(i);
				leaf.boxes.remove(i);
				break;
			}
		}
		// empty nodes are dropped from their parents
		Node<T> n = leaf;
		while (n.parent != null && n.size() == 0)
		{
			n.parent.children.remove(n);
			n = n.parent;
		}
		if (d_pause > 0)
		{
			d_dirty = true;
			return true;
		}
		while (n != null)
		{
			n.recompute();
			n = n.parent;
		}
		if (!d_root.leaf && d_root.children.size() == 1)
		{
			d_root = d_root.children.get(0);
			d_root.parent = null;
		}
		return true;
	}

	/** Reports to result every item whose box passes the test. */
	public void find(ITest<AABox> test, IResult<? super T> result)
	{
		if (d_dirty)
		{
			recomputeAll(d_root);
			d_dirty = false;
		}
		if (d_root.size() > 0)
			find(d_root, test, result, false);
	}

	/** Passes to visitor every item whose box passes the test. */
	public void find(ITest<AABox> test, Visitor<AABox, ? super T> visitor)
	{
		find(test, (T t, Containment c) -> visitor.visitData(getBounds(t), t));
	}

	/** Every item, each marked INSIDE. */
	public void getAll(IResult<? super T> result)
	{
		for (T t : new ArrayList<>(d_leafOf.keySet()))
			result.mark(t, Containment.INSIDE);
	}

	/** The box an item was inserted with, or null. */
	public AABox getBounds(T item)
	{
		Node<T> leaf = d_leafOf.get(item);
		if (leaf == null)
			return null;
		for (int i = 0; i < leaf.items.size(); i++)
			if (leaf.items.get(i) == item)
				return leaf.boxes.get(i);
		return null;
	}

	private void find(Node<T> n, ITest<AABox> test, IResult<? super T> result, boolean inside)
	{
		Containment c = inside ? Containment.INSIDE : test.test(n.box);
		if (!c.positive)
			return;
		boolean allIn = c == Containment.INSIDE;
		if (n.leaf)
		{
			// copies, so that the result may change the tree
			List<T> items = new ArrayList<>(n.items);
			List<AABox> boxes = new ArrayList<>(n.boxes);
			for (int i = 0; i < items.size(); i++)
			{
				Containment ci = allIn ? Containment.INSIDE : test.test(boxes.get(i));
				if (ci.positive)
					result.mark(items.get(i), ci);
			}
		}
		else
		{
			for (Node<T> ch : new ArrayList<>(n.children))
				find(ch, test, result, allIn);
		}
	}

	private static double enlargement(AABox b, AABox add)
	{
		AABox u = new AABox(b);
		u.add(add);
		return u.volume(1e-9) - b.volume(1e-9);
	}

	private Node<T> chooseLeaf(Node<T> n, AABox b)
	{
		while (!n.leaf)
		{
			Node<T> best = null;
			double bestEnl = Double.POSITIVE_INFINITY, bestVol = Double.POSITIVE_INFINITY;
			for (Node<T> ch : n.children)
			{
				double enl = enlargement(ch.box, b);
				double vol = ch.box.volume(1e-9);
				if (enl < bestEnl || (enl == bestEnl && vol < bestVol))
				{
					best = ch;
					bestEnl = enl;
					bestVol = vol;
				}
			}
			n = best;
		}
		return n;
	}

	private void split(Node<T> n)
	{
		int size = n.size();
		// quadratic pick of seeds
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < size; i++)
			for (int j = i + 1; j < size; j++)
			{
				AABox u = new AABox(n.childBox(i));
				u.add(n.childBox(j));
				double d = u.volume(1e-9) - n.childBox(i).volume(1e-9) - n.childBox(j).volume(1e-9);
				if (d > worst)
				{
					worst = d;
					s1 = i;
					s2 = j;
				}
			}
		Node<T> a = new Node<>(n.leaf), b = new Node<>(n.leaf);
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < size; i++)
			if (i != s1 && i != s2)
				rest.add(i);
		moveEntry(n, s1, a);
		moveEntry(n, s2, b);
		for (int k = 0; k < rest.size(); k++)
		{
			int i = rest.get(k);
			int left = rest.size() - k;
			Node<T> to;
			if (a.size() + left <= d_minEntries)
				to = a;
			else if (b.size() + left <= d_minEntries)
				to = b;
			else
			{
				double ea = enlargement(a.box, n.childBox(i)), eb = enlargement(b.box, n.childBox(i));
				to = ea < eb || (ea == eb && a.size() <= b.size()) ? a : b;
			}
			moveEntry(n, i, to);
		}
		Node<T> parent = n.parent;
		if (parent == null)
		{
			Node<T> root = new Node<>(false);
			root.children.add(a);
			root.children.add(b);
			a.parent = root;
			b.parent = root;
			root.recompute();
			d_root = root;
			return;
		}
		parent.children.remove(n);
		parent.children.add(a);
		parent.children.add(b);
		a.parent = parent;
		b.parent = parent;
		if (parent.size() > d_maxEntries)
			split(parent);
	}

	private void moveEntry(Node<T> from, int i, Node<T> to)
	{
		if (from.leaf)
		{
			T item = from.items.get(i);
			to.items.add(item);
			to.boxes.add(from.boxes.get(i));
			to.box.add(from.boxes.get(i));
			d_leafOf.put(item, to);
		}
		else
		{
			Node<T> ch = from.children.get(i);
			to.children.add(ch);
			ch.parent = to;
			to.box.add(ch.box);
		}
	}

	private void recomputeAll(Node<T> n)
	{
		if (!n.leaf)
			for (Node<T> ch : n.children)
				recomputeAll(ch);
		n.recompute();
	}
}
