/*
 * Builds a GotoOcc action. The declared public static properties of GotoOcc are first copied from
 * this builder. The tag property is then replaced with tag objects resolved from the builder's
 * tag-name set.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.tag.TagsUtil;

import thunderheadeng.util.IPropertySet;

public class GotoOccActionBuilder extends ABehaviorActionBuilder {
	public static final IPropertySet.Prop<Set<String>>   STR_TAGS = new IPropertySet.Prop<Set<String>>  ("GotoOccActionBuilder.STR_TAGS", Collections.emptySet());
	

	public GotoOccActionBuilder(MerlinData data) {
		super(data);
	}

	@Override
	protected IBehaviorAction create(MerlinData pack) {
		GotoOcc out = new GotoOcc();
		
		IPropertySet.getAllDeclaredPublicStaticProps(GotoOcc.class).forEach(
				(prop) -> out.set((IPropertySet.Prop) prop, get(prop)));
		// Runs after the bulk copy, so the tags resolved from STR_TAGS against the passed model
		// override whatever PROP_GOTO_TAGS received. STR_TAGS defaults to an empty set.
		out.set(GotoOcc.PROP_GOTO_TAGS, 
				TagsUtil.getOrCreateTags(get(STR_TAGS), pack));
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
		// Formats the name straight from the tag logic and the raw tag-name strings, rather than
		// building an action as create does.
		return GotoOcc.formatName(get(GotoOcc.PROP_TAG_LOGIC), get(STR_TAGS));
	}

	@Override
	protected boolean mustBeLast(MerlinData context) {
		return false;
	}

}
