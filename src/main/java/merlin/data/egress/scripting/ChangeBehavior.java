/*
 * An action that switches an occupant to a new behavior drawn from a weighted urn of behaviors,
 * stored under PROP_BEHAVIOR_DIST in a PropertySet. The static block registers a weak dependency
 * from that property to each Behavior in the urn. When the dependency reports no new target, the
 * slot is pointed at the model's NO_CHANGE behavior. The target set, the display name and the
 * equality and hash used for cyclic graphs are all derived from that one urn.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * An action which causes an occupant to change to a new behavior.
 */
public class ChangeBehavior extends NamedMerlinObj implements IBehaviorAction,
                IDirectDependent<MerlinData>, ICyclicSurrogate {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to null, and the displayed value lists the urn through each behavior's name.
     */
    public static final DisplayProp<IUrn<Behavior>> PROP_BEHAVIOR_DIST =
                    DisplayProps
                                    .<IUrn<Behavior>>buildGeneric("ChangeBehavior.BEHAVIOR_DIST", IUrn.class, null,
                                                    Intl.intl("Target Behaviors"), "")
                                    .attrMarkScenarioSupported()
                                    .attrFormatValue(
                                                    (IUrn<Behavior> x) -> x.format2(Behavior::getName))
                                    .attrToProp();
    @SuppressWarnings("unchecked")
    public static final PropertyDefs<ChangeBehavior> PROP_TYPES =
                    new PropertyDefs<>(ChangeBehavior.class, Collections.emptyList(), NAME,
                                    PROP_BEHAVIOR_DIST);

    /**
     * Every public static Prop declared in this class; restoreFrom copies each of them.
     */
    public static final List<Prop<?>> ALL_PROPS =
                    IPropertySet.getAllDeclaredPublicStaticProps(ChangeBehavior.class);
    private PropertySet d_props = new PropertySet();

    static {
        // The dependency streams the urn's entries as its targets and accepts every one of them.
        PROP_TYPES.registerDependency(
                        PROP_BEHAVIOR_DIST,
                        Dependencies.newDependency(PROP_BEHAVIOR_DIST, DLink.WEAK, Behavior.class,
                                        (depSrc, obj, val) -> val.stream(), x -> true,
                                        (depSrc, obj, thisVal, oldTarget, newTarget) -> {
                                            // A null replacement is turned into MerlinData's
                                            // NO_CHANGE, so the urn keeps the entry instead of
                                            // pointing at nothing.
                                            if (newTarget == null) newTarget =
                                                            ((MerlinData) depSrc).behaviors.NO_CHANGE;

                                            return Dependencies.replaceUrnValue(thisVal, oldTarget,
                                                            newTarget);
                                        }));
    }

    /**
     * Constructor.
     *
     * @param urn
     *            the behavior distribution including all behaviors in this object.
     */
    public ChangeBehavior(IUrn<Behavior> urn) {
        // Goes through setProperty and set, so a constructed object with a non-null urn has
        // already fired one change event.
        setProperty(PROP_BEHAVIOR_DIST, urn);
    }

    // IPropertySet implementation
    @Override
    public PropertyDefs<ChangeBehavior> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        return PROP_TYPES.props();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object type, T value) {
        // Keys other than NAME that are not a Prop are ignored without any event.
        if (type == NAME) setName((String) value);
        else if (type instanceof Prop<?>) set((Prop<T>) type, value);
    }

    /**
     * Sets a property.
     * 
     * @param prop
     *            the property key to set.
     * @param value
     *            the property value to set.
     */
    public <T> void set(Prop<T> prop, T value) {
        // An equal value returns early, so no change event fires for a no-op set.
        if (Objects.equals(value, d_props.get(prop))) return;
        d_props.setIfNotDefault(prop, value);
        changedEvt(prop);
    }

    @Override
    public Object getProperty(Object key) {
        if (key == NAME) return getName();
        else if (key instanceof Prop<?>) return get((Prop<?>) key);
        // Keys other than NAME that are not a Prop report NOT_SUPPORTED rather than null.
        return ICompElement.NOT_SUPPORTED;
    }

    /**
     * Gets property value.
     * 
     * @param key
     *            the property key.
     * @return the property value for the given key.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> key) {
        return (T) d_props.get(key);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void restoreFrom(Object restoreObj) {
        if (!(restoreObj instanceof ChangeBehavior)) return;
        ChangeBehavior restoreMob = (ChangeBehavior) restoreObj;

        pauseUpdates();
        // Copies each declared property from the restore object while updates are paused.
        for (Prop key : ALL_PROPS) {
            d_props.setIfNotDefault(key, restoreMob.d_props.get(key));
        }
        resumeUpdates();
    }

    /*
     * (non-Javadoc)
     * 
     * @see merlin.util.IRestorable#getRestoreObj()
     */
    @Override
    public Object getRestoreObj() {
        return clone();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        IUrn<Behavior> urn = get(PROP_BEHAVIOR_DIST);
        // Builds a new urn from the current weights rather than sharing the urn object, and a null
        // urn stays null.
        if (urn != null) urn = UrnUtil.newUrn(urn.getWeights());
        return new ChangeBehavior(urn);
    }

    // IBehaviorAction implementation
    /*
     * (non-Javadoc)
     * 
     * @see
     * merlin.data.egress.scripting.IBehaviorAction#mustBeLast()
     */
    @Override
    public boolean mustBeLast() {
        // The action may appear anywhere in a behavior's sequence, not only at its end.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * merlin.data.egress.scripting.IBehaviorAction#isTerminal()
     */
    @Override
    public boolean isTerminal() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * merlin.data.egress.scripting.IBehaviorAction#isImmediate()
     */
    @Override
    public boolean isImmediate() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see merlin.data.NamedMerlinObj#getName()
     */
    @Override
    public String getName() {
        Set<Behavior> targets = getAllTargetBehaviors();

        // With exactly one target named "A" this gives "Change Behavior <A>"; zero targets, or two
        // or more, give plain "Change Behavior".
        if (targets.size() == 1)
            return String.format(Intl.intl("Change Behavior <%s>"), targets.iterator().next()
                            .getName());
        return Intl.intl("Change Behavior");
    }

    /*
     * (non-Javadoc)
     * 
     * @see merlin.data.NamedMerlinObj#setName(java.lang.String)
     */
    @Override
    public void setName(String newName) {
        // Not implemented.
    }

    /*
     * (non-Javadoc)
     * 
     * @see merlin.data.NamedMerlinObj#isSetNameSupported()
     */
    @Override
    public boolean isSetNameSupported() {
        // The name is always derived from the targets, so renaming is reported as unsupported and
        // setName does nothing.
        return false;
    }

    /**
     * @return the set of all behaviors contained in this distribution. The
     *         set should not be modified.
     */
    public Set<Behavior> getAllTargetBehaviors() {
        IUrn<Behavior> urn = get(PROP_BEHAVIOR_DIST);
        // Targets are the keys of the urn's weight map; a null urn yields an empty set, which
        // Behavior's traversals treat as a dead end.
        return urn != null ? Collections.unmodifiableSet(urn.getWeights().keySet()) : Collections
                        .emptySet();
    }
    
    // ICyclicSurrogate implementation
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> history) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        ChangeBehavior other = (ChangeBehavior) obj;
        // Only the urn is compared, because the name is derived from it.
        return theUtil.equal(get(PROP_BEHAVIOR_DIST), other.get(PROP_BEHAVIOR_DIST), history);
    }

    // We have to quash standard hash codes since changebehavior objs can be part
    // of a cyclical graph.
    @SuppressWarnings("unused")
    private int surrogateHashCode() {
        int h = 7;
        // With the seed of 7 this is 217 plus the urn's hash, computed through theUtil so that
        // cycles through behaviors are handled.
        return 31 * h + theUtil.hashCode(get(PROP_BEHAVIOR_DIST));
    }

    // Dependent implementation
    public void takeDepSnapshot(DepList<MerlinData> depSnap) {
        // The dependency snapshot is taken through PROP_TYPES, which holds the weak urn dependency
        // registered above.
        PROP_TYPES.takeDepSnapshot(this, depSnap);
    }
}
