/*
 * Builds a ChangeTags action from the OPERATION property and a set of tag names in STR_TAGS,
 * turning names into tag objects only when the action is created.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.tag.TagsUtil;

import thunderheadeng.util.IPropertySet.Prop;

public class ChangeTagsActionBuilder extends ABehaviorActionBuilder {
    /**
     * Holds plain names, defaulting to an empty set, so the builder keeps no tag objects of its
     * own.
     */
    public static final Prop<Set<String>> STR_TAGS = new Prop<>("ChangeTagsActionBuilder.STR_TAGS", Collections.emptySet());
    
    public ChangeTagsActionBuilder(MerlinData data) {
        super(data);
    }

    @Override
    protected IBehaviorAction create(MerlinData data) {
        return new ChangeTags(get(ChangeTags.OPERATION), TagsUtil.getOrCreateTags(get(STR_TAGS), data));
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // Always valid, even with an empty tag set.
        return true;
    }

    @Override
    protected String getName(MerlinData data) {
        // The name comes from the raw names, so naming never resolves tags against the data.
        return ChangeTags.formatName(get(ChangeTags.OPERATION), get(STR_TAGS));
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        return false;
    }
    
}
