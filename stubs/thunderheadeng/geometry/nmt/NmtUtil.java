// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/** Helpers for group ids and face classification. */
public final class NmtUtil
{
	private NmtUtil()
	{
	}

	/** @return true if the two group sets are equal. */
	public static boolean equal(int[] a, int[] b)
	{
		int[] x = a.clone(), y = b.clone();
		Arrays.sort(x);
		Arrays.sort(y);
		return Arrays.equals(x, y);
	}

	/** @return true if g is one of groups. */
	public static boolean findGroup(int[] groups, int g)
	{
		for (int x : groups)
			if (x == g)
				return true;
		return false;
	}

	/** @return true if any of groups passes the test. */
	public static boolean testGroups(int[] groups, IntPredicate test)
	{
		for (int g : groups)
			if (test.test(g))
				return true;
		return false;
	}

	/** Accepts points inside a face or on its boundary. */
	public static Predicate<Model.FaceClassify> acceptPointsOnFace()
	{
		return c -> c != null && !c.outside;
	}

	/** Accepts points strictly inside a face. */
	public static Predicate<Model.FaceClassify> acceptPointsInFace()
	{
		return c -> c == Model.FaceClassify.INSIDE;
	}
}
