/*
 * Models a queue service point as an egress object whose location, surface normal and service-time
 * distribution live in a property set, while its visibility and the room it sits in are kept in
 * fields. Property writes go through the typed setProperty, which skips equal values and otherwise
 * fires a change event for that property. The three-argument setLocation changes the room link:
 * when a domain is attached it unlinks both sides from the old room and links the new room to this
 * object, then reapplies the normal. Geometry is exchanged as a nested circle geometry of fixed
 * radius 0.25 that carries room, normal and location. The room is persisted separately through the
 * topology stream methods.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.DisplayProps$Builder;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.ACircleGeometry;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.GeomUtil.LocationHandle;
import merlin.geom.GeomUtil.LocationHandle.GEOM_TYPE;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinDispProps$EgressType;
import merlin.util.Dependencies;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps.Vertex;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class QueueService extends NamedMerlinObj
			implements IEgressObj, IQueueElement, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1L;

	public static final Prop<Point3d>              PROP_LOC;
	public static final Prop<Vector3d>             PROP_NORMAL;
	public static final DisplayProp<IDistributedVal<UnitDouble>>   PROP_TIME;
	
	public static final PropertyDefs<QueueService>	PROP_TYPES;
	
	static {
		PROP_LOC = new Prop<>("QueueService.LOC", new Point3d());
		PROP_NORMAL = new Prop<>("QueueService.NORMAL", GeomConstants.VEC3D_ZPOS);
		// The default service time is an urn holding the single value of 10 seconds; the builder
		// marks the property as scenario-supported before converting it to a plain property.
		PROP_TIME = ((DisplayProps$Builder) DisplayProps
					.buildGeneric("QueueService.TIME", IDistributedVal.class,
								new Urn<>(Collections.singleton(new UnitDouble(10d, SI.SECOND))),
								Intl.intl("Service Time"), "")
					.attrMarkScenarioSupported())
					.attrToProp();

		// This same list is what getPropTypes returns, and tag dependencies are registered against
		// it.
		PROP_TYPES = new PropertyDefs<>(QueueService.class, List.of(),
								NAME, MerlinData.VISIBILITY, PROP_LOC, PROP_NORMAL, PROP_TIME, MerlinData.TAGS);
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}

	/**
	 * Props, direct
	 */
	private PropertySet d_props;
	private boolean d_visible;
	/**
	 * Being transient and skipped by the dependency scan, the room reaches streams only through
	 * writeTopology and readTopology, and reaches dependencies only through ROOM_CALLBACK in
	 * takeDepSnapshot.
	 */
	@SkipDep
	private transient IEgressOccupiable d_room;
	
	private static final
	DepCallback<MerlinData, QueueService, IEgressOccupiable, IEgressOccupiable>  ROOM_CALLBACK
							= Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
	
	
	{
		// Instance initializers run before the constructor body, so the property set exists when
		// the constructor fills it.
		d_props = new PropertySet();
	}
	
	/**
	 * Values are written straight into the property set, so no change events fire, and the room is
	 * stored without calling connectTo on it.
	 */
	public QueueService(String name, Point3d loc, IDistributedVal<UnitDouble> time,
					IEgressOccupiable room, Vector3d normal) {
		super(name);
		d_props.set(PROP_LOC, loc);
		d_props.set(PROP_TIME, time);
		d_props.set(PROP_NORMAL, normal);
		d_visible = true;
		
		d_room = room;
	}
	
	/**
	 * Compares name, location, service time and tags only; normal, visibility and room are
	 * ignored. The exact class must match, and visitedRegions is passed on so nested comparisons
	 * can stop on cycles.
	 */
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> visitedRegions) {
		if (obj == this) return true;
		if (obj == null || obj.getClass().equals(this.getClass()) == false) return false;
		
		QueueService other = (QueueService) obj;
		return Objects.equals(getName(), other.getName())
				&& Objects.equals(getProperty(PROP_LOC), other.getProperty(PROP_LOC))
				&& theUtil.equal(this.getProperty(PROP_TIME),
								other.getProperty(PROP_TIME),
								visitedRegions)
				&& theUtil.surrogateSetsEqual(this.getProperty(MerlinData.TAGS),
							other.getProperty(MerlinData.TAGS),
							visitedRegions);
	}
	
	@Override
	public PropertyDefs<QueueService> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int flags) {
		// The flags argument is ignored.
		return PROP_TYPES.props();
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		changedEvt();
	}


	public Point3d getLocation() {
		return this.getProperty(QueueService.PROP_LOC);
	}

	public void setLocation(Point3d location) {
		this.setProperty(QueueService.PROP_LOC, location);
	}

	public Vector3d getNormal() {
		return this.getProperty(QueueService.PROP_NORMAL);
	}

	public void setNormal(Vector3d normal) {
		this.setProperty(QueueService.PROP_NORMAL, normal);
	}
	
	public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d location) {
		this.setLocation(location);
		
		// Without a domain the room is only reassigned, with no connect or disconnect calls. The
		// room's disconnectFrom runs before this object's own, because this object's version only
		// acts while d_room still equals the room passed in, and it then clears d_room.
		if (room != d_room) {
			if (getDomain() != null) {
				if (d_room != null) {
					d_room.disconnectFrom(this);
					this.disconnectFrom(d_room);
				}
				
				if (room != null) {
					room.connectTo(this);
				}
			}
			
			d_room = room;
		}
		// Set after the unlink above, which resets the normal to +Z.
		this.setNormal(normal);
	}

	public IDistributedVal getServiceTime() {
		return this.getProperty(QueueService.PROP_TIME);
	}

	public void setServiceTime(IDistributedVal serviceTime) {
		this.setProperty(QueueService.PROP_TIME, serviceTime);
	}
	
	public IEgressOccupiable getRoom() {
		return d_room;
	}
	
	@Override
	public Object getRestoreObj() {
		// The clone has its own cloned property set, which restoreFrom later adopts as its own.
		return this.clone();
	}

	@Override
	public void setGeom(IGeomNode n) {
		// The node is flattened and only its local geometry is used.
		this.setGeom(n.flatten().getLocalGeom());
	}

	public void setGeom(IGeom g) {
		if (g instanceof QueueServiceGeom) {
			QueueServiceGeom qsg = (QueueServiceGeom) g;
			// Updates are paused so that the location, room relink and normal changes are handled
			// as one batch.
			pauseUpdates();
			this.setLocation(qsg.room, qsg.normal, qsg.location);
			resumeUpdates();
		} else if (g instanceof Point) {
			// A plain point moves only the location; room and normal stay as they are, and other
			// geometry types are ignored.
			this.setLocation(((Point) g).loc);
		}
	}
	
	@Override
	public IGeomNode getGeom() {
		IGeom resGeom;
		// Solid geometry is used once the object belongs to a domain, and hollow geometry before
		// that.
		if (getDomain() != null) {
			resGeom = getSolidServiceGeom();
		} else {
			resGeom = getHollowServiceGeom();
		}
		return GeomNodeUtil.newNode(resGeom);
	}
	
	public IGeom getSolidServiceGeom() {
		return new QueueServiceGeom(getRoom(), this.getNormal(), getLocation(), true);
	}

	public IGeom getHollowServiceGeom() {
		return new QueueServiceGeom(getRoom(), this.getNormal(), getLocation(), false);
	}

	@Override
	public QueueService clone() {
		// The copy gets a cloned property set rather than the one this object holds.
		QueueService out = (QueueService) super.clone();
		out.d_props = d_props.clone();
		return out;
	}
	
	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof QueueService == false)  return;

		QueueService other = (QueueService) obj;
		
		pauseUpdates();
		// The property set is taken over from the other object rather than copied. Because it
		// already holds the other object's location and normal, the setters called by setLocation
		// below find equal values and fire nothing. Only the room relinking takes effect there (and
		// puts back the normal that unlinking reset), which is why changedEvt is called explicitly
		// first.
		d_props = other.d_props;
		changedEvt();
		this.setLocation(other.getRoom(), other.getNormal(), other.getLocation());
		this.setVisible(other.isVisible());
		resumeUpdates();
	}
	
	@Override
	public <T> void setProperty(Object prop, T val) {
		// Name and visibility are routed to their own setters so their events fire; keys of any
		// other type are ignored.
		if (prop == NAME) 				this.setName((String)val);
		else if (prop == MerlinData.VISIBILITY) 	this.setVisible((Boolean)val);
		else if (prop instanceof Prop) 	this.setProperty((Prop)prop, val);
	}
	
	public <T> void setProperty(Prop<T> prop, T val) {
		// Setting an equal value, including null over null, returns without firing an event.
		if (Objects.equals(val, d_props.get(prop))) return;
		
		d_props.set(prop, val);
		changedEvt(prop);
	}
	
	@Override
	public Object getProperty(Object prop) {
		if (prop == NAME) 				return getName();
		else if (prop == MerlinData.VISIBILITY) 	return this.isVisible();
		else if (prop instanceof Prop) 	return this.getProperty((Prop)prop);
		// Keys this object does not handle return the NOT_SUPPORTED marker rather than null.
		return NOT_SUPPORTED;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getProperty(Prop<T> prop) {
		return (T) d_props.get(prop);
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Display properties of any other kind produce empty geometry.
		if (props instanceof IMerlinDispProps == false)  return DisplayGeom.EMPTY;
		
		IMerlinDispProps mProps = (IMerlinDispProps) props;

		IGeomNode geom = getGeom();
		PropsBuilder propBuilder = new PropsBuilder();
		propBuilder.add(mProps.getEdgeProps(this, IMerlinDispProps$EgressType.QUEUE_SERV,
					Color.BLACK, 1f));
		// Faces are drawn only inside a domain, using the colour and opacity of the parent queue
		// object in the hierarchy; outside a domain, only edges and the vertex appear.
		if (this.getDomain() != null) {
			QueueObject parent = (QueueObject) ((MerlinData)this.getDomain()).hierarchy.getParent(this);
			Color color = parent.getColor();
			float opacity = parent.getOpacity();
			propBuilder.add(mProps.getFaceProps(this, IMerlinDispProps$EgressType.QUEUE_SERV,
						null, color, opacity));
		}

		propBuilder.add(new Vertex(Color.BLACK, 8.));

		return new DisplayGeom(geom, propBuilder);
	}
	
	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean newState) {
		if (isVisible() != newState) {
			d_visible = newState;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// Only rooms can be linked to this object.
		return new Class[] {IEgressOccupiable.class};
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return d_room == null ? Collections.EMPTY_LIST : Arrays.asList(d_room);
	}


	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// The requested type is ignored; a spot is open exactly when no room is linked.
		return (d_room == null);
	}
	
	@Override
	public void disconnectFrom(IEgressObj obj) {
		// Only the currently linked room is unlinked. The normal is reset to +Z, which fires its
		// own event if it changed, and then a general change event follows.
		if (obj == d_room) {
			d_room = null;
			setProperty(PROP_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
		}
	}

	@Override
	public void connectTo(IEgressObj obj) {
		// The link is recorded by setLocation assigning d_room, so nothing happens here.
		if (obj instanceof IEgressOccupiable) {
			// do nothing
		}
	}
	
	

	/* ********************************************
	 * Serialization functions
	 * ********************************************/
	@Override
	public void writeTopology(ObjectOutputStream stream) throws IOException {
		// readTopology reads the room back as a single object, so the stream layout must match.
		stream.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable) stream.readObject();
	}
	
	/* ********************************************
	 * Useful Functions
	 * ********************************************/
	@Override
	public boolean updateTopo() {
		// Probes a short vertical segment through the location; at z = 3 it runs from 3.000001
		// down to 2.999999.
		FindResult result = GeomUtil.findRoom((MerlinData) this.getDomain(),
				new Point3d(this.getLocation().x, this.getLocation().y, this.getLocation().z + 1E-6),
				new Point3d(this.getLocation().x, this.getLocation().y, this.getLocation().z - 1E-6),
				1);
				
		
		// When a room is found, the location snaps to the hit point and the normal to that face's
		// normal. true is returned whether or not a room was found.
		if (result != null) {
			this.setLocation(result.room,  result.faceNormal, result.p);
			changedEvt();
		}
		return true;
	}
	
	
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// Both path-finding hooks ignore their arguments and return the service location.
		return this.getLocation();
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj obj) {
		return this.getLocation();
	}
	
	/* ********************************************
	 * Dependencies
	 * ********************************************/

	// direct
	public void takeDepSnapshot(DepList<MerlinData> list) {
		// The room is recorded first with its container callback, and then the dependencies of the
		// declared properties are added.
		list.add(this, getRoom(), ROOM_CALLBACK);
		
		PROP_TYPES.takeDepSnapshot(this, list);
	}

	/**
	 * Circle geometry with a fixed radius of 0.25 that remembers whether it is drawn solid.
	 */
	static class QueueServiceGeom extends ACircleGeometry
	{

		private static final long serialVersionUID = 6888058928107634877L;
		private final boolean d_solid;
		
		public QueueServiceGeom(IEgressOccupiable room, Vector3d normal, Point3d location, boolean solid)
		{
			super(room, normal, location, 0.25, solid);
			d_solid = solid;
		}
		
		@Override
		protected IGeom constructTransformedGeom(FindResult r, Point3d newLoc, double radius)
		{
			// With no room found, the moved geometry gets no room and a +Z normal; either way it
			// keeps its solid flag.
			if (r == null)  
				return new QueueServiceGeom(null, GeomConstants.VEC3D_ZPOS, newLoc, d_solid);
			else 
				return new QueueServiceGeom(r.room, r.faceNormal, newLoc, d_solid);
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> dest)
		{
			// A single area-type location handle is offered for manipulation.
			dest.accept(new LocationHandle(this, GEOM_TYPE.AREA));
		}

		@Override
		public ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d right, Point3d location, double radius)
		{
			// The vector passed as right is stored as the geometry's normal.
			return new QueueServiceGeom(room, right, location, d_solid);
		}

	}
}
