/*
 * Keeps occupant profiles and nested profile groups in a tree, plus two special profiles beside
 * it. DEFAULT is created by the no-argument root constructor and added as a child, and loadFrom
 * and reset restore it, so a root ends each of these with one. NO_CHANGE is built by every
 * constructor but never added to the tree. Both loadFrom and reset wrap their steps in
 * pauseUpdates and resumeUpdates. Subgroups come from newGroup through the named constructor, so
 * each gets its own NO_CHANGE but no DEFAULT.
 */
package merlin.data.egress.agents;

import java.util.Collection;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

/** A composite of occupant profiles. */
public class OccProfileComp extends Composite<OccProfile> {
	private static final long serialVersionUID = 1L;

	/**
	 * Groups accept profiles and nested profile groups.
	 */
	private static final Predicate<ICompElement> s_filter =
			new TypeFilter<>(OccProfile.class, OccProfileComp.class);

	/** The profile that new occupants get; the root holds it after construction and after a reset. */
	@SkipDep
	public OccProfile DEFAULT;

	/** Target of a profile change that keeps the occupant's profile; never a child of the root. */
	@SkipDep
	public OccProfile NO_CHANGE;

	/**
	 * Chaining to the named constructor first means NO_CHANGE exists before DEFAULT is added.
	 */
	public OccProfileComp() {
		this(Intl.intl("Profiles"));
		addDefault();
	}
	/**
	 * Groups built here, including those from newGroup, leave DEFAULT null.
	 */
	public OccProfileComp(String nm) {
		super(nm);
		initNoChangeProfile();
	}

	/** Adds the default profile to this group. */
	public void addDefault() {
		// Every call makes a new instance and adds it; this method does not remove an earlier
		// DEFAULT object.
		DEFAULT = new OccProfile();
		DEFAULT.setName(Intl.intl("Default"));
		add(DEFAULT);
	}

	private void initNoChangeProfile() {
		NO_CHANGE = new OccProfile();
		NO_CHANGE.setName(Intl.intl("No Change"));
		NO_CHANGE.setProperty(OccProfile.PROP_NO_CHANGE, true);
	}

	@Override
	public void loadFrom(Composite<OccProfile> c) {
		pauseUpdates();
		super.loadFrom(c);
		OccProfileComp other = (OccProfileComp) c;
		// The loaded default is kept when it is still a member; otherwise the first profile takes
		// its place, and an empty root gets a new one.
		DEFAULT = other.DEFAULT;
		if (DEFAULT == null || !containsDeep(DEFAULT)) {
			Collection<OccProfile> all = flatten(OccProfile.class);
			// For example, with profiles A and B loaded but a default that is no longer a member,
			// DEFAULT becomes A, the first in flattened order.
			DEFAULT = all.isEmpty() ? null : all.iterator().next();
		}
		if (DEFAULT == null) addDefault();
		// The loaded root's own instance is kept, so change-profile targets that refer to it still match.
		NO_CHANGE = other.NO_CHANGE;
		if (NO_CHANGE == null) initNoChangeProfile();
		resumeUpdates();
	}

	@Override
	public void reset() {
		pauseUpdates();
		super.reset();
		// After a reset the root holds just the default profile.
		addDefault();
		resumeUpdates();
	}
	/**
	 * One static filter is shared by the root and every subgroup, so each level accepts the same
	 * two types.
	 */
	@Override public Predicate<ICompElement> getFilter() { return s_filter; }
	@Override public Composite<?> newGroup(String name) {
		return new OccProfileComp(name);
	}

	@Override
	public Object getProperty(Object prop) {
		// The name property is answered from the group's own name; any other key goes to the
		// superclass.
		if (prop == NamedMerlinObj.NAME) return getName();
		return super.getProperty(prop);
	}

	@Override
	public String getNewGroupName() { return Intl.intl("Profile Group"); }
}
