/*
 * Models a four-cornered passage between two occupiable objects, with one door record at each end
 * holding the attached wall edge, an optional width and the connected object. The boundary array
 * is ordered so that corners 0 and 1 lie on the door 1 side and corners 2 and 3 on the door 2
 * side, and nearly every geometric query relies on that order. Geometry arrives through setGeom
 * and leaves as corridor, display, model and Inferno geometry. updateTopo searches the domain
 * again to reattach the doors and recompute conflicts. Agents and waypoints sit in a transient
 * identity set that is rebuilt after cloning or deserialization and refilled by readTopology.
 * Setters fire change events, and multi-step updates are wrapped in pauseUpdates/resumeUpdates.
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.theUtil;
import merlin.geom.IMerlinDispProps$EgressType;

/**
 * A corridor represents a passage between two occupiable objects.
 */
@SuppressWarnings("all")
public class EgressCorridor extends AEgressComp implements Serializable, IEgressOccupiable,
		IDirectDependent<MerlinData>, ISurrogate
{
	/**
	 * Fixed at 1, so older streams still load; readObject supplies defaults for fields those
	 * streams lack.
	 */
	static final long serialVersionUID = 1;

	/** a UnitDouble, 48 inches by default */
	public static final DisplayProp<UnitDouble> WIDTH =
		DisplayProps.build("Corridor.WIDTH", new UnitDouble(48, NonSI.INCH), Intl.intl("Corridor Width"), "", 6).attrMarkScenarioSupported()
			.attrToProp();

	/**
	 * A plain key, not a DisplayProp; setProperty and getProperty match it with ==, so callers
	 * must pass this exact constant.
	 */
	public static final Object DOOR1 = "Corridor.DOOR1";

	public static final Object DOOR2 = "Corridor.DOOR2";


	/** a {@link DoorInfo} */
	public static final DisplayProp<EgressCorridor$DoorInfo> TOP_DOOR =
		DisplayProps.build("Corridor.TOP_DOOR", EgressCorridor$DoorInfo.class, null, Intl.intl("Top Door"), "").attrMarkScenarioSupported()
			.attrFormatValue((EgressCorridor$DoorInfo door) -> door.toString()).attrToProp();

	/** a {@link DoorInfo} */
	public static final DisplayProp<EgressCorridor$DoorInfo> BOTTOM_DOOR =
		DisplayProps.build("Corridor.BOTTOM_DOOR", EgressCorridor$DoorInfo.class, null, Intl.intl("Bottom Door"), "").attrMarkScenarioSupported()
			.attrFormatValue((EgressCorridor$DoorInfo door) -> door.toString()).attrToProp();

	/** computed value in UnitDouble */
	public static final DisplayProp<UnitDouble> LENGTH =
		DisplayProps.build("Corridor.LENGTH", new UnitDouble(5, SI.METER), Intl.intl("Length"), "", 0).attrToProp();

	/**
	 * change in height divided by the length difference in x and y,
	 * corridor.boundary returns double
	 */
	public static final Object SLOPE = "Corridor.SLOPE";

	/** Property definitions for this object. */
	public static final PropertyDefs<EgressCorridor> PROP_TYPES =
			new PropertyDefs<EgressCorridor>(EgressCorridor.class, AEgressComp.PROP_TYPES,
					PROP_CAPACITY,
					PROP_CAPACITY_ENABLED,
					WIDTH,
					LENGTH,
					SLOPE,
					DOOR1, DOOR2,
					TOP_DOOR, BOTTOM_DOOR,
					IEgressConnector.TRAVEL_DIR,
					SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER,
					OCC_TAGS, CUSTOM_OCC_TAGS, PREDEFINED_OCC_TAGS, REFUGE_AREA,
					MerlinData.MATERIAL);

	/**
	 * Static initializers run in textual order, so PROP_TYPES above is already built when this
	 * block registers on it.
	 */
	static
	{
		// Capacity and its enabled flag are registered together, so scenarios treat the pair as
		// one composite property.
		PROP_TYPES.registerCompositeScenarioProperty(PROP_CAPACITY, PROP_CAPACITY_ENABLED);
		PROP_TYPES.markWrapperProps(REFUGE_AREA, WIDTH, TOP_DOOR, BOTTOM_DOOR, MerlinData.ENABLED);
		// Material changes are tied into dependency tracking through the dependency GeomUtil
		// supplies.
		PROP_TYPES.registerDependency(MerlinData.MATERIAL, GeomUtil.newMatDependency());

		// think of some way to annotate this to activate callbacks in the loader
		PROP_TYPES.registerDependency(CUSTOM_OCC_TAGS, TagsUtil.getTagCallback(CUSTOM_OCC_TAGS));
	}

	public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);


	/**
	 * Four corners: [0],[1] on door 1's edge and [2],[3] on door 2's edge. The outline runs
	 * 0-1-2-3-0, so 1-2 and 3-0 are the side walls. getSlope, astarProject, getSharedEdges,
	 * computeConflicts and getInfernoGeom all index it this way.
	 */
	Point3d[] d_boundary;
	/**
	 * Door records are owned by this corridor; setDoor1/setDoor2 copy into them instead of
	 * replacing them, so references held elsewhere stay current.
	 */
	EgressCorridor$DoorInfo d_door1;
	/**
	 * Assigned in generateResultsIds, right after the superclass has drawn its ids.
	 */
	long d_door1ResultsId;
	private EgressCorridor$DoorInfo d_door2;
	long d_door2ResultsId;

	/**
	 * setDirection stores null for EgressDoorDir.ALL; getDirection derives the enum from this
	 * vector on every call, and one-way markings are drawn only when it is non-null.
	 */
	private Vector2d d_dirVec;
	private SpeedModifier d_speedModifier;
	/**
	 * Predefined tag names. This may be an immutable empty set or a set the caller handed in, so
	 * setRefugeArea copies it before changing it.
	 */
	private Set<String> d_tags;
	private Set<Tag> d_customTags = Collections.emptySet();
	/**
	 * A new corridor starts with a constant capacity of 50, not enforced until d_capacityEnabled
	 * is set.
	 */
	private IOccCount d_capacity = new ConstOccCount(50);
	private boolean d_capacityEnabled = false;

	@SkipDep private IMaterial d_material;

	/**
	 * objects connected to this corridor that are not egress components, such as agents and waypoints
	 */
	@SkipDep private transient Set<IEgressObj> d_containedObjs;
	/**
	 * Other components conflicting at the door edges, paired with the conflict kind. It starts as
	 * an immutable empty list and is replaced wholesale by updateTopo.
	 */
	@SkipDep private transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts;


	/**
	 * Creates a corridor between two occupiable objects.
	 *
	 * @param name the corridor name
	 * @param occ1 the occupiable object that is doorway one
	 * @param occ2 the occupiable object that is doorway two
	 * @param edge1 the egress edge the corridor will keep track of for occupiable one
	 * @param edge2 the egress edge the corridor will keep track of for occupiable two
	 * @param boundary the corridor boundary points
	 */
	public EgressCorridor(String name, IEgressOccupiable occ1, IEgressOccupiable occ2, LineSeg edge1, LineSeg edge2, Point3d[] boundary)
	{
		// Both doors start enabled with the given edges and no width; the boundary array is stored
		// by reference, so later changes to the caller's array show here.
		super(name);
		this.d_door1 = new EgressCorridor$DoorInfo(this, edge1, null, new ConstVariant<>(true), null, occ1);
		this.d_door2 = new EgressCorridor$DoorInfo(this, edge2, null, new ConstVariant<>(true), null, occ2);
		this.d_containedObjs = new LinkedIdentityHashSet();
		this.d_conflicts = Collections.emptyList();
		this.d_speedModifier = SpeedModifier.DEFAULT;
		this.d_tags = Collections.emptySet();

		this.d_boundary = boundary;
	}


	/**
	 * Doors are created without edges, then filled in by setGeom from the geometry.
	 */
	public EgressCorridor(String name, IEgressOccupiable door1, IEgressOccupiable door2, EgressCorridor$CorridorGeom geom)
	{
		super(name);
		this.d_door1 = new EgressCorridor$DoorInfo(this, null, null, new ConstVariant<>(true), null, door1);
		this.d_door2 = new EgressCorridor$DoorInfo(this, null, null, new ConstVariant<>(true), null, door2);
		// Must come after both door records exist, because setGeom writes edges and widths into
		// them; passing false skips the topology-dirty event during construction.
		this.setGeom(geom, false);
		this.d_containedObjs = new LinkedIdentityHashSet();
		this.d_conflicts = Collections.emptyList();
		this.d_speedModifier = SpeedModifier.DEFAULT;
		this.d_tags = Collections.emptySet();

		// Repeats the boundary setGeom already stored.
		this.d_boundary = geom.boundary;
	}

	/**
	 * Value comparison of doors, boundary corners, direction vector and both tag sets, on top of
	 * whatever the superclass compares.
	 */
	@Override public boolean surrogateEquals(Object other)
	{
		return this.surrogateEqualsHelper(other);
	}

	@Override
	public void generateResultsIds(ResultsIdGen gen)
	{
		super.generateResultsIds(gen);

		// Door 1 takes the id right after the superclass ids and door 2 the next one, so this
		// order fixes which door gets which id.
		this.d_door1ResultsId = gen.nextId();
		this.d_door2ResultsId = gen.nextId();
	}

	/**
	 * Uses ordinary hashCode rather than a hash built from the fields surrogateEqualsHelper
	 * compares.
	 */
	private int surrogateHashCode()
	{
		return this.hashCode();
	}

	@Override
	protected boolean surrogateEqualsHelper(Object other)
	{
		//@formatter:off
		if(other == this) return true;

		if(!(other instanceof EgressCorridor)) return false;

		EgressCorridor that = (EgressCorridor) other;

		// Arrays.equals compares corners pairwise with Point3d.equals, which is exact; a corner
		// that differs by 1e-12 makes the corridors unequal.
		return super.surrogateEqualsHelper(that)
				&& theUtil.equal(this.d_door1, that.d_door1)
				&& theUtil.equal(this.d_door2, that.d_door2)
				&& Arrays.equals(this.d_boundary, that.d_boundary)
				&& Objects.equals(this.d_dirVec, that.d_dirVec)
				&& theUtil.surrogateSetsEqual(this.d_tags, that.d_tags)
				&& theUtil.surrogateSetsEqual(this.d_customTags, that.d_customTags)
				;
		//@formatter:on
	}

	/**
	 * These defaults are assigned before defaultReadObject, so values present in the stream
	 * overwrite them and streams without these fields keep them.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// set defaults for data missing from older files
		d_capacity = new ConstOccCount(50);
		d_capacityEnabled = false;

		in.defaultReadObject();


		// handle transient data
		d_containedObjs = new LinkedIdentityHashSet();
		// Conflicts are not serialized; they stay empty until updateTopo recomputes them.
		d_conflicts = Collections.emptyList();
		// Streams written before custom tags existed leave this field null; an empty set keeps
		// later getters and equality checks working.
		if (d_customTags == null) d_customTags = Collections.emptySet();
	}

	@Override
	public void restoreFrom(Object that)
	{
		// Pausing batches the change events from the setters below; each setter fires only when
		// its value actually differs.
		this.pauseUpdates();

		super.restoreFrom(that);
		EgressCorridor other = (EgressCorridor) that;
		// Goes through the IGeomNode overload, which also marks topology dirty; geometry that does
		// not flatten to a CorridorGeom is silently ignored.
		this.setGeom(other.getGeom());
		// Tag sets are taken by reference and shared with the source object, without a change
		// event of their own.
		this.d_tags = other.d_tags;
		this.d_customTags = other.d_customTags;
		this.setCapacity(other.getCapacity());
		this.setCapacityEnabled(other.getCapacityEnabled());
		this.setMaterial(other.getMaterial());
		this.setSpeedModifier(other.getSpeedModifier());

		this.resumeUpdates();
	}

	@Override
	public void writeTopology(ObjectOutputStream s) throws IOException
	{
		// The order is contained objects, door 1 connection, door 2 connection; readTopology reads
		// in exactly this order.
		s.writeObject(this.d_containedObjs);
		s.writeObject(this.d_door1.conn);
		s.writeObject(this.d_door2.conn);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
			// Unchecked casts: a stream not written by writeTopology fails here with
			// ClassCastException or a mismatched order.
			this.d_containedObjs = (Set<IEgressObj>) s.readObject();
			this.d_door1.conn = (IEgressOccupiable) s.readObject();
			this.d_door2.conn = (IEgressOccupiable) s.readObject();
	}

	public Set<String> getPredefinedOccTags()
	{
		// Returns the live set, not a copy.
		return this.d_tags;
	}

	public void setPredefinedOccTags(Set<String> occTags)
	{
		// Skips the event when the contents match; otherwise stores the caller's set itself, not a
		// copy.
		if (theUtil.setsEqual(occTags, this.d_tags)) return;
		this.d_tags = occTags;
		this.changedEvt();
	}

	public boolean getRefugeArea()
	{
		// A corridor is a refuge area exactly when the SAFE tag's name is among its predefined
		// tags.
		return this.d_tags.contains(PredefTags.SAFE.name);
	}

	public void setRefugeArea(boolean isRefugeArea)
	{
		String safeTag = PredefTags.SAFE.name;
		if (isRefugeArea && !this.d_tags.contains(safeTag))
		{
			// Copies before adding so an immutable or shared set is never modified in place.
			this.d_tags = new HashSet<>(this.d_tags);
			this.d_tags.add(safeTag);
		}
		else if (!isRefugeArea && this.d_tags.contains(safeTag))
		{
			this.d_tags = new HashSet<>(this.d_tags);
			this.d_tags.remove(safeTag);
		}

		// Passes the updated field back through the property setter; the change event below fires
		// for both properties on every call, even when the tag was already in the wanted state.
		this.setProperty(PREDEFINED_OCC_TAGS, this.d_tags);
		this.changedEvt(PREDEFINED_OCC_TAGS, REFUGE_AREA);
	}

	public Set<Tag> getCustomOccTags()
	{
		return this.d_customTags;
	}

	public void setCustomOccTags(Set<Tag> occTags)
	{
		// Same pattern as the predefined tags: compare by contents, then keep the caller's set.
		if (theUtil.setsEqual(occTags, this.d_customTags)) return;
		this.d_customTags = occTags;
		this.changedEvt();
	}

	@Override
	public Set<String> getOccTags()
	{
		// Predefined names come first, then custom tags as strings; the LinkedHashSet keeps one
		// copy of a name that occurs in both, at its first position.
		LinkedHashSet<String> result = new LinkedHashSet<>(this.d_tags);
		result.addAll(TagsUtil.tagsAsStrings(this.d_customTags));
		return result;
	}

	/**
	 * @return whether this corridor is one-way with a non-zero moving walkway speed modifier
	 */
	public boolean isMovingWalkway()
	{
		// A two-way corridor is never a moving walkway, whatever its modifier.
		if (this.getDirection() == EgressDoorDir.ALL) return false;
		if (!this.getSpeedModifier().isMovingWalkway()) return false;
		// A moving-walkway modifier equal to a same-type modifier holding a zero constant counts
		// as not moving.
		return !this.getSpeedModifier().equals(new SpeedModifier(this.getSpeedModifier().type, new ConstVariant<>(SIUS.newud(0, 5))));
	}

	public boolean isWalkway()
	{
		// Plain complement, so two-way corridors and one-way corridors with ordinary modifiers are
		// both walkways.
		return !this.isMovingWalkway();
	}

	/**
	 * The moving walkway is oriented to increase in elevation
	 */
	public boolean isOrientedUp()
	{
		EgressDoorDir dir = this.getDirection();
		// Only a one-way corridor has an orientation.
		if (dir.equals(EgressDoorDir.ALL) || dir.equals(EgressDoorDir.NONE)) return false;
		Point3d door1 = Util3D.getMidPoint(this.d_door1.getEdge().p1, this.d_door1.getEdge().p2);
		Point3d door2 = Util3D.getMidPoint(this.d_door2.getEdge().p1, this.d_door2.getEdge().p2);

		// Decides whether travel goes from door 1 to door 2 by comparing door midpoints along the
		// travel axis. Example: EAST with door 1 at x=0, z=0 and door 2 at x=10, z=3 gives true,
		// and 3 - 0 > 0, so the result is up. Directions outside the four cases treat door 1 as
		// the start.
		boolean door1BeforeDoor2;
		switch (this.getDirection())
		{
			case WEST:
				door1BeforeDoor2 = door1.x > door2.x;
				break;
			case NORTH:
				door1BeforeDoor2 = door1.y < door2.y;
				break;
			case EAST:
				door1BeforeDoor2 = door1.x < door2.x;
				break;
			case SOUTH:
				door1BeforeDoor2 = door1.y > door2.y;
				break;
			default:
				door1BeforeDoor2 = true;
		}

		// Equal elevations give false here and in isOrientedDown, so a level corridor is neither.
		if (door1BeforeDoor2) return door2.z - door1.z > 0;
		else return door1.z - door2.z > 0;
	}

	public IMaterial getMaterial()
	{
		return this.d_material;
	}

	public void setMaterial(IMaterial material)
	{
		// Fires only on a real change; Objects.equals also covers a null material.
		if (Objects.equals(this.d_material, material)) return;
		this.d_material = material;
		this.changedEvt();
	}

	/**
	 * The moving walkway is oriented to decrease in elevation
	 */
	public boolean isOrientedDown()
	{
		EgressDoorDir dir = this.getDirection();
		// Mirror of isOrientedUp with the elevation test reversed; the two must keep the same axis
		// rules to stay consistent.
		if (dir.equals(EgressDoorDir.ALL) || dir.equals(EgressDoorDir.NONE)) return false;
		Point3d door1 = Util3D.getMidPoint(this.d_door1.getEdge().p1, this.d_door1.getEdge().p2);
		Point3d door2 = Util3D.getMidPoint(this.d_door2.getEdge().p1, this.d_door2.getEdge().p2);

		boolean door1BeforeDoor2;
		switch (this.getDirection())
		{
			case WEST:
				door1BeforeDoor2 = door1.x > door2.x;
				break;
			case NORTH:
				door1BeforeDoor2 = door1.y < door2.y;
				break;
			case EAST:
				door1BeforeDoor2 = door1.x < door2.x;
				break;
			case SOUTH:
				door1BeforeDoor2 = door1.y > door2.y;
				break;
			default:
				door1BeforeDoor2 = true;
		}

		if (door1BeforeDoor2) return door2.z - door1.z < 0;
		else return door1.z - door2.z < 0;
	}

	public void setDirection(EgressDoorDir doorDir)
	{
		Vector2d newDirVec = null;
		// ALL leaves the vector null, which marks the corridor as two-way.
		if (doorDir != EgressDoorDir.ALL)
		{
			// segment between the midpoints of the two side edges
			Point3d[] boundary = this.getBoundary();
			// Needs a boundary of at least four corners; EgressDoorDir turns this segment into the
			// stored vector.
			LineSeg seg1 = new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
			newDirVec = doorDir.adjustForDoor(seg1);
		}
		// Exact Vector2d equality; only a real change stores the vector and fires an event.
		if (Objects.equals(newDirVec, this.d_dirVec)) return;
		this.d_dirVec = newDirVec;
		this.changedEvt();
	}

	public EgressDoorDir getDirection()
	{
		return EgressDoorDir.toDir(this.d_dirVec);
	}

	public Vector2d getDirectionVec()
	{
		return this.d_dirVec;
	}

	public void setDirectionVec(Vector2d vec)
	{
		// Stores the vector as given, without the adjustForDoor step that setDirection applies.
		if (Objects.equals(vec, this.d_dirVec)) return;
		this.d_dirVec = vec;
		this.changedEvt();
	}

	@Override
	public Point3d astarGetTestPoint()
	{
		// Plain mean of the corners, not the area centroid. Example: (0,0,0), (2,0,0), (2,4,0),
		// (0,4,0) gives (1,2,0).
		Point3d[] pnts = this.getBoundary();
		Point3d avg = new Point3d();
		for (Point3d pnt : pnts)
			avg.add(pnt);
		avg.scale(1.0 / pnts.length);
		return avg;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d source)
	{
		// Objects already inside the corridor are placed at their shared point instead of being
		// projected.
		if (this.d_containedObjs.contains(obj)) return this.astarGetSharedPt(obj);

		Point3d result = null;
		double min = Double.POSITIVE_INFINITY;

		// computing nearest point on the door edges
		{
			Point3d[] boundary = this.getBoundary();
			// Only the two door edges are candidates, so a source beside a side wall still lands
			// on a door edge.
			LineSeg[] segs = {
					new LineSeg(boundary[0], boundary[1]),
					new LineSeg(boundary[2], boundary[3])
			};

			for (LineSeg seg : segs)
			{
				Point3d candidate = Inter3D.nearestPointOnLineSeg(seg.p1, seg.p2, source);
				double distSq = candidate.distanceSquared(source);
				// A strict less-than means a tie keeps the door 1 candidate.
				if (distSq < min)
				{
					min = distSq;
					result = candidate;
				}
			}
		}

		// Reached only when no candidate distance beat infinity, for example when distances are
		// NaN.
		if (result == null)
		{
			return this.astarGetTestPoint();
		}
		return result;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj obj)
	{
		// Non-occupiable objects decide the shared point themselves.
		if (!(obj instanceof IEgressOccupiable))
		{
			return obj.astarGetSharedPt(this);
		}

		Point3d[] boundary = this.getBoundary();

		// compute the midpt of the connecting line seg
		if (obj == this.d_door1.conn)
		{
			return Util3D.getMidPoint(boundary[0], boundary[1]);
		}
		else
		{
			return Util3D.getMidPoint(boundary[2], boundary[3]);
		}
	}

	@Override
	public boolean getOccupantsAllowed()
	{
		// Occupants are always allowed in a corridor.
		return true;
	}

	public SpeedModifier getSpeedModifier()
	{
		return this.d_speedModifier;
	}

	public void setSpeedModifier(SpeedModifier mod)
	{
		if (Objects.equals(this.d_speedModifier, mod)) return;
		this.d_speedModifier = mod;
		// Fires with the SPEED_MODIFIER key so listeners can tell which property changed.
		this.changedEvt(SPEED_MODIFIER);
	}

	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable other)
	{
		// Objects not attached to either door share no edge.
		if (other != this.d_door1.conn && other != this.d_door2.conn) return Collections.emptyList();

		Point3d[] allBoundary = this.getBoundary();
		List<LineSeg3D> edges = new ArrayList<>(2);
		// Not an else-if: an object attached at both doors gets both edges, door 1 first.
		if (other == this.d_door1.conn)
			edges.add(new LineSeg3D(allBoundary[0], allBoundary[1]));
		if (other == this.d_door2.conn)
			edges.add(new LineSeg3D(allBoundary[2], allBoundary[3]));
		return edges;
	}

	// contained objs
	@Override
	public void connectTo(IEgressObj newConn)
	{
		// Components are never stored here; only agents, waypoints and similar objects are. The
		// identity set ignores an instance already present, but the event still fires.
		if (newConn instanceof IEgressComp) return; //Comps don't path through this
		this.d_containedObjs.add(newConn);
		this.changedEvt(MerlinData.CONNECTION);
	}

	@Override
	public void disconnectFrom(IEgressObj conn)
	{
		// Paused so the conflict, door and containment changes below produce one batch of events.
		this.pauseUpdates();

		// changes in topology to disconnectees may also result in changes in conflicts
		EgressGeomUtil.ConflictRemovalStatus rmStatus = EgressGeomUtil.removeConflict(this.d_conflicts, conn);
		// When the removal asks for it, conflicts are computed again with allowProgress off and
		// fastExit on, and appended to the current list.
		if (rmStatus.recompute)
		{
			Collection<Pair<IEgressComp, ConflictType>> newComps = this.computeConflicts(false, true);
			this.d_conflicts.addAll(newComps);
		}
		if (rmStatus.removed) this.changedEvt(MerlinData.CONNECTION);

		// not all corridor connections will be IEgressOccupiables
		if (conn instanceof IEgressOccupiable)
		{
			IEgressOccupiable occ = (IEgressOccupiable) conn;
			// Only the door holding this exact instance is cleared; topology is marked dirty and
			// an event fires even when neither door matched.
			if (occ == this.d_door1.conn)
			{
				d_door1.conn = null;
			}
			else if (occ == this.d_door2.conn)
			{
				d_door2.conn = null;
			}

			this.markTopoDirty();
			this.changedEvt();
		}
		else
		{
			// Everything that is not occupiable is treated as a contained object.
			this.d_containedObjs.remove(conn);
			this.changedEvt(MerlinData.CONNECTION);
		}

		this.resumeUpdates();
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> proposedConn)
	{
		// No limit on the number of connections.
		return true;
	}

	@Override
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts()
	{
		return this.d_conflicts;
	}

	// <editor-fold defaultstate="collapsed" desc="Door Connection Management">
	public EgressCorridor$DoorInfo getDoor1()
	{
		return this.d_door1;
	}

	public void setDoor1(EgressCorridor$DoorInfo door)
	{
		// Copies the values into the existing record instead of replacing it, so the record's
		// owner and outside references stay valid.
		this.d_door1.restoreFrom(door);
	}

	public EgressCorridor$DoorInfo getDoor2()
	{
		return this.d_door2;
	}

	public void setDoor2(EgressCorridor$DoorInfo door)
	{
		this.d_door2.restoreFrom(door);
	}

	public EgressCorridor$DoorInfo getTopDoor()
	{
		// Ties count door 1 as the bottom, so on a level corridor door 2 is the top. Example: door
		// 1 at z=3 and door 2 at z=0 makes door 1 the top.
		boolean order = this.isDoor1Bottom();
		return order ? this.d_door2: this.d_door1;
	}

	public void setTopDoor(EgressCorridor$DoorInfo door)
	{
		boolean order = this.isDoor1Bottom();
		if (order) this.setDoor2(door);
		else this.setDoor1(door);
	}

	public EgressCorridor$DoorInfo getBottomDoor()
	{
		boolean order = this.isDoor1Bottom();
		return order ? this.d_door1: this.d_door2;
	}

	public void setBottomDoor(EgressCorridor$DoorInfo door)
	{
		boolean order = this.isDoor1Bottom();
		if (order) this.setDoor1(door);
		else this.setDoor2(door);
	}


	protected boolean isDoor1Bottom()
	{
		// Only the first endpoint of each attached edge is compared, so on a tilted door edge the
		// other endpoint's height does not matter.
		return isDoor1Bottom(this.d_door1.attachedEdge.p1, this.d_door2.attachedEdge.p1);
	}

	static boolean isDoor1Bottom(Point3d door1p1, Point3d door2p1)
	{
		return door1p1.z <= door2p1.z;
	}
	// </editor-fold>

	@Override
	public Set<EgressAgent> getOccupants()
	{
		// Built on each call by filtering the contained objects by class.
		return MerlinUtil.filter(this.d_containedObjs, EgressAgent.class);
	}

	@Override
	public Occupancy getOccupancy()
	{
		// A new Occupancy wrapper on every call.
		return new Occupancy(this);
	}

	@Override
	public Set<GotoWaypoint> getWaypoints()
	{
		return MerlinUtil.filter(this.d_containedObjs, GotoWaypoint.class);
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> addTo)
	{
		this.getConnectors(addTo, false);
	}

	public void getConnectors(Collection<? super IEgressConnector> addTo, boolean forDisplay)
	{
		// Names come from a localized format: a corridor named "C1" gives "C1 door 1" and "C1 door
		// 2".
		String door1Name = String.format(Intl.intl("%s door 1"), this.getName());
		String door2Name = String.format(Intl.intl("%s door 2"), this.getName());

		// Door 1 is always added before door 2; forDisplay is passed through to the door
		// conversion.
		addTo.add(this.d_door1.convertToDoor(this, door1Name, forDisplay));
		addTo.add(this.d_door2.convertToDoor(this, door2Name, forDisplay));
	}

	public Point3d[] getBoundary()
	{
		// Returns the internal array; changing its corners changes the corridor without any event.
		return this.d_boundary;
	}

	static LineSeg3D convert(LineSeg edge)
	{
		// Passes the edge's endpoints straight through to the 3D segment.
		return new LineSeg3D(edge.p1, edge.p2);
	}

	@Override
	public Object clone()
	{
		// Contained objects and conflicts are reset so the copy starts with no topology, and each
		// door record is cloned with the copy as its owner.
		EgressCorridor clone = (EgressCorridor) super.clone();
		clone.d_containedObjs = new LinkedIdentityHashSet();
		clone.d_door1 = this.d_door1.clone(clone);
		clone.d_door2 = this.d_door2.clone(clone);
		clone.d_conflicts = Collections.emptyList();
		return clone;
	}


	protected void markTopoDirty()
	{
		// The TOPOLOGY event is what prompts a later updateTopo.
		this.changedEvt(MerlinData.TOPOLOGY);
	}

	/**
	 *
	 * @return a boundary generator that is used to regenerate the 4 point boundary given
	 * only the door edges
	 */
	protected CorridorUtil.IBoundaryGen getBoundaryGen()
	{
		// Finds the parameter where door 1's boundary midpoint sits on the attached edge, so the
		// slope is measured from the corridor's actual centre line rather than from the edge's
		// midpoint.
		Point3d door1Midpt = Util3D.getMidPoint(this.d_boundary[0], this.d_boundary[1]);
		double frac1 = Util3D.tOnLineSeg(this.d_door1.attachedEdge.p1, this.d_door1.attachedEdge.p2, door1Midpt);

		double slope = getSlope(this.d_door1.attachedEdge, frac1, this.d_door2.attachedEdge);
		return new CorridorUtil.SlopedBoundaryGen(slope);
	}

	/**
	 * Searches the domain for a four point corridor matching the current boundary,
	 * first using all four corners, then three of them.
	 *
	 * This is weakly bound to {@link CorridorUtil}
	 */
	private CorridorUtil.SearchResult refindCorr()
	{
		Point3d[] b = this.d_boundary;

		// Every search uses the default edge-angle limit and a 1e-6 distance tolerance.
		double maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.get(SI.RADIAN);
		double maxError = 1e-6;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Predicate<CorridorUtil.SearchResult> accept = (CorridorUtil.SearchResult result) -> result.geom.boundary.length == 4;

		//check option one
		CorridorUtil.SearchResult option1Result = CorridorUtil.findCorr((MerlinData) this.getDomain(), b[0], b[1], b[2], b[3], maxEdgeAngle, maxError, 3, accept);
		if (option1Result != null) return option1Result;

		//check option two step one
		for (int i = 0; i < 2; i++)
		{
			CorridorUtil.SearchResult result2 = CorridorUtil.findCorr((MerlinData) this.getDomain(), b[0], b[1], b[i + 2], maxEdgeAngle, maxError, false, 3, accept);
			if (result2 != null) return result2;
		}
		// step two
		for (int i = 0; i < 2; i++)
		{
			CorridorUtil.SearchResult result3 = CorridorUtil.findCorr((MerlinData) this.getDomain(), b[2], b[3], b[i], maxEdgeAngle, maxError, false, 1, accept);
			if (result3 != null) return result3;
		}
		return null;
	}

	@Override
	public boolean updateTopo()
	{
		// Every path returns true; the finally block still recomputes conflicts and resumes
		// updates even if the search throws.
		this.pauseUpdates();
		try
		{
			Point3d[] b = this.d_boundary;
			CorridorUtil.SearchResult result = this.refindCorr();
			if (result != null)
			{
				// keep the door widths across the geometry update
				UnitDouble door1Width = this.d_door1.width;
				UnitDouble door2Width = this.d_door2.width;

				this.d_door1.conn = result.room1;
				this.d_door2.conn = result.room2;

				// Keeps the current travel direction on the new geometry; false avoids marking
				// topology dirty again from within the topology update.
				this.setGeom(result.geom.setDirection(this.d_dirVec), false);

				this.d_door1.width = door1Width;
				this.d_door2.width = door2Width;

				return true;
			}
			// If no full corridor matches, the doors are checked one at a time: a wall still under
			// door 1's corners reattaches door 1 and clears door 2, otherwise door 2 is checked.
			// If neither matches, both connections stay as they were.
			Collection<CorridorUtil.EdgeSeg> possWalls = CorridorUtil.getValidStartingSegs((MerlinData) this.getDomain(), b[0], b[1], 1e-6, 3);
			if (!possWalls.isEmpty())
			{
				// other end is open
				this.d_door1.conn = possWalls.iterator().next().room;
				this.d_door2.conn = null;
				this.changedEvt();
				return true;
			}
			else if (!(possWalls = CorridorUtil.getValidStartingSegs((MerlinData) this.getDomain(), b[2], b[3], 1e-6, 3)).isEmpty())
			{
				// only the second end is still attached
				this.d_door1.conn = null;
				this.d_door2.conn = possWalls.iterator().next().room;
				this.changedEvt();
				return true;
			}
			return true;
		}
		finally
		{
			 // Conflicts are replaced by a fresh computation; the CONNECTION event fires only when
			 // the new collection is not equal to the old one.
			 Collection<Pair<IEgressComp, ConflictType>> oldConflicts = this.d_conflicts;
			 this.d_conflicts = this.computeConflicts(true, true);
			 if (!Objects.equals(oldConflicts, this.d_conflicts)) this.changedEvt(MerlinData.CONNECTION);

			 this.resumeUpdates();
		}
	}

	private Collection<Pair<IEgressComp, ConflictType>> computeConflicts(boolean allowProgress, boolean fastExit)
	{
		MerlinData dom = (MerlinData) this.getDomain();
		// A corridor outside any domain, or without a boundary, has no conflicts.
		if (dom == null) return Collections.emptyList();

		Point3d[] boundary = this.getBoundary();
		if (boundary == null) return Collections.emptyList();

		// The corridor itself is excluded, and only its two door edges are tested against the
		// other components.
		return EgressGeomUtil.computeConflicts(dom, Filters.reject(this),
				allowProgress, fastExit, 1,
				new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3]));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		// The four kinds of object this corridor's topology connects to.
		return new Class[]{EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class, EgressDoor.class};
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		// Doors come first, null ones skipped, then contained objects, then conflict components.
		// Duplicates are possible: a room at both doors appears twice.
		List<IEgressObj> ret = new ArrayList<>(this.d_containedObjs.size() + 2);
		if (this.d_door1.conn != null) ret.add(this.d_door1.conn);
		if (this.d_door2.conn != null) ret.add(this.d_door2.conn);
		ret.addAll(this.d_containedObjs);
		for (Pair<IEgressComp, ConflictType> conflict : this.d_conflicts)
			ret.add(conflict.v1);
		return ret;
	}

	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData sc, Supplier<MerlinDepSnapshot> depSnapshot)
	{
		Collection<AMerlinObj> ret = new ArrayList<>();

		// Occupants plus the occupant sources that list this corridor among their ancestors; the
		// snapshot supplier is invoked once per call.
		ret.addAll(this.getOccupants());

		// occupant sources that depend on this corridor
		MerlinDepSnapshot snapshot = depSnapshot.get();
		Collection<? extends OccSourceObj> sources = theUtil.filter(snapshot.getAncestors(AMerlinObj.class, this), OccSourceObj.class);
		ret.addAll(sources);

		return ret;
	}


	@Override
	public PropertyDefs<? extends EgressCorridor> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		// flags does not change the result; every registered property is returned.
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object prop, T val)
	{
		// Keys are matched by identity. Material arrives as an array and only element 0 is used,
		// and a null value for REFUGE_AREA or PROP_CAPACITY_ENABLED fails when unboxed. LENGTH and
		// SLOPE fall through to the superclass because they are computed values.
		if (prop == WIDTH) this.setWidth((UnitDouble) val);
		else if (prop == DOOR1) this.setDoor1((EgressCorridor$DoorInfo) val);
		else if (prop == DOOR2) this.setDoor2((EgressCorridor$DoorInfo) val);
		else if (prop == TOP_DOOR) this.setTopDoor((EgressCorridor$DoorInfo) val);
		else if (prop == BOTTOM_DOOR) this.setBottomDoor((EgressCorridor$DoorInfo) val);
		else if (prop == IEgressConnector.TRAVEL_DIR) this.setDirection((EgressDoorDir) val);
		else if (prop == SPEED_MODIFIER) this.setSpeedModifier((SpeedModifier) val);
		else if (prop == PREDEFINED_OCC_TAGS) this.setPredefinedOccTags((Set<String>) val);
		else if (prop == REFUGE_AREA) this.setRefugeArea((Boolean) val);
		else if (prop == CUSTOM_OCC_TAGS) this.setCustomOccTags((Set<Tag>) val);
		else if (prop == PROP_CAPACITY) this.setCapacity((IOccCount) val);
		else if (prop == PROP_CAPACITY_ENABLED) this.setCapacityEnabled((Boolean) val);
		else if (prop == MerlinData.MATERIAL) this.setMaterial(((IMaterial[]) val)[0]);
		else super.setProperty(prop, val);
	}

	@Override
	public Object getProperty(Object prop)
	{
		if (prop == WIDTH) return this.getWidth();
		else if (prop == DOOR1) return this.getDoor1().clone();
		else if (prop == DOOR2) return this.getDoor2().clone();
		else if (prop == TOP_DOOR) return this.getTopDoor().clone();
		else if (prop == BOTTOM_DOOR) return this.getBottomDoor().clone();
		else if (prop == LENGTH) return this.getLength();
		else if (prop == SLOPE) return this.getSlope();
		else if (prop == AREA) return this.getArea();
		else if (prop == OCC_COUNT) return this.getOccupants().size();
		else if (prop == IEgressConnector.TRAVEL_DIR) return this.getDirection();
		else if (prop == SPEED_MODIFIER) return this.getSpeedModifier();
		else if (prop == SpeedModifier.PROP_TYPE_FILTER) return this.getSpeedModifierTypeFilter();
		else if (prop == OCC_TAGS) return this.getOccTags();
		else if (prop == PREDEFINED_OCC_TAGS) return this.getPredefinedOccTags();
		else if (prop == REFUGE_AREA) return this.getRefugeArea();
		else if (prop == CUSTOM_OCC_TAGS) return this.getCustomOccTags();
		else if (prop == PROP_CAPACITY) return this.getCapacity();
		else if (prop == PROP_CAPACITY_ENABLED) return this.getCapacityEnabled();
		else if (prop == MerlinData.MATERIAL) return new IMaterial[]{ this.getMaterial() };
		else return super.getProperty(prop);
	}

	/**
	 * @return filter that rejects constant speed modifiers for two-way corridors
	 */
	public Predicate<SpeedModifier.Type> getSpeedModifierTypeFilter()
	{
		// Two-way corridors cannot use a constant speed modifier; one-way corridors accept every
		// type.
		if (this.getDirection() == EgressDoorDir.ALL) return Filters.reject(SpeedModifier.Type.CONSTANT);
		return Filters.acceptAll();
	}

	// <editor-fold defaultstate="collapsed" desc="Capacity Management">
	@Override
	public IOccCount getCapacity()
	{
		return this.d_capacity;
	}

	@Override
	public void setCapacity(IOccCount capacity)
	{
		// Reference comparison: a distinct but equal capacity object still replaces the field and
		// fires an event.
		if (this.d_capacity == capacity) return;

		this.d_capacity = capacity;
		this.changedEvt();
	}

	@Override
	public boolean getCapacityEnabled()
	{
		return this.d_capacityEnabled;
	}

	@Override
	public void setCapacityEnabled(boolean enabled)
	{
		if (this.d_capacityEnabled == enabled) return;
		this.d_capacityEnabled = enabled;
		this.changedEvt();
	}
	// </editor-fold>

	public UnitDouble getLength()
	{
		// compute area
		UnitDouble area = this.getArea();
		UnitDouble width = this.getWidth();

		// Area divided by width, in the width's unit. A 2 x 10 rectangle gives 20 / 2 = 10. A
		// trapezoid with doors 2 and 1 and depth 10 has area 15, and dividing by the wider door
		// gives 7.5. A zero width gives Infinity or NaN.
		double length = area.getValue(width.getUnit().pow(2)) / width.getValue(width.getUnit());
		return new UnitDouble(length, width.getUnit());
	}

	public double getSlope()
	{
		Point3d[] boundary = this.getBoundary();
		if (boundary == null) return Double.NaN;

		Point3d door1Midpt = Util3D.getMidPoint(boundary[0], boundary[1]);
		Point3d door2Midpt = Util3D.getMidPoint(boundary[2], boundary[3]);
		Vector3d d1toD2 = Util3D.vector(door1Midpt, door2Midpt);

		// Horizontal distance only; door midpoints stacked vertically give a zero divisor and an
		// infinite or NaN slope.
		double dist2D = Math.sqrt(d1toD2.x * d1toD2.x + d1toD2.y * d1toD2.y);

		// Example: midpoints (0,0,0) and (3,4,1) give 1 / 5 = 0.2.
		return d1toD2.z / dist2D;
	}

	public void setWidth(UnitDouble newWidth)
	{
		// Ignores widths within 1e-6 of the current one and non-positive widths; the current width
		// is the larger door side, as getWidth computes it.
		if (this.getWidth().epsilonEquals(newWidth, 1e-6) || newWidth.getValueNoUnit() <= 0) return;

		// for each door, the parametric range on its edge centered on the current boundary midpoint
		Function<EgressCorridor$DoorInfo, double[]> boundaryGen = (EgressCorridor$DoorInfo door) ->
			{
				// Converts the width to a fraction of the edge and centres it on where the
				// boundary midpoint currently sits. Example: a width of 2 on an edge of length 4
				// with the midpoint at 0.5 gives the range [0.25, 0.75].
				double newFrac = newWidth.getValue(Geometry.LENGTH_UNIT) / door.attachedEdge.length();
				// Door 1 uses corners 0-1 and door 2 uses corners 2-3, following the boundary
				// layout.
				int pntIndex = (door == this.d_door1) ? 0: 2;
				double firstPos = Util3D.tOnLineSeg(door.attachedEdge.p1, door.attachedEdge.p2, Util3D.getMidPoint(this.d_boundary[pntIndex], this.d_boundary[pntIndex + 1]));
				return new double[]{ firstPos - newFrac * .5f, firstPos + newFrac * .5f };
			};

		double[] boundary1 = boundaryGen.apply(this.d_door1);
		double[] boundary2 = boundaryGen.apply(this.d_door2);

		Point3d[] structPnts = StrutUtil.calcStrutBoundaryFull(this.d_door1.attachedEdge, this.d_door2.attachedEdge, boundary1[0], boundary1[1], boundary2[0], boundary2[1]);
		// When no boundary can be built, the corridor is left unchanged and no event fires.
		if (structPnts != null)
		{
			this.d_boundary = structPnts;
			this.markTopoDirty();
			this.changedEvt(WIDTH);
		}
	}

	public UnitDouble getWidth()
	{
		// this is weird because a side missing a door could be longer than the side with a door
		double width = Math.max(this.d_boundary[0].distance(this.d_boundary[1]), this.d_boundary[2].distance(this.d_boundary[3]));
		return new UnitDouble(width, SI.METER);
	}

	/**
	 * No point counts as walkable in this corridor.
	 */
	@Override public boolean isWalkable(Point3d pt) { return false; }

	public Collection<IEgressComp> split(Point3d p1, Point3d p2)
	{
		// Corridors are not split; an empty list is returned.
		return new ArrayList<>(0);
	}

	public boolean add(IEgressComp other)
	{
		// Combining with another component is not supported and reports false.
		return false;
	}

	public boolean sub(IEgressComp other)
	{
		// Subtraction likewise reports false and changes nothing.
		return false;
	}

	@Override
	public Model getModel()
	{
		// Built fresh on every call, faces first and then edges, which is why isModelCached
		// reports false.
		Model mdl = new Model();

		EgressCorridor$CorridorGeom geom = this.getCorrGeom();

		List<IFace> faces = (List<IFace>) (List) thunderheadeng.geometry.objs.GeomUtil.explode(geom, new Class[]{ IFace.class });
		for (IFace tri : faces)
			GeomUtil.addFaceToModel(tri, mdl, 0, 0, 0);

		List<ICurve> edges = (List<ICurve>) (List) thunderheadeng.geometry.objs.GeomUtil.explode(geom, new Class[]{ ICurve.class });
		for (ICurve edge : edges)
			GeomUtil.addCurveToModel(edge, mdl, 1, 0);

		return mdl;
	}

	@Override
	public boolean isModelCached()
	{
		return false;
	}


	private IPrimProps getFaceProps(IMerlinDispProps props)
	{
		// Face appearance comes from the material, colour and opacity, with the CORRIDOR egress
		// type.
		return props.getFaceProps(this, IMerlinDispProps$EgressType.CORRIDOR, this.d_material, this.getColor(), this.getOpacity());
	}

	private IPrimProps getBoundaryProps(IMerlinDispProps props)
	{
		// The outline has no material and uses the BOUNDARY egress type.
		return props.getEdgeProps(this, IMerlinDispProps$EgressType.BOUNDARY, null, this.getOpacity());
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Only Merlin display properties know how to style corridors; anything else draws nothing.
		if (!(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		IMerlinDispProps morProps = (IMerlinDispProps) props;

		int corridorDrawOptions = morProps.getCorridorDrawOptions();
		EgressCorridor$CorridorGeom corr = this.getCorrGeom();

		// bit 2 of the draw options enables the direction arrow
		EgressCorridor$DispCorridorGeom dispCorr = new EgressCorridor$DispCorridorGeom(corr, (corridorDrawOptions & 2) != 0);

		if (thunderheadeng.geometry.objs.GeomUtil.isEmpty(dispCorr.getGeom(false))) return DisplayGeom.EMPTY;
		// GeomGrouping: face, border, arrow
		GeomGroup group = (GeomGroup) dispCorr.getGeom(false);
		// Children come in the order face, outline, then the arrow when requested; the property
		// ranges below are added in the same order so each child gets the right styling.
		assert group.children.size() >= 2;

		PropsBuilder propBuild = new PropsBuilder();

		IGeom faceGeom;
		IGeom boundaryGeom;

		faceGeom = (IGeom) group.children.get(0);
		boundaryGeom = (IGeom) group.children.get(1);

		IPrimProps faceProps = this.getFaceProps(morProps);
		IPrimProps boundProps = this.getBoundaryProps(morProps);
		propBuild.add(faceProps, faceGeom.getNumPrims(1));
		propBuild.add(boundProps, boundaryGeom.getNumPrims(2));

		int childIndex = 2;

		// The arrow takes only its colour from these edge properties.
		IPrimProps arrowMat = morProps.getEdgeProps(this, IMerlinDispProps$EgressType.CORRIDOR, null, this.getOpacity());
		if (dispCorr.dirArrow)
		{
			IGeom arrow = (IGeom) group.children.get(childIndex++);
			propBuild.add(new IPrimProps.GenericProps(arrowMat.getColor(), null, 2, IPrimProps.DEF_STIPPLE, 1, 0), arrow.getNumPrims(7));
		}

		// The display corridor serves both as the geometry to extend and as the source of the
		// boundary.
		IGeom finalPolys = appendOnewayGeom(morProps, dispCorr, propBuild, dispCorr);

		IPropsSrc finalProps = propBuild.finalizeProps();
		IGeomNode geom = GeomNodeUtil.newNode(finalPolys);
		geom = GeomUtil.finalizeTexCoords(geom, finalProps);

		return new DisplayGeom(geom, finalProps);
	}

	protected IGeom appendOnewayGeom(IMerlinDispProps props, IGeom geom, PropsBuilder propBuild, EgressCorridor$CorridorGeom cg)
	{
		// Two-way corridors get no one-way markings; the generator adds its own properties to
		// propBuild.
		if (this.getDirectionVec() != null)
		{
			Point3d[] corrBound = cg.getBoundary();

			IGeom oneWayGeom = EgressDoorDir.generateDisplayGeom(this, props, this.getDirectionVec(), corrBound, this.getDoor1().getRoom(), this.getDoor2().getRoom(), propBuild);

			// When the generator returns null, the base geometry comes back unchanged.
			if (oneWayGeom != null) geom = thunderheadeng.geometry.objs.GeomUtil.group(new IGeom[]{ geom, oneWayGeom });
		}
		return geom;
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> addTo, IMerlinDispProps morDisp)
	{
		Point3d[] boundary = this.d_boundary;
		assert boundary != null;

		List<IGeom> faceTris = new ArrayList<>(3);

		// A face coplanar within 1e-6 becomes one quad; otherwise it is split into two triangles
		// along the 0-2 diagonal.
		if (Util3D.areCoplanar(1e-6, boundary))
			faceTris.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
		else
		{
			faceTris.add(new Triangle(boundary[0], boundary[1], boundary[2]));
			faceTris.add(new Triangle(boundary[0], boundary[2], boundary[3]));
		}

		IGeom faceGeom = thunderheadeng.geometry.objs.GeomUtil.group(faceTris);
		addTo.add(new InfernoGeom(this, InfernoType.STAIR, faceGeom, this.getFaceProps(morDisp)));

		// Repeats corner 0 at the end to close the outline.
		PolyLine boundLine = new PolyLine(new Point3d[]{ boundary[0], boundary[1], boundary[2], boundary[3], boundary[0] });
		addTo.add(new InfernoGeom(this, InfernoType.BOUNDARY, boundLine, this.getBoundaryProps(morDisp)));

		List<IEgressConnector> connectors = new ArrayList<>();
		// forDisplay is true here, and each door then appends its own Inferno geometry.
		this.getConnectors(connectors, true);
		for (IEgressConnector conn : connectors)
			conn.getInfernoGeom(addTo, morDisp);
	}


	@Override
	public IGeomNode getGeom()
	{
		// Wraps a freshly built corridor geometry on each call.
		return GeomNodeUtil.newNode(this.getCorrGeom());
	}

	public EgressCorridor$CorridorGeom getCorrGeom()
	{
		// Door widths are converted to plain values in Geometry.LENGTH_UNIT, or null for a door
		// without a width; the boundary array is passed as is.
		return new EgressCorridor$CorridorGeom(this.d_door1.attachedEdge, this.d_door2.attachedEdge,
				this.d_door1.width != null? this.d_door1.width.getValue(Geometry.LENGTH_UNIT): null,
				this.d_door2.width != null? this.d_door2.width.getValue(Geometry.LENGTH_UNIT): null,
				this.d_dirVec, this.d_boundary);
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		IGeom flatGeom = geom.flatten().getLocalGeom();

		// Geometry that does not flatten to a corridor geometry is ignored without any event.
		if(!(flatGeom instanceof EgressCorridor$CorridorGeom)) return;
		EgressCorridor$CorridorGeom corrGeom = (EgressCorridor$CorridorGeom) flatGeom;

		this.setGeom(corrGeom, true);
	}


	public void setGeom(EgressCorridor$CorridorGeom geom, boolean updateTopo)
	{
		// Every geometric field is overwritten, including the direction; a change event fires even
		// when nothing differs.
		this.d_door1.attachedEdge = geom.edge1;
		this.d_door2.attachedEdge = geom.edge2;
		this.d_door1.width = newLenVal(this.d_door1.width, geom.door1Width);
		this.d_door2.width = newLenVal(this.d_door2.width, geom.door2Width);
		this.d_dirVec = geom.dirVec;
		this.d_boundary = geom.boundary;

		if(updateTopo) this.markTopoDirty();

		this.changedEvt();
	}

	private static UnitDouble newLenVal(UnitDouble current, Double newWidth)
	{
		// A null width clears the door's width; otherwise the door keeps its current unit and only
		// the value is converted into it.
		if(newWidth == null) return null;
		if(current == null) return new UnitDouble(newWidth, Geometry.LENGTH_UNIT);
		return UnitDouble.from(newWidth, Geometry.LENGTH_UNIT, current.getUnit());
	}


	public Collection<IEgressComp> separate()
	{
		// Nothing is separated; the result is always empty.
		return Collections.emptyList();
	}

	public Collection<? extends IEgressComp> addBoundary(Point3d from, Point3d to, double scale)
	{
		// Leaves the corridor as it is and returns only itself.
		return Arrays.asList(this);
	}

	@Override
	public UnitDouble getArea()
	{
		Point3d[] verts = this.getBoundary();
		// A corridor without a boundary has zero area.
		double area = verts == null ? 0: Util3D.simplePolygonArea(Arrays.asList(verts));
		return new UnitDouble(area, Geometry.AREA_UNIT);
	}

	/**
	 * Slope from a point on one edge to where the other edge crosses the plane
	 * perpendicular to the first edge at that point.
	 *
	 * @param fromEdge the edge the slope starts on
	 * @param t parametric position on fromEdge
	 * @param toEdge the edge the slope ends on
	 * @return z delta over xy delta
	 */
	public static double getSlope(LineSeg fromEdge, double t, LineSeg toEdge)
	{
		// The plane passes through the chosen point on fromEdge, with fromEdge's direction as its
		// normal.
		Vector3d vec = Util3D.vectorN(fromEdge.p1, fromEdge.p2);
		Point3d p1 = fromEdge.evaluate(t);
		Plane3d plane = new Plane3d(vec, p1);

		Vector3d d2Tang = toEdge.getTangent(0, ICurve.Orient.POSITIVE, false);
		// Intersects the line through toEdge.p1 along its tangent, not just the segment. A line
		// parallel to the plane gives null and a slope of 0.
		Point3d planeInter = Inter3D.linePlaneIntersection(toEdge.p1, d2Tang, plane, 1e-6);

		if(planeInter == null) return 0;

		Vector3d toInter = Util3D.vector(p1, planeInter);

		// Example: fromEdge along x with the chosen point at (1,0,0) makes the plane x = 1; a
		// toEdge from (0,5,2) to (2,5,2) meets it at (1,5,2), so the slope is 2 / 5 = 0.4.
		return toInter.z / Math.sqrt(toInter.x * toInter.x + toInter.y * toInter.y);
	}

	static double getMaxWidth(Point3d[] boundary)
	{
		double max = boundary[0].distance(boundary[1]);
		// A two-point boundary uses only its first pair; any longer array must hold at least four
		// points.
		if(boundary.length > 2) max = Math.max(max, boundary[2].distance(boundary[3]));
		return max;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		super.takeDepSnapshot(deps);
		// Adds the dependencies registered on PROP_TYPES after the superclass's own.
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}
