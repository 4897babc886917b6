/*
 * Behavior action that points at one occupant group and carries a kind, either joining or leading
 * that group. The group sits in a field and is reachable both through getGroup/setGroup and
 * through the generic property methods keyed by PROP_GROUP. setGroup raises a change event for
 * that key. The display name is built from the kind and the group's name, and renaming is ignored.
 * takeDepSnapshot registers the group with the dependency list through one shared callback.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;
import static merlin.data.ICompElement.NOT_SUPPORTED;
import static merlin.data.NamedMerlinObj.NAME;

import java.util.List;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class JoinOccGroup extends AMerlinObj
		implements IBehaviorAction, IDirectDependent<MerlinData> {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Key for the referenced group, with a null default; setProperty and getProperty compare keys
	 * by identity, so callers must pass this exact instance.
	 */
	public static final IPropertySet.Prop<OccGroupObj> PROP_GROUP = new IPropertySet.Prop<>("JoinOccGroup.GROUP", null);
	
	/**
	 * Advertised properties are the name and the group only; the kind is not among them, so the
	 * property interface cannot change it.
	 */
	public static final PropertyDefs<JoinOccGroup> PROP_TYPES = new PropertyDefs<>(
			JoinOccGroup.class, List.of(),
			NAME, PROP_GROUP);
	
	/**
	 * May be null; getName and takeDepSnapshot both accept that.
	 */
	private OccGroupObj d_group;
	
	public enum Type {
		JOIN_GROUP,
		LEAD_GROUP
	}
	
	/**
	 * Set by the constructor; restoreFrom and setProperty leave it as it is.
	 */
	public Type type;
	
	public JoinOccGroup(OccGroupObj d_group, Type type) {
		this.d_group = d_group;
		this.type = type;
	}
	
	/**
	 * Matches on kind and group but not name, and requires exactly the same runtime class, so a
	 * subclass instance never matches.
	 */
	public boolean surrogateEquals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		
		final JoinOccGroup other = (JoinOccGroup) obj;
		return type == other.type && theUtil.equal(d_group, other.d_group);
	}
	
	@Override
	public PropertyDefs<JoinOccGroup> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int opts) {
		return PROP_TYPES.props();
	}
	
	@Override
	public <T> void setProperty(Object type, T value) {
		// Only the NAME and PROP_GROUP constants themselves are recognised; any other key is
		// ignored without error.
		if (type == NAME)
			setName((String) value);
		else if (type == PROP_GROUP)
			setGroup((OccGroupObj) value);
	}
	
	public void setGroup(OccGroupObj d_group) {
		this.d_group = d_group;
		// The field is assigned before the event fires, so listeners read the new group.
		changedEvt(PROP_GROUP);
	}
	
	@Override
	public Object getProperty(Object type) {
		if (type == NAME)
			return getName();
		else if (type == PROP_GROUP)
			return getGroup();
		// Unknown keys get the NOT_SUPPORTED marker, which stays distinct from a null group.
		return NOT_SUPPORTED;
	}
	
	public OccGroupObj getGroup() {
		return d_group;
	}
	
	@Override
	public String getName() {
		// Every kind other than LEAD_GROUP uses the join wording; e.g. LEAD_GROUP with a group
		// named A gives the localized "Lead Group <A>", and with no group just "Lead Group". A
		// null kind makes the switch throw.
		switch (type) {
		case LEAD_GROUP:
			return d_group != null ? String.format(intl("Lead Group <%s>"), d_group.getName())
			        : intl("Lead Group");
		default:
			return d_group != null ? String.format(intl("Join Group <%s>"), d_group.getName())
			        : intl("Join Group");
		}
	}
	
	@Override
	public void setName(String name) {
		// Does nothing.
	}
	
	@Override
	public void restoreFrom(Object obj) {
		final JoinOccGroup other;
		// Null or any other type is ignored.
		if (!(obj instanceof JoinOccGroup got))
			return;
		else
			other = got;
		
		// setGroup runs between pauseUpdates and resumeUpdates, and only the group is copied from
		// the other instance.
		pauseUpdates();
		
		setGroup(other.d_group);
		
		resumeUpdates();
	}
	
	@Override
	public JoinOccGroup getRestoreObj() {
		return (JoinOccGroup) clone();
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
		return true;
	}
	
	
	/**
	 * Shared by every instance: ties PROP_GROUP to an OccGroupObj value with a strong link and an
	 * always-true predicate.
	 */
	private static final DepCallback<MerlinData, JoinOccGroup, OccGroupObj, OccGroupObj> GROUP_CALLBACK =
			Dependencies.newDependencyAsValue(PROP_GROUP, DLink.STRONG, OccGroupObj.class, Predicates.alwaysTrue());
	
	public void takeDepSnapshot(DepList<MerlinData> list) {
		// Added unconditionally, so a null group still produces an entry.
		list.add(this, d_group, GROUP_CALLBACK);
	}
	
	
}
