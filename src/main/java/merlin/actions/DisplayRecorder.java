/*
 * Collects what the geometry writer needs. record wraps each root object as a non-group display,
 * but first records every composite ancestor of it below a stop object. getAllDisplays returns
 * those ancestors wrapped as groups, followed by the wrapped objects.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import merlin.data.ICompElement;

import thunderheadeng.cad.out.TeciGeomWriter.IObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

class DisplayRecorder {

	public final Set<ICompElement> usedGroups = new LinkedIdentityHashSet<>();
	public final List<IObject> nonGroups = new ArrayList<>();

	/**
	 * The recursion reaches the outermost ancestor before adding anything, so each group enters
	 * the identity set after its own parent, and an ancestor shared by several roots is kept once.
	 */
	public void recordAncestors(Object stopAsc, ICompElement from) {
		if (from != stopAsc) {
			var parent = from.getParent();
			if (parent instanceof ICompElement && parent != stopAsc) {
				recordAncestors(stopAsc, (ICompElement)parent);
				usedGroups.add((ICompElement)parent);
			}
		}
	}

	public <T extends ICompElement> void  record(Object stopAt, Collection<T> roots, Function<T, IObject> transform) {		
		for (ICompElement imp : roots) {
			recordAncestors(stopAt, imp);
		}

		for (final T imp : roots) {
			nonGroups.add(transform.apply(imp));
		}		
	}

	public List<IObject> getAllDisplays() {
		final List<IObject> res = new ArrayList<>(usedGroups.size() + nonGroups.size());
		res.addAll(theUtil.map(usedGroups, CompositeWrapper::new));
		res.addAll(nonGroups);
		return res;
	}
}
