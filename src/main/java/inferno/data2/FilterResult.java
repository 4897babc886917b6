/*
 * Search callback that appends each marked triangle passing the predicate to the caller's list,
 * whatever the containment value.
 */
package inferno.data2;

import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

class FilterResult implements IResult<Tri> {
	
	final Predicate<Tri> filter;
	final List<Tri> result;

	FilterResult(Mesh mesh, Predicate<Tri> filter, List<Tri> result) {
		this.filter = filter;
		this.result = result;
	}
	
	@Override
	public void mark(Tri t, Containment c) {
		if (! filter.test(t)) return;
		result.add(t);
	}

}
