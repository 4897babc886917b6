/*
 * Floor is a group of elements tied to a working elevation, with optional z min/max filter bounds.
 * Changing the elevation or the filters invalidates the clipping regions cached by the domain's
 * floors node, so they are rebuilt on next use. A working group, which defaults to the floor
 * itself, is tracked through a weak dependency link. Generic getProperty and setProperty calls are
 * routed to the typed accessors. Serialization appends one topology record per nested egress
 * object after the default fields.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.UnorderedPair;

public class Floor extends GeomComposite<ICompElement> implements
	ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {
    static final long serialVersionUID = 1L;
    
    public static final TypedProp<GeomComposite<ICompElement>> WORKING_GROUP = TypedProps.newProp(
		"Floor.WORKING_GROUP_CHANGED", GeomComposite.class);
    /**
     * CURR_FLOOR and NEXT_FLOOR are sentinels tested by identity (==), never by value: getZFilter
     * returns them in place of null filters, and setZFilter turns them back into null.
     */
    public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NaN, SI.METER);
    public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.NaN, SI.METER);

    public static final DisplayProp<UnitDouble> WORKING_Z = DisplayProps
	    .build("Floor.WORKING_Z", new UnitDouble(0.0, SI.METER), Intl
		    .intl("Working Z"), "", 0).attrToProp(); //$NON-NLS-1$
    public static final DisplayProp<UnitDouble> ZMIN_FILTER = DisplayProps
	    .build("Floor.ZMIN_FILTER", new UnitDouble(Double.NaN, SI.METER), Intl
		    .intl("Z Min Filter"), "", 0).attrToProp(); //$NON-NLS-1$
    public static final DisplayProp ZMAX_FILTER = DisplayProps
	    .build("Floor.ZMAX_FILTER", new UnitDouble(Double.NaN, SI.METER), Intl
		    .intl("Z Max Filter"), "", 0)
		    .attrToProp(); //$NON-NLS-1$

    public static final PropertyDefs<Floor> PROP_TYPES = new PropertyDefs<Floor>(
	    Floor.class, GeomComposite.PROP_TYPES, MerlinData.VISIBILITY,
	    WORKING_Z, ZMIN_FILTER, ZMAX_FILTER
	    );

    private UnitDouble d_defWorkingZ;
    /**
     * A null filter field means the default bound, which getZFilter reports as CURR_FLOOR or
     * NEXT_FLOOR.
     */
    private UnitDouble d_zminFilter;
    private UnitDouble d_zmaxFilter;

    @SkipDep
	private GeomComposite<ICompElement> d_workingNavGroup;

    /**
     * Weak link whose dependents stream yields just the working group; the value resolver casts
     * the stored value back to a group.
     */
    private static final DepCallback<MerlinData, Floor, GeomComposite<ICompElement>, GeomComposite<ICompElement>> WORKING_GROUP_CALLBACK = 
    Dependencies.newDependencyGeneric(WORKING_GROUP, DLink.WEAK, GeomComposite.class, (GeomComposite)null, 
    (domain, floor, workingGeomGroup) -> Stream.of(workingGeomGroup)
    , null	    
    , (domain, floor, g, fieldname, val) -> {
		// A null value stays null rather than failing the cast.
		if (val == null) return null;
		return (GeomComposite<ICompElement>) val;
	    });

    /**
     * Creates an unnamed floor; its name is then generated from the working Z.
     * @param workingZ
     */
    public Floor(UnitDouble workingZ) {
    	this(null,workingZ);
    }
    
	public Floor(String name, UnitDouble workingZ) {
		super(name);
		this.d_defWorkingZ = workingZ;
		// The floor starts as its own working group, the same value setWorkingGeomGroup uses in
		// place of null.
		this.d_workingNavGroup = this;
	}
	
    // Reflection callbacks **************************************************
    private void readObject(ObjectInputStream in) throws IOException,
	    ClassNotFoundException {
	// Topology records follow the default fields and are read only from MerlinOIS streams, in the
	// same member order writeObject used.
	in.defaultReadObject();
	if (in instanceof MerlinOIS) {
	    // For files in the VER_0009 to VER_0012 range, topology is read for the working group's
	    // deep members; otherwise, from VER_0012 on, it is read for this floor's own deep members.
	    if (MerlinOIS.isBetween(in, MerlinIO$Version.VER_0009, MerlinIO$Version.VER_0012)) {
		for (IEgressObj obj : d_workingNavGroup
			.getDeepMembers(IEgressObj.class))
		    obj.readTopology(in);
	    } else if (MerlinOIS.isSameOrLater(in, MerlinIO$Version.VER_0012)) {
		for (IEgressObj obj : getDeepMembers(IEgressObj.class))
		    obj.readTopology(in);
	    }
	}
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
	out.defaultWriteObject();
	// One record per deep IEgressObj member, so readObject must walk the same members in the same
	// order.
	for (IEgressObj obj : getDeepMembers(IEgressObj.class))
	    obj.writeTopology(out);
    }

    @Override
    public String getName() {
		String name = super.getName();
		// An unnamed floor gets a generated name from its working Z, converted to the domain's
		// length unit, or to metres when the floor has no domain.
		if (name==null) {
			MerlinData data = (MerlinData)getDomain();
			Unit lengthUnit = data!=null ? data.getUnitSystem().getLength() : SI.METER;
			name = String.format(Intl.intl("Floor %s"), Global.format(d_defWorkingZ.convert(lengthUnit)));
		}
        return name;
    }
    
    /**
     * Returns the stored name, which may be null, without the generated fallback that getName
     * applies.
     */
    public String getBaseName() {
    	return super.getName();
    }

    @Override
    public boolean cyclicEquals(Object obj,
	    HashSet<UnorderedPair<Object, Object>> cyclePairs) {
	if (obj == this)
	    return true;
	if (obj == null || !obj.getClass().equals(getClass()))
	    return false;
	Floor other = (Floor) obj;
	// Only the set name, working Z and the two filters are compared; members and the working group
	// are not.
	return Objects.equals(getSetName(), other.getSetName())
		&& Objects.equals(d_defWorkingZ, other.d_defWorkingZ)
		&& Objects.equals(d_zminFilter, other.d_zminFilter)
		&& Objects.equals(d_zmaxFilter, other.d_zmaxFilter);

    }

    public void setWorkingGeomGroup(GeomComposite<ICompElement> group) {
	// Null means the floor itself, so the field never holds null after this call.
	if (group == null)
	    group = this;

	if (d_workingNavGroup == group)
	    return;
	// Updates are paused so that the events to the old group, this floor and the new group are
	// delivered together on resume.
	pauseUpdates();
	if (d_workingNavGroup != null)
	    d_workingNavGroup.changedEvt(WORKING_GROUP);
	
	d_workingNavGroup = group;
	
	changedEvt(WORKING_GROUP);
	if (d_workingNavGroup != null)
	    d_workingNavGroup.changedEvt(WORKING_GROUP);
	resumeUpdates();
    }

    public GeomComposite<ICompElement> getWorkingGeomGroup() {
	return d_workingNavGroup;
    }

    public UnitDouble getWorkingZ() {
	return d_defWorkingZ;
    }

    public void setWorkingZ(UnitDouble workingZ) {
	this.d_defWorkingZ = workingZ;

	// Clipping regions depend on floor elevations, so the cache must be dropped.
	invalidateClippingRegion();
	changedEvt();
    }

    public UnitDouble[] getZFilter() {
	UnitDouble minFilter = (d_zminFilter == null ? CURR_FLOOR : d_zminFilter);
	UnitDouble maxFilter = (d_zmaxFilter == null ? NEXT_FLOOR : d_zmaxFilter);
	return new UnitDouble[] { minFilter, maxFilter };
    }

    public void setZFilter(UnitDouble minFilter, UnitDouble maxFilter) {
	// Passing the sentinel back stores null, so a getZFilter/setZFilter round trip keeps the
	// default bounds.
	d_zminFilter = (minFilter == CURR_FLOOR ? null : minFilter);
	d_zmaxFilter = (maxFilter == NEXT_FLOOR ? null : maxFilter);

	invalidateClippingRegion();
	changedEvt();
    }

    private void invalidateClippingRegion() {
	// Does nothing when the floor is not attached to a domain.
	if (getDomain() != null)
	    ((MerlinData) getDomain()).floors.invalidateClippingRegions();
    }

    // IRestorable ***********************************************************
    @Override
    public void restoreFrom(Object obj) {
	pauseUpdates();
	super.restoreFrom(obj);
	Floor other = (Floor) obj;
	// If the source floor was its own working group, this floor becomes its own, so it does not
	// point at the other floor.
	setWorkingGeomGroup(other.getWorkingGeomGroup() == other ? this : other.getWorkingGeomGroup());
	setWorkingZ(other.d_defWorkingZ);
	// Going through getZFilter and setZFilter turns the sentinels back into null fields.
	UnitDouble[] zFilter = other.getZFilter();
	setZFilter(zFilter[0], zFilter[1]);
	resumeUpdates();
    }

    @Override
    public PropertyDefs<Floor> getAllLocalProperties() {
	return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
	// When MerlinUtil.test(flags, 1) holds, only this class's property set is returned.
	if (MerlinUtil.test(flags, 1))
	    return PROP_TYPES.props();
	return super.getPropTypes(flags);
    }

    @Override
    public Object getProperty(Object type) {
	// Property types are matched by identity against the static constants; unknown types fall
	// through to the superclass.
	if (type == WORKING_Z)
	    return getWorkingZ();
	if (type == ZMIN_FILTER)
	    return getZFilter()[0];
	if (type == ZMAX_FILTER)
	    return getZFilter()[1];
	if (type == WORKING_GROUP)
	    return getWorkingGeomGroup();
	return super.getProperty(type);
    }

    @Override
    public <DataT extends Object> void setProperty(Object type, DataT value) {
	if (type == WORKING_Z) {
	    setWorkingZ((UnitDouble) value);
	    return;
	}
	if (type == ZMIN_FILTER) {
	    // Each filter property replaces one bound and re-reads the other through getZFilter, so an
	    // unset bound stays a sentinel and is stored again as null.
	    setZFilter((UnitDouble) value, getZFilter()[1]);
	    return;
	}
	if (type == ZMAX_FILTER) {
	    setZFilter(getZFilter()[0], (UnitDouble) value);
	    return;
	}
	if (type == WORKING_GROUP) {
	    setWorkingGeomGroup((GeomComposite<ICompElement>) value);
	    return;
	}
	super.<DataT> setProperty(type, value);
    }

    /**
     * Moves any floors nested within this floor to the given floors node.
     */
    public void repairBrokenFloors(FloorComposite newFloorsNode) {
		// Iterates a copy because the loop removes floors from this tree; a nested floor with no
		// parent found aborts with a RuntimeException.
		for (Floor nested : new ArrayDeque<Floor>(getDeepMembers(Floor.class))) {
		    System.out
			.println("Moving floor to Floors node: " + nested.toString()); //$NON-NLS-1$
		    Composite floorParent = Composite.findParent(this, nested);
		    if (floorParent == null)
		    	throw new RuntimeException("Unable to repair floor grouping error.");
		    floorParent.remove(nested);
		    newFloorsNode.add(nested);
		}
    }

    // Java Object ***********************************************************
    @Override
    public String toString() {
	return String.format("Floor[name=\"%s\", z=%s]", getName(), //$NON-NLS-1$
		d_defWorkingZ.toString());
    }

    // IDirectDependent ******************************************************
	public void takeDepSnapshot(DepList<MerlinData> dep) {
		// A floor that is its own working group registers no dependency.
		if (d_workingNavGroup != this)
		dep.add(this, d_workingNavGroup, WORKING_GROUP_CALLBACK);
	}
}
