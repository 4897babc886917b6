/*
 * Models a single occupant target point: its location, radius, orientation and priority live in a
 * property set, and it links to at most one occupiable room that contains it. Every property write
 * goes through set, which fires a change event, plus a topology event first for TopologyProp keys
 * such as LOCATION. updateTopo finds the room by probing around the location, while setLocation
 * and setGeom change the location and the room link together and tell the old and new rooms. The
 * room link is transient: writeTopology and readTopology carry it, and clone drops it. Editing
 * goes through OccTargetGeometry, whose OrientHandle and location handle return new geometry that
 * setGeom applies back.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.ACircleGeometry;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.GeomUtil.LocationHandle;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinDispProps$EgressType;
import merlin.geom.Inter2D;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/** A target location for an occupant, connected to the room containing it */
public class OccTarget
extends NamedMerlinObj
implements Serializable, IOrientable, IEgressObj, IDirectDependent<MerlinData>, ISurrogate
{
	private static final long serialVersionUID = 1L;

	/** A property whose change also fires a topology event */
	public static class TopologyProp<T> extends IPropertySet.Prop<T> {
		public TopologyProp(Object tag, T init) {
			super(tag, init);
		}
	}
	/** Simple location that the occupant will use while in this spot (requires room) */
	public static final TopologyProp<Point3d> LOCATION = 
		new TopologyProp<>(128448899, new Point3d(0,0,0));
	//a direction vector pointing out of the room in the direction of
	//the normal
	public static final IPropertySet.Prop<Vector3d> ROOM_NORMAL = 
		new IPropertySet.Prop<>(92873722, new Vector3d(0,0,1));
	/** Radius of the target */
	public static final IPropertySet.Prop<UnitDouble> RADIUS = 
		new IPropertySet.Prop<>(199365103, new UnitDouble(0.5, SI.METER)); //1m diameter
	
	/**
	 * Held as a UnitDouble; getTargetGeom converts it to Geometry.ANGLE_UNIT before building the
	 * geometry.
	 */
	public static final DisplayProp<UnitDouble> ORIENT =
			DisplayProps.build(37401378, new UnitDouble(0, NonSI.DEGREE_ANGLE),
					Intl.intl("Orientation"),
					"<html>"+Intl.intl("The orientation of the occupant when they occupy this target.<br>This is an angle relative to the +X axis."),
					7)
			.attrMarkScenarioSupported()
			.attrToProp();
	
	public static final DisplayProp<Double> PRIORITY =
			DisplayProps.build(121055651, 0d,
					Intl.intl("Priority"),
					"<html>"+Intl.intl("Defines a priority that can optionally be used by occupants to prioritize some<br>targets over others."))
			.attrMarkScenarioSupported()
			.attrToProp();
	
	/**
	 * Collects, through reflection, every public static property declared in this class, then adds
	 * the inherited name, visibility, enabled and tags properties.
	 */
	public static final PropertyDefs<OccTarget> PROPS = new PropertyDefs<>(
			OccTarget.class, List.of(),
			IPropertySet.getAllDeclaredPublicStaticProps(OccTarget.class),
			NamedMerlinObj.NAME, MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.TAGS);
	static {
		PROPS.markWrapperProps(MerlinData.ENABLED, LOCATION);
		TagsUtil.registerTagsDependency(PROPS);
	}
	
	/**
	 * Read through isVisible, which also requires d_enabled, so disabling a target hides it
	 * without changing this flag.
	 */
	private boolean d_visible = true;
	private boolean d_enabled = true;
	/** The room that this target is inside */
	@SkipDep private transient IEgressOccupiable d_room;
	/**
	 * Backing store for every IPropertySet.Prop value; replaced wholesale by clone and
	 * restoreFrom.
	 */
	private PropertySet d_props;

	public OccTarget(String nm) {
		super(nm);
		d_props = new PropertySet();
	}

	@Override
	public OccTarget clone() {
		// The property set is cloned so edits to the copy don't reach this target, and the room is
		// cleared so the copy starts unconnected.
		OccTarget targ = (OccTarget) super.clone();
		targ.d_props = d_props.clone();
		targ.d_room = null;
		return targ;
	}
	
	public IEgressOccupiable getRoom() { return d_room; }
	
	@Override
	public void writeTopology(ObjectOutputStream o) throws IOException {
		o.writeObject(d_room);
	}
	@Override
	public void readTopology(ObjectInputStream o) throws IOException, ClassNotFoundException { 
		d_room = (IEgressOccupiable)o.readObject();
	}
	
	/**
	 * The snapshot is a clone, so it carries no room; restoreFrom later copies its name,
	 * properties and flags back.
	 */
	@Override public Object 	getRestoreObj()  { return this.clone(); }
	
	@Override
	public void restoreFrom(Object o) {
		OccTarget targ = (o instanceof OccTarget)? (OccTarget)o : null;
		if (targ == null) return;
		
		// Updates are paused so the topology and general events reach listeners as one batch; the
		// current room link is left untouched.
		pauseUpdates();
		setName(targ.getName());
		d_props = targ.d_props; //not caring if they're clones, since switching out so much anyway
		d_enabled = targ.d_enabled;
		d_visible = targ.d_visible;
		changedEvt(MerlinData.TOPOLOGY); //fired before the general change event
		changedEvt();
		resumeUpdates();
	}

	/**
	 * Ignores the room link, ROOM_NORMAL, visibility and enabled state, so two targets at the same
	 * spot with the same settings match even if connected differently.
	 */
	public boolean surrogateEquals(Object o) {
		if (o == this) return true;
		if (o == null || !this.getClass().equals(o.getClass())) return false;
		//we don't care about room connection - just use the equality of
		//some other properties
		OccTarget oc = (OccTarget)o;
		return getName().equals(oc.getName()) &&
				get(LOCATION).equals(oc.get(LOCATION)) &&
				get(ORIENT).equals(oc.get(ORIENT)) &&
				get(RADIUS).equals(oc.get(RADIUS)) &&
				get(PRIORITY).equals(oc.get(PRIORITY)) &&
				theUtil.surrogateSetsEqual(get(MerlinData.TAGS), oc.get(MerlinData.TAGS));
	}

	@Override public PropertyDefs<OccTarget> getAllLocalProperties() {	return PROPS; }
	@Override public Set<Object>	getPropTypes(int scope) 	{ return PROPS.props(); }
	public <T> T 			get(IPropertySet.Prop<T> p)	{ return d_props.get(p); }
	/**
	 * A value equal to the stored one is a no-op and fires nothing; otherwise the events are fired
	 * between pauseUpdates and resumeUpdates.
	 */
	public <T> void 		set(IPropertySet.Prop<T> p, T val) {
		if (!Objects.equals(d_props.get(p), val)) {
			d_props.setIfNotDefault(p, val);
			pauseUpdates();
			if (p instanceof TopologyProp) changedEvt(MerlinData.TOPOLOGY);
			changedEvt(p);
			resumeUpdates();
		}
	}
	
	public boolean isEnabled() { return d_enabled; }
	public void setEnabled(boolean e) {
		if (e == d_enabled) return; //NO need
		d_enabled = e;
		// Visibility is fired too because isVisible depends on d_enabled, and topology because
		// enabled state can change which connections count.
		changedEvt(MerlinData.VISIBILITY,MerlinData.ENABLED,EventChannel.EVT_GENERAL,MerlinData.TOPOLOGY);
	}

	@Override
	public <T> void setProperty(Object tag, T val) {
		// Name, visibility and enabled have their own setters with their own events; any other
		// non-property tag is silently ignored.
		if (tag == MerlinData.VISIBILITY) setVisible((Boolean)val);
		else if (tag == NAME) setName((String)val);
		else if (tag == MerlinData.ENABLED) setEnabled((Boolean)val);
		else if (tag instanceof IPropertySet.Prop) { set((IPropertySet.Prop)tag, (T)val);
		}
	}

	@Override
	public Object getProperty(Object tag) {
		if (tag == MerlinData.VISIBILITY) return Boolean.valueOf(isVisible());
		else if (tag == NAME) return getName();
		else if (tag == MerlinData.ENABLED) return Boolean.valueOf(isEnabled());
		else if (tag instanceof IPropertySet.Prop) { return get((IPropertySet.Prop)tag);
		}
		// Reached only for tags that are neither the three special ones nor an IPropertySet.Prop.
		return NOT_SUPPORTED;
	}
	
	@Override
	public boolean isVisible() { return (d_visible && isEnabled()); }
	
	@Override
	public void setVisible(boolean vis) {
		if (d_visible != vis) {
			d_visible = vis;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	
	/**
	 * A target can only ever connect to one kind of object, an occupiable room.
	 */
	public Class<? extends IEgressObj>[] getTopoTypes() { return new Class[] {IEgressOccupiable.class}; } 
	public Collection<? extends IEgressObj> getConnections() { 
		return (d_room == null)?
				Collections.emptyList() :
				Collections.singleton(d_room);
	}
	
	/**
	 * Ignores the requested class: there is a free spot exactly when no room is linked.
	 */
	@Override public boolean hasOpenSpots(Class<? extends IEgressObj> c) { return (d_room == null); }
	
	@Override
	public void disconnectFrom( IEgressObj o ) {
		// Calls about any object other than the current room do nothing.
		if (o != d_room) return;
		pauseUpdates();
		// With no room the normal falls back to +Z, the same default used for unconnected
		// geometry.
		d_room = null;
		set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
		changedEvt();
		resumeUpdates();
	}

	@Override public void connectTo(IEgressObj o) {
		if (o instanceof IEgressOccupiable) {
		}
	} 

	@Override
	public boolean updateTopo() {
		// The room search uses a tiny vertical segment around the location, so a point lying
		// exactly on a floor is still found; for z = 3.0 it runs from 3.000001 down to 2.999999.
		Point3d loc = get(LOCATION);
		FindResult res = GeomUtil.findRoom((MerlinData)getDomain(), 
				new Point3d(loc.x, loc.y, loc.z + 1e-06),
				new Point3d(loc.x, loc.y, loc.z - 1e-06), 1);
		// When no room is found the old room link and normal are kept, and the method still
		// returns true.
		if (res != null) {
			pauseUpdates();
			d_room = res.room;
			set(ROOM_NORMAL, res.faceNormal);
			Point3d p = res.p;
			changedEvt();
			resumeUpdates();
		}
		return true;
	}
	
	@Override
	public void setOrientTarget(Point3d pt) {
		// Converts the direction from this target's location toward pt into an orientation angle.
		setOrient(GeomUtil.getOccOrient(get(LOCATION), pt));
	}
	
	@Override
	public void setOrient(UnitDouble orient) {
		set(ORIENT, orient);
	}

	@Override
	public boolean isValidOrient(UnitDouble orient) {
		return true; //anything
	}

	/**
	 * A target is a single point, so path projection always lands on its location whatever the
	 * reference or start.
	 */
	@Override
	public Point3d astarProject(IEgressObj ref, Point3d from) {
		return get(LOCATION);
	}
	
    @Override
    public Point3d astarGetSharedPt(IEgressObj child) {
    	//return my location
    	return get(LOCATION);
    }
	
	//--------------- dependency crap ------------------
	private static final DepCallback<MerlinData,OccTarget,IEgressOccupiable,IEgressOccupiable> ROOM_CALLBACK =
			Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
	/**
	 * Records the dependencies of every property and a containment dependency on the current room,
	 * which may be null.
	 */
	public void takeDepSnapshot(DepList<MerlinData> dl) {
		PROPS.takeDepSnapshot(this, dl);
		dl.add(this, getRoom(), ROOM_CALLBACK);
	}

	//-----------------------------------------------------

	/** 
	 * This sets the location of this target while updating the internal 
	 * bookkeeping of the room connection.
	 */
	public void setLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc) {
		// The room is compared by identity; location and normal are compared by value.
		if (loc.equals(d_props.get(LOCATION)) && roomNorm.equals(d_props.get(ROOM_NORMAL)) &&
				d_room == room) //nothing modified, no need to go further with the calculations
			return;
		// Written straight into the property set, so no per-property events fire; one changedEvt
		// at the end covers the whole update.
		d_props.set(LOCATION, loc);
		d_props.set(ROOM_NORMAL, roomNorm);
		// Rooms are only told about the change while this target belongs to a domain; otherwise
		// just the link is swapped.
		if (room != d_room) {
			if (this.getDomain() != null) {
				if (d_room != null) {
					d_room.disconnectFrom(this);
					// disconnectFrom clears d_room and resets ROOM_NORMAL to +Z, so the requested
					// normal has to be written again afterwards.
					disconnectFrom(d_room);
					d_props.set(ROOM_NORMAL, roomNorm);
				}
				if (room != null) {
					room.connectTo(this);
				}
			}
			// Assigned even with no domain, so a detached target still remembers its room.
			d_room = room;
		}
		changedEvt();
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getTargetGeom());
	}
	
	/**
	 * The radius (default 0.5 m) and orientation are converted to the geometry length and angle
	 * units.
	 */
	private OccTargetGeometry getTargetGeom() {
		return new OccTargetGeometry(
				d_room,
				get(ROOM_NORMAL),
				get(LOCATION),
				get(RADIUS).getValue(Geometry.LENGTH_UNIT),
				get(ORIENT).getValue(Geometry.ANGLE_UNIT));
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		// Flattens the node to a single local geometry before dispatching on its type.
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom flat) {
		// Full target geometry updates radius, location, room and orientation in one paused batch;
		// a bare Point moves only LOCATION and leaves the room link to updateTopo.
		if (flat instanceof OccTargetGeometry) {
			OccTargetGeometry geom = (OccTargetGeometry) flat;
			pauseUpdates();
			set(RADIUS, new UnitDouble(geom.radius, Geometry.LENGTH_UNIT));
			//will set d_room as part of this call...
			//will also call changedEvt at the end of it
			setLocation(geom.room, geom.normal, geom.location);
			set(ORIENT, new UnitDouble(geom.orient, Geometry.ANGLE_UNIT));
			resumeUpdates();
		}
		else if (flat instanceof Point) {
			set(LOCATION, ((Point)flat).loc);
		}
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Display props of any other kind produce empty display geometry.
		if (!(props instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		IGeomNode geom = getGeom();
		IMerlinDispProps mprops = (IMerlinDispProps)props;
		PropsBuilder pb = new PropsBuilder();
		IPrimProps ep = mprops.getEdgeProps(this, IMerlinDispProps$EgressType.OCC_TARGET, null, 1);
		pb.add(ep);
		pb.add(mprops.getFaceProps(this, IMerlinDispProps$EgressType.OCC_TARGET, null, null, 1));
		pb.add(new IPrimProps.Vertex(Color.BLACK, 8));
		pb.add(ep);
		return new DisplayGeom(geom, pb);
	}
	
	/**
	 * Rotates a unit +X vector by orient about the origin, scales it and moves it to loc; with
	 * orient 0, loc (2,3,0) and scale 1 the segment ends at (3,3,0).
	 */
	static final LineSeg getOrientGeom(Point3d loc, double orient, double scale) {
		Vector3d ptOnCirc = new Vector3d(1, 0, 0);
		Inter.rotateTuple2D(ptOnCirc, orient, new Point3d(0,0,0));
		ptOnCirc.scale(scale);
		ptOnCirc.add(loc);
		Point3d end = new Point3d(ptOnCirc);
		return new LineSeg(loc, end);
	}

	//this has a room normal, is a circle, and orient, and is snapped to a room floor plane
	//WITH NO DISPLAY LOGIC
	public static class OccTargetGeometry extends ACircleGeometry {
		private static final long serialVersionUID = -5574029433922814496L;
		
		/**
		 * Orientation in the unit passed as orientDegs; carried unchanged into every transformed
		 * copy.
		 */
		public final double orient;
		
		public OccTargetGeometry(IEgressOccupiable room, Vector3d roomNorm, Point3d loc, double radius, double orientDegs) {
			// The extra geometry is an orientation segment of length 1 starting at the location.
			super(room, roomNorm, loc, radius, true, getOrientGeom(loc, orientDegs, 1));
			this.orient = orientDegs;
		}
		
		@Override
		protected IGeom constructTransformedGeom(FindResult res, Point3d loc, double newRad) {
			if (res == null)
				return new OccTargetGeometry(null, GeomConstants.VEC3D_ZPOS, loc, newRad, orient);
			else
				return new OccTargetGeometry(res.room, res.faceNormal, loc, newRad, orient);
		}
		
		@Override 
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			// Orientation is offered first, then the location handle.
			handles.accept(new OrientHandle(this));
			handles.accept(new LocationHandle(this));
		}

		@Override
		public ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d roomNorm, Point3d loc, double radius) {
			return new OccTargetGeometry(room, roomNorm, loc, radius, orient);
		}
	}

	/**
	 * Holds the latest geometry, replaced on every modify call, so end returns the result of the
	 * last drag step.
	 */
	public static class OrientHandle implements IHandle {
		private OccTargetGeometry d_geom;
		/**
		 * One geometry length unit, so the handle's length does not depend on the target radius.
		 */
		private final double handleLength = 1; //use 1m

		public OrientHandle(OccTargetGeometry geom) {
			d_geom = geom;
		}
		
		@Override
		public boolean equals(Object o) {
			// Any two OrientHandles compare equal, whatever geometry they hold.
			return (o == this || o instanceof OrientHandle);
		}
		
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(getOrientGeom(d_geom.location, d_geom.orient, handleLength));
		}
		public Pair<SnapMode, IIsectFilter> getPickFilter() { return null; }
		//constrains the handle to the plane of the target
		public ISnapConstraint getConstraint(Point3d snapped) {
			// Drags stay in the plane through the target location whose normal is the room normal.
			return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
		}
		public void begin(Point3d pt, ISnapConstraint cons) { /*none*/ }
		@Override
		public OccTargetGeometry modify(Point3d pt) throws ManipException {
			// The angle is measured at the location between the +X ray and the ray toward pt;
			// room, normal, location and radius are copied unchanged.
			Point3d loc = d_geom.location;
			Point3d xAxis = new Point3d(loc);
			xAxis.add(new Point3d(1,0,0));
			double angle = Inter2D.getAngle(loc, xAxis, pt);
			d_geom = new OccTargetGeometry(
					d_geom.room, d_geom.normal, d_geom.location, d_geom.radius, angle);
			return d_geom;
		}
		@Override
		public OccTargetGeometry end() { return d_geom; }
	}

}
