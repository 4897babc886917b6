package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.egress.IEgressObj;
import merlin.data.scenario.ScenarioUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinOIS;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.theUtil;

/**
 * Base for domain objects. Each instance carries a results id, and on joining or leaving a domain
 * it keeps the hierarchy, geometry index and topology in step. equals and hashCode are final, so
 * subclasses cannot redefine equality.
 */
public abstract class AMerlinObj extends ADomainObject<MerlinData> implements Serializable, IMerlinObj {

	static final long serialVersionUID = 1L;

	/**
	 * Results id of this object. A new id is generated on construction, on 
	 * cloning and, if requested by the input stream, on deserialization.
	 */
	private long d_resultsId = -1L;

	/**
	 * Constructs a new {@code AMerlinObj}.
	 */
	public AMerlinObj() {
		// Every new instance draws an id from the shared generator, even one whose id is later
		// overwritten by setResultsId.
		generateResultsIds();
	}

	@Override
	public boolean isComposite() {
		return false;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return Collections.emptyList();
	}

	/**
	 * Writes this object into an {@code ObjectOutputStream}.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
	}

	/**
	 * Generates new results ids for the object using the provided {@code 
	 * ResultsIdGen} instance. This method should be called on every descendant 
	 * class when overriding.
	 * 
	 * @param gen 
	 * 			the {@code ResultsIdGen} instance used to generate the results 
	 * 			ids.
	 */
	public void generateResultsIds(final ResultsIdGen gen) {
		d_resultsId = gen.nextId();
	}

	/**
	 * Final so that construction, cloning and deserialization always go through the overridable
	 * generateResultsIds(gen) with the shared generator.
	 */
	protected final void generateResultsIds() {
		generateResultsIds(ResultsIdGen.INSTANCE);
	}

	/**
	 * Reads this object from an {@code ObjectInputStream}.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {

		//read data that was serialized into object input stream
		s.defaultReadObject();

		//generate new results ids if necessary
		if (MerlinOIS.getResetResultsId(s)) {
			// An id is regenerated only when the stream requests it; otherwise the serialized id
			// is kept.
			generateResultsIds();
		}
	}

	@Override
	public Object clone() {
		final AMerlinObj obj = (AMerlinObj)super.clone();
		//generate new results ids for the clone
		obj.generateResultsIds();
		return obj;
	}

	/**
	 * Returns a hash code value for the {@code AMerlinObj} instance.
	 * 
	 * @return 
	 * 			a hash code value for this {@code AMerlinObj} instance.
	 */
	@Override
	public final int hashCode() {
		return super.hashCode();
	}

	/**
	 * Compares this {@code AMerlinObj} instance against the specified object
	 * using the superclass' equality.
	 * 
	 * @param obj 
	 * 			the object to compare this object against.
	 * @return 
	 * 			{@code true} if the given object is equal to this object, 
	 * 			{@code false} otherwise.
	 */
	@Override
	public final boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public long getResultsId() {
		return d_resultsId;
	}

	/**
	 * Sets the results id for the merlin object.
	 * 
	 * @param id 
	 * 			the id to assign to the results id of the 
	 * 			{@code AMerlinObj}.
	 */
	public void setResultsId(long id) {
		d_resultsId = id;
	}

	/**
	 * When called from setDomain, the domain is not yet switched, so newDomain is the domain being
	 * left. Steps run in reverse of addToDomain: indexes first, then children, then events and
	 * hierarchy.
	 */
	protected void removeFromDomain(
			MerlinData newDomain, IMerlinObj newParent) {

		if (this instanceof IEgressObj)
			newDomain.topology.remove((IEgressObj)this);

		if (this instanceof IMerlinGeomSrc)
			newDomain.geomLocation.remove((IMerlinGeomSrc)this);

		for (final IMerlinObj obj : getChildren())
			obj.setDomain(null, this);

		removedEvt(this);
		((MerlinData)getDomain()).hierarchy.removeFromHierarchy(this);
	}

