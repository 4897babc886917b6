/*
 * Models one occupant in the egress model: a name, its own profile layered over a parent profile,
 * a behavior, two random seeds, and a location that records the room and overlaps found there.
 * Every profile property is exposed twice: as the stored value with a customized/inherited flag,
 * and as the value drawn for this agent from its seeds, which setters convert back into the
 * profile. Changes go through propChanged or updateProps, which batch events inside a pause and
 * mark topology and overlap state for recomputation. Joining a domain registers the agent with the
 * overlap detector and with observers.
 */
package merlin.data.egress.agents;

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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.OccGenerator;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.tag.Tag;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;
import merlin.io.MerlinIO$Version;

public class EgressAgent extends AMerlinObj implements Serializable, IOrientable, IEgressObj,IDirectDependent<MerlinData>,ICyclicSurrogate,IEventObserver {
    static final long serialVersionUID = 1L;

    /** Average shoulder width of an occupant (0.4558 m) */
    public static final UnitDouble AVG_SHOULDER_WIDTH = new UnitDouble(0.4558D, SI.METER);

    public static final DisplayProp<String> NAME = NamedMerlinObj.NAME;
    public static final DisplayProp<OccLocation> LOC = DisplayProps.build("Agent.LOC", OccLocation.class, new OccLocation(new Point3d()), Intl.intl("Location"), "")
            .attrFormatValue(OccLocation::toString).attrMarkScenarioSupported().attrToProp();
    public static final DisplayProp<OccProfile> PARENT_PROFILE = OccProfile.PROP_PROF_PARENT;
    public static final DisplayProp<OccProfile> PROFILE = DisplayProps.build("Agent.Profile", OccProfile.class, null, Intl.intl("Profile"), "").attrToProp();
    public static final DisplayProp<Behavior> BEHAVIOR = DisplayProps.build("Agent.Behavior", Behavior.class, null, Intl.intl("Behavior"), "")
            .attrMarkScenarioSupported().attrToProp();
    public static final TypedProp<OccGroupObj> MOVEMENT_GROUP = DisplayProps.build("Agent.MovementGroup", OccGroupObj.class, null, Intl.intl("Movement Group"), "")
            .attrFormatValue(obj -> obj==null?Intl.intl("[none]"):obj.getName()).attrToProp();
    public static final IPropertySet.Prop<Long> PROFILE_SEED = MerlinData.SEED;

    /**
     * Ordered set of the directly held properties. Besides being part of the definitions, it is
     * exactly what cyclicEquals compares.
     */
    private static final Set<Object> PROP_TYPES = new LinkedHashSet<>(Arrays.asList(
            NAME,LOC,PROFILE,BEHAVIOR,MOVEMENT_GROUP,PROFILE_SEED
            ));

    /**
     * Definitions combine a profile-level and an occupant-level wrapper for every profile property
     * with the parent profile, the direct properties, visibility and enabled; tags are appended in
     * the static block.
     */
    private static final PropertyDefs<EgressAgent> s_propTypes = new PropertyDefs<>(EgressAgent.class,List.of(),

            OccProfile.streamProfileProps().map(prop->new AgentProfProp<>(prop)),
            OccProfile.streamProfileProps().map(prop->{
                // Distribution-backed properties draw the agent's value from the profile using
                // both seeds and convert back with toProfileValue; all other properties pass the
                // value through unchanged in both directions.
                if (prop instanceof IProfilePropDist) {
                    IProfilePropDist p2 = (IProfilePropDist)prop;
                    return new AgentOccProp<>(p2,
                            (agent,profVal)->p2.toOccValue(agent.getProfile(),profVal,agent.getProfileSeed(),agent.getOrientSeed()),
                            (agent,occVal)->p2.toProfileValue(occVal));
                } else {
                    return new AgentOccProp(prop,(agent,profVal)->profVal,(agent,occVal)->occVal);
                }
            }),
            Stream.of(PARENT_PROFILE),
            PROP_TYPES.stream(),
            Stream.of(MerlinData.VISIBILITY, MerlinData.ENABLED)
            );

    /**
     * Lookup from base property to wrapper, used by asAgentProfProp and asAgentOccProp. These maps
     * are built from the definitions in declaration order, so they must stay below s_propTypes.
     * Two wrappers for one base property would make toMap throw.
     */
    private static final Map<IProfileProp,AgentProfProp> s_propProfPropMap = s_propTypes.props().stream()
            .filter(o->o instanceof AgentProfProp).map(o->(AgentProfProp)o)
            .collect(Collectors.toMap(p->p.baseProp, p->p));
    private static final Map<IProfileProp,AgentOccProp> s_propOccPropMap = s_propTypes.props().stream()
            .filter(o->o instanceof AgentOccProp).map(o->(AgentOccProp)o)
            .collect(Collectors.toMap(p->p.baseProp, p->p));

