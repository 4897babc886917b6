package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * At least one floor is always present: construction, reset and removing the last floor each add a
 * default floor at zero.
 */
public class FloorComposite extends Composite<Floor> {
    static final long serialVersionUID = 1L;

    public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";
	
    @SkipDep
    private Floor d_activeFloor;

    @SkipDep
    private transient Map<Floor, ConvexHull> d_clippingRegions;

    private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[] { Floor.class });

    // Constructor ***********************************************************
    public FloorComposite() {
	super(Intl.intl("Floors"));
	addDefFloor();
    }

    // IRestorable ***********************************************************
    @Override
    public void restoreFrom(Object obj) {
	pauseUpdates();
	super.restoreFrom(obj);
	FloorComposite other = (FloorComposite) obj;
	setActive(other.d_activeFloor);
	resumeUpdates();
    }

    // Composite *************************************************************
    @Override
    public Predicate<ICompElement> getFilter() {
	return s_filter;
    }

    /**
     * We do not support groups of floors.
     */
    @Override
    public FloorComposite newGroup(String displayName) {
    	// Floors cannot be grouped; callers get null.
    	return null;
    }

    @Override
    public void add(ICompElement element) {
	pauseUpdates();
	super.add(element);
	invalidateClippingRegions();
	resumeUpdates();
    }

    @Override
    public boolean remove(ICompElement element) {
	pauseUpdates();
	boolean result = super.remove(element);
	if (result) {
	    // Removing the last floor adds a default one; removing the active floor activates the
	    // first remaining member.
	    if (getMembers().isEmpty())
		addDefFloor();
	    else if (d_activeFloor == element)
		setActive((Floor) getMembers().iterator().next());
	    invalidateClippingRegions();
	}
	resumeUpdates();
	return result;
    }

    // Local *****************************************************************
    public Floor getActive() {
	return d_activeFloor;
    }

    public void setActive(Floor active) {
	// Identity check. The old active floor, the new one and this composite each receive
	// ACTIVE_FLOOR_CHANGED.
	if (active == d_activeFloor)
	    return;
	pauseUpdates();
	if (d_activeFloor != null)
	    d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
	d_activeFloor = active;
	if (d_activeFloor != null)
	    d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
	changedEvt(ACTIVE_FLOOR_CHANGED);
	resumeUpdates();
    }

    /**
     * Test for floor existence.
     * 
     * @return null if no floor exists at the location.
     */
    public Floor getFloor(UnitDouble query) {
	// Returns the first member whose working Z is within 1e-06 of the query.
	for (Floor f : getMembers(Floor.class))
	    if (f.getWorkingZ().epsilonEquals(query, 1e-06))
		return f;
	return null;
    }

    /**
     * Get the child floors between which the passed elevation exists.<br>
     * The following may be returned depending on the input value
     * <ol>
     * <li>two defined floors</li>
     * <li>a defined floor and null (sentinel value)</li>
     * <li>null (sentinel value) and a defined floor</li>
     * </ol>
     * <em>null will never be returned for the floor array</em>
     * 
     * @param query
     * @return an {@code Floor[]} of length 2.
     */
    public Floor[] getSurroundingFloors(UnitDouble query) {
	return getSurroundingFloors(query, 1e-06);
    }

    /**
     * Get the child floors between which the passed elevation exists.<br>
     * The following may be returned depending on the input value
     * <ol>
     * <li>two defined floors</li>
     * <li>a defined floor and null (sentinel value)</li>
     * <li>null (sentinel value) and a defined floor</li>
     * </ol>
     * <em>null will never be returned for the floor array</em>
     * 
     * @param query
     * @param tol
     *                the z value tolerance for the floor
     * @return an {@code Floor[]} of length 2.
     */
    public Floor[] getSurroundingFloors(UnitDouble query, final double tol) {
	// The members are sorted into ascending working Z order, as the binary search requires.
	List<Floor> floors = new ArrayList<Floor>(getMembers(Floor.class));
	assert !floors.isEmpty();
	floors.sort(Comparator.comparing(Floor::getWorkingZ));

	// Example with floors at 0, 3 and 6 m. Query 4 gives -3, adjusted to 1, returning the 3 and 6
	// m floors. Query -1 gives -1, adjusted to -1, returning null and the 0 m floor. Query 7 gives
	// -4, adjusted to 2, returning the 6 m floor and null. A query within tol of a floor returns
	// that floor and the one above it.
	int intersectingFloor = Collections.binarySearch(floors, query, new Comparator<Object>() {
	    public int compare(Object o1, Object o2) {
		Floor floor = (Floor) o1;
		UnitDouble q = (UnitDouble) o2;
		return theUtil.compare(floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT),
			q.getValue(Geometry.LENGTH_UNIT), tol);
	    }
	});

	// Not found: take the floor just below the insertion point
	if (intersectingFloor < 0)
	    intersectingFloor = -intersectingFloor - 2;

	// An intersecting floor was not found and there is no floor lower
	// than the passed query.
	if (intersectingFloor < 0)
	    return new Floor[] { null, floors.get(0) };
	// There is no floor higher than the passed query
	if (intersectingFloor == floors.size() - 1)
	    return new Floor[] { floors.get(intersectingFloor), null };
	return new Floor[] { floors.get(intersectingFloor), floors.get(intersectingFloor + 1) };
    }

    public void loadFrom(FloorComposite from) {
	pauseUpdates();
	// Nested floors are first moved up into from, so every floor is a direct member before being
	// copied. The list is copied because the repair adds to from.
	Collection<? extends Floor> floors = new ArrayList<Floor>(from.getMembers(Floor.class));
	for (Floor floor : floors)
	    floor.repairBrokenFloors(from);
	super.clear();
	addAll(from.getMembers());
	// The active floor is taken from the source only after its members have been added.
	setActive(from.d_activeFloor);
	setResultsId(from.getResultsId());
	resumeUpdates();
    }

    @Override
    public void loadFrom(Composite<Floor> from) {
	assert from instanceof FloorComposite;
	loadFrom((FloorComposite) from);
    }

    @Override
    public void reset() {
	pauseUpdates();
	super.reset();
	addDefFloor();
	resumeUpdates();
    }

    /**
     * Adds a floor at elevation zero, making it active if it is the only floor.
     */
    private void addDefFloor() {
    	Floor floor = new Floor(new UnitDouble(0.0, SI.METER));
    	pauseUpdates();
    	add(floor);
    	// The default floor becomes active only when it is the sole floor.
    	if (getMembers().size() == 1)
    	    setActive(floor);
    	resumeUpdates();
    }
    
    
    // Clipping regions are viewable regions of the 3D scene. Clipping
    // regions go from one floor node to the next. Since floors are
    // the only repository on z values, they also serve as the
    // clipping region planes.

    /**
     * Builds the clipping region of each floor unless they are already cached.
     */
    private void generateClippingRegions() {
	// Null means invalid. The map is transient, so it is also rebuilt after deserialization.
	if (d_clippingRegions != null)
	    return;
	d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();
	Collection<Floor> allFloors = getMembers(Floor.class);

	// Sorted floor elevations, needed only when a floor uses a default filter
	Unit lengthUnit = Geometry.LENGTH_UNIT;
	UnitDouble[] floorZs = null;
	// The sorted elevations are built once, and only if some floor uses a default filter.
	for (Floor floor : allFloors) {
	    UnitDouble[] zFilter = floor.getZFilter();
	    if (zFilter[0] != Floor.CURR_FLOOR && zFilter[1] != Floor.NEXT_FLOOR)
		continue;
	    Collection<Floor> floors = getMembers(Floor.class);
	    floorZs = new UnitDouble[floors.size()];
	    int i = 0;
	    for (Floor f : floors)
		floorZs[i++] = f.getWorkingZ();
	    Arrays.sort(floorZs);
	    break;
	}

	// Generate the clipping regions
	double fudge = 0.0001;
	for (Floor floor : allFloors) {
	    UnitDouble[] zFilter = floor.getZFilter();
	    UnitDouble minFilter = zFilter[0];
	    UnitDouble maxFilter = zFilter[1];

	    // Resolve default filters to the surrounding floor elevations
	    if (minFilter == Floor.CURR_FLOOR || maxFilter == Floor.NEXT_FLOOR) {
		assert floorZs != null;
		// Locates this floor's own elevation; with duplicate elevations any matching index may be
		// returned.
		int index = Arrays.binarySearch(floorZs, floor.getWorkingZ());
		assert index >= 0 && index < floorZs.length;
		// The lowest floor keeps CURR_FLOOR and gets no lower plane, and the highest keeps
		// NEXT_FLOOR and gets no upper plane, so both regions are open-ended. Otherwise the lower
		// bound is the floor's own Z and the upper bound is the next floor's Z.
		if (minFilter == Floor.CURR_FLOOR) {
		    if (index > 0)
			minFilter = floorZs[index];
		}
		if (maxFilter == Floor.NEXT_FLOOR) {
		    if (index < floorZs.length - 1)
			maxFilter = floorZs[index + 1];
		}
	    }

	    // Create Clipping regions
	    ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);
	    // The lower plane faces down and the upper plane faces up. Fudge (0.0001 in
	    // Geometry.LENGTH_UNIT) offsets each plane from its elevation. A floor with neither bound
	    // gets a region with no planes.
	    if (minFilter != Floor.CURR_FLOOR)
		planes.add(new Plane3d(0.0, 0.0, -1.0, minFilter.getValue(lengthUnit) - fudge));
	    if (maxFilter != Floor.NEXT_FLOOR)
		planes.add(new Plane3d(0.0, 0.0, 1.0, -maxFilter.getValue(lengthUnit) + fudge));
	    ConvexHull region = new ConvexHull(planes);
	    d_clippingRegions.put(floor, region);
	}
    }

    /**
     * Get floor keyed clipping regions. The regions are rebuilt if they
     * have been invalidated.
     * 
     * @return a Constraining set of regions.
     */
    public ConvexHull[] getClippingRegions(Floor... floors) {
	// Only floors in this composite have regions; any other floor trips the assert, or yields null
	// when assertions are off.
	generateClippingRegions();
	ConvexHull[] regions = new ConvexHull[floors.length];
	for (int i = 0; i < floors.length; i++) {
	    Floor floor = floors[i];
	    ConvexHull cr = d_clippingRegions.get(floor);
	    assert cr != null;
	    regions[i] = cr;
	}
	return regions;
    }

    public ConvexHull getClippingRegion(Floor floor) {
	generateClippingRegions();
	ConvexHull cr = d_clippingRegions.get(floor);
	assert cr != null;
	return cr;
    }

    /**
     * Called on add and remove here and by Floor's setters, so the next query rebuilds the
     * regions.
     */
    protected void invalidateClippingRegions() {
	d_clippingRegions = null;
    }
}
