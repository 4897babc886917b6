/*
 * Builds a ChangeProfileProp behavior action from the chosen profile property and its value, and
 * keeps that value consistent when model objects it refers to are removed. The constructor first
 * seeds VALUE from the property's default, then registers an observer on the application's event
 * source. On each removal event a dependency snapshot is taken through RemoveValueRef, which wraps
 * the current value in a temporary profile so its references are tracked like any profile's.
 * Dependents found on that temporary profile either get the removed reference replaced with null
 * and the profile's resulting value copied back into VALUE, or VALUE falls back to the property's
 * default.
 */
package merlin.builders;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet.Prop;

public class ChangeProfilePropActionBuilder extends ABehaviorActionBuilder {
    
    private final IEventObserver d_updateRefsToRemovedListener; // listener
    private final RemoveValueRef d_updateRefsToRemoved; // updater
    /**
     * The fixed name, together with a null domain, is how the listener tells the temporary profile
     * built in RemoveValueRef apart from real profiles.
     */
    private static final String s_tempProfName = "TempProf_23490872341";
    
    public ChangeProfilePropActionBuilder(MerlinData data) {
        super(data, Filters.accept(ChangeProfileProp.PROFILE_PROP));
        
        set(ChangeProfileProp.VALUE, get(ChangeProfileProp.PROFILE_PROP).getDefaultVal()); // sync to whatever we are, initially
        
        // Holds a back-reference to this builder, so each snapshot reads the property and value
        // current at event time, not at construction.
        d_updateRefsToRemoved = new RemoveValueRef(this);
        d_updateRefsToRemovedListener = (events) -> {
            IEventRecord events2 = events.getEvents(IMerlinObj.class);
            if (events2.hasRemovedObjs()) {
                Set<? extends IMerlinObj> removedObjs = events2.getRemovedObjs();
                // A fresh snapshot is built per event, over all scenarios and the removed objects;
                // takeSnapshot records what RemoveValueRef reports.
                MerlinDepSnapshot d_depSnap = new MerlinDepSnapshot(data, MerlinDepSnapshot.ALL_SCENARIOS, removedObjs);
                d_depSnap.takeSnapshot(d_updateRefsToRemoved);
                for (IMerlinObj removedObj : removedObjs) {
                    // Only dependents whose source is the temporary profile pass the filter, so
                    // references held by real profiles are never touched here.
                    d_depSnap.getDependents(removedObj)
                        .stream()
                        .filter((dep) -> dep.source instanceof OccProfile prof && prof.getDomain() == null && prof.getName().equals(s_tempProfName)) // just to make sure
                        .forEach((dep) -> {
                            // Weak, replaceable links: the removed object is replaced with null in
                            // the temporary profile, and the value the profile then reports for
                            // the chosen property becomes the new VALUE; any other link resets
                            // VALUE to the default.
                            if (dep.link() == DLink.WEAK && dep.supportsReplacement()) {
                                OccProfile prof = (OccProfile) dep.source;
                                dep.callback.replDep().replaceDependency(data, prof, removedObj, null);
                                IProfileProp profProp = get(ChangeProfileProp.PROFILE_PROP);
                                // d_props is this same builder, so this writes this builder's own
                                // VALUE.
                                d_updateRefsToRemoved.d_props.set(ChangeProfileProp.VALUE, prof.getSupportedValue(profProp.asProp()));
                            } else {
                                set(ChangeProfileProp.VALUE, get(ChangeProfileProp.PROFILE_PROP).getDefaultVal());
                            }
                        });
                }
            }
        };

        // The observer is added once per builder, on the application-wide event source rather than
        // on the data passed in.
        MerlinApp.getAppData().getEvents().addObserver(d_updateRefsToRemovedListener);
    }
    
    @Override
    public <T> void set(Prop<T> prop, T newValue) {
        super.set(prop, newValue);
    }
    
    @Override
    protected IBehaviorAction create(MerlinData data) {
        // Built from the current property and value each call; getName and mustBeLast below rely
        // on this to create throwaway actions.
        return new ChangeProfileProp(get(ChangeProfileProp.PROFILE_PROP), get(ChangeProfileProp.VALUE));
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // Only the property is checked; a null VALUE still counts as valid.
        return get(ChangeProfileProp.PROFILE_PROP) != null;
    }

    @Override
    protected String getName(MerlinData data) {
        return create(data).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        return create(data).mustBeLast();
    }
    
    static class RemoveValueRef implements IDirectDependent<MerlinData> {
        @SkipDep final ChangeProfilePropActionBuilder d_props;
        RemoveValueRef(ChangeProfilePropActionBuilder props) {
            d_props = props;
        }
        
        @Override
        public void takeDepSnapshot(DepList<MerlinData> d_set) {
            // snapshot the dependencies of a temporary profile holding the current value
            IProfileProp prop = d_props.get(ChangeProfileProp.PROFILE_PROP);
            OccProfile prof = new OccProfile();
            // The name must equal s_tempProfName or the listener's filter drops every dependent
            // found on this profile.
            prof.setName(s_tempProfName);
            // The raw Prop cast lets a value whose type is known only at run time be stored for
            // the chosen property.
            prof.setProp((Prop) prop, d_props.get(ChangeProfileProp.VALUE));
            prof.takeDepSnapshot(d_set);
        }
    }
    
}
