/*
 * Builds a LookAt action from this builder's property values. Its tag property is filled with tags
 * resolved from a set of tag names against the model, not copied directly.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;
import merlin.data.tag.TagsUtil;

import thunderheadeng.util.IPropertySet;

public class LookAtActionBuilder extends ABehaviorActionBuilder {
	public static final IPropertySet.Prop<Set<String>>   STR_TAGS = new IPropertySet.Prop<Set<String>>  ("LookAtActionBuilder.STR_TAGS", Collections.emptySet());
	
	public LookAtActionBuilder(MerlinData data) {
		super(data);
	}

	@Override
	protected IBehaviorAction create(MerlinData mdl) {
		LookAt out = new LookAt();
		// PROP_TAGS is filtered out of the bulk copy because it is set separately below from
		// STR_TAGS.
		IPropertySet.getAllDeclaredPublicStaticProps(LookAt.class).stream()
			.filter(prop -> prop != LookAt.PROP_TAGS)
			.forEach((prop) -> out.set((IPropertySet.Prop) prop, get(prop)));
		out.set(LookAt.PROP_TAGS, 
				TagsUtil.getOrCreateTags(get(STR_TAGS), mdl));
			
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
		// The name is formatted from the tag logic and the raw tag-name strings, without building
		// the action.
		return LookAt.formatName(get(LookAt.PROP_TAG_LOGIC), get(STR_TAGS));
	}

	@Override
	protected boolean mustBeLast(MerlinData context) {
		return false;
	}
}
