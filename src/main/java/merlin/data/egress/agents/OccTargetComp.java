/*
 * Groups OccTarget objects into named composites; its filter admits only targets and nested groups
 * of the same type, and newGroup creates further groups of this type under a localized default
 * name.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;

public class OccTargetComp extends GeomComposite<OccTarget> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every instance, so all target groups accept the same two element types.
	 */
	private static final Predicate<ICompElement> s_filter = 
			new TypeFilter<>(OccTarget.class, OccTargetComp.class);
	
	public OccTargetComp() { this(Intl.intl("Occupant Targets")); }
	public OccTargetComp(String nm) { super(nm); }
	@Override public Predicate<ICompElement> getFilter() { return s_filter; }
	@Override public Composite<?> newGroup(String name) {
		return new OccTargetComp(name);
	}
	
	@Override
	public Object getProperty(Object prop) {
		// The name is answered here directly and every other property is passed to the parent
		// composite.
		if (prop == NamedMerlinObj.NAME) return getName();
		return super.getProperty(prop);
	}
	
	@Override
	public String getNewGroupName() { return Intl.intl("Occ Target Group"); }
}
