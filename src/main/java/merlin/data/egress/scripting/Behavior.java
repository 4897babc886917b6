package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Represents an ordered set of behavior actions for an agent.
 */
public class Behavior extends GeomComposite<IBehaviorAction>
                implements IDirectDependent<MerlinData>, ICyclicSurrogate {
    private static final long serialVersionUID = 1L;
    private Set<Tag> d_tags;

    public static final DisplayProp<IDistributedVal<UnitDouble>> PROP_INI_DELAY =
                    DisplayProps
                                    .<IDistributedVal<UnitDouble>>
                                    buildGeneric("Behavior.INI_DELAY", IDistributedVal.class,
                                                    new ConstantCurve<UnitDouble>(new UnitDouble(0, SI.SECOND)),
                                                    Intl.intl("Initial Delay"), "")
                                    .attrMarkScenarioSupported().attrToProp();
    @SuppressWarnings("unchecked")
    public static final PropertyDefs<Behavior> PROP_TYPES = new PropertyDefs<>(Behavior.class,
                    GeomComposite.PROP_TYPES, PROP_INI_DELAY, MerlinData.TAGS, MerlinData.COLOR);

    // Random
    private static final long s_delaySeed = 0xfab88cc8dfa9L;

    // Members
    @SkipDep
    private IDistributedVal<UnitDouble> d_initialDelay;
    @SkipDep
    private Color d_color;

    // Must register after fields above.
    static {
        TagsUtil.registerTagsDependency(PROP_TYPES);
    }

    // Constructors
    /**
     * Name constructor.
     * 
     * @param name
     *            the name of this behavior.
     */
    public Behavior(String name) {
        // The default delay is a constant zero seconds.
        this(name, new ConstantCurve<UnitDouble>(new UnitDouble(0, SI.SECOND)));
    }

    /**
     * Initial-delay constructor.
     * 
     * @param name
     *            the name of this behavior.
     * @param initialDelay
     *            the distribution of delay times for this behavior.
     */
    public Behavior(String name, IDistributedVal<UnitDouble> initialDelay) {
        super(name);
        d_initialDelay = initialDelay;
        d_color = MerlinUtil.newRandomOccColor();
        // Immutable empty set, so tags must be replaced through setTags, never added to the
        // returned set.
        d_tags = Collections.emptySet();
    }

    /**
     * Single gotoX constructor.
     * 
     * @param name
     *            the name of this behavior.
     * @param action
     *            a behavior action.
     */
    public Behavior(String name, IBehaviorAction action) {
        this(name);
        add(action);
    }

    /**
     * Initial-delay, gotoX constructor.
     * 
     * @param name
     *            the name of this behavior.
     * @param initialDelay
     *            the distribution of delay times for this behavior.
     * @param action
     *            a behavior action.
     */
    public Behavior(String name, IDistributedVal<UnitDouble> initialDelay, IBehaviorAction action) {
        this(name, initialDelay);
        add(action);
    }

    /**
     * Copy constructor.
     * 
     * @param name
     *            the name of this behavior.
     * @param behavior
     *            the behavior to copy.
     */
    public Behavior(String name, Behavior behavior) {
        // The copy shares the source's delay distribution object but clones each action; it gets a
        // fresh random color and empty tags.
        this(name, behavior.d_initialDelay);
        for (ICompElement ce : behavior.getMembers()) {
            if (ce instanceof IBehaviorAction)
                ce = (IBehaviorAction) ((IBehaviorAction) ce).clone();
            // Members that are not actions are dropped by add.
            add(ce);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Fields missing from older streams come back null; defaulting them here means getColor
        // and getTags never return null, and setColor relies on that.
        if (d_color == null) d_color = MerlinUtil.newRandomOccColor();
        if (d_tags == null) d_tags = Collections.emptySet();
        
        if (MerlinOIS.isPrior(in, MerlinIO$Version.VER_0165)) {
            // Files prior to VER_0165 have no neighbor distance filter. Add one
            // filter object to behavior prior to each ChangeProfile action which
            // sets neighbor distance. If neighbor dist is disabled, set it to 0m
            // and reject all, otherwise accept all.
            Object[] objs = getChildren().toArray();
            // Walk backwards so that inserting at index i only shifts entries already visited; the
            // unvisited entries 0..i-1 keep their indices in the snapshot array. Example: [A, CPP,
            // B] at i=1 becomes [A, F, CPP, B], then i=0 visits A.
            for (int i = objs.length - 1; i >= 0; --i) {
                if (objs[i] instanceof ChangeProfileProp) {
                    ChangeProfileProp<?> cpp = (ChangeProfileProp<?>) objs[i];
                    if (cpp.getProp() == OccProfile.PROP_SOCIAL_DIST) {
                        // A disabled distance becomes a constant 0 m paired with a reject-all
                        // filter; any other value is kept and paired with accept-all.
                        if (cpp.getValue() instanceof DisabledCurve) {
                            // Replace value with 0m, insert reject all.
                            cpp.set(ChangeProfileProp.VALUE, new ConstantCurve<UnitDouble>(
                                            new UnitDouble(0, SI.METER)));
                            ChangeProfileProp<ObjsFilter> cpp2 =
                                            new ChangeProfileProp(OccProfile.PROP_SOCIAL_DIST_FILTER,
                                                            ObjsFilter.rejectAll());
                            // Inserting at i puts the new filter action directly before the
                            // ChangeProfileProp it belongs to.
                            insert(Collections.<ICompElement> singletonList(cpp2), i);
                        } else {
                            // Insert accept all.
                            ChangeProfileProp<ObjsFilter> cpp2 =
                                            new ChangeProfileProp(OccProfile.PROP_SOCIAL_DIST_FILTER,
                                                            ObjsFilter.acceptAll());
                            insert(Collections.<ICompElement> singletonList(cpp2), i);
                        }
                    }
                }
            }
        }
    }

    // GeomComposite implementation
    /*
     * (non-Javadoc)
     * 
     * @see
     * merlin.data.GeomComposite#getFilter()
     */
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * merlin.data.GeomComposite#newGroup(java.lang.String)
     */
    @Override
    public Composite<?> newGroup(String name) {
        // A behavior holds only actions, never subgroups.
        return null;
    }

    /**
     * Sets color.
     * 
     * @param newColor
     *            the new color.
     */
    public void setColor(Color newColor) {
        // When newColor is null, equals returns false and the next check returns. An event is
        // fired only on an actual change.
        if (d_color.equals(newColor)) return;
        if (newColor == null) return;
        d_color = newColor;

        changedEvt(MerlinData.COLOR);
    }

    /**
     * @return the occupant color.
     */
    public Color getColor() {
        return d_color;
    }

    /**
     * Gets the delay value for an occupant in an occupant-specific way.
     * 
     * @param rand
     *            the random to use.
     * @param id
     *            the distinguishing seed to use.
     * @return the sampled delay value.
     */
    public UnitDouble getDelayVal(Random rand, long id) {
        // XOR with the fixed seed makes the sample depend only on id, so an occupant gets the same
        // delay whatever rand was used for before. The caller's Random is reseeded and its
        // previous sequence is lost.
        rand.setSeed(id ^ s_delaySeed);
        return d_initialDelay.getValue(rand);
    }

    /*
     * (non-Javadoc)
     * 
     * @see merlin.data.Composite#restoreFrom(java.lang.Object)
     */
    @Override
    public void restoreFrom(Object restoreObj) {
        if (!(restoreObj instanceof Behavior)) return;
        Behavior restoreBehavior = (Behavior) restoreObj;

        pauseUpdates();
        super.restoreFrom(restoreObj);
        // The restored fields share the restore object's delay, color and tag set rather than
        // copying them.
        d_initialDelay = restoreBehavior.d_initialDelay;
        d_color = restoreBehavior.d_color;
        d_tags = restoreBehavior.d_tags;
        resumeUpdates();
    }

    /**
     * Prevents insertion of non-IBehaviorAction objects.
     * 
     * {@inheritDoc }
     */
    @Override
    public void add(ICompElement child) {
        // Non-action children are ignored without an error, which keeps members consistent with
        // s_filter.
        if (!(child instanceof IBehaviorAction)) return;
        super.add(child);
    }

    /**
     * Only adds {@link IBehaviorAction} objects.
     * 
     * {@inheritDoc }
     */
    @Override
    public void addAll(Collection<? extends ICompElement> children) {
        // Non-action elements in the collection are dropped; the remaining ones are added.
        super.addAll(theUtil.filter(children, IBehaviorAction.class));
    }

    // Accessors
    /**
     * @return initial delay distribution.
     */
    public IDistributedVal<UnitDouble> getInitialDelay() {
        return d_initialDelay;
    }

    /**
     * @param val
     *            the new initial delay distribution.
     */
    public void setInitialDelay(IDistributedVal<UnitDouble> val) {
        // Fires a change event even when the value is unchanged.
        d_initialDelay = val;
        changedEvt();
    }

    // IProperty implementation
    @Override
    public PropertyDefs<Behavior> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        // The flags argument is ignored; the same property set is always returned.
        return PROP_TYPES.props();
    }

    @Override
    public Object getProperty(Object type) {
        if (type == PROP_INI_DELAY) return getInitialDelay();
        if (type == MerlinData.COLOR) return getColor();
        if (type == MerlinData.TAGS) return getTags();
        return super.getProperty(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object type, T value) {
        if (type == PROP_INI_DELAY) setInitialDelay((IDistributedVal<UnitDouble>) value);
        else if (type == MerlinData.COLOR) setColor((Color) value);
        else if (type == MerlinData.TAGS) setTags((Set<Tag>) value);
        else super.setProperty(type, value);
    }

    public Set<Tag> getTags() {
        return d_tags;
    }

    public void setTags(Set<Tag> tags) {
        // Equal or both-null sets fire no event.
        if (Objects.equals(tags, d_tags)) return;
        d_tags = tags;
        changedEvt();
    }

    /**
     * @return the last behavior action in this behavior, or empty if no actions
     *         exist.
     */
    public Optional<IBehaviorAction> getLastAction() {
        if (isEmpty()) return Optional.empty();

        return theUtil.getLast(getMembers(IBehaviorAction.class));
    }

    /**
     * @param refs
     *            is populated with the set of all behaviors that are referenced
     *            from this behavior.
     */
    public void getReferencedBehaviors(Set<Behavior> refs) {
        Iterator<ChangeBehavior> cbAct = flatten(ChangeBehavior.class).iterator();
        while (cbAct.hasNext()) {
            ChangeBehavior cb = cbAct.next();
            for (Behavior b : cb.getAllTargetBehaviors()) {
                // Recursion happens only for behaviors not yet in refs, so cycles end and each
                // behavior is expanded once. Recursion depth grows with the longest chain of
                // distinct behaviors.
                if (refs.contains(b)) continue;
                refs.add(b);

                b.getReferencedBehaviors(refs);
            }
        }
    }

    /**
     * Flattens deeply through change-behavior actions to get the final flattened
     * collection of matching behavior actions all the way through the tree.
     * 
     * @param type
     *            the object type to include in the result.
     * @return a collection containing all type objects traversed.
     */
    public <T> Collection<T> deepFlatten(Class<T> type) {
        Collection<T> retval = new LinkedIdentityHashSet<T>();
        deepFlatten(type, retval);
        return retval;
    }

    /**
     * Flattens deeply through change-behavior actions to get the final flattened
     * collection of matching behavior actions all the way through the tree.
     * 
     * @param type
     *            the object type to include in the result.
     * @param retval
     *            the collection to add the results to.
     */
    public <T> void deepFlatten(Class<T> type, Collection<T> retval) {
        // Behaviors are matched by reference. Adding this first includes its own actions and stops
        // any cycle that leads back here.
        Set<Behavior> refs = new IdentityHashSet<>();
        refs.add(this);
        getReferencedBehaviors(refs);
        refs.forEach(b -> retval.addAll(b.flatten(type)));
    }

    /*
     * Both of the "pathsContain" methods search for type T objects along the
     * behavior paths starting at a behavior. The behaviors form a directed
     * graph whose links are the target behaviors of ChangeBehavior actions,
     * and each behavior is examined at most once.
     * 
     * For "all paths", reaching an already visited behavior, or a behavior
     * with neither a match nor a ChangeBehavior action, gives false; a
     * behavior with a match ends its path. If the traversal completes, the
     * result is true.
     * 
     * For "some paths", the first behavior with a match gives true, and a
     * completed traversal without one gives false.
     */

    /**
     * Finds all paths containing at least one match of the given type.
     * 
     * @param type
     *            the object type to find.
     * @return true if each branch contains at least one matching type,
     *         including cycles.
     */
    public <T> boolean allPathsContain(Class<T> type) {
        return pathsContain(type, this, true);
    }

    /**
     * Finds if some path contains at least one matching type.
     * 
     * @param type
     *            the object type to find.
     * @return true if some path contains at least one matching type.
     */
    public <T> boolean somePathsContain(Class<T> type) {
        return pathsContain(type, this, false);
    }

    private static <T> boolean pathsContain(Class<T> type, Behavior startBehavior, boolean allPaths) {
        Deque<Behavior> s = new ArrayDeque<>();
        // Equality-based set, unlike the identity set used by deepFlatten.
        Set<Behavior> seen = new HashSet<>();
        s.add(startBehavior);

        while (!s.isEmpty()) {
            // add appends at the tail, but push inserts at the head and pop takes from the head,
            // so the traversal runs last-in first-out, depth-first.
            Behavior b = s.pop();

            if (seen.contains(b)) {
                if (allPaths) return false;
                continue;
            }

            seen.add(b);

            // A match anywhere in the behavior counts, whether it sits before or after its
            // ChangeBehavior actions.
            Collection<T> c = b.flatten(type);
            if (!c.isEmpty()) {
                // Found a match.
                if (allPaths) continue;
                return true;
            }

            Collection<ChangeBehavior> cbs = b.flatten(ChangeBehavior.class);
            if (cbs.isEmpty()) {
                // End-point.
                if (allPaths) return false;
                continue;
            }

            // Deep extraction.
            Iterator<ChangeBehavior> cbIt = cbs.iterator();
            while (cbIt.hasNext()) {
                cbIt.next().getAllTargetBehaviors().forEach(s::push);
            }
        }

        if (allPaths) return true;
        return false;
    }

    /**
     * Performs a "vertical" traversal of this and all child behaviors. "Vertical"
     * here is meant to mean an iterative, depth-first search of a tree/graph.
     * 
     * @param <T>
     *            the return type object of the traversal function.
     * @param traversal
     *            the traversal function. If the traversal function returns any
     *            non-null value, the iteration is terminated, and that non-null
     *            value is returned. Thus, if this is simply a predicate to find
     *            a node in the tree, the function should detect the node and
     *            return its own value (as a constant Boolean.TRUE, for example).
     *            If this is actually traversing the tree, then null should be
     *            returned for most traversal states until the search is complete.
     * @return null if no element in the tree returned a non-null object,
     *         otherwise the first non-null object returned.
     */
    public <T> T tracePath(Function<BehaviorNode, T> traversal) {
        Iterator<IBehaviorAction> actIt = flatten(IBehaviorAction.class).iterator();
        // An empty behavior never calls the traversal function and returns null.
        if (!actIt.hasNext()) return null;

        // This "stack" will be traversed in a depth-first manner. Non-topmost
        // nodes merely need to hold their iterator positions, so that future
        // sibling nodes can also be traversed after the child node depth
        // search is complete.
        Deque<BehaviorNode> s = new ArrayDeque<>();
        // To prevent cycling, keep a set of behaviors already visited.
        Set<Behavior> seen = new HashSet<>();

        // The node carries its first action, and the iterator is left positioned at the second.
        s.push(new BehaviorNode(null, this, actIt, actIt.next()));
        seen.add(this);

        while (!s.isEmpty()) {
            BehaviorNode node = s.pop();

            // Siblings are pushed before children, so children pop first. Example: A = [a1 (change
            // to B), a2], B = [b1] gives the order a1, b1, a2.
            T t = traversal.apply(node);
            if (t != null) return t;

            // The sibling node shares this same iterator, so advancing it here is what records the
            // sibling position. A traversal function that advances node.actionIt itself would make
            // siblings be skipped.
            if (node.actionIt.hasNext()) {
                // "Lateral" sibling within behavior.
                s.push(new BehaviorNode(node.parent, node.behavior, node.actionIt, node.actionIt
                                .next()));
            }

            if (node.action instanceof ChangeBehavior) {
                // Child behavior (same depth for this action's children,
                // but the behavior is child to this action and thus child
                // to the current node's behavior).
                ChangeBehavior cb = (ChangeBehavior) node.action;
                Iterator<Behavior> subBehs = cb.getAllTargetBehaviors().iterator();
                while (subBehs.hasNext()) {
                    Behavior b = subBehs.next();
                    // A behavior is marked seen when its first node is pushed, so it is expanded
                    // at most once in the whole traversal, even when several actions target it.
                    if (!seen.add(b)) continue;

                    actIt = b.flatten(IBehaviorAction.class).iterator();
                    // A target with no actions stays marked seen but yields no node.
                    if (!actIt.hasNext()) continue;

                    s.push(new BehaviorNode(node, b, actIt, actIt.next()));
                }
            }
        }

        return null;
    }

    // Dependent implementation
    public void takeDepSnapshot(DepList<MerlinData> depSnap) {
        PROP_TYPES.takeDepSnapshot(this, depSnap);
    }

    // ICyclicSurrogate implementation
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> history) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        Behavior other = (Behavior) obj;
        // Tags are compared below with the surrogate set comparison instead.
        for (Object key : getPropTypes(0)) {
            if (key == MerlinData.TAGS) continue; // Special handling.
            
            if (!theUtil.equal(getProperty(key), other.getProperty(key), history)) return false;
        }

        if (!theUtil.surrogateSetsEqual(getTags(), other.getTags(), history)) return false;
        if (!theUtil.surrogateListsEqual(getMembers(), other.getMembers(), history)) return false;

        return true;
    }

    // Hash code over all properties and over the members that are not
    // themselves cyclic surrogates.
    @SuppressWarnings("unused")
    private int surrogateHashCode() {
        int h = 7;
        for (Object key : getPropTypes(0)) {
            h = 31 * h + theUtil.hashCode(getProperty(key));
        }

        for (ICompElement ce : getMembers()) {
            // Surrogate members can lead back here through ChangeBehavior targets, so they are
            // left out. Equal objects still hash equal, because the hash uses only part of what
            // cyclicEquals compares.
            if (ce instanceof ICyclicSurrogate) continue;
            h = 31 * h + theUtil.hashCode(ce);
        }

        return h;
    }

    // Constants
    private static final Predicate<ICompElement> s_filter =
                    new TypeFilter(IBehaviorAction.class);

    /**
     * Object used to save information during the traversal of an instance of
     * {@link Behavior#tracePath(Function)}.
     */
    public static class BehaviorNode {
        /** The parent behavior node that lead to this node. */
        public final BehaviorNode parent;

        /** The current depth-first behavior object being traversed. */
        public final Behavior behavior;

        /** The current traversal action for this node. */
        public final IBehaviorAction action;

        /** The current action iterator for this node. */
        public final Iterator<IBehaviorAction> actionIt;

        /**
         * The iterator comes before the action, in the reverse of the field order.
         */
        public BehaviorNode(BehaviorNode parent, Behavior behavior, Iterator<IBehaviorAction> itAct,
                        IBehaviorAction action) {
            this.parent = parent;
            this.behavior = behavior;
            this.action = action;
            this.actionIt = itAct;
        }
    }
}
