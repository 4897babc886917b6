// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.IntPredicate;

/** Part of a Model; belongs to groups given by ids (kept sorted, without repeats). */
public abstract class AModelObj implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int[] NO_GROUP = new int[0];

	public int[] groups = NO_GROUP;

	public boolean partOfGroup(int g)
	{
		return Arrays.binarySearch(groups, g) >= 0;
	}

	public boolean testGroups(IntPredicate test)
	{
		return NmtUtil.testGroups(groups, test);
	}

	public void addGroup(int g)
	{
		if (partOfGroup(g))
			return;
		int[] n = Arrays.copyOf(groups, groups.length + 1);
		n[groups.length] = g;
		Arrays.sort(n);
		groups = n;
	}

	public void addGroups(int[] gs)
	{
		for (int g : gs)
			addGroup(g);
	}

	public void removeGroup(int g)
	{
		removeGroupsIf(x -> x == g);
	}

	public void removeGroups(int[] gs)
	{
		removeGroupsIf(x -> {
			for (int g : gs)
				if (g == x)
					return true;
			return false;
		});
	}

	/** @return true if any group was removed. */
	public boolean removeGroupsIf(IntPredicate test)
	{
		final int n = groups.length;
		groups = Arrays.stream(groups).filter(test.negate()).toArray();
		return groups.length != n;
	}
}
