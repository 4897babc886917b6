// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for boxes meeting a given box (grown by eps). */
public class AABoxTest implements ITest<AABox>
{
	public final AABox box;
	public final double eps;

	public AABoxTest(AABox box, double eps)
	{
		this.box = new AABox(box);
		this.eps = eps;
	}

	@Override
	public Containment test(AABox b)
	{
		return box.test(b, eps);
	}
}
