/*
 * Models a queue path as an ordered composite that accepts only path nodes, and exposes it as an
 * egress object whose geometry comes from the node locations. updateGeom turns the node locations
 * into a polyline, a point or an empty geometry and caches it in a transient field. getGeom wraps
 * that cache, and setGeom pushes vertices back onto the nodes. Properties are read and written by
 * comparing the PropertyDefs entries by identity, and most setters fire change events.
 * getRestoreObj saves the cached geometry so that restoreFrom can reapply it after copying the
 * properties. The display geometry draws a line plus a triangular arrowhead for each pair of
 * consecutive nodes.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;
import merlin.geom.IMerlinDispProps$EgressType;

/**
 * Represents a path for use in queues.
 * As this is a {@link Composite}, it is comprised of {@link QueuePathNode}.
 */
public class QueuePath extends GeomComposite<QueuePathNode> implements
		IEgressObj, IQueueElement, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 1L;

	/**
	 * Identity-based tag set, created in the constructor or in readObject when absent; setTags
	 * stores the caller's set itself.
	 */
	private Set<Tag> d_tags;
	
	public static final DisplayProp<Boolean> FOLLOW_PATH = DisplayProps.build(
			"QueuePath.FOLLOW_PATH", false, Intl.intl("Force Follow Path"), "")
			.attrMarkScenarioSupported().attrToProp();

	/**
	 * Defaults to a constant 1 m, matching the field initializer and the readObject fallback
	 * below.
	 */
	public static final DisplayProp<IDistributedVal<UnitDouble>> CUSTOM_SPACING = DisplayProps
			.<IDistributedVal<UnitDouble>>buildGeneric("QueuePath.CUSTOM_SPACING", IDistributedVal.class,
					new ConstantCurve(new UnitDouble(1.0, SI.METER)), Intl
							.intl("Occupant Spacing"), "")
			.attrMarkScenarioSupported().attrToProp();

	/**
	 * Every entry listed here has a branch in both getProperty and setProperty; a property added
	 * here needs both.
	 */
	public static final PropertyDefs<QueuePath> PROP_TYPES = new PropertyDefs<>(
			QueuePath.class, List.of(), NAME, MerlinData.VISIBILITY, FOLLOW_PATH,
			CUSTOM_SPACING, QueueObject.RESTRICTED_PROFILES, MerlinData.TAGS);
	
	static {
		// Registers a dependency callback for the occupant-profile filter, which is why
		// d_restrictedProfiles itself carries @SkipDep.
		PROP_TYPES.registerDependency(QueueObject.RESTRICTED_PROFILES,
				ObjsFilter.newDepCallback(QueueObject.RESTRICTED_PROFILES,
						OccProfile.class));
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}
	
	private boolean d_forceFollowPath = false;
	private IDistributedVal<UnitDouble> d_customSpacingAmt = new ConstantCurve(
			new UnitDouble(1.0, SI.METER));

	/**
	 * Typed as Object so it can hold either an ObjsFilter or the plain Set read by
	 * getLegacyRestrictedProfiles.
	 */
	@SkipDep // dep callback added for this when adding the property
	private Object d_restrictedProfiles = new ObjsFilter<>(ObjsFilter.Mode.ALL,
			false, Collections.emptySet());

	/**
	 * Cached geometry rebuilt by updateGeom; it is transient, so readObject has to rebuild it.
	 */
	private transient IGeom d_lastKnownGeom;
	/**
	 * Set only on copies made by getRestoreObj; restoreFrom consumes and clears it.
	 */
	private transient IGeom d_restorePointGeom;
	/**
	 * Node count recorded by doModify and readObject; getGeom refreshes the cache only when this
	 * matches the current member count.
	 */
	private transient int d_numNodes;

	public QueuePath(String name) {
		super(name);
		d_tags = new LinkedIdentityHashSet<>();
	}

	/**
	 * Fields missing from older streams arrive as null and get the same defaults as a new object;
	 * transient state comes back as zero or null, so the count and geometry are recomputed last.
	 */
	private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException {
		objIn.defaultReadObject();
		if(d_customSpacingAmt == null) {
			d_customSpacingAmt = new ConstantCurve(
					new UnitDouble(1.0, SI.METER));
		}
		if (d_restrictedProfiles == null)
			d_restrictedProfiles = new ObjsFilter<>(ObjsFilter.Mode.ALL,
					false, Collections.emptySet());
		if(d_tags == null) {
			d_tags = new LinkedIdentityHashSet<>();
		}
		d_numNodes = getNodes().size();
		updateGeom();
	}
	
	/**
	 * The identities set is threaded through the helper comparisons so cyclic object graphs
	 * terminate; members are compared as lists, so node order matters, and visibility is not
	 * compared.
	 */
	public boolean cyclicEquals(Object o, HashSet<UnorderedPair<Object, Object>> identities) {
		if (o == this)
			return true;
		if (o == null || !o.getClass().equals(getClass()))
			return false;
		QueuePath that = (QueuePath) o;
		return Objects.equals(getName(), that.getName())
				&& d_forceFollowPath == that.d_forceFollowPath
				&& Objects.equals(this.d_customSpacingAmt, that.d_customSpacingAmt)
				&& theUtil.equal(this.d_restrictedProfiles, that.d_restrictedProfiles, identities)
				&& theUtil.surrogateSetsEqual(this.getTags(), that.getTags(), identities)
				&& theUtil.surrogateListsEqual(this.getMembers(), that.getMembers(), identities);
	}
	
	@Override
	public PropertyDefs<QueuePath> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}
	
	public <T> void setProperty(IPropertySet.Prop<T> prop, T val) {
		setProperty((Object) prop, val);
	}
	
	/**
	 * Dispatches by identity, ignores unknown properties without error, and uses unchecked casts,
	 * so a value of the wrong type fails with ClassCastException and a null boolean fails on
	 * unboxing.
	 */
	@Override
	public <T> void setProperty(Object prop, T val) {
		if (prop == NAME)
			setName((String) val);
		if (prop == MerlinData.VISIBILITY)
			setVisible((boolean) val);
		if (prop == FOLLOW_PATH)
			setForceFollowPath((boolean) val);
		if (prop == CUSTOM_SPACING)
			setCustomSpacingAmt((IDistributedVal<UnitDouble>) val);
		if (prop == QueueObject.RESTRICTED_PROFILES)
			setRestrictedProfiles((ObjsFilter<OccProfile>) val);
		if (prop == MerlinData.TAGS)
			setTags((Set<Tag>) val);
	}
	
	@Override
	public Object getProperty(Object prop) {
		if (prop == NAME)
			return getName();
		if (prop == MerlinData.VISIBILITY)
			return isVisible();
		if (prop == FOLLOW_PATH)
			return isForceFollowPath();
		if (prop == CUSTOM_SPACING)
			return getCustomSpacing();
		if (prop == QueueObject.RESTRICTED_PROFILES)
			return getRestrictedProfiles();
		if (prop == MerlinData.TAGS)
			return getTags();
		return NOT_SUPPORTED;
	}
	
	public boolean isForceFollowPath() {
		return d_forceFollowPath;
	}
	
	/**
	 * Fires a change event even when the value is unchanged, unlike setRestrictedProfiles.
	 */
	public void setForceFollowPath(boolean forceFollowPath) {
		this.d_forceFollowPath = forceFollowPath;
		changedEvt();
	}

	public IDistributedVal<UnitDouble> getCustomSpacing() {
		return d_customSpacingAmt;
	}

	public void setCustomSpacingAmt(IDistributedVal<UnitDouble> spacingAmt) {
		this.d_customSpacingAmt = spacingAmt;
		changedEvt();
	}
	
	public ObjsFilter<OccProfile> getRestrictedProfiles() {
		return (ObjsFilter<OccProfile>) d_restrictedProfiles;
	}

	/** Backwards compat only */
	@Deprecated
	public Set<OccProfile> getLegacyRestrictedProfiles() {
		return (Set<OccProfile>) d_restrictedProfiles;
	}

	/**
	 * Get a list of strings describing the restricted profiles, for display.
	 */
	public List<String> getRestrictedProfiles_Strings() {
		// Passes the domain, cast to MerlinData, along with the current filter to the shared
		// QueueObject formatter.
		return QueueObject.getRestrictedProfiles_Strings((MerlinData) getDomain(), getRestrictedProfiles());
	}

	/**
	 * An equal filter returns early with no event; otherwise the event names RESTRICTED_PROFILES
	 * specifically.
	 */
	public void setRestrictedProfiles(ObjsFilter<OccProfile> restrictedProfiles) {
		if (Objects.equals(d_restrictedProfiles, restrictedProfiles))
			return;
		this.d_restrictedProfiles = restrictedProfiles;
		changedEvt(QueueObject.RESTRICTED_PROFILES);
	}

	public Set<Tag> getTags() {
		return d_tags;
	}

	public void setTags(Set<Tag> tags) {
		d_tags = tags;
		changedEvt();
	}

	@Override
	public QueuePath getRestoreObj() {
		// Copies the cached geometry into the restore point so that restoreFrom can later put the
		// nodes back where they were.
		QueuePath retObj = (QueuePath) super.getRestoreObj();
		retObj.d_restorePointGeom = retObj.d_lastKnownGeom;
		return retObj;
	}

	@Override
	public QueuePath clone() {
		return (QueuePath) super.clone();
	}

	@Override
	public void restoreFrom(Object other) {
		if (!(other instanceof QueuePath))
			return;
		QueuePath data = (QueuePath) other;
		
		pauseUpdates();
		super.restoreFrom(other);
		setRestrictedProfiles(data.getRestrictedProfiles());
		setForceFollowPath(data.isForceFollowPath());
		setCustomSpacingAmt(data.getCustomSpacing());
		setVisible(data.isVisible());
		setTags(data.getTags());
		if (data.d_restorePointGeom != null)
			setGeom(data.d_restorePointGeom);
		d_restorePointGeom = null;
		resumeUpdates();
	}

	@Override
	public void setGeom(IGeomNode node) {
		// Flattens the node hierarchy to a single local geometry, then applies it through the
		// IGeom overload.
		setGeom(node.flatten().getLocalGeom());
	}
	
	/**
	 * Sets the geometry for this EgressObj. Expects a {@link PolyLine}
	 * 
	 *  TODO support arbitrary geometry by translating flattened geom shape
	 */
	public void setGeom(IGeom geom) {
		pauseUpdates();	
		// Vertex i goes to the i-th node in getNodes order, and a count mismatch moves nothing.
		// For example, 3 nodes and a 4-vertex polyline leave every node in place. A Point applies
		// only to a one-node path, and any other geometry is ignored.
		if(geom instanceof PolyLine) {
			PolyLine path = (PolyLine)geom;
			if(path.verts.length == getNodes().size()) {
				int i = 0;
				for(QueuePathNode n : getNodes()) {
					n.setLocationAndUpdateRoom(path.verts[i++]);
				}
			}
		} else if(geom instanceof thunderheadeng.geometry.objs.Point && getNodes().size() == 1){
			Point point = (Point)geom;
			QueuePathNode n = getNodes().iterator().next();
			n.setLocationAndUpdateRoom(point.loc);
		}
		resumeUpdates();
	}

	@Override
	public IGeomNode getGeom() {
		// When the recorded count differs from the member count, the previously cached geometry is
		// returned unchanged; the refresh runs under this object's monitor.
		if (d_numNodes == getMembers(QueuePathNode.class).size())
			synchronized (this) {
				updateGeom();
			}
		return GeomNodeUtil.newNode(d_lastKnownGeom);
	}

	/**
	 * With two or more nodes it builds a polyline in member order, so nodes at (0,0,0), (1,0,0)
	 * and (1,2,0) give a 3-vertex polyline. One node gives a Point and none gives EmptyGeom.
	 */
	private void updateGeom() {
		if(getMembers(QueuePathNode.class).size() >= 2) {
			Point3d[] pts = new Point3d[getMembers(QueuePathNode.class).size()];
			int i = 0;
			for(QueuePathNode n : getMembers(QueuePathNode.class)) {
				pts[i++] = n.getLocation();
			}
			d_lastKnownGeom = new PolyLine(pts);
		} else if(getMembers(QueuePathNode.class).size() == 1) {
			QueuePathNode n = getMembers(QueuePathNode.class).iterator().next();
			d_lastKnownGeom = new Point(n.getLocation());
		} else {
			d_lastKnownGeom = EmptyGeom.INSTANCE;
		}
	}
	
	@Override
	public void add(ICompElement e) {
		// Elements rejected by s_filter, that is anything but a QueuePathNode, are dropped
		// silently.
		if (!getFilter().test(e))
			return;
		super.add(e);
	}

	@Override
	public void addAll(Collection<? extends ICompElement> c) {
		// Filters by class up front instead of routing each element through add.
		super.addAll(theUtil.filter(c,QueuePathNode.class));
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// TODO Can't other IEgressObjs connect to the path? This only connects
		// to occupiables
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// Connections are just the members that are egress objects; the path keeps no links of its
		// own.
		return getMembers(IEgressObj.class);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> egressObjType) {
		// The casts rely on the filter having admitted only nodes; an empty path reports no open
		// spots.
		for (ICompElement n : getMembers())
			if (((QueuePathNode) n).hasOpenSpots(egressObjType))
				return true;
		return false;
	}

	/**
	 * The path itself keeps no topology: connect, disconnect and topology streaming do nothing,
	 * and updateTopo reports success.
	 */
	@Override
	public void disconnectFrom(IEgressObj e) {
	}

	@Override
	public void connectTo(IEgressObj e) {
	}

	@Override
	public void writeTopology(ObjectOutputStream objOut) throws IOException {
	}

	@Override
	public void readTopology(ObjectInputStream objIn) throws IOException, ClassNotFoundException {
	}

	@Override
	public boolean updateTopo() {
		return true;
	}

	@Override
	public Point3d astarProject(IEgressObj toConn, Point3d pos) {
		// Delegates to the first member in member order, so at least one node must exist.
		return ((QueuePathNode) getMembers().iterator().next()).astarProject(toConn, pos);
	}
	
	@Override
	public Point3d astarGetSharedPt(IEgressObj toConn) {
		return ((QueuePathNode) getMembers().iterator().next()).astarGetSharedPt(toConn);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dispProps) {
		// Display properties of any other type produce empty geometry.
		if (!(dispProps instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		IMerlinDispProps props = (IMerlinDispProps) dispProps;
		List<QueuePathNode> nodes = new ArrayList<>(this.getMembers(QueuePathNode.class));
		Collection<IGeom> paths = new ArrayList<>();
		if (nodes.size() < 2)
			// can't generate a path with zero or one node
			return DisplayGeom.EMPTY;
		PropsBuilder propsBuilder = new PropsBuilder();
		// n nodes give n-1 segments. For example, 4 nodes give 3 segments, each contributing
		// geometry and props in matching order.
		for (int i = 0; i < nodes.size() - 1; i++) {
			QueuePathNode loc = nodes.get(i);
			QueuePathNode nextLoc = nodes.get(i + 1);
			paths.addAll(getGeomsForSegment(propsBuilder, props, loc, nextLoc));
		}
		IDisplayProps zoneProps = propsBuilder.finalizeProps();
		return new DisplayGeom(
				GeomNodeUtil.newNode(GeomUtil.group(paths)),
				zoneProps);
	}

	//TODO make LineProps
	private Collection<IGeom> getGeomsForSegment(PropsBuilder propsBuilder,
			IMerlinDispProps dispProps, QueuePathNode loc,
			QueuePathNode nextLoc) {
		Point3d start = loc.getLocation();
		Point3d end = nextLoc.getLocation();
		// Coincident nodes contribute nothing, which avoids taking the direction of a zero-length
		// segment.
		if (start.equals(end))
			return Collections.emptyList();
		List<IGeom> zone = new ArrayList<>();

		// TODO how should we scale the path geom based on the viewzoom?
		double scale = .25;
		// The arrowhead tip is the segment end, and its base lies scale units back along the
		// direction, with corners offset by scale along the width direction on either side. For a
		// unit direction (1,0,0) and an end at (2,0,0), back is (1.75,0,0).
		Vector3d lengthDirection = Util3D.vectorN(start, end);
		Vector3d widthDirection = Util3D.cross(lengthDirection, nextLoc.getFaceNormal());
		Point3d tip = new Point3d(end);
		Vector3d offset = Util3D.scale(widthDirection, scale);
		Point3d back = Util3D.sub(end, Util3D.scale(lengthDirection, scale));
		Point3d backTrip = Util3D.add(back, offset);
		Point3d backRight = Util3D.sub(back, offset);
		// Raises both shapes 0.003 along z so they sit just above surfaces in the same plane.
		TransformInfo transInfo = TransformUtil.translate(0, 0, 0.00300)
				.getInfo();

		// TODO pick color: 1. any occupant (and have a scheme for this) 2.
		// owner.getNextElement().getColor()) 3. default
		Color q = Color.BLACK;
		float o = 1.f; 
		// With a domain, colour and opacity come from the parent, which is cast to QueueObject;
		// without one, the path is drawn black and fully opaque.
		if (getDomain() != null) {
			QueueObject qo = (QueueObject) ((MerlinData) getDomain()).hierarchy.getParent(this);
			q = qo.getColor();
			o = qo.getOpacity();
		}

		IPrimProps triangleProps = dispProps.getFaceProps(this, IMerlinDispProps$EgressType.QUEUE_PATH,
				null, q, o);
		IPrimProps lineProps = dispProps.getEdgeProps(this, IMerlinDispProps$EgressType.QUEUE_PATH, q, o);
		// The triangle and then the line are added, each immediately followed by its props,
		// keeping geometry and props in the same order.
		zone.add(new Triangle(tip, backTrip, backRight).transform(transInfo,
				0));
		propsBuilder.add(triangleProps);
		zone.add(new LineSeg(start, end).transform(transInfo, 0));
		propsBuilder.add(lineProps);
		return zone;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// don't currently offer ability to create group
		return null;
	}

	@Override
	public boolean canAddGroup() {
		return false;
	}

	public Collection<QueuePathNode> getNodes() {
		return this.getMembers(QueuePathNode.class);
	}

	@Override
	protected void doModify() {
		// Records the node count that getGeom compares against before refreshing its cache.
		d_numNodes = getNodes().size();
	}

	/**
	 * A single stateless filter shared by all instances.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(QueuePathNode.class);
	
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}
	
	/**
	 * Keeps every item that is not a path node, drops nodes whose parent is also in the
	 * collection, and appends the remaining nodes after the others. For example, pathA, a node of
	 * pathA and a node of pathB give pathA and the pathB node.
	 */
	public static Collection<IMerlinGeomSrc> pruneQueueTransforms(
			MerlinData domain, Collection<? extends IMerlinGeomSrc> nodes) {
		Collection<IMerlinGeomSrc> notQueuePath = nodes.stream()
				.filter((n) -> !(n instanceof QueuePathNode))
				.collect(Collectors.toList());
		Collection<QueuePathNode> queuePath = nodes.stream()
				.filter((n) -> n instanceof QueuePathNode)
				.map((n) -> (QueuePathNode) n)
				.collect(Collectors.toList());
		Collection<QueuePathNode> newQueuePath = new ArrayList<>();
		for (QueuePathNode n : queuePath)
			if (notQueuePath.contains(domain.hierarchy.getParent(n)) == false)
				newQueuePath.add(n);
		notQueuePath.addAll(newQueuePath);
		return notQueuePath;
	}

	public void takeDepSnapshot(DepList<MerlinData> dl) {
		// Dependency snapshotting is handled by the property definitions.
		PROP_TYPES.takeDepSnapshot(this, dl);
	}

}