    static {
        // This block runs after the lookup maps exist, which initAgentProps needs through
        // asAgentProfProp. Parent profile and behavior are registered as strong dependencies on
        // their values.
        s_propTypes.add(MerlinData.TAGS,false);
        s_propTypes.markWrapperProps(LOC);

        s_propTypes.registerDependency(PARENT_PROFILE, Dependencies.newDependencyAsValue(PARENT_PROFILE,DLink.STRONG, OccProfile.class, Predicates.alwaysTrue()));
        s_propTypes.registerDependency(BEHAVIOR, Dependencies.newDependencyAsValue(BEHAVIOR,DLink.STRONG, Behavior.class, Predicates.alwaysTrue()));
        initAgentProps(s_propTypes);
    }
    /**
     * Shared with other element types. For each profile-level wrapper that the given definitions
     * contain, it copies the wrapper marking from the profile definitions and registers the
     * wrapper's rewritten dependencies. Wrappers absent from defs are skipped.
     */
    public static <ObjT extends ICompElement> void initAgentProps(PropertyDefs<ObjT>defs) {
        OccProfile.streamProfileProps().map(prop->asAgentProfProp(prop))
            .filter(prop->defs.contains(prop))
            .forEach(prop->{
                if (OccProfile.ALL_PROPS.isWrapperProp(prop.baseProp)) defs.markWrapperProps(prop);
                prop.streamDependencies().forEach(dep->defs.registerDependency(prop,dep));
            });
    }

    private String d_name;
    @SkipDep private OccProfile d_profile;
    /**
     * Both seeds are passed to every profile draw; setOrientSeed refreshes only the initial
     * orientation, while setProfileSeed refreshes everything.
     */
    private long d_profileSeed,d_orientSeed;
    private OccLocation d_location=new OccLocation(new Point3d());
    private Behavior d_behavior;
    private boolean d_visible=true,d_enabled=true;
    /**
     * Legacy exit data, read and cleared only by the two deprecated getters.
     */
    @Deprecated private Object d_exit=null;

