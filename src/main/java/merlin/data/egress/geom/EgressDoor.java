/*
 * Models a door that links up to two occupiable egress regions, storing its shape in world
 * coordinates as two attached edges plus a boundary that is either a 2-point segment (thin door)
 * or a 4-point quad (thick door). updateTopo re-derives the door from the surrounding rooms: the
 * instance findDoor runs a corridor-style search, then a side-by-side pairing of edge locations,
 * then point-pair searches. imprintGeometry copies the winner's geometry and rooms onto this door,
 * and conflicts with other components are recomputed afterwards. Open/closed state and travel
 * direction live in one variant whose initial value supplies the direction vector. The same
 * geometry also feeds A* path points, shared edges, display geometry and Inferno export, and
 * properties are routed through setProperty/getProperty.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;
import merlin.geom.StrutUtil.StrutParam;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.util.MerlinDepSnapshot;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadConsumer;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;
import merlin.geom.IMerlinDispProps$EgressType;
import merlin.io.MerlinIO$Version;

public class EgressDoor extends AEgressComp implements Serializable, IEgressConnector, ISurrogate {

    static final long serialVersionUID = 1L;

    /**
     * Largest angle allowed between a door's edge and another edge, or between an edge and the
     * horizontal plane. findDoor converts it to radians before any search uses it.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(45, NonSI.DEGREE_ANGLE);

    /**
     * Default width is 32 inches. Reads and writes go through getUDWidth/setWidth in metres, so
     * the stored value is derived from the boundary rather than kept in a field.
     */
    public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("EgressDoor.WIDTH", new UnitDouble(32, NonSI.INCH), Intl.intl("Door Width"), "", 6).attrMarkScenarioSupported().attrToProp();

    /**
     * Extends the parent component's property definitions with the door-specific ones. setProperty
     * and getProperty dispatch on these same keys by identity.
     */
    public static final PropertyDefs<EgressDoor> PROP_TYPES = new PropertyDefs<>(EgressDoor.class, AEgressComp.PROP_TYPES, WIDTH, WAIT_TIME, FLOWRATE, STATE, OCC_TAGS, CUSTOM_OCC_TAGS);
    static {
        // Width and the enabled flag are marked as wrapper properties, and custom occupant tags
        // get a dependency callback so tag changes propagate.
        PROP_TYPES.markWrapperProps(WIDTH, MerlinData.ENABLED);
        PROP_TYPES.registerDependency(CUSTOM_OCC_TAGS, TagsUtil.getTagCallback(CUSTOM_OCC_TAGS));
    }

    /**
     * Door-level exit flag. setForceAsExit collapses a two-room door onto its first side, and
     * findDoor(…, edge, …) skips the search for a second room when it is set.
     */
    private boolean d_forceAsExit;
    /**
     * Edge of the first room that the door sits on. setWidth pairs it with boundary[0..1] when it
     * recentres the door.
     */
    LineSeg3D d_attachedEdge1;
    /**
     * Edge of the second room. For a thin door or a forced exit it may be the very same object as
     * d_attachedEdge1.
     */
    LineSeg3D d_attachedEdge2;

    /**
     * For thick doors, boundary[0] and boundary[1] form the side facing d_comp1 and boundary[2]
     * and boundary[3] the side facing d_comp2; getSharedEdges and astarGetSharedPt rely on this
     * order.
     */
    Point3d[] d_boundary;//for a thin door, it is just a linesegment (kept in world coordinates)
    //for other doors, this is a 4 vertex rectangle
    @Deprecated private Vector2d d_dirVec;//null if the door is always open
    /**
     * Skipped by dependency tracking. It is cleared by disconnectFrom and by clone, and it is
     * replaced whenever imprintGeometry runs.
     */
    @SkipDep IEgressOccupiable d_comp1;//can be null
    @SkipDep IEgressOccupiable d_comp2;//can be null
    /**
     * Its initial value supplies getDirectionVec and getDirection, and a null openDir means
     * traffic may pass either way. It is non-null after every constructor and after readObject.
     */
    private IVariant<EgressConnectorState> d_state;//door direction and/or open state
    private IEgressFlowrate d_flowrate;
    /**
     * Setters replace this set rather than mutating it, so the shared empty default is never
     * modified.
     */
    private Set<String> d_occTags = Collections.emptySet();
    private Set<Tag> d_customOccTags = Collections.emptySet();
    private IDistributedVal<UnitDouble> d_waitTime;

    /**
     * Pairs of conflicting components and the kind of conflict. Not serialized: constructors,
     * clone and readObject reset it to the empty list, and updateTopo replaces it with freshly
     * computed conflicts.
     */
    @SkipDep private transient Collection<Pair<IEgressComp, IEgressComp.ConflictType>> d_conflicts;

    /**
     * Builds a door from ready-made geometry. State starts as open in all directions, wait time
     * starts as a constant zero seconds, and flowrate stays null until set.
     */
    public EgressDoor(final String name, final boolean forceAsExit, final IEgressOccupiable comp1, final IEgressOccupiable comp2, final LineSeg3D attachedEdge1, final LineSeg3D attachedEdge2, final Point3d[] boundary) {
        super(name);
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_attachedEdge1 = attachedEdge1;
        d_attachedEdge2 = attachedEdge2;
        d_forceAsExit = forceAsExit;
        d_boundary = boundary;
        d_conflicts = Collections.EMPTY_LIST;
        d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        d_waitTime = new ConstantCurve<>(new UnitDouble(0, SI.SECOND));
    }

    /**
     * Builds a door from a DoorGeom. d_state must exist before setGeom runs, because setGeom calls
     * setDirectionVec, which reads the current state; passing false keeps construction from
     * marking the topology dirty.
     */
    public EgressDoor(final String name, final boolean forceAsExit, final IEgressOccupiable comp1, final IEgressOccupiable comp2, final EgressDoor$DoorGeom geom) {
        super(name);
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_conflicts = Collections.EMPTY_LIST;
        d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        d_waitTime = new ConstantCurve<>(new UnitDouble(0, SI.SECOND));
        d_forceAsExit = forceAsExit;
        setGeom(geom, false);
    }

    @Override
    public void restoreFrom(final Object obj) {
        // Updates are paused so the field copies and the geometry change reach listeners as one
        // batch.
        pauseUpdates();

        super.restoreFrom(obj);
        // Takes the non-geometric settings from the source door. The connected rooms are not
        // copied; they keep their current values, because setGeom ignores the rooms inside the
        // geometry.
        final EgressDoor doorObj = (EgressDoor) obj;
        d_forceAsExit = doorObj.d_forceAsExit;
        d_state = doorObj.d_state;
        d_flowrate = doorObj.d_flowrate;
        d_waitTime = doorObj.d_waitTime;
        d_occTags = doorObj.d_occTags;
        d_customOccTags = doorObj.d_customOccTags;
        changedEvt();

        // Geometry is applied last with canDirtyTopo true, so connections are re-derived for the
        // new shape.
        setGeom(doorObj.getDoorGeom(), true);

        resumeUpdates();
    }

    /**
     * Converts a symbolic direction into a 2D vector for this door's current geometry and returns
     * null for ALL. A thick door is reduced to its centre line from mid(b0,b3) to mid(b1,b2); e.g.
     * corners (0,0),(1,0),(1,1),(0,1) give a line from (0,0.5) to (1,0.5), which dir.adjustForDoor
     * then turns into a vector.
     */
    public Vector2d adjustForDoor(final EgressDoorDir dir) {
        Vector2d dirVec = null;
        if (dir != EgressDoorDir.ALL) {
            final Point3d[] boundary = getDoorGeom().getBoundary();
            final LineSeg lineseg = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1]) : new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));//world
            dirVec = dir.adjustForDoor(lineseg);
        }
        return dirVec;
    }

    public void setDirection(final EgressDoorDir dir) {
        setDirectionVec(adjustForDoor(dir));
    }

    /**
     * Does nothing when the vector is unchanged. Otherwise only the variant's initial value is
     * replaced, and a null vector is stored as an open state with no direction, so time-based
     * entries already in the variant survive.
     */
    public void setDirectionVec(final Vector2d dirVec) {
        if (Objects.equals(dirVec, getDirectionVec())) {
            return;
        }
        d_state = VariantUtil.setInitialValue(d_state, new EgressConnectorState(/*open*/dirVec == null, false, dirVec));
        changedEvt(TRAVEL_DIR);
    }

    public EgressDoorDir getDirection() {
        return VariantUtil.getInitialValue(d_state).toDoorDir();
    }

    public Vector2d getDirectionVec() {
        return VariantUtil.getInitialValue(d_state).openDir;
    }

    /**
     * Centroid of the boundary points. A thin door (0,0)-(2,0) gives (1,0), and a unit-square
     * thick door gives (0.5,0.5).
     */
    @Override public Point3d astarGetTestPoint() {
        final Point3d[] boundary = getDoorGeom().getBoundary();//world
        final Point3d pt = new Point3d();
        for (final Point3d point : boundary) {
            pt.add(point);
        }
        pt.scale(1.0 / boundary.length);

        return pt;
    }

    /**
     * srcPoint is not used. Objects other than the two connected rooms get the centroid, and the
     * connected rooms get the midpoint of the side facing them.
     */
    @Override public Point3d astarProject(final IEgressObj obj, final Point3d srcPoint) {
        if (d_comp1 != obj && d_comp2 != obj) {
            return astarGetTestPoint();
        }

        return astarGetSharedPt(obj);
    }

    /**
     * For a thin door both rooms share the single segment's midpoint. For a thick door the side
     * chosen for d_comp1 is [0],[1], and every other object gets the midpoint of [2],[3].
     */
    @Override public Point3d astarGetSharedPt(final IEgressObj inobj) {
        final Point3d[] boundary = getDoorGeom().getBoundary();//world
        if (boundary.length == 2 || inobj == d_comp1) {
            return Util3D.getMidPoint(boundary[0], boundary[1]);
        }
        else {
            return Util3D.getMidPoint(boundary[2], boundary[3]);
        }
    }

    public IEgressOccupiable getRoom1() {
        return d_comp1;
    }

    public IEgressOccupiable getRoom2() {
        return d_comp2;
    }

    public LineSeg3D getEdge1() {
        return d_attachedEdge1;
    }

    public LineSeg3D getEdge2() {
        return d_attachedEdge2;
    }

    /**
     * Returns the stored array itself, so a caller that changes its points changes this door's
     * shape.
     */
    public Point3d[] getBoundary() {
        return d_boundary;
    }

    @Override public IEgressFlowrate getFlowrate() {
        return d_flowrate;
    }

    /**
     * Fires a FLOWRATE change even if the same value is set again.
     */
    @Override public void setFlowrate(final IEgressFlowrate flowrate) {
        d_flowrate = flowrate;
        changedEvt(FLOWRATE);
    }

    @Override public void writeTopology(final ObjectOutputStream oos) throws IOException {
    }

    @Override public void readTopology(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
    }

    /**
     * Makes both sides share one edge object, so later edits through either field affect the
     * other.
     */
    public void makeGeomValid() {
        d_attachedEdge2 = d_attachedEdge1;
    }

    /**
     * A thin door gives its one segment to either connected room. For a thick door each room gets
     * the side it faces, and a room that is both d_comp1 and d_comp2 (an internal door) gets both
     * sides.
     */
    @Override public Collection<? extends IParametric3D> getSharedEdges(final IEgressOccupiable room) {
        if (room == d_comp1 || room == d_comp2) {
            final Point3d[] boundary = getDoorGeom().getBoundary();//world
            if (boundary.length == 2) {
                return Arrays.asList(new LineSeg3D(boundary[0], boundary[1]));
            }
            else {
                final List<LineSeg3D> ret = new ArrayList<>(2);
                if (room == d_comp1) {
                    ret.add(new LineSeg3D(boundary[0], boundary[1]));
                }
                if (room == d_comp2) {
                    ret.add(new LineSeg3D(boundary[2], boundary[3]));
                }
                return ret;
            }
        }
        else {
            return Collections.EMPTY_LIST;
        }
    }

    @Override public void connectTo(final IEgressObj obj) {
        //nothing to do
    }

    /**
     * Any conflict with obj is dropped first. When removeConflict asks for a recompute, only
     * non-room conflicts are recalculated (calcRooms false); a CONNECTION event fires only if
     * something was actually removed.
     */
    @Override public void disconnectFrom(final IEgressObj obj) {
        pauseUpdates();

        final EgressGeomUtil.ConflictRemovalStatus removalreason = EgressGeomUtil.removeConflict(d_conflicts, obj);
        if (removalreason.recompute) {
            d_conflicts.addAll(computeConflicts(false, true));
        }
        if (removalreason.removed) {
            changedEvt(MerlinData.CONNECTION);
        }

        // Only occupiable objects can be door rooms. Both sides are cleared when the same room
        // occupies both.
        if (obj instanceof IEgressOccupiable) {
            final IEgressOccupiable room = (IEgressOccupiable) obj;
            if (room == d_comp1) {
                d_comp1 = null;
            }
            if (room == d_comp2) {
                d_comp2 = null;
            }
            changedEvt();
        }

        resumeUpdates();
    }

    /**
     * Hashes only flowrate and state, both of which surrogateEqualsHelper also compares, so doors
     * equal by that test also get equal hashes here.
     */
    private int surrogateHashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + theUtil.hashCode(d_flowrate);
        result = prime * result + theUtil.hashCode(d_state);
        return result;
    }

    @Override public boolean surrogateEquals(final Object o) {
        return surrogateEqualsHelper(o);
    }

    /**
     * On top of the parent's test this compares boundary points element by element, flowrate,
     * state and both tag sets. Attached edges, rooms, wait time and the exit flag are not compared
     * at this level.
     */
    @Override protected boolean surrogateEqualsHelper(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EgressDoor)) {
            return false;
        }
        final EgressDoor r = (EgressDoor) o;
        return super.surrogateEqualsHelper(o) && Arrays.equals(d_boundary, r.d_boundary) && Objects.equals(d_flowrate, r.d_flowrate) && d_state.equals(r.d_state)
                        && theUtil.surrogateSetsEqual(d_occTags, r.d_occTags) && theUtil.surrogateSetsEqual(d_customOccTags, r.d_customOccTags);
    }

    /**
     * The attached edges are deep-copied, but the clone starts with no rooms and no conflicts
     * until its topology is updated.
     */
    @Override public Object clone() {
        final EgressDoor obj = (EgressDoor) super.clone();
        obj.d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.clone();
        obj.d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.clone();
        obj.d_comp2 = null;
        obj.d_comp1 = null;
        obj.d_conflicts = Collections.EMPTY_LIST;

        return obj;
    }

    /**
     * Copies geometry and connections from a freshly found door. The boundary array is shared with
     * that door rather than copied, so the source door must not be changed afterwards.
     */
    private void imprintGeometry(final EgressDoor door) {
        d_forceAsExit = door.d_forceAsExit;
        d_attachedEdge1 = (LineSeg3D) door.d_attachedEdge1.clone();
        d_attachedEdge2 = (LineSeg3D) door.d_attachedEdge2.clone();
        d_boundary = door.d_boundary;//NOT cloned!

        pauseUpdates();

        d_comp2 = d_comp1 = null;
        // A room is adopted only if hasOpenSpots accepts its class; in this class it always does.
        if (door.d_comp1 != null && hasOpenSpots(door.d_comp1.getClass())) {
            d_comp1 = door.d_comp1;
        }
        if (door.d_comp2 != null && hasOpenSpots(door.d_comp2.getClass())) {
            d_comp2 = door.d_comp2;
        }
        // Conflicts are copied into a new list so that later changes to this door's list do not
        // touch the source door.
        d_conflicts = door.d_conflicts.isEmpty() ? Collections.EMPTY_LIST : new ArrayList<>(door.d_conflicts);

        // updateTopo first copies this door's state onto the source door, so this assignment keeps
        // the user's state while its direction vectors match the new geometry.
        d_state = door.d_state;

        changedEvt();

        resumeUpdates();
    }

    /**
     * Each direction in the variant is turned into a connector state through adjustForDoor, so the
     * vectors depend on the geometry at the time of the call. Changing the geometry later does not
     * re-derive them.
     */
    public void setState(final IVariant<EgressDoorDir> state) {
        d_state = EgressConnectorState.getConnectorStateVariant(state, this::adjustForDoor);
        changedEvt(STATE);
    }

    public IVariant<EgressDoorDir> getState() {
        return EgressConnectorState.getDoorDirStateVariant(d_state);
    }

    /**
     * Stores connector states as given, with no direction conversion.
     */
    public void setRawState(final IVariant<EgressConnectorState> state) {
        d_state = state;
        changedEvt(STATE);
    }

    public IVariant<EgressConnectorState> getRawState() {
        return d_state;
    }

    @Override
    public Collection<Pair<IEgressComp, ConflictType>> getConflicts() {
        return d_conflicts;
    }

    /**
     * Returns an empty list when the door has no domain or no boundary. A thin door is tested as
     * one segment. For a thick door each side is tested separately: the d_comp1 side ignores
     * d_comp2 and the d_comp2 side ignores d_comp1, so the room across the door is not reported
     * against the wrong side.
     */
    protected Collection<Pair<IEgressComp, ConflictType>> computeConflicts(final boolean calcRooms, final boolean calcOthers) {
        //WORLD COORDINATES
        final MerlinData data = (MerlinData) getDomain();
        if (data == null) {
            return Collections.EMPTY_LIST;
        }

        final Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary == null) {
            return Collections.EMPTY_LIST;
        }
        if (boundary.length == 2) {
            return EgressGeomUtil.computeConflicts(data, Filters.reject(this), calcRooms, calcOthers, 2, new LineSeg(boundary[0], boundary[1]));
        }
        else {
            final LineSeg[] lineSegs = new LineSeg[] { new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3]) };
            final Predicate[] tests = new Predicate[] { Filters.reject(this, d_comp2), Filters.reject(this, d_comp1) };
            final List<Pair<IEgressComp, IEgressComp.ConflictType>> ret = new ArrayList<>(2);
            for (int ii = 0; ii < 2; ii++) {
                ret.addAll(EgressGeomUtil.computeConflicts(data, tests[ii], calcRooms, calcOthers, 1, lineSegs[ii]));
            }

            return ret;
        }
    }

    /**
     * Signals that connections must be recomputed, for example after the boundary moves.
     */
    private void markTopoDirty() {
        changedEvt(MerlinData.TOPOLOGY);
    }

    static LineSeg3D toLineSeg3D(final LineSeg line) {
        return new LineSeg3D(line.p1, line.p2);
    }

    /**
     * Orders pairs of door locations by how well they fit the current corners: the first
     * location's point is measured to boundary[1] and the second's to boundary[2], and the squared
     * distances are summed, so the closest fit sorts first.
     */
    private Comparator<Pair<EgressDoor$DoorLoc, EgressDoor$DoorLoc>> getDoorLocComparator(final Point3d[] boundary) {
        return new Comparator<Pair<EgressDoor$DoorLoc, EgressDoor$DoorLoc>>() {

            @Override
            public int compare(final Pair<EgressDoor$DoorLoc, EgressDoor$DoorLoc> v1, final Pair<EgressDoor$DoorLoc, EgressDoor$DoorLoc> v2) {
                //pairs closest to boundary[1] and boundary[2] come first
                final double dist1 = v1.v1.edge.evaluate(v1.v1.edget).distanceSquared(boundary[1]) + v1.v2.edge.evaluate(v1.v2.edget).distanceSquared(boundary[2]);
                final double dist2 = v2.v1.edge.evaluate(v2.v1.edget).distanceSquared(boundary[1]) + v2.v2.edge.evaluate(v2.v2.edget).distanceSquared(boundary[2]);

                return Double.compare(dist1, dist2);
            }
        };
    }

    /**
     * Searches for a door at the current boundary in stages and returns the first stage that
     * succeeds, or null. The stages are an exact corridor search, then (for thick doors only) a
     * looser corridor search plus edge-location pairing, then point-pair searches that ignore
     * internal doors.
     */
    private EgressDoor findDoor() {
        final Point3d[] bound = getBoundary();
        final double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        Point3d[] temp = bound;
        // A thin door's segment becomes the degenerate quad b0,b1,b1,b0, because the corridor
        // search needs four corners.
        if (bound.length == 2) {
            temp = new Point3d[] { bound[0], bound[1], bound[1], bound[0] };
        }
        // Enabled doors pass mask 1 to the locator and disabled ones pass 3.
        final int ovlpTestMask = isEnabled() ? 1 : 3;
        final EgressDoor$DoorSearchResult sr = findDoor((MerlinData)getDomain(), temp[0], temp[1], temp[2], temp[3], maxAngle, 1e-06, ovlpTestMask);
        if (sr != null) {
            return sr.toDoor(getName(), d_forceAsExit);
        }

        final double thickness = getWidth();
        final List<Point3d[]> pairs = new ArrayList<>();
        if (bound.length > 2) {
            final List<EgressDoor$DoorSearchResult> doors = new ArrayList<>();
            // Same corridor search with the tolerance widened from 1e-06 to 0.01. Its result only
            // competes with the paired results below rather than returning at once.
            EgressDoor$DoorSearchResult dsr = findDoor((MerlinData)getDomain(), temp[0], temp[1], temp[2], temp[3],
                                            maxAngle, 0.01, ovlpTestMask);
            if (dsr != null) {
                doors.add(dsr);
            }
            // Looks up door locations near the second and third corners, tries every pairing in
            // order of closeness to those corners, and records only the first pairing that
            // produces a boundary door.
            final QuadConsumer<Point3d, Point3d, Point3d, Point3d> doorAction = (bound0, bound1, bound2, bound3) -> {
                final Collection<EgressDoor$DoorLoc> lm = findDoorLocs((MerlinData)getDomain(), bound1, 1e-06, 1, maxAngle);

                final Collection<EgressDoor$DoorLoc> lm2 = findDoorLocs((MerlinData)getDomain(), bound2, 1e-06, 1, maxAngle);

                if (!lm.isEmpty() && !lm2.isEmpty()) {
                    final List<Pair<EgressDoor$DoorLoc, EgressDoor$DoorLoc>> dlm = new ArrayList<>();
                    for (final EgressDoor$DoorLoc dl : lm) {
                        for (final EgressDoor$DoorLoc dl2 : lm2) {
                            dlm.add(new Pair<>(dl, dl2));
                        }
                    }

                    Collections.sort(dlm, getDoorLocComparator(new Point3d[] { bound0, bound1, bound2, bound3 }));
                    for (final Pair<EgressDoor$DoorLoc, EgressDoor$DoorLoc> p : dlm) {
                        final EgressDoor$DoorLoc dl = p.v1;
                        final EgressDoor$DoorLoc dl2 = p.v2;
                        final LineSeg ls = dl.edge;
                        final double edget = dl.edget;
                        // Parameter along the first location's edge of the point nearest to the
                        // first corner.
                        final double endItemend = Inter3D.nearestTOnLineSeg(ls.p1, ls.p2, bound0);
                        final EgressDoor$DoorSearchResult dsr2 = findBoundaryDoor(dl.room, ls, edget, endItemend, dl2.room, dl2.edge, thickness, maxAngle);
                        if (dsr2 != null) {
                            doors.add(dsr2);
                            break;
                        }
                    }
                }
            };
            // The second call rotates the corners by two, so the search also starts from the
            // opposite side of the quad.
            doorAction.accept(bound[0], bound[1], bound[2], bound[3]);
            doorAction.accept(bound[2], bound[3], bound[0], bound[1]);

            if (!doors.isEmpty()) {
                // Among all candidates, the one ThickDoorBoundaryComparator ranks lowest against
                // the current boundary is used.
                return doors.stream().min(new EgressDoor$ThickDoorBoundaryComparator(bound)).get().toDoor(getName(), d_forceAsExit);
            }
            // Last resort: each side is searched point to point in reversed order (b1 to b0, b3 to
            // b2).
            pairs.add(new Point3d[] { bound[1], bound[0] });
            pairs.add(new Point3d[] { bound[3], bound[2] });
        }
        else {
            pairs.add(new Point3d[] { bound[1], bound[0] });
        }

        //try to find some door at the current location
        EgressDoor ret = null;
        // The first result that is not an internal door wins, and later pairs are not tried.
        for (final Point3d[] pair : pairs) {
            final EgressDoor$SearchResult res = findDoor((MerlinData)getDomain(), pair[0], pair[1], getName(), d_forceAsExit, maxAngle, 1e-06, 1);
            if (res != null && !res.internal) {
                ret = res.door;
                break;
            }
        }

        return ret;
    }

    /**
     * Always returns true. When no door is found, a room-less door with the current geometry is
     * imprinted instead, so the connections are cleared rather than left stale.
     */
    @Override
    public boolean updateTopo() {
        pauseUpdates();

        EgressDoor door = findDoor();
        if (door == null) {
            door = new EgressDoor(getName(), d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, d_boundary);
        }
        // Copies the state onto the found door first, so its direction vectors are converted
        // against the new geometry before imprintGeometry takes them over.
        door.setState(getState());
        imprintGeometry(door);
        // Conflicts are computed after imprinting because they depend on the new boundary and
        // rooms.
        d_conflicts = computeConflicts(true, true);

        resumeUpdates();

        return true;
    }

    @Override
    public boolean hasOpenSpots(final Class<? extends IEgressObj> objType) {
        return true;
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] { IEgressOccupiable.class, EgressDoor.class };
    }

    /**
     * The rooms come first, followed by every conflicting component.
     */
    @Override
    public Collection<? extends IEgressObj> getConnections() {
        final List<IEgressObj> ret = new ArrayList<>();
        if (d_comp1 != null) {
            ret.add(d_comp1);
        }
        if (d_comp2 != null) {
            ret.add(d_comp2);
        }
        for (final Pair<IEgressComp, IEgressComp.ConflictType> pair : d_conflicts) {
            ret.add(pair.v1);
        }
        return ret;
    }

    /**
     * Either slot may be null when that side has no room.
     */
    @Override
    public IEgressOccupiable[] getConnectedComps() {
        return new IEgressOccupiable[] { d_comp1, d_comp2 };
    }


    /**
     * True whenever at least one side has no room. A door whose two slots hold the same room is
     * not counted as an exit here.
     */
    @Override
    public boolean isExit() {
        return d_comp2 == null || d_comp1 == null;
    }

    public boolean isThin() {
        return getBoundary().length == 2;
    }

    /**
     * Does nothing when the flag is unchanged. When both sides have rooms, the second side is
     * collapsed onto the first edge and room before the topology is marked dirty.
     */
    public void setForceAsExit(final boolean val) {
        if (val == d_forceAsExit) {
            return;
        }

        d_forceAsExit = val;

        //force it to be an exit
        if (d_comp1 != null && d_comp2 != null) {
            d_attachedEdge2 = d_attachedEdge1;
            d_comp2 = d_comp1;
        }

        markTopoDirty();
        changedEvt();
    }

    @Override
    public void getConnectors(final Collection<? super IEgressConnector> e) {
        e.add(this);
    }

    /**
     * Wraps getWidth, whose value is in metres.
     */
    @Override
    public UnitDouble getUDWidth() {
        return new UnitDouble(getWidth(), SI.METER);
    }

    /**
     * A thin door's width is its length, and a thick door's is the longer of its two sides; e.g.
     * sides of 0.8 and 0.9 give 0.9. Only 2- or 4-point boundaries are expected.
     */
    public double getWidth() {
        if (d_boundary.length == 2) {
            return d_boundary[0].distance(d_boundary[1]);
        }
        else {
            assert d_boundary.length == 4;
            return Math.max(d_boundary[0].distance(d_boundary[1]), d_boundary[2].distance(d_boundary[3]));
        }
    }
    /**
     * Ignores widths that are unchanged, zero or negative. Otherwise both sides are recentred on
     * their current midpoints and the boundary is rebuilt with the requested width.
     */
    public void setWidth(final double width) {
        if (getWidth() == width || width <= 0.0) {
            return;
        }

        final BiFunction<LineSeg3D, Point3d[], double[]> func = (edge, boundary) -> {
            // Converts the width into a parameter span on the edge around the current midpoint.
            // With an edge length of 4, width 1 and midpoint t 0.5, the ratio is 0.25 and the
            // range is [0.375, 0.625]; the range is not clamped to the edge here.
            final double ratio = width / edge.length();
            final double t = Util3D.tOnLineSeg(edge.p1, edge.p2, Util3D.getMidPoint(boundary[0], boundary[1]));
            return new double[] {t - 0.5 * ratio, t + 0.5 * ratio};
        };

        double[] coords1 = null;
        coords1 = func.apply(d_attachedEdge1, new Point3d[] { d_boundary[0], d_boundary[1] });
        double[] coords2 = null;
        if (d_boundary.length == 2) {
            coords2 = func.apply(d_attachedEdge2, new Point3d[] { d_boundary[0], d_boundary[1] });
        }
        else {
            coords2 = func.apply(d_attachedEdge2, new Point3d[] { d_boundary[2], d_boundary[3] });
        }

        // If no valid boundary can be built, the door keeps its old shape and no event fires.
        final Point3d[] newBoundary = StrutUtil.calcStrutBoundaryFull(convert(d_attachedEdge1), convert(d_attachedEdge2), coords1[0], coords1[1], coords2[0], coords2[1]);
        if (newBoundary != null) {
            d_boundary = newBoundary;
            markTopoDirty();
            changedEvt(WIDTH);
        }
    }

    public void setWaitTime(final IDistributedVal<UnitDouble> waitTime) {
        d_waitTime = waitTime;
        changedEvt(WAIT_TIME);
    }

    @Override
    public IDistributedVal<UnitDouble> getWaitTime() {
        return d_waitTime;
    }

    /**
     * Field initializers do not run when a Serializable object is read, so the tag set is preset
     * here and overwritten only if the stream holds it.
     */
    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        d_occTags = Collections.emptySet();
        ois.defaultReadObject();
        //convert to state variable
        if (MerlinOIS.isPrior(ois, MerlinIO$Version.VER_0125) && d_state != null) {
            d_state = convertState((IVariant)d_state, d_dirVec);
            d_dirVec = null;
        }
        d_conflicts = Collections.EMPTY_LIST;

        // Fields missing from older streams get the same defaults as the constructors.
        if (d_state == null) {
            d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        }
        if (d_waitTime == null) {
            d_waitTime = new ConstantCurve<>(new UnitDouble(0, SI.SECOND));
        }
        if (d_customOccTags == null) {
            d_customOccTags = Collections.emptySet();
        }
    }
    /**
     * Maps a Boolean open/closed variant onto connector states. A null variant becomes constant
     * open in all directions, true becomes the direction state (or plain open when dirVec is
     * null), and false becomes closed. For example, an initial value of true with dirVec (1,0) and
     * a later entry of false gives (1,0), then closed.
     */
    public static IVariant<EgressConnectorState> convertState(final IVariant<Boolean> isOpenV, final Vector2d dirVec) {
        if (isOpenV == null) {
            return new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        }
        final BiFunction<Boolean, EgressConnectorState, EgressConnectorState> opFunc = (flag, state) -> {
            if (flag) {
                return state != null ? state : EgressConnectorState.CONNECTOR_OPEN;
            }
            else {
                return EgressConnectorState.CONNECTOR_CLOSED;
            }
        };
        // The converted directional state is built with its open flag false and only the direction
        // set.
        final EgressConnectorState s = dirVec != null ? new EgressConnectorState(/*open*/false, false, dirVec) : null;

        final List<DiscreteVariant.Entry<Boolean>> entries1 = VariantUtil.getDiscreteValues(isOpenV, false);
        final List<DiscreteVariant.Entry<EgressConnectorState>> entries2 = new ArrayList<>();
        // The initial value and every timed entry go through the same mapping, so the variant
        // keeps its timing.
        final EgressConnectorState curS = opFunc.apply(VariantUtil.getInitialValue(isOpenV), s);
        for (final DiscreteVariant.Entry<Boolean> entry : entries1) {
            entries2.add(new DiscreteVariant.Entry<>(entry.t, opFunc.apply(entry.val, s)));
        }

        return VariantUtil.newVariant(curS, entries2);
    }

    public boolean isWalkable(final Point3d pt) {
        return false;
    }

    /**
     * Finds rooms within dist of the point through the spatial locator and returns their candidate
     * edge locations, nearest first, without the distances.
     */
    static Collection<EgressDoor$DoorLoc> findDoorLocs(final MerlinData system, final Point3d pt, final double dist, final int ovlpTestMask, final double maxAngle) {
        final PointGeomFinder<EgressRoom> finder = new PointGeomFinder<>(pt, dist, EgressRoom.class);
        system.geomLocation.getLocator().find(finder.test, finder.result, ovlpTestMask);
        return theUtil.map(getPotentialDoorLocs(finder.getResults().keySet(), pt, dist, maxAngle), pair -> pair.v2);
    }

    /**
     * Joins two edge locations into a boundary door. When both locations lie on the same edge of
     * the same room, the second room is dropped so the result is an exit.
     */
    private static EgressDoor$SearchResult doorSearch(final EgressDoor$DoorLoc loc1, final EgressDoor$DoorLoc loc2, final String name, final boolean forceAsExit, final double maxEdgeAngle) {
        final EgressDoor$DoorSearchResult ans = findBoundaryDoor(loc1.room, loc1.edge, loc1.edget, loc2.room, loc2.edge, loc2.edget, maxEdgeAngle);
        if (ans == null) {
            return null;
        }
        final IEgressOccupiable r2 = ans.isExit ? null : loc2.room;
        final EgressDoor door = new EgressDoor(name, forceAsExit, loc1.room, r2, ans.dg);
        return new EgressDoor$SearchResult(/*internal*/false, door);
    }

    /**
     * Builds a door from a corridor search over four corners. Unlike the other search paths, the
     * geometry it produces is marked modifiable.
     */
    public static EgressDoor$DoorSearchResult findDoor(final MerlinData system, final Point3d lm1, final Point3d lm2, final Point3d lm3, final Point3d lm4, final double maxEdgeAngle, final double dist, final int ovlpTestMask) {
        final CorridorUtil.SearchResult res = CorridorUtil.findCorr(system, lm1, lm2, lm3, lm4, maxEdgeAngle, dist, ovlpTestMask, Predicates.alwaysTrue());
        if (res == null) {
            return null;
        }
        final boolean isExit = isExit(res.room1, res.geom.edge1, res.room2, res.geom.edge2);
        final EgressDoor$DoorGeom dg = new EgressDoor$DoorGeom(res.room1, res.room2, res.geom.edge1, res.geom.edge2, res.geom.boundary, /*dirVec*/null, /*modifiable*/true);
        return new EgressDoor$DoorSearchResult(dg, isExit);
    }

    /**
     * Two sides count as an exit only when they are the same room and the same edge, in either
     * direction.
     */
    private static boolean isExit(final IEgressOccupiable room1, final LineSeg edge1, final IEgressOccupiable room2, final LineSeg edge2) {
        return room1 == room2 && edge1.equals(edge2, /*bidirectional*/true);
    }

    /**
     * Tries every pairing of locations near the two points and keeps the best thin and the best
     * thick result. It returns null if either point has no nearby edge or no pairing forms a door.
     */
    public static EgressDoor$SearchResult findDoor(final MerlinData system, final Point3d loc1, final Point3d loc2, final String name, final boolean forceAsExit, final double maxEdgeAngle, final double dist, final int ovlpTestMask) {
        final double dist_ = dist;
        final Collection<EgressDoor$DoorLoc> lm1 = findDoorLocs(system, loc1, dist_, ovlpTestMask, maxEdgeAngle);
        if (lm1.isEmpty()) {
            return null;
        }
        final Collection<EgressDoor$DoorLoc> lm2 = findDoorLocs(system, loc2, dist_, ovlpTestMask, maxEdgeAngle);
        if (lm2.isEmpty()) {
            return null;
        }
        final List<EgressDoor$SearchResult> allthin = new ArrayList<>(lm1.size() * lm2.size());
        final List<EgressDoor$SearchResult> allthick = new ArrayList<>(lm1.size() * lm2.size());
        for (final EgressDoor$DoorLoc dl : lm1) {
            for (final EgressDoor$DoorLoc dl2 : lm2) {
                final EgressDoor$SearchResult sr = doorSearch(dl, dl2, name, forceAsExit, maxEdgeAngle);
                if (sr != null && sr.door.isThin()) {
                    allthin.add(sr);
                }
                else if (sr != null && !sr.door.isThin()) {
                    allthick.add(sr);
                }
            }
        }
        // Both lists are sorted by how closely a door's first two boundary points match loc1 and
        // loc2.
        Collections.sort(allthin, getDoorLocComparator(loc1, loc2));
        Collections.sort(allthick, getDoorLocComparator(loc1, loc2));
        //pick the best of the closest thick and the closest thin door
        EgressDoor$SearchResult ret = null;
        // The thick door wins only when it is strictly closer, so ties go to the thin door.
        if (!allthick.isEmpty() && !allthin.isEmpty()) {
            if (getDoorLocComparator(loc1, loc2).compare(allthick.get(0), allthin.get(0)) < 0) {
                ret = allthick.get(0);
            }
            else {
                ret = allthin.get(0);
            }
        }
        if (allthick.isEmpty() && !allthin.isEmpty()) {
            ret = allthin.get(0);
        }
        if (!allthick.isEmpty() && allthin.isEmpty()) {
            ret = allthick.get(0);
        }
        return ret;
    }

    /**
     * Scores a result by squaring the squared distances, so each point's distance counts to the
     * fourth power; e.g. distances 1 and 2 give 1 + 16 = 17. This strongly penalises one far-off
     * endpoint.
     */
    private static Comparator<EgressDoor$SearchResult> getDoorLocComparator(final Point3d loc1, final Point3d loc2) {
        return new Comparator<EgressDoor$SearchResult>() {
            public int compare(final EgressDoor$SearchResult v1, final EgressDoor$SearchResult v2) {
                final Point3d loc11 = v1.door.d_boundary[0];
                final Point3d loc21 = v1.door.d_boundary[1];
                final double dist11 = loc11.distanceSquared(loc1);
                final double dist21 = loc21.distanceSquared(loc2);

                final Point3d loc12 = v2.door.d_boundary[0];
                final Point3d loc22 = v2.door.d_boundary[1];
                final double dist12 = loc12.distanceSquared(loc1);
                final double dist22 = loc22.distanceSquared(loc2);

                return Double.compare(dist11 * dist11 + dist21 * dist21, dist12 * dist12 + dist22 * dist22);
            }
        };
    }

    /**
     * Search radius is half the last length argument plus 1e-06. Edges passing through the point
     * are tried first, then an internal door inside each found room, then the remaining edges; the
     * first success is returned.
     */
    public static EgressDoor$SearchResult findDoor(final MerlinData system, final Point3d loc, final String name, final boolean forceAsExit, final double minStrutWidth, final double maxStrutWidth, final double minStrutLength, final double strutLength, final double maxEdgeAngle, final int ovlpTestMask) {
        final double dist = strutLength * 0.5 + 1e-06;
        final PointGeomFinder<EgressRoom> finder = new PointGeomFinder<>(loc, dist, EgressRoom.class);
        system.geomLocation.getLocator().find(finder.test, finder.result, ovlpTestMask);

        if (finder.getResults().isEmpty()) {
            return null;
        }
        final List<Pair<EgressDoor$DoorDist, EgressDoor$DoorLoc>> lm1 = getPotentialDoorLocs(finder.getResults().keySet(), loc, dist, maxEdgeAngle);
        for (final Pair<EgressDoor$DoorDist, EgressDoor$DoorLoc> p : lm1) {
            // The list is sorted by distance, so the first entry beyond tolerance ends the on-edge
            // phase.
            if (p.v1.d_dist > 1e-06) {
                break;
            }
            final EgressDoor$DoorLoc l1 = p.v2;
            final EgressDoor$SearchResult dsr = findDoor(system, l1.room, l1.edge, l1.edget, name, forceAsExit, minStrutWidth, maxStrutWidth, minStrutLength, strutLength, maxEdgeAngle, ovlpTestMask);
            if (dsr != null) {
                return dsr;
            }
        }

        for (final EgressRoom room : finder.getResults().keySet()) {
            final EgressDoor door = findInternalDoor(name, room, loc, minStrutWidth, maxStrutWidth, minStrutLength, strutLength);
            if (door != null) {
                return new EgressDoor$SearchResult(true, door);
            }
        }

        // Third phase: only the edges that were skipped in the first phase.
        for (final Pair<EgressDoor$DoorDist, EgressDoor$DoorLoc> p : lm1) {
            if (p.v1.d_dist <= 1e-06) {
                continue;
            }
            final EgressDoor$DoorLoc l1 = p.v2;
            final EgressDoor$SearchResult dsr = findDoor(system, l1.room, l1.edge, l1.edget, name, forceAsExit, minStrutWidth, maxStrutWidth, minStrutLength, strutLength, maxEdgeAngle, ovlpTestMask);
            if (dsr != null) {
                return dsr;
            }
        }
        return null;
    }

    /**
     * Unless forced to be an exit, a door spanning to a neighbouring room is tried first.
     */
    public static EgressDoor$SearchResult findDoor(final MerlinData system, final IEgressOccupiable item1, final LineSeg edge, final double edgeT, final String name, final boolean forceAsExit, final double minWidth, final double doorLength, final double minStrutWidth, final double maxStrutWidth, final double maxEdgeAngle, final int ovlpTestMask) {
        EgressDoor ret = null;
        if (!forceAsExit) {
            ret = findBoundaryDoor(system, name, item1, edge, edgeT, minWidth, doorLength, minStrutWidth, maxStrutWidth, maxEdgeAngle, ovlpTestMask);
        }
        // Falls back to an exit door lying on this edge alone, with both attached edges the same
        // segment and no second room. This happens only when that width argument is exactly zero.
        if (ret == null && minStrutWidth == 0) {
            // The door's extent runs from edgeT over doorLength expressed as a fraction of the
            // edge length.
            final StrutParam param = StrutUtil.toStrutParam(edge, Geometry.getEdgeSegment(edge, edgeT, edgeT + doorLength / edge.length(), /*overlapAllowed*/0, 1.0, minWidth, true));
            if (param != null) {
                final LineSeg3D door1 = convert(edge);
                final LineSeg3D door2 = door1;
                final Point3d[] boundary = StrutUtil.calcStrutBoundary(convert(door1), param);

                ret = new EgressDoor(name, forceAsExit, item1, null, door1, door2, boundary);
            }
        }

        return ret != null ? new EgressDoor$SearchResult(/*internal*/false, ret) : null;
    }

    /**
     * Returns the nearest location in a single room as {edge, t}, or null when no edge qualifies.
     */
    public static Object[] getPotentialDoorLoc(final IEgressOccupiable room, final Point3d doorLoc, final double maxDoorRad, final double maxAngle) {
        final Collection<EgressDoor$DoorLoc> doorLocs = theUtil.map(getPotentialDoorLocs(Arrays.asList(room), doorLoc, maxDoorRad, maxAngle), val -> val.v2);
        if (doorLocs.isEmpty()) {
            return null;
        }
        final EgressDoor$DoorLoc doorLoc2 = doorLocs.iterator().next();
        return new Object[] { doorLoc2.edge, doorLoc2.edget };
    }

    /**
     * Collects every edge of the rooms' flattened local geometry that could hold a door near
     * doorLoc. Each result is paired with its distance, and the list is sorted nearest first.
     */
    public static List<Pair<EgressDoor$DoorDist, EgressDoor$DoorLoc>> getPotentialDoorLocs(final Collection<? extends IEgressOccupiable> rooms, final Point3d doorLoc, final double maxDoorRad, final double maxAngle) {
        final List<Pair<EgressDoor$DoorDist, EgressDoor$DoorLoc>> lm = new ArrayList<>();

        for (final IEgressOccupiable room : rooms) {
            for (final LineSeg seg : (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0, room.getGeom().flatten().getLocalGeom())) {
                // Zero-length edges have no tangent and are skipped.
                if (seg.p1.epsilonEquals(seg.p2, 1e-06)) {
                    continue;
                }
                final Vector3d tangent = seg.getTangent(0, ICurve.Orient.POSITIVE, false);
                // Edges that slope more than maxAngle out of the horizontal door plane are
                // excluded.
                if (theUtil.gt(Util3D.angleWithPlane(s_doorPlane, tangent, 1e-06), maxAngle, 1e-06)) {
                    continue;
                }
                // The point is projected onto the edge's line and its parameter clamped to [0,1]
                // within tolerance. NaN means the helper rejected it, and the edge is skipped.
                final double edget = Util.clampTIfValid(Inter3D.nearestTOnLine(seg.p1, tangent, doorLoc), 0.0, 1.0, 1e-06);
                if (Double.isNaN(edget)) {
                    continue;
                }
                final Point3d edgePt = Util3D.linePoint(seg.p1, tangent, edget);
                final double dist = edgePt.distance(doorLoc);
                // Only edges strictly closer than maxDoorRad are kept.
                if (dist < maxDoorRad) {
                    lm.add(new Pair<>(new EgressDoor$DoorDist(dist, seg), new EgressDoor$DoorLoc(room, seg, edget)));
                }
                else {
                    continue;
                }
            }
        }
        //closest locations first
        Collections.sort(lm, (v1, v2) -> v1.v1.compareTo(v2.v1));
        return lm;
    }

    /**
     * Looks inside one room for two parallel walls that face each other across a gap around loc.
     * The gap must have a width in [doorWidthMin, doorWidthMax] and an overlap in [doorSpanMin,
     * doorSpanMax], and no other wall may cross it; the result is a door whose both sides are that
     * room.
     */
    public static EgressDoor findInternalDoor(final String name, final IEgressOccupiable room, final Point3d loc, final double doorWidthMin, final double doorWidthMax, final double doorSpanMin, final double doorSpanMax) {
        // Squared diagonal of the largest allowed gap, used to drop far-away walls cheaply; e.g.
        // span 2 and width 1 give 5.
        final double maxDistSq = doorSpanMax * doorSpanMax + doorWidthMax * doorWidthMax;

        // A location the room does not consider walkable cannot hold an internal door.
        if (!room.isWalkable(loc)) {
            return null;
        }

        final List<LineSeg> segs = (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0, room.getGeom().flatten().getLocalGeom());
        for (int ii = 0; ii < segs.size(); ii++) {
            final LineSeg seg1 = segs.get(ii);
            final Point3d nearPt = Inter3D.nearestPointOnLineSeg(seg1.p1, seg1.p2, loc);
            if (theUtil.gt(nearPt.distanceSquared(loc), maxDistSq, 1e-06)) {
                continue;
            }
            final Vector3d tangent = seg1.getTangent(0, ICurve.Orient.POSITIVE, false);
            final Vector3d tangentU = Util3D.normalize(tangent);
            for (int jj = ii + 1; jj < segs.size(); jj++) {
                final LineSeg seg2 = segs.get(jj);
                final Point3d nearPt2 = Inter3D.nearestPointOnLineSeg(seg2.p1, seg2.p2, loc);
                if (theUtil.gt(nearPt2.distanceSquared(loc), maxDistSq, 1e-06)) {
                    continue;
                }
                if (!Util3D.testParallel(tangent, seg2.getTangent(0, ICurve.Orient.POSITIVE, false), 1e-06)) {
                    continue;
                }

                // The cross product of the vector between the two walls with the first wall's
                // direction must point along the door plane normal (+z). This accepts each pair in
                // only one orientation.
                final Vector3d vec = Util3D.vectorN(seg2.p1, seg1.p1);
                vec.cross(vec, tangentU);//door plane normal
                if (!Util3D.testSameDir(vec, s_doorPlane.getNormal(), 1e-06)) {
                    continue;
                }

                // Perpendicular distance between the two parallel lines, i.e. the gap width.
                final double wd = Inter3D.nearestPointOnLine(seg1.p1, tangent, seg2.p1).distance(seg2.p1);
                if (!Util.checkRange(doorWidthMin, doorWidthMax, wd, 1e-06)) {
                    continue;
                }

                // Where the second wall's ends project onto the first wall. The pair is skipped
                // unless that projected range has overlap inside the first wall.
                final double edge1End1 = Inter3D.nearestTOnLineSeg(seg1.p1, seg1.p2, seg2.p1);
                final double edge1End2 = Inter3D.nearestTOnLineSeg(seg1.p1, seg1.p2, seg2.p2);
                double[] ends = { edge1End1, edge1End2 };
                ends = Util.rectify(ends);
                if (theUtil.ge(ends[0], 1.0, 1e-06) || theUtil.le0(ends[1], 1e-06)) {
                    continue;
                }

                // a and b bound the overlap on the first wall, and c and d are their projections
                // onto the second wall, giving the quad a,c,d,b.
                final Point3d a = seg1.evaluate(ends[0]);
                final Point3d b = seg1.evaluate(ends[1]);

                final Point3d c = Inter3D.nearestPointOnLineSeg(seg2.p1, seg2.p2, a);
                final Point3d d = Inter3D.nearestPointOnLineSeg(seg2.p1, seg2.p2, b);

                if (!Util.checkRange(doorSpanMin, doorSpanMax, a.distance(b), 1e-06)) {
                    continue;
                }

                // The requested location must lie inside the candidate quad.
                if (!Inter3D.pointInPoly(1e-06, loc, new Point3d[] { a, c, d, b })) {
                    continue;
                }

                // The rungs a-c and b-d must not be crossed by any other room edge.
                final boolean doorIntersect = linesIntersectBoundary(room, a, c, b, d, seg1, seg2);
                if (!doorIntersect) {
                    final LineSeg3D edge1 = EgressDoor.toLineSeg3D(new LineSeg(a, c));
                    final LineSeg3D edge2 = EgressDoor.toLineSeg3D(new LineSeg(b, d));

                    final Point3d[] boundary = { a, c, d, b };

                    return new EgressDoor(name, false, room, room, edge1, edge2, boundary);
                }
            }
        }

        return null;
    }

    /**
     * Reports a room edge crossing segment a-b or c-d. Touching at either segment's ends within
     * tolerance does not count, so the walls that a rung connects are not reported.
     */
    private static boolean linesIntersectBoundary(final IEgressOccupiable room, final Point3d a, final Point3d b, final Point3d c, final Point3d d, final LineSeg... lines) {
        final List<LineSeg> segs = (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0, room.getGeom().flatten().getLocalGeom());
        for (final LineSeg seg : segs) {
            for (final LineSeg lineSeg : lines) {
                if (seg.equals(lineSeg, /*bidirectional*/false)) {
                    continue;
                }
            }

            double[] params = Inter3D.getLineSegLineSegIntersection(seg.p1, seg.p2, a, b, 1e-06, 1e-06);
            if (params != null && !theUtil.eq0(params[0], 1e-06) && !theUtil.eq(params[0], 1.0, 1e-06)
                            && params[1] > 1e-06 && params[1] < 0.999999) {
                return true;
            }

            params = Inter3D.getLineSegLineSegIntersection(seg.p1, seg.p2, c, d, 1e-06, 1e-06);
            if (params != null && !theUtil.eq0(params[0], 1e-06) && !theUtil.eq(params[0], 1.0, 1e-06)
                            && params[1] > 1e-06 && params[1] < 0.999999) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a door that spans from this room's edge to a nearby, roughly parallel edge of any
     * room, including the same one. Candidates are ranked, and the first that does not overlap its
     * rooms is chosen; if all overlap, the top-ranked one is still returned, and null is returned
     * only when there are none.
     */
    public static EgressDoor findBoundaryDoor(final MerlinData system, final String name, final IEgressOccupiable room, final LineSeg edge, final double edget, final double minWidth, final double doorLength, final double minStrutWidth, final double maxStrutWidth, final double maxEdgeAngle, final int ovlpTestMask) {
        if (system == null) {
            return null;
        }
        final Vector3d tangent = edge.getTangent(0, ICurve.Orient.POSITIVE, true);
        final Point3d doorPt = Util3D.linesegPoint(edge.p1, edge.p2, edget);

        // Only rooms whose boxes reach within maxStrutWidth of the door point, measured across the
        // wall, are examined.
        final Collection<? extends IEgressOccupiable> hits = findTouchingRooms(system, doorPt, edge, maxStrutWidth, ovlpTestMask);
        final List<Pair<Double, EgressDoor$DoorGeom>> internals = new ArrayList<>();
        // Door length converted to an edge parameter; e.g. edget 0.2, length 1 and an edge of
        // length 4 give 0.45.
        final double edgeT2 = edget + doorLength / edge.length();//positive direction

        double[] edgetRect = Geometry.getEdgeSegment(edge, edget, edgeT2, /*overlapAllowed*/0, 1.0, minWidth, true);
        if (edgetRect == null) {
            return null;
        }
        // Centre of the usable edge range, where the strut boundary is centred.
        final double edgetCent = 0.5 * (edgetRect[0] + edgetRect[1]);
        final Vector3d tangent1 = edge.getTangent(0, ICurve.Orient.POSITIVE, false);

        for (final IEgressOccupiable hitRoom : hits) {
            for (final LineSeg seg : (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0, hitRoom.getGeom().flatten().getLocalGeom())) {
                // The edge the door starts from cannot be its own opposite side.
                if (room == hitRoom && edge.equals(seg, /*bidirectional*/true)) {
                    continue;
                }
                if (theUtil.eq0(seg.lengthSq(), 1e-09)) {
                    continue;
                }

                // Opposite edges must run within maxEdgeAngle of the door edge.
                if (Util3D.lineAngle(tangent, seg.getTangent(0, ICurve.Orient.POSITIVE, true)) > maxEdgeAngle) {
                    continue;
                }

                final StrutParam param = StrutUtil.calcStrutParam(edge, seg, edget, edgeT2, minWidth, true);
                if (param == null) {
                    continue;
                }

                final Point3d[] boundary = StrutUtil.calcStrutBoundary(edge, seg, edgetCent, doorLength);
                if (boundary == null) {
                    continue;
                }
                // Candidate sides shorter than minWidth are dropped.
                if (theUtil.lt(boundary[0].distance(boundary[1]), minWidth, 1e-06)) {
                    continue;//sometimes a colinear leftover
                }

                // Thin results keep a span of 0, so they rank ahead of thick ones among candidates
                // that equally contain the door point.
                double spanLength = 0.0;
                if (boundary.length == 4) {
                    if (theUtil.lt(boundary[2].distance(boundary[3]), minWidth, 1e-06)) {
                        continue;//sometimes a colinear leftover
                    }
                    // Span is the larger perpendicular distance of the far side's corners from the
                    // door edge's line, and it must lie within the strut width range.
                    final double spanLength2 = Math.sqrt(Math.max(Inter3D.distSqToNearestPtOnLine(edge.p1, tangent1, boundary[2]), Inter3D.distSqToNearestPtOnLine(edge.p1, tangent1, boundary[3])));
                    spanLength = spanLength2;
                    if (!Util.checkRange(minStrutWidth, maxStrutWidth, spanLength, 1e-06)) {
                        continue;
                    }
                }

                final EgressDoor$DoorGeom dg = new EgressDoor$DoorGeom(room, hitRoom, edge, seg, boundary, /*dirVec*/null, /*modifiable*/false);
                internals.add(new Pair<>(spanLength, dg));
            }
        }

        //doors containing the door point first, then by span length
        Collections.sort(internals, (v1, v2) -> {
            final boolean inside1 = pointInDoor(doorPt, v1.v2);
            final boolean inside2 = pointInDoor(doorPt, v2.v2);
            if (inside1 && !inside2) {
                return -1;
            }
            if (!inside1 && inside2) {
                return 1;
            }

            return v1.v1.compareTo(v2.v1);
        });
        // Candidates that contain the door point come first, then shorter spans. When every
        // candidate overlaps a room, the first-ranked one is used anyway.
        return internals.stream()
                        .map(p -> p.v2)
                        .filter(d -> !doorOverlapsRooms(d, d.d_room1, d.d_room2))
                        .findFirst()
                        .map(d -> new EgressDoor(name, /*forceAsExit*/false, d.d_room1, d.d_room2, d))
                        .orElseGet(() -> internals.isEmpty() ? null : new EgressDoor(name, false, internals.iterator().next().v2.d_room1, internals.iterator().next().v2.d_room2, internals.iterator().next().v2));
    }

    private static boolean pointInDoor(final Point3d pt, final EgressDoor$DoorGeom dg) {
        // simple check of point "inside" the door quad
        if (dg.d_boundary.length == 2) {
            // For a thin door the point must project between the boundary ends along the first
            // attached edge.
            return isBetweenEndpoints(dg.d_attachedEdge1, dg.d_boundary[0], dg.d_boundary[1], pt);
        } else {
            // The quad is tested in the XY plane as two triangles, 0-1-2 and 0-2-3, so z is
            // ignored.
            final ToDoubleFunction<Point3d> toX = v -> v.x;
            final ToDoubleFunction<Point3d> toY = v -> v.y;
            return Inter2D.pointInConvexPoly(1e-06, toX, toY, pt.x, pt.y, new Point3d[] { dg.d_boundary[0], dg.d_boundary[1], dg.d_boundary[2]})
                        || Inter2D.pointInConvexPoly(1e-06, toX, toY, pt.x, pt.y, new Point3d[] { dg.d_boundary[0], dg.d_boundary[2], dg.d_boundary[3]});
        }
    }
    // check if point is "between" (i.e. closest to one of) two points on a line segment
    private static boolean isBetweenEndpoints(final LineSeg seg, final Point3d end1, final Point3d end2, final Point3d pt) {
        final Vector3d tangent = seg.getTangent(0, ICurve.Orient.POSITIVE, false);
        final double edget = Inter3D.nearestTOnLine(seg.p1, tangent, pt);
        //check for validity on the internal piece itself
        if (Double.isNaN(Util.clampTIfValid(edget, 0.0, 1.0, 1e-06))) {
            return false;
        }
        double t0 = Util3D.tOnLine(seg.p1, tangent, end1);
        double t1 = Util3D.tOnLine(seg.p1, tangent, end2);
        if (t1 < t0) {
            final double temp = t0;
            t0 = t1;
            t1 = temp;
        }
        return !Double.isNaN(Util.clampTIfValid(edget, t0, t1, 1e-06));
    }

    private static String format(final LineSeg ls) {
        return String.format("LineSeg: %s -> %s", ls.p1, ls.p2);
    }

    /**
     * Maps each side's end onto the other edge, clamps all four parameters to [0,1], and shortens
     * the longer side to match the shorter. For example, edge1 of length 10 at 0.2–0.5 gives 3,
     * and edge2 of length 5 at 0.1–0.9 gives 4, so edge2's start moves by 1/5 to 0.3, leaving 3 on
     * each side.
     */
    private static EgressDoor$DoorSearchResult findBoundaryDoor(final IEgressOccupiable room1, final LineSeg edge1, final double edget1, final IEgressOccupiable room2, final LineSeg edge2, final double edget2End, final double maxEdgeAngle) {
        final double door1End = StrutUtil.getCorrespondingT(edge2, edge1, edge2.evaluate(edget2End));
        // NaN means a side's end has no counterpart on the other edge, so no door forms.
        if (Double.isNaN(door1End)) {
            return null;
        }

        final double door2Start = StrutUtil.getCorrespondingT(edge1, edge2, edge1.evaluate(edget1));
        if (Double.isNaN(door2Start)) {
            return null;
        }

        final double door1Loc1 = Util.clampT(edget1, 0, 1);
        final double door1Loc2 = Util.clampT(door1End, 0, 1);
        final double door2Loc1 = Util.clampT(door2Start, 0, 1);
        final double door2Loc2 = Util.clampT(edget2End, 0, 1);

        //shorten the longer side so both sides of the door have the same length
        final double len1 = (door1Loc2 - door1Loc1) * edge1.length();
        final double len2 = (door2Loc2 - door2Loc1) * edge2.length();
        final double len1Abs = Math.abs(len1);
        final double len2Abs = Math.abs(len2);
        if (len1Abs <= len2Abs) {
            final double dloc2Incr = Math.signum(len2) * (len2Abs - len1Abs) / edge2.length();

            return findBoundaryDoor(room1, edge1, door1Loc1, door1Loc2, room2, edge2, door2Loc1 + dloc2Incr, door2Loc2, maxEdgeAngle);
        }
        else {
            final double dloc1Incr = Math.signum(len1) * (len1Abs - len2Abs) / edge1.length();
            return findBoundaryDoor(room1, edge1, door1Loc1, door1Loc2 - dloc1Incr, room2, edge2, door2Loc1, door2Loc2, maxEdgeAngle);
        }
    }

    /**
     * Builds the door from a corridor boundary between the two parameter ranges. It returns null
     * when no corridor exists.
     */
    static EgressDoor$DoorSearchResult findBoundaryDoor(final IEgressOccupiable room1, final LineSeg edge1, final double startT1, final double endT1, final IEgressOccupiable room2, final LineSeg edge2, final double startT2, final double endT2) {
        final EgressCorridor$CorridorGeom cg = CorridorUtil.findBoundaryCorr(room1, edge1, startT1, endT1, room2, edge2, null, null, startT2, endT2, true);
        if (cg == null) {
            return null;
        }
        final Point3d[] boundary = cg.boundary;
        final boolean isExit = isExit(room1, edge1, room2, edge2);

        final EgressDoor$DoorGeom dg = new EgressDoor$DoorGeom(room1, room2, edge1, edge2, boundary, /*dirVec*/null, /*modifiable*/false);
        final EgressDoor$DoorSearchResult dsr = new EgressDoor$DoorSearchResult(dg, isExit);
        return dsr;
    }

    private static EgressDoor$DoorSearchResult findBoundaryDoor(final IEgressOccupiable room1, final LineSeg edge1, final double edget1, final double edget2, final IEgressOccupiable room2, final LineSeg edge2, final double pt2End, final double pt2Start, final double maxEdgeAngle) {
        // Edges meeting at more than maxEdgeAngle cannot form a door.
        if (Util3D.lineAngle(edge1.getTangent(0, ICurve.Orient.POSITIVE, true), edge2.getTangent(0, ICurve.Orient.POSITIVE, true)) > maxEdgeAngle) {
            return null;
        }

        final Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(edge1, edge2, edget1, edget2, pt2End, pt2Start);
        if (boundary == null) {
            return null;
        }

        final boolean isExit = isExit(room1, edge1, room2, edge2);
        final EgressDoor$DoorGeom dg = new EgressDoor$DoorGeom(room1, room2, edge1, edge2, boundary, /*dirVec*/null, /*modifiable*/false);
        return new EgressDoor$DoorSearchResult(dg, isExit);
    }

    /**
     * Each distinct non-null room is checked once.
     */
    private static boolean doorOverlapsRooms(EgressDoor$DoorGeom dg, IEgressOccupiable r1, IEgressOccupiable r2) {
        if (doorOverlapsRoom(dg, r1)) {
            return true;
        }
        if (r2 != r1 && doorOverlapsRoom(dg, r2)) {
            return true;
        }
        return false;
    }
    /**
     * Tags every door face with a sentinel group and merges them into a copy of the room's model.
     * Any merged face that carries the sentinel and another group means the door's area coincides
     * with room area; both models are cloned so neither original is changed.
     */
    private static boolean doorOverlapsRoom(EgressDoor$DoorGeom dg, IEgressOccupiable r) {
        if (r == null) {
            return false;
        }
        final Model model1 = dg.asModel();
        // A door with no faces, such as a thin one, is never treated as overlapping.
        if (model1.getFaces().isEmpty()) {
            return false;
        }

        final Model model1Clone = model1.clone();
        final int[] groups = new int[] {Integer.MAX_VALUE};
        for (final Face face : (Collection<Face>) (Collection) model1Clone.getFaces()) {
            face.groups = groups;
        }

        final Model model2Clone = r.getModel().clone();
        model2Clone.merge(model1Clone);
        for (final Face face : (Collection<Face>) (Collection) model2Clone.getFaces()) {
            if (face.partOfGroup(Integer.MAX_VALUE) && face.groups.length > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a box reaching maxStrutWidth plus epsilon to both sides of the wall, across it in the
     * horizontal plane. It returns the rooms whose geometry the locator finds in that box, each
     * once and in the order found.
     */
    private static Collection<? extends IEgressOccupiable> findTouchingRooms(final MerlinData system, final Point3d wallPt, final LineSeg wall, final double maxStrutWidth, final int ovlpTestMask) {
        final LinkedIdentityHashSet coll = new LinkedIdentityHashSet();
        final Vector3d wallDir = Util3D.cross(wall.getTangent(0, ICurve.Orient.POSITIVE, true), s_doorPlane.getNormal());
        wallDir.normalize();
        final Vector3d wallUDir = Util3D.scale(wallDir, maxStrutWidth + 1e-06);
        final Point3d minPt = Util3D.sub(wallPt, wallUDir);
        final Point3d maxPt = Util3D.add(wallPt, wallUDir);

        // Subtracting and adding the offset can leave coordinates out of order, so they are sorted
        // into proper min and max corners.
        Rectifier.rectify(minPt, maxPt);

        // The box is padded by 0.001 on every axis so that flat boxes, such as one with no z
        // extent, still have volume.
        minPt.x -= 0.001;
        maxPt.x += 0.001;
        minPt.y -= 0.001;
        maxPt.y += 0.001;
        minPt.z -= 0.001;
        maxPt.z += 0.001;

        final AABox bbox = new AABox(minPt, maxPt);
        final Box3d region = new Box3d(bbox);
        system.geomLocation.getLocator().find(region, new CollResult(coll, EgressRoom.class), ovlpTestMask);
        return coll;
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getDoorGeom());
    }

    /**
     * Builds a new snapshot on each call. Edges are converted into new objects, but the boundary
     * array is shared with this door.
     */
    public EgressDoor$DoorGeom getDoorGeom() {
        return new EgressDoor$DoorGeom(d_comp1, d_comp2, convert(d_attachedEdge1), convert(d_attachedEdge2), d_boundary, getDirectionVec(), getModificationsAllowed());
    }

    @Override
    public void setGeom(final IGeomNode node) {
        // Nodes whose flattened geometry is not a door geometry are ignored without error.
        final IGeom geom = node.flatten().getLocalGeom();
        if (!(geom instanceof EgressDoor$DoorGeom)) {
            return;
        }
        setGeom((EgressDoor$DoorGeom) geom, true);
    }
    /**
     * Rooms stored in the geometry are not applied, and the direction change may fire its own
     * TRAVEL_DIR event before the general one.
     */
    public void setGeom(final EgressDoor$DoorGeom geom, final boolean canDirtyTopo) {
        d_attachedEdge1 = convert(geom.d_attachedEdge1);
        d_attachedEdge2 = convert(geom.d_attachedEdge2);
        d_boundary = geom.d_boundary;
        setDirectionVec(geom.d_dirVec);
        if (canDirtyTopo) {
            markTopoDirty();
        }
        changedEvt();
    }

    public Set<String> getPredefinedOccTags() {
        return d_occTags;
    }

    /**
     * An equal set is ignored. Otherwise the given set is stored as is, not copied.
     */
    public void setPredefinedOccTags(final Set<String> occTags) {
        if (theUtil.setsEqual(occTags, d_occTags)) {
            return;
        }

        d_occTags = occTags;
        changedEvt(PREDEFINED_OCC_TAGS);
    }

    public Set<Tag> getCustomOccTags() {
        return d_customOccTags;
    }

    public void setCustomOccTags(final Set<Tag> occTags) {
        if (theUtil.setsEqual(occTags, d_customOccTags)) {
            return;
        }

        d_customOccTags = occTags;
        changedEvt(CUSTOM_OCC_TAGS);
    }

    /**
     * A new ordered set on each call, predefined tags first and then custom tags as strings, so
     * editing the result does not change the door.
     */
    @Override
    public Set<String> getOccTags() {
        LinkedHashSet<String> s = new LinkedHashSet<>(d_occTags);
        s.addAll(TagsUtil.tagsAsStrings(d_customOccTags));
        return s;
    }


    /**
     * Exit doors and other doors use different edge styles.
     */
    private IPrimProps getEdgeProps(IMerlinDispProps dispProps) {
        return dispProps.getEdgeProps(this, isExit() ? IMerlinDispProps$EgressType.EXIT_DOOR : IMerlinDispProps$EgressType.THIN_DOOR, getColor(), getOpacity());
    }

    /**
     * Returns empty geometry unless the props are Merlin display props and the door has something
     * to draw. Geometry is lifted 1e-3 along z, away from coplanar room faces.
     */
    @Override
    public DisplayGeom getDisplayGeom(final IDisplayProps dispProps) {
        if (!(dispProps instanceof IMerlinDispProps)) {
            return DisplayGeom.EMPTY;
        }

        final IMerlinDispProps merlinDispProps = (IMerlinDispProps) dispProps;

        final EgressDoor$DoorGeom dg = getDoorGeom();
        IGeom geom = dg;
        if (geom.getNumPrims(7) == 0) {
            return DisplayGeom.EMPTY;
        }

        final TransformInfo info = TransformUtil.translate(0, 0, 1e-3).getInfo();
        geom = geom.transform(info, 0);
        final List<IGeom> geoms = new ArrayList<>();
        geoms.add(geom);

        if (geom.equals(EmptyGeom.INSTANCE)) {
            return DisplayGeom.EMPTY;
        }


        // The number of props added must match the order and number of primitives grouped into
        // geoms below.
        final int numFaces = geom.getNumPrims(1);
        final int numEdges = geom.getNumPrims(2);
        final PropsBuilder props = new PropsBuilder();
        if (numFaces == 0) {
            // A door without faces is expected to be exactly one segment.
            assert numEdges == 1;
            //it's a plain LineSeg door!
            props.add(getEdgeProps(merlinDispProps), 1);
        }
        else {
            // A thick door draws its faces and its outline, then draws both sides again with the
            // door edge style so the sides stand out.
            final IPrimProps faceProps = merlinDispProps.getFaceProps(this, isExit() ? IMerlinDispProps$EgressType.EXIT_DOOR : IMerlinDispProps$EgressType.THICK_DOOR, null, getColor(), getOpacity());
            final IPrimProps edgeProps = merlinDispProps.getEdgeProps(this, IMerlinDispProps$EgressType.BOUNDARY, getColor(), getOpacity());
            props.add(faceProps, numFaces);
            props.add(edgeProps, numEdges);

            final IPrimProps brickProps = getEdgeProps(merlinDispProps);
            final Point3d[] boundary = dg.getBoundary();
            geoms.add(new LineSeg(boundary[0], boundary[1]).transform(info, 0));
            geoms.add(new LineSeg(boundary[2], boundary[3]).transform(info, 0));
            props.add(brickProps, 2);
        }

        // A direction arrow is added only when the door has a direction vector.
        final Vector2d dirVec = getDirectionVec();
        if (dirVec != null) {
            final IGeom arrowGeom = EgressDoorDir.generateDisplayGeom(this, merlinDispProps, dirVec, dg.getBoundary(), d_comp1, d_comp2, props);
            if (arrowGeom != null) {
                geoms.add(arrowGeom);
            }
        }

        geom = GeomUtil.group(geoms);
        return new DisplayGeom(GeomNodeUtil.newNode(geom), props.finalizeProps());
    }

    /**
     * Reduces the door to one segment for Inferno export. A thick door between two different rooms
     * uses the side of whichever room has no extra geometry; otherwise it uses the centre line
     * across the door, e.g. corners (0,0),(1,0),(1,1),(0,1) give (1,0.5) to (0,0.5).
     */
    private Point3d[] getInfernoDoorVerts() {
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 4) {//shift it
            if (d_comp1 != null && d_comp2 != null && d_comp1 != d_comp2) {
                EgressRoom d_comp1Extra = getExtraGeom(d_comp1);
                EgressRoom d_comp2Extra = getExtraGeom(d_comp2);
                if (d_comp1Extra == null) {
                    return new Point3d[] { boundary[0], boundary[1] };
                }
                if (d_comp2Extra == null) {
                    return new Point3d[] { boundary[2], boundary[3] };
                }
            }
            final Point3d midPt1 = Util3D.getMidPoint(boundary[1], boundary[2]);
            final Point3d midPt2 = Util3D.getMidPoint(boundary[3], boundary[0]);
            boundary = new Point3d[] { midPt1, midPt2 };
        }
        return boundary;
    }

    /**
     * Exports a single segment, typed as exit door or internal door.
     */
    @Override
    public void getInfernoGeom(final List<InfernoGeom> infernoGeoms, final IMerlinDispProps dispProps) {
        final Point3d[] boundary = getInfernoDoorVerts();

        final LineSeg entranceGeom = new LineSeg(boundary[0], boundary[1]);
        final InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;
        final IPrimProps edgeProps = getEdgeProps(dispProps);
        final InfernoGeom iGeom = new InfernoGeom(this, type, entranceGeom, edgeProps);
        infernoGeoms.add(iGeom);
    }

    /**
     * Thin doors add no area. For a thick door between two rooms, the first room gets the half of
     * the quad on its side, falling back to the whole quad, and the second room gets only its
     * half; a door with the same room on both sides gives that room the whole quad.
     */
    @Override
    public EgressRoom getExtraGeom(final IEgressOccupiable comp) {
        final Point3d[] boundary = getDoorGeom().getBoundary();//world
        if (boundary.length == 2) {
            return null;
        }
        assert comp == d_comp1 || comp == d_comp2;
        final List<Point3d[]> verts = new ArrayList<>();
        if (d_comp1 != d_comp2) {
            final Point3d midPt1 = Util3D.getMidPoint(boundary[1], boundary[2]);
            final Point3d midPt2 = Util3D.getMidPoint(boundary[3], boundary[0]);
            if (comp == d_comp1) {
                verts.add(new Point3d[] { boundary[0], boundary[1], midPt1, midPt2 });
            }
            else {
                verts.add(new Point3d[] { midPt2, midPt1, boundary[2], boundary[3] });
            }
            if (comp == d_comp1) {
                verts.add(boundary);
            }
        }
        else {
            verts.add(boundary);
        }
        EgressRoom ret = null;
        for (final Point3d[] dvert : verts) {
            final IGeom geom = EgressDoor$DoorGeom.getGeom(dvert, /*modifiable*/false);
            final Model model = new Model();
            for (final IFace face : (List<IFace>) (List) GeomUtil.explode(geom, IFace.class)) {
                merlin.geom.GeomUtil.addFaceToModel(face, model, /*index*/0, 0, 0);
            }
            for (final ICurve curve : (List<ICurve>) (List) GeomUtil.explode(geom, ICurve.class)) {
                merlin.geom.GeomUtil.addCurveToModel(curve, model, /*index*/1, 0);
            }
            // Faces are turned to point upward (non-negative z normal).
            for (final Face f : (Collection<Face>) (Collection) model.getFaces()) {
                if (f.plane.getNormal().z < 0) {
                    f.flipOrient();
                }
            }
            ret = new EgressRoom("", model);
            // The first candidate that yields faces wins, and null is returned if none does.
            if (!ret.getModel().getFaces().isEmpty()) {
                break;
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Each recognised key goes to its setter, and the parent still receives every key, recognised
     * or not.
     */
    @Override public <T> void setProperty(final Object type, final T val) {
        if (type == WIDTH) {
            setWidth(((UnitDouble) val).get(SI.METER));
        }
        else if (type == TRAVEL_DIR) {
            setDirection((EgressDoorDir) val);
        }
        else if (type == FLOWRATE) {
            setFlowrate((IEgressFlowrate) val);
        }
        else if (type == STATE) {
            setState((IVariant<EgressDoorDir>) val);
        }
        else if (type == WAIT_TIME) {
            setWaitTime((IDistributedVal<UnitDouble>) val);
        }
        else if (type == PREDEFINED_OCC_TAGS) {
            setPredefinedOccTags((Set<String>) val);
        }
        else if (type == CUSTOM_OCC_TAGS) {
            setCustomOccTags((Set<Tag>) val);
        }
        super.setProperty(type, val);
    }

    /**
     * OCC_TAGS is read-only here and returns the merge of predefined and custom tags.
     */
    @Override public Object getProperty(final Object type) {
        if (type == WIDTH) {
            return getUDWidth();
        }
        else if (type == TRAVEL_DIR) {
            return getDirection();
        }
        else if (type == FLOWRATE) {
            return getFlowrate();
        }
        else if (type == STATE) {
            return getState();
        }
        else if (type == WAIT_TIME) {
            return getWaitTime();
        }
        else if (type == OCC_TAGS) {
            return getOccTags();
        }
        else if (type == PREDEFINED_OCC_TAGS) {
            return getPredefinedOccTags();
        }
        else if (type == CUSTOM_OCC_TAGS) {
            return getCustomOccTags();
        }
        return super.getProperty(type);
    }


    @Override
    public PropertyDefs<? extends EgressDoor> getAllLocalProperties() {
        return PROP_TYPES;
    }

    /**
     * Returns every defined property regardless of flags.
     */
    @Override
    public Set<Object> getPropTypes(final int flags) {
        return PROP_TYPES.props();
    }

    /**
     * Always true here, which is passed as the modifiable flag of getDoorGeom.
     */
    public boolean getModificationsAllowed() {
        return true;
    }

    private static LineSeg3D convert(final LineSeg line) {
        return new LineSeg3D(line.p1, line.p2);
    }

    private static LineSeg convert(final LineSeg3D line) {
        return new LineSeg(line.p1, line.p2);
    }

    /**
     * Returns the dependency-snapshot ancestors of this door that are occupant sources, without
     * duplicates and in their original order.
     */
    @Override
    public Collection<AMerlinObj> getConnObjectsForEnable(final MerlinData data, final Supplier<MerlinDepSnapshot> depSnapshot) {
        final IFilteredCollection<OccSourceObj> roots = theUtil.filter(depSnapshot.get().getAncestors(AMerlinObj.class, this), OccSourceObj.class);
        return new LinkedHashSet<>(roots);
    }

    /**
     * Also records the property-level dependencies held in PROP_TYPES.
     */
    @Override
    public void takeDepSnapshot(DepList<MerlinData> snapshotList) {
        super.takeDepSnapshot(snapshotList);
        PROP_TYPES.takeDepSnapshot(this, snapshotList);
    }

    /**
     * Horizontal plane z = 0 with a +z normal. It is used for edge slope limits, the facing test
     * for internal doors and directions across walls.
     */
    private static final Plane3d s_doorPlane = new Plane3d(0, 0, 1, 0);

    /**
     * Shared unit axis vectors. Vector3d is mutable, so users must not modify them.
     */
    static final Vector3d s_xDir = new Vector3d(1, 0, 0);

    static final Vector3d s_yDir = new Vector3d(0, 1, 0);

    static final Vector3d s_zDir = new Vector3d(0, 0, 1);

}
