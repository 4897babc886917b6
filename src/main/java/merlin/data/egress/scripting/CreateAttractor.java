/*
 * Describes a behavior action that creates a set of attractor templates at one of three
 * placements, and lets that placement be a fixed point drawn as a circle on a room. The typed
 * setters do the work for getProperty and setProperty; each setter fires changedEvt, and most wrap
 * the change in pauseUpdates and resumeUpdates. In FIXED_LOCATION mode the point, the room under
 * it and that face's normal are kept together by updateTopo, the private setFixedLocation (driven
 * by geometry edits) and disconnectFrom. The room field is transient, so writeTopology and
 * readTopology carry it separately and takeDepSnapshot registers it by hand.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * An action which creates attractors.
 */
public class CreateAttractor extends NamedMerlinObj implements IEgressObj, IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate  {
	private static final long serialVersionUID = 7824814114567292619L;
	
	/**
	 * Defaults to an empty set of Attractor; the display formatter hands the set to
	 * MerlinUtil.formatNamedSet with "[none]" as the placeholder text.
	 */
	public static final DisplayProp<Set<Attractor>> PROP_ATTRACTORS = DisplayProps.buildGeneric("CreateAttractor.ATTRACTORS", Set.class, theUtil.emptySet(Attractor.class),
	    Intl.intl("Triggers"), Intl.intl("The set of triggers to create."))
        .attrMarkScenarioSupported()
        .attrFormatValue((set) -> MerlinUtil.formatNamedSet(set, Intl.intl("[none]")))
        .attrToProp();
	
    /**
     * Defaults to FOLLOW_OCC, and the displayed value is the mode's localized caption rather than
     * the enum constant name.
     */
    public static final DisplayProp<LocationMode> PROP_LOCATION = DisplayProps.build("CreateAttractor.LOCATION",
        LocationMode.class, LocationMode.FOLLOW_OCC, 
        Intl.intl("Location"), Intl.intl("The location where triggers will be placed."))
        .attrMarkScenarioSupported()
        .attrFormatValue((mode) -> mode.name).attrToProp();
    
    /**
     * Defaults to null, which getGeom treats as no point set (so no circle is drawn) and format
     * renders as "[none]".
     */
    public static final DisplayProp<Point3d> PROP_FIXED_LOCATION = DisplayProps.build("CreateAttractor.FIXED_LOCATION",
        Point3d.class, null,
        Intl.intl("Fixed Location"), "")
        .attrMarkScenarioSupported()
        .attrToProp();
    
    /**
     * The property list used by getAllLocalProperties and getPropTypes; getProperty and
     * setProperty answer exactly these keys.
     */
    public static final PropertyDefs<CreateAttractor> PROP_TYPES = new PropertyDefs<>(CreateAttractor.class, List.of(), 
        NAME, MerlinData.VISIBILITY, PROP_LOCATION, PROP_ATTRACTORS, PROP_FIXED_LOCATION);
    
    static {
        PROP_TYPES.markWrapperProps(CreateAttractor.PROP_FIXED_LOCATION);
        // Ties the fixed point to the location mode as one composite scenario property.
        PROP_TYPES.registerCompositeScenarioProperty(PROP_LOCATION,
            PROP_FIXED_LOCATION);
        // Each attractor in the set is held as a weak dependency, filtered to those for which
        // Attractor::isTemplate holds.
        PROP_TYPES.registerDependency(PROP_ATTRACTORS,
            Dependencies.newDependencyInSet(PROP_ATTRACTORS, DLink.WEAK, Attractor.class, Attractor::isTemplate));
    }
    
    /**
     * Must not be null: getName calls size() on it and getAttractors wraps it directly.
     */
    private Set<Attractor> d_attractors;
    private LocationMode d_location;
    private boolean d_visible;
    
    //fixed location
    private Point3d d_fixedLocation;
    /**
     * Not part of default serialization or the automatic dependency scan;
     * writeTopology/readTopology persist it and takeDepSnapshot adds it explicitly.
     */
    @SkipDep
    private transient IEgressOccupiable d_fixedRoom;
    /**
     * May be null; getGeom substitutes +Z so the circle still has an orientation.
     */
    private Vector3d d_fixedNormal;
    