    public EgressAgent(OccProfile profile,Behavior behavior) {
        this(profile,behavior,MerlinUtil.newSeed());
    }
    public EgressAgent(OccProfile profile,Behavior behavior,long profSeed) {
        // Requires a profile that already has a parent; the orientation seed starts equal to the
        // profile seed.
        assert(profile.getProfParent()!=null);
        d_profile = profile;
        d_behavior = behavior;
        d_profileSeed = profSeed;
        d_orientSeed = d_profileSeed;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Set before the default read so that a stream without this field leaves the agent
        // enabled, since field initializers do not run on deserialization.
        d_enabled = true;
        ois.defaultReadObject();
        // A missing profile is replaced with an empty one, so later lookups always have a profile
        // to read.
        if (d_profile==null) d_profile = new OccProfile();
        // Streams before VER_0004 get a fresh profile seed, and streams before VER_0123 reuse the
        // profile seed as the orientation seed.
        if (MerlinOIS.isPrior(ois, MerlinIO$Version.VER_0004)) { d_profileSeed = MerlinUtil.newSeed(); }
        if (MerlinOIS.isPrior(ois,MerlinIO$Version.VER_0123)) { d_orientSeed = d_profileSeed; }
        if (MerlinOIS.isPrior(ois,MerlinIO$Version.VER_0165)) {
            // Streams before VER_0165 turn a locally set social-distance curve into a filter. A
            // disabled curve, or the default instance itself, becomes a NONE filter and the curve
            // override is dropped. Any other curve keeps its override and gets an ALL filter.
            // Inherited values are left alone.
            AgentValue<ICurve>val = getStoredProfileVal(asAgentProfProp(OccProfile.PROP_SOCIAL_DIST));
            if (val.isLocal) {
                ICurve socialDist = val.value;
                if (socialDist instanceof DisabledCurve || socialDist== OccProfile.PROP_SOCIAL_DIST.defVal) {//disabled or default curve; set filter to None
                    setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER,new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet()));
                    removeProfileValue(OccProfile.PROP_SOCIAL_DIST);
                } else {//set filter to All
                    setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER,new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()));
                }
            }
        }
    }

    @Override public void writeTopology(ObjectOutputStream oos) throws IOException {
        // Only the location carries topology, so both directions delegate to it and must stay
        // symmetric.
        d_location.writeTopology(oos);
    }
    @Override public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        d_location.readTopology(ois);
    }

    @Override
    public EgressAgent clone() {
        EgressAgent agent = (EgressAgent)super.clone();
        // The profile is cloned so that local overrides edited on the copy do not reach this
        // agent.
        agent.d_profile = d_profile.clone();
        return agent;
    }
    public Predicate<IEgressOccupiable> getRoomFilter() { return getRoomFilter(d_profile); }

    /**Creates a filter describing which rooms an agent with the given profile can be in */
    @SuppressWarnings("unchecked")
    public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile prof) {
        Predicate<IEgressOccupiable> filtRoom = Filters.acceptAll(IEgressOccupiable.class);
        // Without a domain every room is accepted; otherwise a room must also pass the profile's
        // restricted-components rule.
        if (prof.getDomain()==null) return filtRoom;

        final OccProfile$CompRestrictions compRestr = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
        filtRoom=Predicates.and(filtRoom,(room)->compRestr.isAccepted(room));

        return filtRoom;
    }

    @Override
    public Object getRestoreObj() {
        // The undo snapshot is a clone, which restoreFrom later copies back.
        return clone();
    }
    @Override
    public void restoreFrom(Object obj) {
        assert(obj instanceof EgressAgent);
        EgressAgent agent = (EgressAgent)obj;
        // Updates are paused so that all the copies surface as one batch. Profile and location go
        // through their setters to get domain binding, dirty marks and events.
        pauseUpdates();
        d_name = agent.d_name;
        setProfile(agent.d_profile);
        d_behavior = agent.d_behavior;
        d_profileSeed = agent.d_profileSeed;
        d_orientSeed = agent.d_orientSeed;
        d_visible = agent.d_visible;
        d_enabled = agent.d_enabled;
        setLocation(agent.d_location);
        changedEvt();
        resumeUpdates();
    }

    public boolean getAssistanceOffered() {
        // True when flattening the behavior yields at least one AssistOccupants.
        Collection<AssistOccupants>assistOffered = getBehavior().flatten(AssistOccupants.class);
        return !assistOffered.isEmpty();
    }

    public boolean getAssistanceDesired() {
        // A profile vehicle shape of NONE rules assistance out before anything else is checked;
        // otherwise either the drawn requirement or a WaitForAssistance in the behavior is enough.
        if(getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE)==VehicleShape.NONE)return false;
        if (toOccValue(OccProfile.PROP_REQUIRES_ASSISTANCE)) return true;
        Collection<WaitForAssistance>assistRequired = getBehavior().flatten(WaitForAssistance.class);
        return !assistRequired.isEmpty();
    }

    @Override
    public boolean updateTopo() {
        // Re-snaps the current point and drawn heading to a valid location, passing this agent as
        // the accepted filter, and then always reports a change.
        d_location = ((MerlinData)getDomain()).findValidOccLocation(getProfile(),
                getProfileSeed(), d_location.point, getAngle().getValue(Geometry.ANGLE_UNIT),0,
                Filters.accept(this));
        changedEvt();
        return true;
    }
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj>cls) {//open only while no room is assigned
        return getRoom()==null;
    }

    private void markTopoDirty() {
        changedEvt(MerlinData.TOPOLOGY);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends IEgressObj>[]getTopoTypes() {
        return new Class[]{IEgressOccupiable.class,EgressAgent.class};
    }
    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Room first when present, then the overlapping agents; capacity is the overlap count plus
        // one for the room.
        List<IEgressObj> conns = new ArrayList<>(d_location.getOverlappingAgents().size()+1);
        if (d_location.room!=null) conns.add(d_location.room);
        conns.addAll(d_location.getOverlappingAgents());
        return conns;
    }
    @Override
    public void connectTo(IEgressObj obj) {
        // Only agents are added here, since the room comes from the location search. Events fire
        // only when add returns true.
        if(obj instanceof EgressAgent) {
            if (d_location.add((EgressAgent)obj)) {
                changedEvt(LOC,MerlinData.CONNECTION);
            }
        }
    }
    @Override
    public void disconnectFrom(IEgressObj obj) {
        if (obj instanceof IEgressOccupiable) {
            // Dropping the room rebuilds the location with a null room and every other field kept;
            // a room other than the current one is ignored.
            if (d_location.room==obj) {
                d_location = new OccLocation(null,d_location.getOverlappingAgents(),d_location.overlapsWalls,
                        d_location.failsFilter,d_location.point);
                changedEvt(LOC,MerlinData.CONNECTION);
            }
        } else if(obj instanceof EgressAgent) {
            if (d_location.remove((EgressAgent)obj)) {
                changedEvt(LOC,MerlinData.CONNECTION);
            }
        }
    }


    @Override
    protected void addToDomain(MerlinData domain,IMerlinObj proxyChild) {
        super.addToDomain(domain, proxyChild);

        // Overlap tracking starts right after the base class joins the domain, and the profile is
        // then bound to the same domain.
        domain.agentOverlapDetector.add(this);

        d_profile.setDomain(domain);
        // Observers cover only the listed profile, vehicle-shape and group properties; update
        // decides whether a reported change concerns this agent.
        domain.getEvents().addObserverInDomain(this, OccProfile.class, false,false, OccProfile.PROP_SHAPE,
                OccProfile.PROP_VEHICLE_SHAPE,OccProfile.PROP_COLOR,OccProfile.PROP_OCCMODEL,OccProfile.PROP_ANIMS_IDLE,OccProfile.PROP_ANIMS_MOVING);
        domain.getEvents().addObserverInDomain(this, VehicleShape.class, false,false, VehicleShape.PROP_HEIGHT,
                VehicleShape.PROP_MODEL,VehicleShape.PROP_POINTS,VehicleShape.PROP_OCCAVATAR_OFFSET,VehicleShape.PROP_PIVOT,VehicleShape.PROP_ANIM_TAGS);
        domain.getEvents().addObserverInDomain(this, OccGroupObj.class, true,true, OccGroupObj.PROP_COLOR,OccGroupObj.PROP_TEMPLATE_COLOR);
    }

    @Override
    protected void removeFromDomain(MerlinData domain,IMerlinObj proxyChild) {
        // Teardown runs in reverse of addToDomain: observers and the profile binding go first, and
        // the base class goes last.
        domain.getEvents().removeObserverInDomain(this);
        d_profile.setDomain(null);

        domain.agentOverlapDetector.remove(this);

        super.removeFromDomain(domain, proxyChild);
    }

    @Override
    public void update(Events events) {
        // A change counts when it hits the parent profile, the agent's drawn vehicle shape, or the
        // movement group's color or template color. Any hit triggers a full updateProps.
        BooleanSupplier changed = ()->{
            if (events.isChanged(getProfile().getProfParent())) return true;
            Optional<Nullable<AgentValue<VehicleShape>>>vshape = getNullableProp(asAgentOccProp(OccProfile.PROP_VEHICLE_SHAPE));
            if (vshape.isPresent() && vshape.get().val!=null && events.isChanged(vshape.get().val.value)) return true;
            OccGroupObj movementGrp = getMovementGroup();
            if (movementGrp!=null && (events.isChanged(movementGrp,OccGroupObj.PROP_COLOR)||events.isChanged(movementGrp,OccGroupObj.PROP_TEMPLATE_COLOR))) return true;
            return false;
        };
        if (changed.getAsBoolean()) updateProps();
    }
    @Override
    public void notifyProxyAdded(Proxy<? extends ICompElement> proxy) {
        // Proxy changes can change which group is the movement group, so properties are refreshed.
        IEgressObj.super.notifyProxyAdded(proxy);
        updateProps();
    }
    @Override
    public void notifyProxyRemoved(Proxy<? extends ICompElement> proxy) {
        IEgressObj.super.notifyProxyRemoved(proxy);
        updateProps();
    }

    @Override
    public Point3d astarProject(IEgressObj node,Point3d to) {
        // Routing treats the agent as a single point, both as the projection target and as the
        // shared point.
        return d_location.point;
    }
    @Override
    public Point3d astarGetSharedPt(IEgressObj node) {
        return d_location.point;
    }

    private void markOverlapDirty() {
        // Without a domain there is no detector, so nothing is marked.
        if (getDomain()!=null) {
            ((MerlinData)getDomain()).agentOverlapDetector.update(this);
        }
    }

    public boolean isEnabled() {
        return d_enabled;
    }
    public void setEnabled(boolean enabled) {
        if(enabled == d_enabled)return;
        d_enabled = enabled;
        // Visibility is reported too, because isVisible depends on the enabled flag.
        changedEvt(MerlinData.VISIBILITY,MerlinData.ENABLED,EventChannel.EVT_GENERAL);
    }
    @Override
    public boolean isVisible() {
        return d_visible && d_enabled;
    }
    @Override
    public void setVisible(boolean visible) {
        if (visible == d_visible) return;
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    @Override
    public void setName(String name) {
        if (Objects.equals(name, d_name)) { return; }
        d_name = name;
        changedEvt(NAME);
    }
    @Override
    public String getName() {
        return d_name;
    }

    public static UnitDouble getShoulderWidth(OccProfile profile, long profileSeed) {
        // Draws the diameter with the given profile seed and an orientation seed of 0.
        return profile.toOccValue(OccProfile.PROP_DIAMETER, profileSeed, 0L);
    }
    /** Actual shoulder width */
    public UnitDouble getShoulderWidth() { return toOccValue(OccProfile.PROP_DIAMETER); }

    public UnitDouble getMaxShoulderWidth() {
        // Upper bound of the diameter curve, independent of either seed.
        return ((ICurve)d_profile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
    }

    /** Shoulder width of geometry; when none is set, null if requested, otherwise the actual shoulder width */
    public UnitDouble getGeomShoulderWidth(boolean def) {
        UnitDouble unit = getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
        if (unit==null) return def ? null : getShoulderWidth();
        return unit;
    }

    public OccGroupObj getMovementGroup() {
        // Returns the first proxy parent that is a group. Returns null without a domain or when no
        // proxy sits under a group.
        MerlinData domain = (MerlinData)getDomain();
        if (domain ==null) return null;
        for(Proxy proxy:domain.proxies.getProxies(this)) {
            Object parent = domain.hierarchy.getParent(proxy);
            if (parent instanceof OccGroupObj) return (OccGroupObj)parent;
        }
        return null;
    }

    public UnitDouble getAngle() { return toOccValue(OccProfile.PROP_INIT_ORIENT); }
    public UnitDouble getMaxSpeed() {
        // Like getMaxShoulderWidth, this is the maximum of the profile curve rather than the drawn
        // value.
        return ((ICurve)d_profile.getProperty(OccProfile.PROP_MAXVEL)).getMax();
    }
    public IAvatar getAvatar() {
        // Avatar drawn from the profile with both seeds.
        return d_profile.toOccValue(OccProfile.PROP_OCCMODEL, d_profileSeed, d_orientSeed);
    }

    public long getProfileSeed() { return d_profileSeed; }
    public void setProfileSeed(long seed) {
        // A new profile seed changes every drawn value, so updateProps marks topology and overlap
        // dirty and reports the seed property.
        if (d_profileSeed==seed) return;
        d_profileSeed = seed;
        //other props may need to update after a profile seed change;
        updateProps(PROFILE_SEED);
    }
    public long getOrientSeed() {return d_orientSeed;}
    public void setOrientSeed(long seed) {
        if(d_orientSeed==seed)return;
        d_orientSeed = seed;
        //new orientation; need to update
        updateProps(OccProfile.PROP_INIT_ORIENT);
    }

    public void setLocation(OccLocation loc) {
        // Only loc.point is taken: the room, overlaps and flags of the current location are
        // carried over, and markTopoDirty asks for them to be recomputed. The equality check still
        // compares the whole passed location.
        if(d_location.equals(loc))return;
        pauseUpdates();
        d_location = new OccLocation(d_location.room,d_location.getOverlappingAgents(),d_location.overlapsWalls,
                d_location.failsFilter,loc.point);
        markTopoDirty();
        markOverlapDirty();
        changedEvt(LOC);
        resumeUpdates();
    }
    /** Sets the initial orientation, in {@link Geometry#ANGLE_UNIT} */
    public void setOrient(double rad) {
        UnitDouble ang0 = toOccValue(OccProfile.PROP_INIT_ORIENT),
                ang1 = new UnitDouble(rad, Geometry.ANGLE_UNIT);
        // Angles are compared after wrapping into [0, 2π) with tolerance 1e-9, so 0.1 and 0.1+2π
        // count as equal and nothing is stored. Otherwise a constant-curve local override replaces
        // the orientation distribution.
        if(equalAngles(ang0,ang1,1E-9))return;
        setLocalProfileVal(OccProfile.PROP_INIT_ORIENT,new ConstantCurve(ang1));
    }

    @Override
    public void setOrientTarget(Point3d pt) {
        setOrient(GeomUtil.getOccOrient(getLocPoint(),pt));
    }
    @Override
    public void setOrient(UnitDouble ang) { setOrient(ang.get(Geometry.ANGLE_UNIT)); }
    @Override
    public boolean isValidOrient(UnitDouble ang) {
        MerlinData domain = (MerlinData)getDomain();
        OccProfile.OccShape vshape = getProfile().getProperty(OccProfile.PROP_SHAPE);
        // Cylinders are valid at any angle, as is any angle while the agent has no domain. Other
        // shapes are tested at the current point with the profile's maximum diameter.
        if (domain !=null && !vshape.type.equals(VehicleShape$ShapeType.CYLINDER)) {
            UnitDouble maxRad = OccGenerator.getMaxDiam(Arrays.asList(getProfile()));
            OccLocation loc = domain.findValidOccLocation(vshape, getLocPoint(),
                    maxRad, maxRad.getValue(Geometry.LENGTH_UNIT),ang.getValue(Geometry.ANGLE_UNIT), 0, Predicates.alwaysTrue(), Filters.accept(this));
            // Valid only when a room is found and there is no wall overlap, no filter failure and
            // no agent overlap.
            return loc.room!=null && !loc.overlapsWalls && !loc.failsFilter && !loc.isOverlappingAgents();
        }
        return true;
    }
    private static double toCompareAngle(UnitDouble ang) {
        // Wraps into [0, 2π): -π/2 gives amt -0.25, floor -1, fraction 0.75 and result 3π/2.
        double amt = ang.get(SI.RADIAN)/PI2;
        return (amt-Math.floor(amt))*PI2;
    }
    private static boolean equalAngles(UnitDouble ang1,UnitDouble ang2,double eps) {
        return theUtil.eq(toCompareAngle(ang1), toCompareAngle(ang2), eps);
    }

    public IEgressOccupiable getRoom() { return d_location.room; }
    public OccLocation getLocation() { return d_location; }
    public Point3d getLocPoint() { return d_location.point; }
    @Override
    public IGeomNode getGeom() {
        // Radius is half the drawn shoulder width, and attached positions are included, so the box
        // covers the outer vehicle outline.
        return GeomNodeUtil.newNode(
                new AgentGeom(getProfile().getProperty(OccProfile.PROP_SHAPE), d_location,
                        getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5d,
                        getAngle().getValue(Geometry.ANGLE_UNIT), getRoomFilter(),true));
    }
    @Override
    public void setGeom(IGeomNode node) {
        IGeom geom = node.flatten().getLocalGeom();
        // An edited AgentGeom supplies location and heading, a plain point moves the agent only,
        // and any other geometry is ignored.
        if (geom instanceof AgentGeom) {
            AgentGeom aGeom = (AgentGeom)geom;
            setLocation(aGeom.location);
            setOrient(aGeom.angle);
        } else if (geom instanceof thunderheadeng.geometry.objs.Point) {
            setLocation(new OccLocation(((thunderheadeng.geometry.objs.Point)geom).loc));
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps obj) {
        return DisplayGeom.EMPTY;
    }
    @Override public void getAll(Consumer<Object> G$objConsumer, IIsectFilter filt) {

    }
    @Override public void pickBox(IBoxCollector G$isects,IIsectFilter filt,ConvexHull G$box,IDisplayProps dp) {

    }
    @Override public void pickPoints(IIsectCollector G$isects,IIsectFilter filt,Point3d G$loc,Vector3d G$dir,double rad,ITest<AABox>G$boxFilt,IDisplayProps dp) {

    }


    @Override
    public String toString() {
        return "name="+d_name+" loc="+getLocPoint();
    }

    public OccProfile getProfile() { return d_profile; }
    public void setProfile(OccProfile profile) {
        // There is no equality check: the profile is always rebound to the current domain, which
        // is null when detached, and a full update is fired.
        d_profile = profile;
        d_profile.setDomain( (MerlinData)getDomain() );
        updateProps();
    }

    public void setProfileParent(OccProfile parent) {
        // The parent change and the refresh are reported as one batch.
        pauseUpdates();
        d_profile.setProfParent(parent);
        updateProps(PARENT_PROFILE);
        resumeUpdates();
    }

    @Deprecated public Object getAndClearPre9ExitObj() {
        Object obj=d_exit;
        d_exit=null;
        return obj;
    }
    @SuppressWarnings("unchecked")
    @Deprecated public Set<EgressDoor> getAndClearPre17Exits() {
        // The field is cleared in finally, so the legacy value is handed out at most once. Null
        // gives the empty set, a single door gives a one-element set, and otherwise the stored set
        // is returned.
        try {
            if (d_exit==null) return Collections.EMPTY_SET;
            if (d_exit instanceof EgressDoor) return Sets.fromArrayIHS((EgressDoor)d_exit);
            return (Set<EgressDoor>)d_exit;

        } finally {
            d_exit=null;
        }
    }

    public Behavior getBehavior() { return d_behavior; }
    public void setBehavior(Behavior behavior) {
        // Identity decides whether anything changed; both dirty marks and the event are issued
        // within one pause.
        if(behavior==d_behavior)return;
        d_behavior=behavior;
        pauseUpdates();
        markOverlapDirty();
        markTopoDirty();
        changedEvt(BEHAVIOR);
        resumeUpdates();
    }

    @Override
    public PropertyDefs<EgressAgent> getAllLocalProperties() {
        return s_propTypes;
    }

    @Override
    public Set<Object> getPropTypes(int flags) { return s_propTypes.props(); }
    @Override
    public Object getProperty(Object prop) {
        // Identity checks for direct properties come first. Tags are read from the profile's tags
        // value whether or not it is local.
        if (prop== MerlinData.VISIBILITY) return isVisible();
        if (prop== MerlinData.ENABLED) return isEnabled();

        if (prop==LOC) return getLocation();
        if (prop == NAME) return d_name;
        if (prop == PROFILE) return d_profile;
        if (prop == BEHAVIOR) return getBehavior();
        if (prop==MOVEMENT_GROUP) return getMovementGroup();
        if (prop==PROFILE_SEED) return getProfileSeed();
        if (prop== MerlinData.TAGS) return getStoredProfileVal(OccProfile.PROP_TAGS).value();
        if (prop==PARENT_PROFILE) return getProfile().getProfParent();


        if (prop instanceof AgentProfProp) {
            AgentProfProp propT = (AgentProfProp)prop;
            return getStoredProfileVal(propT);
        }
        if (prop instanceof AgentOccProp) {
            AgentOccProp propT = (AgentOccProp)prop;
            return getOccProfileVal(propT);
        }

        // Raw profile properties are rejected by assertion; with assertions disabled they fall
        // through to NOT_SUPPORTED.
        assert(!(prop instanceof IProfileProp)) :
            String.format("Instances of %s must not be retrieved directly from %s (prop = %s). "
                    + "Wrap the property using 'asAgentOccProp' instead.",IProfileProp.class.getSimpleName(),EgressAgent.class.getSimpleName(), ((IProfileProp)prop).getDisplayName());
        return NOT_SUPPORTED;
    }
    @Override
    public <T> void setProperty(Object prop,T val) {
        if (prop==MerlinData.VISIBILITY) setVisible((Boolean)val);
        else if (prop==MerlinData.ENABLED) setEnabled((Boolean)val);
        else if (prop== NAME) setName((String)val);
        else if (prop==PROFILE) setProfile((OccProfile)val);
        else if (prop==BEHAVIOR) setBehavior((Behavior)val);
        else if (prop==PROFILE_SEED) setProfileSeed((Long)val);
        else if (prop==LOC) {
            setLocation((OccLocation)val);
        } else if (prop== MerlinData.TAGS) setProfileVal(asAgentProfProp(OccProfile.PROP_TAGS),new AgentValue<>(true,(Set<Tag>)val));
        else if (prop==PARENT_PROFILE) setProfileParent((OccProfile)val);
        else if (prop instanceof AgentProfProp) {
            AgentProfProp propT = (AgentProfProp)prop;
            setProfileVal(propT,(AgentValue)val);
        }
        else if (prop instanceof AgentOccProp) {
            AgentOccProp propT = (AgentOccProp)prop;
            setOccupantVal(propT,(AgentValue)val);
        } else assert(false) : "Unsupported Operation: <EgressAgent>.setProperty(" + prop + ")";
    }

    public <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>AgentValue<ProfT> getStoredProfileVal(PropT prop) {
        return getStoredProfileVal(asAgentProfProp(prop));
    }
    public <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>AgentValue<ProfT> getStoredProfileVal(AgentProfProp<OccT,ProfT,PropT>prop) {
        // The flag comes from the profile's own definitions, and the value comes from a normal
        // profile lookup.
        boolean local = isDefinedLocally(prop.baseProp);
        ProfT value = getProfile().getProperty(prop.baseProp.asProp());
        return new AgentValue<>(local,value);
    }
    public <OccT,ProfT> void setLocalProfileVal(IProfileProp<OccT,ProfT>prop,ProfT val) {
        setProfileVal(asAgentProfProp(prop), new AgentValue<>(true,val));
    }
    public <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>void setProfileVal(AgentProfProp<OccT,ProfT,PropT>prop,AgentValue<ProfT>val) {
        // A non-local value means the override is removed rather than stored; the carried value is
        // ignored.
        if (!val.isLocal) {
            removeProfileValue(prop.baseProp);
            return;
        }
        try (IMerlinObj.EventPause pause=openPause()) {
            // Change handling runs only when the profile reports that the value actually changed.
            boolean changed = getProfile().setProperty(prop.baseProp.asProp(), val.value);
            if(changed) propChanged(prop.baseProp);
        }
    }
    public <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>AgentValue<OccT> getOccProfileVal(AgentOccProp<OccT,ProfT,PropT> prop) {
        boolean local=isDefinedLocally(prop.baseProp);
        OccT occVal = toOccValue(prop.baseProp);
        return new AgentValue<>(local,occVal);
    }
    public <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>void setOccupantVal(AgentOccProp<OccT,ProfT,PropT> prop,AgentValue<OccT> val) {
        if (!val.isLocal) {
            removeProfileValue(prop.baseProp);
            return;
        }
        try (IMerlinObj.EventPause pause=openPause()) {
            // The agent value is turned back into a profile value first: a distribution value goes
            // through toProfileValue, and an ordinary value passes unchanged.
            ProfT profVal = prop.toProf.apply(this,val.value);
            boolean changed = getProfile().setProperty(prop.baseProp.asProp(), profVal);
            if(changed) propChanged(prop.baseProp);
        }
    }

    public boolean isDefinedLocally(IProfileProp<?,?>prop) {
        return getProfile().isDefinedLocally(prop.asProp());
    }
    public <OccT,ProfT>OccT toOccValue(IProfileProp<OccT,ProfT>prop) {
        return getProfile().toOccValue(prop,getProfileSeed(),getOrientSeed());
    }
    public void removeProfileValue(IProfileProp<?,?>prop) {
        // Nothing happens, and no event fires, when the value is only inherited.
        if (!isDefinedLocally(prop)) {return;}
        try (IMerlinObj.EventPause pause=openPause()) {
            getProfile().remove(prop.asProp());
            propChanged(prop);
        }
    }
    protected void propChanged(IProfileProp<?,?>prop) {
        try (IMerlinObj.EventPause pause=openPause()) {
            // Geometric profile properties dirty the topology, and diameter, shape and initial
            // orientation also dirty the overlap state. The event names the base property, both
            // wrappers and PROFILE, so listeners keyed on any of them are notified.
            if (prop instanceof ProfileProps.Prop && ((ProfileProps.Prop)prop).geometric) {
                markTopoDirty();
            }
            if (prop== OccProfile.PROP_DIAMETER || prop== OccProfile.PROP_SHAPE || prop==OccProfile.PROP_INIT_ORIENT) {
                markOverlapDirty();
            }
            changedEvt(prop,asAgentOccProp(prop),asAgentProfProp(prop),PROFILE);
        }
    }

    public void updateProps(Object... props) {
        // Full refresh: it always marks topology and overlap dirty, then fires the given
        // properties and PROFILE as one batch.
        pauseUpdates();
        markTopoDirty();
        markOverlapDirty();
        changedEvt(props);
        changedEvt(PROFILE);
        resumeUpdates();
    }

    @Override public void takeDepSnapshot(DepList<MerlinData> deps) {
        // Records the current room with a contained-by callback, then the dependencies registered
        // in the definitions.
        deps.add(this, getRoom(), ROOM_CALLBACK);
        s_propTypes.takeDepSnapshot(this,deps);
    }
    private static final DepCallback<MerlinData,EgressAgent,IEgressOccupiable,IEgressOccupiable> ROOM_CALLBACK =
            Dependencies.newDependencyContainedBy(IEgressOccupiable.class);

    @Override
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object,Object>> checked) {
        // Compares only the direct properties in PROP_TYPES, passing the checked pairs down for
        // nested comparisons.
        if (obj == this) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        EgressAgent other = (EgressAgent)obj;
        for (Object prop : PROP_TYPES) {
            if (!theUtil.equal(getProperty(prop), other.getProperty(prop), checked)) return false;
        }
        return true;
    }

    private static final double PI2=2d*Math.PI;

    @SuppressWarnings("unchecked")
    public static <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>AgentProfProp<OccT,ProfT,PropT> asAgentProfProp(PropT prop) {
        // Looks up the wrapper built for the property. A property without one fails the assertion,
        // or yields null when assertions are off.
        AgentProfProp propT = s_propProfPropMap.get(prop);
        assert propT !=null;
        return (AgentProfProp<OccT,ProfT,PropT>)propT;
    }
    @SuppressWarnings("unchecked")
    public static <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>AgentOccProp<OccT,ProfT,PropT> asAgentOccProp(PropT prop) {
        AgentOccProp propT = s_propOccPropMap.get(prop);
        assert propT !=null;
        return (AgentOccProp<OccT,ProfT,PropT>)propT;
    }

    /**
     * The value of a profile property on an agent (or occupant source), together with whether it
     * is defined locally (customized) or inherited from the profile.
     */
    public static final class AgentValue<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        public final boolean isLocal;
        public final T value;

        public AgentValue(boolean isLocal, T value) {
            this.isLocal = isLocal;
            this.value = value;
        }

        public boolean isLocal() { return isLocal; }

        public T value() { return value; }

        @Override
        public int hashCode() {
            // Combines the value hash and the flag consistently with equals, so equal wrappers
            // hash alike.
            return Objects.hashCode(value) * 31 + (isLocal ? 1 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof AgentValue)) return false;
            AgentValue<?> other = (AgentValue<?>)obj;
            return isLocal == other.isLocal && Objects.equals(value, other.value);
        }

        @Override
        public String toString() {
            return (isLocal ? "local " : "inherited ") + value;
        }
    }
}
