/*
 * Builds a GotoCurrentAttractor scripting action by copying each public static property declared
 * on that class from this builder's own values. The name and the must-be-last flag are read off a
 * freshly built action.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.IPropertySet;

public class GotoCurrentAttractorActionBuilder extends ABehaviorActionBuilder {

	public GotoCurrentAttractorActionBuilder(MerlinData data) {
		super(data);
	}

	@Override
	protected IBehaviorAction create(MerlinData pack) {
		GotoCurrentAttractor out = new GotoCurrentAttractor();
		IPropertySet.getAllDeclaredPublicStaticProps(GotoCurrentAttractor.class).forEach(
			(prop) -> out.set((IPropertySet.Prop) prop, get(prop)));
		return out;
	}

	@Override
	protected void reset() {
		
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	protected String getName(MerlinData context) {
		// Builds a throwaway action on each call, so the name always reflects the current property
		// values.
		return create(context).getName();
	}

	@Override
	protected boolean mustBeLast(MerlinData context) {
		return create(context).mustBeLast();
	}

}
