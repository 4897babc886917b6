/*
 * Top-level composite labeled Triggers that holds the placed-attractor group and the template
 * group. The constructor adds them in that order.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.Intl.intl;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;

public class AttractorRootComp extends Composite<ICompElement> {
	static final long serialVersionUID = 1L;

	@SkipDep
	private final Predicate<ICompElement> d_filter;

	public AttractorRootComp(AttractorComp attractorComp, AttractorTemplateComp templateComp) {
		super(intl("Triggers"));
		// The filter is built from exactly these two instances and is fixed for the root's
		// lifetime.
		d_filter = Filters.accept(attractorComp, templateComp);
		add(attractorComp);
		add(templateComp);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return d_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// The root offers no subgroup type, so callers receive null instead of a new group.
		return null;
	}

	@Override
	public Object getProperty(Object desc) {
		return desc == NamedMerlinObj.NAME ? getName() : super.getProperty(desc);
	}

	@Override
	public String getNewGroupName() {
		return intl("Trigger Group");
	}
}
