package inferno.util;

import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import thunderheadeng.geometry.RTree;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class Util {
	
// ======================== static methods
	
	/**
	 * Binary search over a whole {@code java.util.List} using a {@code Comparator}, working like
	 * {@code java.util.Collections.binarySearch(List, Object, Comparator)}.
	 */
	public static <T> int binarySearch(List<T> l, T key, Comparator<? super T> c) {
		// An empty list gives right = -1, so the loop is skipped and -1 is returned, meaning
		// insertion point 0.
		return binarySearch(l, 0, l.size()-1, key, c);
	}
	
	/**
	 * Binary search over the index range [left, right] of a {@code java.util.List} using a
	 * {@code Comparator}, working like {@code java.util.Collections.binarySearch(List, Object, Comparator)}.
	 */
	public static <T> int binarySearch(List<T> l, int left, int right, T key, Comparator<? super T> c) {
		// The range must already be sorted by c, or the result is meaningless.
		assert(left>=0 && right<l.size());
		int low = left;
		int high = right;
		
		while(low <= high) {
			// Halves the sum. For example, low 2 and high 7 give mid 4.
			int mid = (low+high)>>1;
			T midVal = l.get(mid);
			int cmp = c.compare(midVal, key);
			if(cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid; // key found
			}
		}
		// Encodes the insertion point as -(low+1), e.g. index 3 gives -4, so any negative result
		// means not found. With duplicate keys, any matching index may be returned.
		return -(low+1); // key not found
	}
	
	/**
	 * Inserts all agents into an empty RTree based on the occurrence of the agent, using insert().
	 * The agents are then shuffled and reinserted, over 20 rounds. The ratio
	 * <i>(# of shuffled elements) / (# of elements)</i> is returned which is the maximum
	 * number of objects that can be shuffled before a rebuild would be more efficient.
	 * @param agents a list of agents
	 * @return the ratio
	 */
	public static double calcRTreeRebuildFactor(List<OccAgent> agents)
	{	
		return calcRTreeRebuildFactor(agents, 20, new RTree<>());
	}
	
	/**
	 * Similar to {@link #calcRTreeRebuildFactor(List)} but called with your own RTree
	 * and a defined number of test rounds.
	 */
	public static double calcRTreeRebuildFactor(List<OccAgent> agents, int nRounds, RTree<OccAgent> rtree)
	{
		theTimer timer = new theTimer();
		double allInsertTotal = 0;
		double updateTotal = 0;
		
		// A copy, so shuffling never reorders the caller's list.
		List<OccAgent> shuffledAgents = new ArrayList<>(agents);
		for (int x = 0; x < nRounds; x++)
		{
			// Cleared each round so every round times insertion into an empty tree.
			rtree.clear();
			
			// initial insertion
			timer.reset();
			for (OccAgent ag : agents)
				rtree.insert(ag.getOcc().getBoundingBox(false), ag);
			allInsertTotal += timer.curr();
			
			// shuffle and reinsert
			Collections.shuffle(shuffledAgents);
			timer.reset();
			for (OccAgent ag : shuffledAgents)
			{
				rtree.remove(ag);
				rtree.insert(ag.getOcc().getBoundingBox(false), ag);
			}
			updateTotal += timer.curr();
		}
		
		double allInsertAvg = allInsertTotal / nRounds;
		// Worked example: a full insert averages 10, and updating 100 agents totals 20, so one
		// update costs 0.2. The ratio is then 10 / 0.2 / 100 = 0.5, meaning updating half the
		// agents costs as much as one rebuild.
		double updateOneAvg = (updateTotal / nRounds) / agents.size(); // avg time to update one agent
		double ratio = allInsertAvg / updateOneAvg / agents.size(); // fraction of agents whose updates cost as much as one rebuild
		// Clamped to [0, 1]. An empty list or zero rounds divide by zero, and a NaN ratio passes
		// both checks unchanged.
		if (ratio < 0) ratio = 0;
		else if (ratio > 1) ratio = 1;
		
		return ratio;
	}
	
	/**
	 * Inserts agents into an RTree based on the occurrence of the agent, using insert() and
	 * an empty RTree. A fraction of the agents is then shuffled and reinserted. The average
	 * time for both events is saved and then printed.
	 * 
	 * @param agents
	 * @param shuffleFraction shuffle *fraction* of the set <code>agents</code>
	 */
	public static void profileRTreeRebuild(List<OccAgent> agents, double shuffleFraction)
	{
		RTree<OccAgent> rtree = new RTree<>();
		profileRTreeRebuild(agents, shuffleFraction, 20, rtree);
	}
	
	/**
	 * Similar to {@link #profileRTreeRebuild(List, double)} but called with your own RTree
	 * and a defined number of test rounds.
	 */
	public static void profileRTreeRebuild(List<OccAgent> agents, double shuffleFraction, int nRounds, RTree<OccAgent> rtree)
	{
		theTimer timer = new theTimer();
		// Truncates toward zero, e.g. 0.25 of 10 agents gives 2. A fraction above 1 makes get
		// throw IndexOutOfBoundsException.
		int nShuffled = (int)(shuffleFraction * agents.size());
		double allInsertTotal = 0;
		double updateTotal = 0;
		
		List<OccAgent> shuffledAgents = new ArrayList<>(agents);
		for (int x = 0; x < nRounds; x++)
		{
			rtree.clear();
			
			// initial insertion
			timer.reset();
			for (OccAgent ag : agents)
				rtree.insert(ag.getOcc().getBoundingBox(false), ag);
			allInsertTotal += timer.curr();
			
			// shuffle and reinsert
			Collections.shuffle(shuffledAgents);
			timer.reset();
			// Takes the first nShuffled of a fresh shuffle, so each round updates a different
			// random subset.
			for (int i = 0; i < nShuffled; i++)
			{
				OccAgent ag = shuffledAgents.get(i);
				rtree.remove(ag);
				rtree.insert(ag.getOcc().getBoundingBox(false), ag);
			}
			updateTotal += timer.curr();
		}
		
		// Both printed values are per-round averages. The update value is for all nShuffled
		// agents, not per agent.
		allInsertTotal /= nRounds;
		updateTotal /= nRounds;
		System.out.printf("avg insert all: %g%n", allInsertTotal);
		System.out.printf("avg update %d: %g%n", nShuffled, updateTotal);
	}
	
	/**
	 * Creates bins based on values in {@code vals}.
	 * @return array containing the number of elements in each bin
	 */
	private static <T> int[] createBins(List<T> keys, Map<T, Double> vals, double relTol, double absTol)
	{
		// Fewer than two keys, including none, always yield a single bin of size 1.
		if (keys.size() <= 1)
		{
			int[] bins = new int[1];
			bins[0] = 1;
			return bins;
		}
		
		// sort elements according to values
		Collections.sort(keys, new MapValueSorter<>(vals));
		
		// create bins
		int binSize = 1;
		// Taken after sorting, which reorders the caller's keys list.
		double curr = vals.get(keys.get(0)); // 1st element
		List<Integer> bins = new ArrayList<>();
		for (int i = 1; i < keys.size(); i++)
		{
			double next = vals.get(keys.get(i));
			// Tolerance is the larger of relTol*curr and absTol, and curr is the bin's first
			// value, not the previous one. For example, relTol 0.1, absTol 0.5 and curr 10 give
			// max(1.0, 0.5) = 1.0.
			if (theUtil.eq(curr, next, Math.max(relTol * curr, absTol)))
			{
				// Writes the bin's first value back into the caller's map for every member.
				vals.put(keys.get(i), curr);
				binSize++;
			}
			else
			{
				bins.add(binSize);
				curr = next;
				binSize = 1;
			}
		}
		
		// add the last bin
		bins.add(binSize);
		
		// Counts follow sorted order, and for two or more keys they sum to keys.size().
		return theUtil.toIntArray(bins);
	}
	
	/**
	 * Return {@code true} if a collection is ordered, i.e. iteration order is guaranteed. 
	 * Collections of size <= 1 are always considered ordered, 
	 * e.g. {@link Collections#singleton(Object)}.
	 * 
	 * @param  collection In by theory any inputcollection but interface assumed to be a Set.
	 * @return true if and only if the input collection is 
	 * ensured to have a deterministic iteration order.
	 */
	public static boolean isOrdered(Collection<?> collection) {
		// Decided by type and size only, so a one-element HashSet counts as ordered while a larger
		// one does not.
		return collection.isEmpty() || 
				collection.size() == 1 ||
				collection instanceof List ||
				collection instanceof LinkedHashSet ||
				collection instanceof LinkedIdentityHashSet ||
				collection instanceof Queue ||
				
				collection instanceof SortedSet ||
				collection instanceof ListSet
				;
	}
	
	/**
	 * Return {@code true} if a map is ordered, i.e. iteration order is guaranteed. 
	 * Maps of size <= 1 are always considered ordered, 
	 * e.g. {@link Collections#singletonMap(Object, Object)}.
	 * 
	 * @param  map A map implementation, this method does not support subviews of maps. 
	 * @return true if and only if the input map is 
	 * ensured to have a deterministic iteration order.
	 */
	public static boolean isOrdered(Map<?, ?> map) {
		return map.isEmpty() ||
				map.size() == 1 ||
				
				map instanceof LinkedHashMap ||
				map instanceof LinkedIdentityHashMap ||
				
				map instanceof SortedMap ||
				map instanceof ListMap;
	}

	/**
	 * Get a stream consisting of the elements of the RandomAccess list in reverse order
	 * 
	 * @param list The list to reverse a stream from. Must implement the RandomAccess interface. 
	 * @return Stream from the input list
	 */
	public static <T> Stream<T> reverseStream(List<T> list) {
		// Checked only with assertions enabled. An empty list gives rangeClosed(0, -1), which is
		// an empty stream.
		assert (list instanceof RandomAccess);
		int max = list.size()-1;
		// Index i reads max-i, so a list of size 3 yields indices 2, 1, 0. The list is read lazily
		// at the terminal operation.
		return IntStream.rangeClosed(0, max).mapToObj(i -> list.get(max-i));
	}
	
	// ======================== nested classes
	
	// orders keys by their values in the given map
	public static class MapValueSorter<T> implements Comparator<T>
	{
		private Map<T, Double> d_vals;
		
		
		// ======================== Constructor =====================
		
		public MapValueSorter(Map<T, Double> vals)
		{
			// Holds the map by reference, so later changes to it change the ordering.
			d_vals = vals;
		}
		
		
		// ======================== Public methods =====================
		
		public int compare(T left, T right)
		{
			// A key missing from the map gives null, which throws NullPointerException when
			// unboxed.
			return Double.compare(d_vals.get(left),	d_vals.get(right));
		}
	}
}