    /**
     * Create a new CreateAttractor action
     * @param attr
     */
    public CreateAttractor(Set<Attractor> attr, LocationMode loc, Point3d loc2, IEgressOccupiable loc2Room, Vector3d loc2NormVec) {
        // The name starts null, so getName builds a caption from the set and mode. The room is
        // only stored here, and connectTo is not called, unlike in the private setFixedLocation.
        super(null);
        d_attractors = attr;
        d_location = loc;
        d_visible = true;
        d_fixedLocation = loc2;
        d_fixedRoom = loc2Room;
        d_fixedNormal = loc2NormVec;
    }
    
    @Override
    public CreateAttractor getRestoreObj() {
        // The clone serves as the snapshot that restoreFrom later copies back.
        return (CreateAttractor)clone();
    }

    @Override
    public void restoreFrom(Object other) {
        // Any other type is ignored without error or event.
        if (!(other instanceof CreateAttractor)) {
            return;
        }
        
        CreateAttractor ca = (CreateAttractor)other;

        pauseUpdates();
        
        // Copies the explicit name (possibly null) via getSetName, not the generated caption, so
        // an unnamed action stays unnamed.
        super.setName(ca.getSetName());
        d_attractors = ca.d_attractors;
        d_location = ca.d_location;
        d_fixedLocation = ca.d_fixedLocation;
        d_fixedNormal = ca.d_fixedNormal;
        d_visible = ca.d_visible;
        
        // Fires TOPOLOGY as well as the general change because the fixed point may have moved.
        changedEvt(MerlinData.TOPOLOGY);
        changedEvt();
        resumeUpdates();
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
     * Retrieves the set of attractors created by this object.
     * @return Set of {@link Attractor}s created by this {@link CreateAttractor}
     */
    public Set<Attractor> getAttractors() {
        // Returns a read-only view, so later changes to the stored set still show through it.
        return Collections.unmodifiableSet(d_attractors);
    }
    
    /**
     * Sets the set of {@link Attractor}s created by this {@link CreateAttractor}
     * @param attractors Set of attractors to create
     */
    public void setAttractors(Set<Attractor> attractors) {
        pauseUpdates();
        // Stores the caller's set by reference and fires a change even if it equals the current
        // one.
        d_attractors = attractors;
        changedEvt();
        resumeUpdates();
    }
    
    /**
     * Retrieves the {@link LocationMode} for newly created triggers
     * @return The {@link LocationMode} specified by this {@link CreateAttractor}
     */
    public LocationMode getLocation() {
        return d_location;
    }
    
    /**
     * Sets the {@link LocationMode} for newly created triggers
     * @param location New {@link LocationMode} for this {@link CreateAttractor} 
     */
    public void setLocation(LocationMode location) {
        // Identity check on the enum, so setting the current mode fires no event.
        if (d_location != location) {
            pauseUpdates();
            d_location = location;
            changedEvt();
            resumeUpdates();
        }
    }
    
    /**
     * Gets the fixed location for this {@link CreateAttractor}
     * @return The fixed location for this {@link CreateAttractor}
     */
    public Point3d getFixedLocation() {
        return d_fixedLocation;
    }
    
    /**
     * Gets the fixed room attached to this CreateAttractor
     * @return The fixed room attached to this {@link CreateAttractor}
     */
    public IEgressOccupiable getFixedRoom() {
        return d_fixedRoom;
    }
    
    /**
     * Sets the new fixed location for this {@link CreateAttractor}
     * @param location New location for this {@link CreateAttractor}
     */
    public void setFixedLocation(Point3d location) {
        // Fires when the current point is null (even if the new one is also null) or differs by
        // value. Only the point changes; room and normal are left as they were.
        if (d_fixedLocation == null || !d_fixedLocation.equals(location)) {
            pauseUpdates();
            d_fixedLocation = location;
            changedEvt(MerlinData.TOPOLOGY);
            changedEvt();
            resumeUpdates();
        }
        
    }
    
    /**
     * Sets the new fixed room location for this {@link CreateAttractor}
     * @param room The room to attach to this {@link CreateAttractor}
     */
    private void setFixedLocation(IEgressOccupiable room, Vector3d roomNormVec, Point3d location) {
        // Point and normal are always overwritten, but the room links change only when the room
        // differs. When the action has no domain, only the field is swapped and no
        // connect/disconnect is sent. The old room is unlinked both ways before the new one is
        // connected.
        pauseUpdates();
        d_fixedLocation = location;
        d_fixedNormal = roomNormVec;
        
        if (room != d_fixedRoom) {
            if (getDomain() != null) {
                if (d_fixedRoom != null) {
                    d_fixedRoom.disconnectFrom(this);
                    this.disconnectFrom(d_fixedRoom);
                }
                
                if (room != null) {
                    room.connectTo(this);
                }
            }
            
            d_fixedRoom = room;
        }
        resumeUpdates();
        changedEvt();
    }
    
    @Override
    public String getName() {
        // An explicit name always wins. Otherwise the caption is chosen by count and mode: one
        // attractor named "Exit" in FIXED_LOCATION at (1, 2, 0) gives "Create Exit at (1.0, 2.0,
        // 0.0)" plus the unit, while zero or several attractors give the plural "Create Triggers
        // ..." forms.
        String attrName = super.getName();
        if (attrName != null) {
            return attrName;
        } else {
            if (d_attractors.size() == 1) {
                switch (d_location) {
                    case FOLLOW_OCC:
                        return String.format(Intl.intl("Create %s Following Occupant"), d_attractors.iterator().next().getName());
                    case CURRENT_LOCATION:
                        return String.format(Intl.intl("Create %s at Current Location"), d_attractors.iterator().next().getName());
                    case FIXED_LOCATION:
                        return String.format(Intl.intl("Create %s at %s"), d_attractors.iterator().next().getName(), format(d_fixedLocation));
                    default:
                        return String.format(Intl.intl("Create %s"), d_attractors.iterator().next().getName());
                }
            } else  {
                switch (d_location) {
                    case FOLLOW_OCC:
                        return String.format(Intl.intl("Create Triggers Following Occupant"));
                    case CURRENT_LOCATION:
                        return String.format(Intl.intl("Create Triggers at Current Location"));
                    case FIXED_LOCATION:
                        return String.format(Intl.intl("Create Triggers at %s"), format(d_fixedLocation));
                    default:
                        return String.format(Intl.intl("Create Triggers"));
                }
            }
        }
    }
    
    //TODO this isn't localized...
    private static String format(Point3d point) {
        if (point == null) {
            return Intl.intl("[none]");
        }
        // Converts each coordinate from the model length unit to the app's length unit and prints
        // one decimal each; for example 1.25 prints as "1.3".
        Unit my = Geometry.LENGTH_UNIT;
        Unit target = MerlinApp.getApp().getUnitSystem().getLength();
        
        return String.format("(%.1f, %.1f, %.1f) %s", UnitDouble.convert(point.x, my, target),
            UnitDouble.convert(point.y, my, target), UnitDouble.convert(point.z, my, target), target.toString());
    }

    @Override
    public String getSetName() {
        // Only the explicitly set name, null when none; restoreFrom and cyclicEquals use this so
        // that generated captions never count as a name.
        return super.getName();
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // Fires only the VISIBILITY event, without pausing updates.
        if (d_visible != visible) {
            d_visible = visible;
            changedEvt(MerlinData.VISIBILITY);
        }
    }
    
    //Geometry

    @Override
    public IGeomNode getGeom() {
        // Geometry exists only in FIXED_LOCATION mode with a point set. A missing normal defaults
        // to +Z, so the circle lies flat.
        if (d_location == LocationMode.FIXED_LOCATION && d_fixedLocation != null) {
            return GeomNodeUtil.newNode(new CreateAttractorGeometry(d_fixedRoom, d_fixedNormal == null ? GeomConstants.VEC3D_ZPOS : d_fixedNormal, d_fixedLocation));
        } else {
            return GeomNodeUtil.newNode(EmptyGeom.INSTANCE);
        }
    }
    
    @Override
    public void setGeom(IGeomNode node) {
        // Flattens the node and uses its local geometry, so the edited circle reaches the overload
        // below.
        setGeom(node.flatten().getLocalGeom());
    }
    
    public void setGeom(IGeom geom) {
        // Any geometry other than CreateAttractorGeometry is ignored. A dragged circle goes
        // through the private setter, so the room connection follows the edit.
        if (geom instanceof CreateAttractorGeometry) {
            CreateAttractorGeometry circle = (CreateAttractorGeometry) geom;
            setFixedLocation(circle.room, circle.normal, circle.location);
        }
    }

    private static final Color BASE_COLOR = Color.ORANGE;

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode geom = getGeom();

        PropsBuilder propsBuilder = new PropsBuilder();

        // Black stippled edges of width 2, an orange face and black vertices of size 8.
        propsBuilder.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
        propsBuilder.add(new IPrimProps.Face(BASE_COLOR, null, 0));
        propsBuilder.add(new IPrimProps.Vertex(Color.BLACK, 8.0));

        return new DisplayGeom(geom, propsBuilder);
    }

