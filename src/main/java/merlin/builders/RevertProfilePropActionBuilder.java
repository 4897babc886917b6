/*
 * Builds the behavior action that reverts a profile property. The only property this builder
 * accepts is PROFILE_PROP. Its name and its must-be-last flag are read from a temporary action
 * built from the current property value.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RevertProfileProp;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

public class RevertProfilePropActionBuilder extends ABehaviorActionBuilder {

    public RevertProfilePropActionBuilder(MerlinData data) {
        // The filter limits which properties this builder takes to PROFILE_PROP alone.
        super(data, Filters.accept(RevertProfileProp.PROFILE_PROP));
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> p, T v) {
        super.set(p, v);
    }

    @Override
    protected IBehaviorAction create(MerlinData session) {
        return new RevertProfileProp(get(RevertProfileProp.PROFILE_PROP));
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // An action can only be created once a profile property has been chosen.
        return get(RevertProfileProp.PROFILE_PROP) != null;
    }

    @Override
    protected String getName(MerlinData data) {
        // Builds a throwaway action just to ask it for its name, so the name follows the action
        // class's own rule.
        return create(data).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        // Delegates to the action built from the current settings.
        return create(data).mustBeLast();
    }
}
