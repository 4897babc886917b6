/*
 * Sends an entity to one or more queue destinations, kept as a set in a property set under
 * PROP_QUEUE_DESTINATIONS. The constructors and setProperty both go through set, which stores a
 * value and fires a change event only when the value actually differs. readObject migrates older
 * streams in two steps: first the single legacy queue field becomes a set property, then the
 * queue-object and queue-component sets are merged into the destination set. getRestoreObj hands
 * out a clone that restoreFrom later copies back, and the static block lets destinations be
 * swapped through a weak dependency.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;
import static merlin.data.property.DisplayProps.emptySet;
import static thunderheadeng.dependencies.DLink.WEAK;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepCallback.GetReplacementFilter;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Defines the OccActionSet action to take an entity to a queue.
 * 
 *
 */
public class GotoQueue extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
	static final long serialVersionUID = 1L;

	@Deprecated
	public static final Prop<QueueObject> PROP_QUEUES = new Prop<>("GotoQueue.QUEUES", null); //$NON-NLS-1$

	/**
	 * Holds data only while readObject migrates a stream older than VER_0144; step two removes it
	 * from d_props.
	 */
	@Deprecated
	public static final Prop<Set<QueueObject>> PROP_QUEUE_OBJECTS = new Prop<>("GotoQueue.QUEUE_OBJECTS", Collections.emptySet()); //$NON-NLS-1$
	@Deprecated
	public static final Prop<Set<QueueObjectComp>> PROP_QUEUE_COMPS = new Prop<>("GotoQueue.QUEUE_COMPS", Collections.emptySet()); //$NON-NLS-1$

	public static final DisplayProp<Set<IGotoQueueDestination>> PROP_QUEUE_DESTINATIONS = DisplayProps
			.buildGeneric("GotoQueue.QUEUE_DESTINATION", Set.class, emptySet(IGotoQueueDestination.class), intl("Queue"), "") //$NON-NLS-1$ //$NON-NLS-2$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<Set, String>) set -> MerlinUtil.formatNamedSet(set, intl("[none]"))) //$NON-NLS-1$
			.attrToProp();

	private PropertySet d_props = new PropertySet();

	/**
	 * Legacy single queue, converted into the destination set in readObject.
	 */
	@Deprecated
	private QueueObject d_queue;

	/**
	 * Only NAME and the destination set are listed, so the deprecated migration properties are not
	 * exposed as editable properties.
	 */
	public static final PropertyDefs<GotoQueue> PROP_TYPES = new PropertyDefs<>(GotoQueue.class, List.of(), NAME, PROP_QUEUE_DESTINATIONS);

	static {
		// The dependency streams each element of the destination set and swaps an old element for
		// its replacement inside that set. The filter stops the model's own queues collection from
		// being offered as a replacement value.
		PROP_TYPES.registerDependency(PROP_QUEUE_DESTINATIONS, Dependencies.newDependency(PROP_QUEUE_DESTINATIONS, WEAK, IGotoQueueDestination.class,
				(data, queue, objSet) -> ((Set<IGotoQueueDestination>) objSet).stream(),
				(GetReplacementFilter) (data, queue) -> val -> val != ((MerlinData) data).queues,
				(data, queue, objSet, old, replaceWith) -> Dependencies.replaceSetValue((Set<IGotoQueueDestination>) objSet, old, replaceWith)));
	}

	public GotoQueue(IGotoQueueDestination queue) {
		// Wraps the single queue in an immutable singleton set and delegates to the set
		// constructor.
		this(Collections.singleton(queue));
	}

	public GotoQueue(Set<IGotoQueueDestination> destinations) {
		// A null set name makes getName build a name from the destinations.
		super(null);
		set(PROP_QUEUE_DESTINATIONS, destinations);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Step one runs only for streams before VER_0143, which kept one queue in d_queue. Such
		// streams are also before VER_0144, so step two runs next and turns this one-element set
		// into the destination set.
		if (MerlinOIS.isPrior(in, MerlinIO$Version.VER_0143)) {
			//Remove dummy props
			d_props = new PropertySet();

			Set<QueueObject> queues = new LinkedIdentityHashSet();
			queues.add(d_queue);
			set(PROP_QUEUE_OBJECTS, queues);
			set(PROP_QUEUE_COMPS, Collections.emptySet());
			// Clears the legacy field once its value has moved into the property set.
			d_queue = null; //No longer used
		}

		// Step two merges the object and component sets, in that order, into one identity-based
		// destination set and drops both old keys.
		if (MerlinOIS.isPrior(in, MerlinIO$Version.VER_0144)) {
			Set<QueueObject> queueObjects = get(PROP_QUEUE_OBJECTS);
			Set<QueueObjectComp> queueComps = get(PROP_QUEUE_COMPS);
			d_props.remove(PROP_QUEUE_OBJECTS);
			d_props.remove(PROP_QUEUE_COMPS);
			Set<IGotoQueueDestination> destinations = new LinkedIdentityHashSet<>();
			destinations.addAll(queueObjects);
			destinations.addAll(queueComps);
			set(PROP_QUEUE_DESTINATIONS, destinations.isEmpty() ? Collections.emptySet() : destinations);
		}
	}

	/**
	 * Returns an obj to use to restore the state of this.
	 */
	@Override
	public GotoQueue getRestoreObj() {
		return clone();
	}

	@Override
	public GotoQueue clone() {
		GotoQueue clone = (GotoQueue) super.clone();
		clone.d_props = d_props.clone();
		return clone;
	}

	/**
	 * Restore this using the given obj returned to a prior call to
	 * getRestoreObj on this obj
	 */
	@Override
	public void restoreFrom(Object states) {
		if (!(states instanceof GotoQueue)) {
			return;
		}

		GotoQueue sobj = (GotoQueue) states;
		// Pausing updates groups the name change and the destination change into one update.
		pauseUpdates();
		setName(sobj.getSetName());
		set(PROP_QUEUE_DESTINATIONS, sobj.getDestinations());
		resumeUpdates();
	}

	@Override
	public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> compared) {
		if (other == this) {
			return true;
		}

		if ((other == null) || !other.getClass().equals(getClass())) {
			return false;
		}

		GotoQueue act = (GotoQueue) other;

		// Compares the set name, not the derived name, and passes the compared pairs on so cycles
		// among destinations stop.
		return (Objects.equals(getSetName(), act.getSetName()) && theUtil.surrogateSetsEqual(get(PROP_QUEUE_DESTINATIONS), act.get(PROP_QUEUE_DESTINATIONS), compared));
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public String getName() {

		String ret = super.getName();
		if (ret != null) {
			return ret;
		}

		// For example, one destination named Q1 gives "Goto Q1". Zero destinations, several, or
		// one that is not INamed all give "Goto Queues".
		Set<IGotoQueueDestination> destinations = getDestinations();

		if (destinations.size() == 1) {
			IGotoQueueDestination queue = destinations.iterator().next();
			if (queue instanceof INamed) {
				return String.format(intl("Goto %s"), ((INamed) queue).getName()); //$NON-NLS-1$
			}
		}

		return intl("Goto Queues"); //$NON-NLS-1$
	}

	/**
	 * Returns this's name, ignoring any dynamic name.
	 */
	@Override
	public String getSetName() {
		return super.getName();
	}

	public Set<IGotoQueueDestination> getDestinations() {
		return get(PROP_QUEUE_DESTINATIONS);
	}

	/**
	 * Returns a set of all the explicitly set queue objects.
	 */
	public Set<QueueObject> getExplicitQueues() {
		// Only destinations that are QueueObject instances themselves, unlike getQueues below.
		return theUtil.filter(getDestinations(), QueueObject.class);
	}

	/**
	 * Returns a set of all queue objects reachable from this action.
	 */
	public Collection<QueueObject> getQueues() {
		// Flattens the destinations, so queue objects reached through components are also
		// returned.
		return MerlinUtil.flatten(getDestinations(), QueueObject.class);
	}

	public Set<QueueObjectComp> getQueueComps() {
		return theUtil.filter(getDestinations(), QueueObjectComp.class);
	}

	@Override
	public PropertyDefs<GotoQueue> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}

	@Override
	public Object getProperty(Object propType) {
		if (propType == NAME) {
			return getName();
		} else if (propType instanceof Prop<?>) {
			return get((Prop<?>) propType);
		}
		// Keys that are neither NAME nor a Prop get the NOT_SUPPORTED sentinel.
		return ICompElement.NOT_SUPPORTED;
	}

	public <T> T get(Prop<T> prop) {
		return (T) d_props.get(prop);
	}

	@Override
	public <T> void setProperty(Object propType, T val) {
		if (propType == NAME) {
			// NAME sets the fixed name. Keys that are neither NAME nor a Prop are ignored without
			// error.
			setName((String) val);
		} else if (propType instanceof Prop) {
			set((Prop<T>) propType, val);
		}
	}

	public <T> void set(Prop<T> prop, T val) {
		// An equal value returns early, so no store and no change event happen.
		if (Objects.equals(get(prop), val)) {
			return;
		}
		d_props.setIfNotDefault(prop, val);
		changedEvt(prop);
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deplist) {
		// The snapshot comes from the dependency that the static block registered on PROP_TYPES.
		PROP_TYPES.takeDepSnapshot(this, deplist);
	}
}