	protected void addToDomain(
			MerlinData newDomain, IMerlinObj newParent) { 

		// The hierarchy entry comes first, so children added below can find this object as their
		// parent.
		newDomain.hierarchy.addToHierarchy(newParent, this);

		addedEvt(this);

		for (final IMerlinObj obj : getChildren())
			obj.setDomain(newDomain, this);

		if (this instanceof IMerlinGeomSrc)
			newDomain.geomLocation.add((IMerlinGeomSrc)this);

		if (this instanceof IEgressObj)
			newDomain.topology.add((IEgressObj)this);

	}

	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent) {

		// Setting the same domain again does nothing and fires no events.
		if (getDomain() == domain) return;

		if (getDomain() != null) {
			pauseUpdates();
			removeFromDomain((MerlinData)getDomain(), parent);
			resumeUpdates();
		}

		// The domain is switched between the two halves, so removal runs under the old domain and
		// addition under the new one.
		super.setDomain(domain);

		if (domain != null) {
			pauseUpdates();
			addToDomain((MerlinData)getDomain(), parent);
			resumeUpdates();
		}

	}

	protected <T extends IMerlinObj> void addChild(T o) {
		//use the same domain and specify this parent
		o.setDomain((MerlinData)getDomain(), this);
		// CHILD_ADDED fires only after the child has joined this object's domain.
		this.changedEvt(MerlinData.CHILD_ADDED);
	}

	protected <T extends IMerlinObj> void addChildren(T... os) {
		addChildren(Arrays.asList(os));
	}

	protected <T extends IMerlinObj> void addChildren(
			Collection<T> os) {
		// Updates stay paused for the whole loop rather than for each child.
		pauseUpdates();
		for (IMerlinObj o : os)
			addChild(o);
		resumeUpdates();
	}

	protected <T extends IMerlinObj> void removeChild(
			T o) {
		o.setDomain(null, this);
		this.changedEvt(MerlinData.CHILD_REMOVED);
	}

	protected <T extends IMerlinObj> void removeChildren(
			T... os) {
		removeChildren(Arrays.asList(os));
	}

	protected <T extends IMerlinObj> void removeChildren(
			Collection<T> os) {
		pauseUpdates();
		for (IMerlinObj o : os)
			removeChild(o);
		resumeUpdates();
	}

	/**
	 * Returns whether the specified changes are exclusively covered by the 
	 * specified properties.
	 * 
	 * @param changes
	 *            the changes to check for containment
	 * @param properties
	 *            the properties for which to test
	 * @return whether the changes are exclusively covered the given properties
	 */
	protected static boolean changesExclusiveTo(Object[] changes,
			Object... properties) {
		// An empty change list counts as not exclusive, so changedEvt() with no properties still
		// reaches parents, geometry and scenarios.
		if (changes.length == 0)
			return false;

		loop: for (final Object p0 : changes) {
			for (final Object p1 : properties) {
				// Properties are matched by reference, not by equals().
				if (p0 == p1)
					continue loop;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean changedEvt(Object... props) {

		// Changes that touch only selection do not mark parent composites as changed.
		if (!changesExclusiveTo(props, MerlinData.SELECTION_CHANGED)) {

			Object parent = getParent();

			// An identity set ensures a proxy parent that is also the direct parent is notified
			// once, with the direct parent first. A null parent is skipped by the instanceof check
			// below.
			Set<Object> parents = new LinkedIdentityHashSet<>();
			parents.add(parent);

			if (this instanceof ICompElement) {
				Collection<?> proxyParents =
						Proxy.getProxyParents((ICompElement)this, true);
				if (proxyParents != null) {
					parents.addAll(proxyParents);
				}
			}

			for (final Object entry : parents) {
				if (entry instanceof Composite) {
					Composite comp = (Composite)entry;
					comp.changedEvt();
					comp.markPropsCacheDirty();
				}
			}

		}

		MerlinData data = (MerlinData)getDomain();

		if (data != null) {

			//notify scenarios about changed comp elements
			if (this instanceof ICompElement) {
				ICompElement ce = (ICompElement)this;
				if (ScenarioUtil.getScenariosSupported(this)) {
					data.scenarios.notifyObjModified(ce, props);
				}
			}

			//if domain is set, update scene unless only selection, visibility or connection changed
			if (this instanceof IMerlinGeomSrc
					&& !changesExclusiveTo(
							props, MerlinData.SELECTION_CHANGED, 
							MerlinData.VISIBILITY, 
							MerlinData.CONNECTION)) {

				data.geomLocation.update((IMerlinGeomSrc)this);

			}

			//if domain is set, and if the topology changed, update egress
			if (this instanceof IEgressObj
					&& theUtil.contains(MerlinData.TOPOLOGY, props)) {

				// Topology is recomputed only when TOPOLOGY is among the changed properties.
				data.topology.changed((IEgressObj)this);

			}

		}

		return super.changedEvt(props);
	}

}