    //IEgressObj requirements

    @Override
    public Point3d astarProject(IEgressObj other, Point3d otherProjected) {
        // Returns the fixed point whatever other object or projected point is passed, and returns
        // null when no point is set.
        return d_fixedLocation;
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj other) {
        return d_fixedLocation;
    }

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        // Writes only the room; readTopology must read exactly one object back in the same order.
        oos.writeObject(d_fixedRoom);
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        d_fixedRoom = (IEgressOccupiable) ois.readObject();
    }

    @Override
    public boolean updateTopo() {
        // Runs only in fixed mode, with a domain and a point set. It probes a vertical segment
        // from 1e-6 above to 1e-6 below the point, and on a hit it snaps room, normal and point to
        // the result. A miss keeps the previous room, and true is returned either way.
        if (d_location == LocationMode.FIXED_LOCATION && getDomain() != null && d_fixedLocation != null) {
            GeomUtil.FindResult result = GeomUtil.findRoom((MerlinData)getDomain(), new Point3d(d_fixedLocation.x, d_fixedLocation.y, d_fixedLocation.z + 1.0e-6), new Point3d(d_fixedLocation.x, d_fixedLocation.y, d_fixedLocation.z - 1.0e-6), 1);
            
            if (result != null) {
                d_fixedRoom = result.room;
                d_fixedNormal = result.faceNormal;
                d_fixedLocation = result.p;
                
                changedEvt();
            }
        }
        
        return true;
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        // The action connects only to occupiable rooms.
        return new Class[] {IEgressOccupiable.class};
    }

    /**
     * Intentionally empty: the link is recorded only through d_fixedRoom, set by the private
     * setFixedLocation or updateTopo.
     */
    @Override
    public void connectTo(IEgressObj other) {
    }

    @Override
    public void disconnectFrom(IEgressObj other) {
        // Reacts only when the departing object is the current room; the normal resets to +Z so
        // the circle is drawn upright.
        if (other == d_fixedRoom) {
            d_fixedRoom = null;
            d_fixedNormal = GeomConstants.VEC3D_ZPOS; //Upright
            changedEvt();
        }
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Yields zero or one connection.
        return d_fixedRoom == null ? Collections.emptyList() : Arrays.asList(d_fixedRoom);
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        // One open spot exists only while no room is attached, whatever type is asked about.
        return d_fixedRoom == null;
    }

    //IMerlinObj requirements

    @Override
    public PropertyDefs<CreateAttractor> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        return PROP_TYPES.props();
    }
    
    @Override
    public Object getProperty(Object key) {
        // Keys are matched by identity; NAME returns the generated caption when no name is set.
        if (key == NAME) {
            return getName();
        } else if (key == MerlinData.VISIBILITY) {
            return isVisible();
        } else if (key == PROP_ATTRACTORS) {
            return getAttractors();
        } else if (key == PROP_LOCATION) {
            return getLocation();
        } else if (key == PROP_FIXED_LOCATION) {
            return getFixedLocation();
        } else {
            return ICompElement.NOT_SUPPORTED;
        }
    }
    
    @Override
    public <T> void setProperty(Object key, T value) {
        // NAME sits outside the else-if chain, but since it matches no other key only one branch
        // runs. Casts are unchecked, so a wrong value type throws ClassCastException. Unknown keys
        // are ignored.
        if (key == NAME) {
            setName((String)value);
        }
        
        if (key == MerlinData.VISIBILITY) {
            setVisible((Boolean)value);
        } else if (key == PROP_ATTRACTORS) {
            setAttractors((Set<Attractor>)value);
        } else if (key == PROP_LOCATION){
            setLocation((LocationMode)value);
        } else if (key == PROP_FIXED_LOCATION) {
            // Uses the public setter, which moves the point but keeps the current room and normal.
            setFixedLocation((Point3d)value);
        }
    }

    @Override
    public void takeDepSnapshot(DepList<MerlinData> dZone) {
        // The room is added by hand because the field is excluded from the automatic dependency
        // scan.
        dZone.add(this, d_fixedRoom, ROOM_DEP_CALLBACK);
        PROP_TYPES.takeDepSnapshot(this, dZone);
    }
    
    /**
     * Treats the room as the container of this action in the dependency graph.
     */
    private static final DepCallback<MerlinData, CreateAttractor, IEgressOccupiable, IEgressOccupiable> ROOM_DEP_CALLBACK = Dependencies.newDependencyContainedBy(IEgressOccupiable.class);

    @Override
    public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> checked) {
        if (other == this) {
            return true;
        }
        
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        
        CreateAttractor ca = (CreateAttractor)other;
        
        // Compares explicit name, visibility, attractor set, mode and fixed point; room and normal
        // are not compared. checked is passed through to guard against cycles.
        if (!theUtil.equal(getSetName(), ca.getSetName(), checked))
            return false;
        if (!theUtil.equal(getProperty(MerlinData.VISIBILITY), ca.getProperty(MerlinData.VISIBILITY), checked))
            return false;
        if (!theUtil.surrogateSetsEqual(getAttractors(), ca.getAttractors(), checked))
            return false;
        if (!theUtil.equal(getLocation(), ca.getLocation(), checked))
            return false;
        if (!theUtil.equal(getFixedLocation(), ca.getFixedLocation(), checked))
            return false;
        
        return true;
    }

    /**
     * Handle-based circle geometry which allows for the user to position a new trigger on a room
     */
    static class CreateAttractorGeometry extends GeomUtil.ACircleGeometry {
        private static final long serialVersionUID = -7258540461757674787L;

        public CreateAttractorGeometry(IEgressOccupiable room, Vector3d roomNormVec, Point3d location) {
            // Passes room, normal and point to the circle base class along with fixed extra
            // arguments.
            super(room, roomNormVec, location, 1, true);
        }

        @Override
        protected IGeom constructTransformedGeom(GeomUtil.FindResult result, Point3d hitPt, double expand) {
            // When the pick finds no room, the circle floats at the hit point with a +Z normal;
            // expand is not passed on in either branch.
            if (result == null)
                return new CreateAttractorGeometry(null, GeomConstants.VEC3D_ZPOS, hitPt);
            else
                return new CreateAttractorGeometry(result.room, result.faceNormal, hitPt);
        }

        @Override
        public void generateManipHandles(Consumer<? super IHandle> hset) {
            // Only a location handle is offered, so the circle can be moved but nothing else is
            // exposed for editing.
            hset.accept(new GeomUtil.LocationHandle(this));
        }

        @Override
        public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d planeNormal, Point3d hitPt,
                double expand) {
            return new CreateAttractorGeometry(room, planeNormal, hitPt);
        }
    }

    /**
     * Describes the location behaviors a CreateAttractor can take when the action triggers.
     */
    public enum LocationMode {
    	/**
    	 * name is the caption shown by PROP_LOCATION's formatter, and desc holds its description
    	 * text.
    	 */
    	FOLLOW_OCC(Intl.intl("Follow Occupant"), Intl.intl("The created triggers will move with the occupant.")),
    	CURRENT_LOCATION(Intl.intl("Current Location"), Intl.intl("The created triggers will be placed at the occupant's current location.")),
    	FIXED_LOCATION(Intl.intl("Fixed Location"), Intl.intl("The created triggers will be placed at a predefined location."));
    	
    	/**
    	 * Name/caption for this enumeration value
    	 */
    	public final String name;
    	
    	/**
    	 * Description for this enumeration value
    	 */
    	public final String desc;
    	
    	private LocationMode(String n, String d) {
    		name = n;
    		desc = d;
    	}
    }
}
