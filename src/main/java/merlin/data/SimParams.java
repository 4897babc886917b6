/*
 * Holds the simulation-wide settings: a set of property definitions (key, default, localized label
 * and tooltip) and a per-instance PropertySet that stores the values. The definitions are
 * collected into PROP_TYPES, which also groups related properties so each group acts as one
 * scenario property. Reads and writes go through get and set, and set fires a change event only
 * when the value actually differs. restoreFrom adopts another instance's property set inside a
 * paused-update block, and clone gives the copy its own cloned set for undo snapshots. The
 * navigation-mesh methods turn the chosen refinement mode into face refinement options and a
 * maximum edge length for the geometry builder.
 */
package merlin.data;

import static merlin.Intl.intl;
import static merlin.geom.Geometry.AREA_UNIT;
import static merlin.geom.Geometry.LENGTH_UNIT;
import static org.jscience.physics.units.Unit.ONE;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.MerlinPrefs;
import merlin.actions.InfernoGeomBuilder;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Miscellaneous simulation parameters
 */
public class SimParams extends AMerlinObj implements ICompElement, IRestorable {
    /**
     * Fixed serialization id, so serialized instances stay readable as long as the field layout
     * stays compatible.
     */
    static final long serialVersionUID = 8116442157363966490L;

    /**
     * Every display property below uses the same builder chain: a key string, a default, a
     * localized label and tooltip, sometimes a trailing integer, then scenario support. Some also
     * get a formatter that shows words such as Enabled/Disabled instead of true/false.
     */
    public static final DisplayProp<Boolean> RUNTIME_MAX_FLAG = DisplayProps
        .build("SimParams.RUNTIME_MAX_FLAG",
            true, intl("Enable Time Limit"), "")
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Enabled") : intl("Disabled"))
        .attrToProp();

    /**
     * Default is 3600 s, i.e. one hour of simulated time.
     */
    public static final DisplayProp<UnitDouble> RUNTIME_MAX = DisplayProps
        .build("SimParams.RUNTIME_MAX",
            new UnitDouble(3600, SI.SECOND),
            intl("Time Limit"), "", 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<Boolean> SHOW_RUNTIME_VIS = DisplayProps
        .build("SimParams.SHOW_RUNTIME_VIS",
            false, intl("Show Runtime Visualization"), "")
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Shown through the enum's desc text. Its value decides which of the next three properties
     * getFaceRefinementOptions and getMeshBuilderParams read; the others are ignored in that mode.
     */
    public static final DisplayProp<NavMeshRefinement> NAVMESH_REFINEMENT = DisplayProps
        .build("SimParams.NAVMESH_REFINEMENT",
            NavMeshRefinement.class, NavMeshRefinement.NONE, intl("Navigation Mesh Refinement"), "")
        .attrMarkScenarioSupported()
        .attrFormatValue(r -> r.desc)
        .attrToProp();

    /**
     * Read only in EDGE_LENGTH mode, where getMeshBuilderParams passes it on unchanged; the
     * default is 2.5 m.
     */
    public static final DisplayProp<UnitDouble> MAX_EDGE_LENGTH = DisplayProps
        .build("SimParams.MAX_EDGE_LENGTH",
            new UnitDouble(2.5, SI.METER),
            intl("Max Edge Length"), "", 0)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Read only in EDGE_LENGTH mode and passed through getRawValue, so the number is taken as
     * stored, without unit conversion.
     */
    public static final DisplayProp<UnitDouble> MIN_ANGLE = DisplayProps
        .build("SimParams.MIN_ANGLE",
            new UnitDouble(0, NonSI.DEGREE_ANGLE), intl("Min Angle"), "", 7)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Read only in TRIANGLE_AREA mode, converted to AREA_UNIT. It is used both for the face
     * options and to derive an edge length.
     */
    public static final DisplayProp<UnitDouble> MAX_TRIANGLE_AREA = DisplayProps
        .build("SimParams.MAX_TRIANGLE_AREA",
            new UnitDouble(2, SI.METER.pow(2)),
            intl("Maximum Triangle Area"), "", 4)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * The default of 25 ms gives 40 simulation steps per simulated second.
     */
    public static final DisplayProp<UnitDouble> DT_SIM = DisplayProps
        .build("SimParams.DT_SIM",
            new UnitDouble(25.0e-3, SI.SECOND),
            intl("Time Step Size"), "", 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Interval in simulated time; 0.25 s means four 3D output frames per simulated second.
     */
    public static final DisplayProp<UnitDouble> DT_VIS = DisplayProps
        .build("SimParams.DT_VIS",
            new UnitDouble(0.25, SI.SECOND),
            intl("3D Output Freq."), "", 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<UnitDouble> DT_STATUS = DisplayProps
        .build("SimParams.DT_STATUS",
            new UnitDouble(0.5, SI.SECOND),
            intl("Runtime Output Freq."), "", 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<UnitDouble> DT_CSV = DisplayProps
        .build("SimParams.DT_CSV",
            new UnitDouble(1.0, SI.SECOND),
            intl("Data Output Freq."),
            intl("Controls how frequently (in sim time) output files are updated during the simulation."),
            1)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * The 120 s default can be replaced by 0 s in the constructor, depending on a user preference.
     */
    public static final DisplayProp<UnitDouble> DT_SNAPSHOT = DisplayProps
        .build("SimParams.DT_SNAPSHOT",
            new UnitDouble(120, SI.SECOND), intl("Snapshot Interval"), "", 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<UnitDouble> DT_STEER_UPDATE = DisplayProps
        .build("SimParams.DT_STEER_UPDATE",
            new UnitDouble(0.1, SI.SECOND), intl("Steering update interval"), "", 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<Boolean> HANDLE_COLLISIONS = DisplayProps
        .build("SimParams.HANDLE_COLLISIONS",
            true, intl("Collision Handling"), "")
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Enabled") : intl("Disabled"))
        .attrToProp();

    public static final DisplayProp<Boolean> FORCE_SEPARATION = DisplayProps
        .build("SimParams.FORCE_SEPARATION",
            false, intl("Enable Forced Separation"),
            intl("Agents will always attempt to maintain personal distance (from profile) spacing."))
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Enabled") : intl("Disabled"))
        .attrToProp();

    /**
     * The formatter shows true as Steering and false as SFPE. This flag heads the largest
     * composite group registered in the static block.
     */
    public static final DisplayProp<Boolean> REACTIVE_STEERING = DisplayProps
        .build("SimParams.REACTIVE_STEERING",
            true, intl("Behavior Mode"), "")
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Steering") : intl("SFPE"))
        .attrToProp();

    public static final DisplayProp<Boolean> USE_PROFILE_FUNDAMENTAL = DisplayProps
        .build("SimParams.USE_PROFILE_FUNDAMENTAL",
            false, intl("Speed-Density Profile"),
            intl("Controls density/speed relationship"))
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * A plain typed property with no label, formatter or scenario mark, unlike the display
     * properties around it.
     */
    public static final TypedProp<Boolean> USE_ADVANCED_PROFILE_SPEEDS = TypedProps
        .newProp("SimParams.USE_ADVANCED_PROFILE_SPEEDS",
            Boolean.class, false);

    /**
     * A unitless fraction of the occupant's maximum speed; the default 0.15 means 15 percent.
     */
    public static final DisplayProp<Double> MIN_SFPE_VELOCITY_FRACTION = DisplayProps
        .build("SimParams.MIN_SFPE_VELOCITY_FRACTION",
            0.15, intl("Minimum Speed Fraction")
            , "<html>"
            + intl("Sets the minimum speed of occupants as a fraction of their maximum<br>speed for a given egress component."))
        .attrMarkScenarioSupported()
        .attrToProp();

    @Deprecated
    public static final TypedProp<Boolean> INERTIA = TypedProps
        .newProp("SimParams.INERTIA",
            Boolean.class, true);

    public static final DisplayProp<Boolean> USE_DOOR_QUEUES = DisplayProps
        .build("SimParams.USE_DOOR_QUEUES",
            false, intl("Limit Door Flow Rate"), "")
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Default 1.32 persons per second per metre. The person unit is the dimensionless ONE
     * relabelled "pers".
     */
    public static final DisplayProp<UnitDouble> SPECIFIC_FLOW_STEERING = DisplayProps
        .build("SimParams.SPECIFIC_FLOW_STEERING",
            new UnitDouble(1.32,
                ONE.alternate("pers").divide(SI.SECOND).divide(SI.METER)),
            intl("Specific Flow"), "",
            12)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * The unit comes from SIUS.unit(3) rather than being built inline like the other units here.
     */
    public static final DisplayProp<UnitDouble> DENSITY_MAX = DisplayProps
        .build("SimParams.DENSITY_MAX",
            new UnitDouble(1.88, SIUS.unit(3)),
            intl("Max Room Density"),
            intl("Controls the maximum number of occupants that may occupy a room at a time, ignoring initial loads."),
            3)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Default 150 mm, stored in millimetres, so readers must convert it to their own length unit.
     */
    public static final DisplayProp<UnitDouble> DOOR_BOUNDARY_LAYER = DisplayProps
        .build("SimParams.DOOR_BOUNDARY_LAYER",
            new UnitDouble(150, SI.MILLI(SI.METER)), intl("Boundary Layer"), "", 0)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * A plain double with no unit, unlike the unit-bearing flow properties around it.
     */
    public static final DisplayProp<Double> MIN_FLOWRATE_FACTOR = DisplayProps
        .build("SimParams.MIN_FLOWRATE_FACTOR",
            0.1, intl("Minimum flowrate factor")
            , "<html>"
            + intl("Controls the minimum flowrate occupants will observe at doors.<br>Lower values will allow occupants to recognize low-flow doors<br>but may cause excessive queue-switching."))
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * The formatter labels true as a calculated specific flow and false as always using the
     * maximum.
     */
    public static final DisplayProp<Boolean> DOOR_FLOW_DENSITY_FLAG = DisplayProps
        .build("SimParams.DOOR_FLOW_DENSITY_FLAG",
            true, intl("Flow Rates at High Density"), "")
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Use a Calculated Specific Flow")
            : intl("Always Use Max Specific Flow"))
        .attrToProp();

    @Deprecated
    public static final TypedProp<Double> ELEVATOR_SIZE_FACTOR = TypedProps
        .newProp("SimParams.ELEVATOR_SIZE_FACTOR",
            Double.class, 0.6);

    /**
     * Default of one inch, stored in a non-SI unit.
     */
    public static final DisplayProp<UnitDouble> MAX_TRIM_ERROR = DisplayProps
        .build("SimParams.MAX_TRIM_ERROR",
            new UnitDouble(1.0, NonSI.INCH),
            intl("Max Agent Radius Trim Error"), "", 0)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Used with LOW_SPEED_AVERAGING_TIME: an occupant whose average speed over that window falls
     * below 0.25 m/s counts as congested.
     */
    public static final DisplayProp<UnitDouble> LOW_SPEED_THRESHOLD = DisplayProps
        .build("SimParams.LOW_SPEED_THRESHOLD",
            new UnitDouble(0.25, SI.METER.divide(SI.SECOND)), intl("Congestion Velocity")
            , "<html>"
            + intl("A velocity threshold for determining whether an occupant is experiencing congestion.<br>If their average velocity is less than this value, they are experiencing congestion."), 5)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<UnitDouble> LOW_SPEED_AVERAGING_TIME = DisplayProps
        .build("SimParams.LOW_SPEED_AVERAGING_TIME",
            new UnitDouble(10, SI.SECOND), intl("Congestion Averaging Time")
            , "<html>"
            + intl("The trailing time period over which to average an occupant's velocity to determine<br>congestion."), 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * true merges per-occupant detailed data into one file; false writes one file per occupant.
     */
    public static final DisplayProp<Boolean> OCC_CSV_FILE_MERGE = DisplayProps
        .build("SimParams.OCC_CSV_FILE_MERGE",
            true, intl("Detailed Occupant Data")
            , "<html>"
            + intl("If \"Output Detailed Data\" is turned on per-occupant, this<br>determines how to generate the resulting output files."))
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Merge into one file") : intl("Create one file per occupant"))
        .attrToProp();

    public static final DisplayProp<Boolean> WRITE_JSON_FILES = DisplayProps
        .build("SimParams.WRITE_JSON_FILES",
            false, intl("Write JSON Output Files")
            , intl("Writes output files to an additional JSON format. Useful for accessing simulation data programmatically"))
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<Boolean> WRITE_OCCUPANT_PARAMS_FILE = DisplayProps
        .build("SimParams.WRITE_OCCUPANT_PARAMS_FILE",
            true, intl("Write Occupant Parameter File")
            , intl("Writes an output file containing resolved occupant profile parameters for each occupant."))
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Heads a composite group with SOCIAL_DISTANCE, so the two are handled together at scenario
     * level.
     */
    public static final DisplayProp<Boolean> WRITE_SOCIAL_DISTANCE = DisplayProps
        .build("SimParams.WRITE_SOCIAL_DISTANCE",
            false, intl("Enable Interpersonal Distance Reporting"), "")
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Enabled") : intl("Disabled"))
        .attrToProp();

    public static final DisplayProp<UnitDouble> SOCIAL_DISTANCE = DisplayProps
        .build("SimParams.SOCIAL_DISTANCE",
            new UnitDouble(2, SI.METER), intl("Reference Distance"),
            intl("Used to measure accumulated contact over time."), 0)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<Boolean> MEASUREMENT_REGION_SEEK_SPEED = DisplayProps
        .build("SimParams.MEASUREMENT_REGION_SEEK_SPEED",
            true, intl("Include Seek Speed in Measurement Region Files"),
            intl("In measurement region output files, includes a column that indicates the occupant speed relative to seek direction."))
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Unitless tolerance, 0.1 by default, with the same default as FACE_ERROR.
     */
    public static final DisplayProp<Double> EDGE_ERROR = DisplayProps
        .build("SimParams.EDGE_ERROR",
            0.1, intl("Curve error"),
            intl("Sets the amount of error when converting curved CAD lines to straight lines when generating model elements."))
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<Double> FACE_ERROR = DisplayProps
        .build("SimParams.FACE_ERROR",
            0.1, intl("Face error"),
            intl("Sets the amount of error when converting curved CAD faces to polygons when generating model elements."))
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Heads a composite group with the Smokeview file name and the hypoxia threshold.
     */
    public static final DisplayProp<Boolean> SMV_DATA_ENABLE = DisplayProps
        .build("SimParams.SMV_DATA_ENABLE",
            false, intl("Enable FDS Integration"), "")
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Enabled") : intl("Disabled"))
        .attrToProp();

    @Deprecated
    public static final TypedProp<Boolean> SMV_SMOKE_SLOW_ENABLE = TypedProps
        .newProp("SimParams.SMV_SMOKE_SLOW_ENABLE",
            Boolean.class, false);

    /**
     * The default is null, so String.class is passed explicitly; the value type cannot be inferred
     * from a null default.
     */
    public static final DisplayProp<String> SMV_DATA_FILE_NAME = DisplayProps
        .build("SimParams.SMV_DATA_FILE_NAME",
            String.class, null, intl("Smokeview File"), "")
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Default of 19.5 percent oxygen.
     */
    public static final DisplayProp<UnitDouble> HYPOXIA_LIMIT = DisplayProps
        .build("SimParams.HYPOXIA_LIMIT",
            new UnitDouble(19.5, NonSI.PERCENT), intl("Hypoxia FED Threshold"),
            intl("The oxygen concentration at hypoxia contributes to FED."), 10)
        .attrMarkScenarioSupported()
        .attrToProp();

    public static final DisplayProp<Boolean> ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS = DisplayProps
        .build("SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS",
            false, intl("Enable visualized sideways movement of vehicles")
            , "<html>"
            + intl("Enables the visualization of vehicles moving sideways without changing the simulation.<br>NOTE: Sideways movement must still be enabled per vehicle shape."))
        .attrMarkScenarioSupported()
        .attrFormatValue(b -> b ? intl("Enabled") : intl("Disabled"))
        .attrToProp();

    /**
     * Default 15 minutes, stored in NonSI.MINUTE.
     */
    public static final DisplayProp<UnitDouble> ATTRACTOR_DEFAULT_IDLE_TIME = DisplayProps
        .build("SimParams.ATTRACTOR_DEFAULT_IDLE_TIME",
            new UnitDouble(15, NonSI.MINUTE), intl("Default Trigger Idle Time")
            , "<html>"
            + intl("Used to determine when an occupant should use a trigger if they<br>do not know how long they will be waiting."), 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * At most 5 s of simulated time spent trying to reserve a contested occupant target.
     */
    public static final DisplayProp<UnitDouble> OCC_TARGET_CONFLICT_RESOLVE_TIME = DisplayProps
        .build("SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME",
            new UnitDouble(5, SI.SECOND), intl("Occupant Target Resolve Time")
            , "<html>"
            + intl("The maximum amount of time an occupant can spend trying to reserve<br>an <b>Occupant Target</b> when there are conflicting requests for the<br>targets. This is used with the <b>Goto Occupant Target</b> behavior<br>action.<p>Lower values may increase the time to complete a simulation<br>but will allow occupants to reserve their targets in shorter simulation<br>time."), 1)
        .attrMarkScenarioSupported()
        .attrToProp();

    /**
     * Default 0.25 s between repeated searches when no destination occupant was found.
     */
    public static final DisplayProp<UnitDouble> DYNAMIC_TARGET_SEARCH_DT = DisplayProps
        .build("SimParams.DYNAMIC_TARGET_SEARCH_DT",
            new UnitDouble(0.25, SI.SECOND), intl("Goto Occupant Search Interval")
            , "<html>"
            + intl("For a <b>Goto Occupant</b> behavior action, if a destination occupant is not<br>found, this parameter defines the amount of simulation time until another<br>search is performed.<p>Lower values may increase the time to complete a simulation if there are<br>many potential destination occupants, but will allow occupants to respond<br>more quickly to changes in the model."), 1
        )
        .attrMarkScenarioSupported()
        .attrToProp();


    /**
     * Java runs static initializers in textual order, so this definition must stay after every
     * property constant. A constant declared below it would still be null when this line runs.
     */
    public static final PropertyDefs<SimParams> PROP_TYPES =
        new PropertyDefs<>(SimParams.class, List.of(),
            IPropertySet.getAllDeclaredPublicStaticProps(SimParams.class));

    static {
        // Each call groups the first property with the ones listed after it into one
        // scenario-level composite. A property added to one of these features must be added here
        // too, or it is not part of that group.
        PROP_TYPES.registerCompositeScenarioProperty(REACTIVE_STEERING,
            DOOR_FLOW_DENSITY_FLAG, DT_STEER_UPDATE, HANDLE_COLLISIONS,
            FORCE_SEPARATION, USE_DOOR_QUEUES, DOOR_BOUNDARY_LAYER,
            SPECIFIC_FLOW_STEERING, MIN_FLOWRATE_FACTOR, DENSITY_MAX,
            USE_PROFILE_FUNDAMENTAL, MIN_SFPE_VELOCITY_FRACTION);
        PROP_TYPES.registerCompositeScenarioProperty(WRITE_SOCIAL_DISTANCE,
            SOCIAL_DISTANCE);
        PROP_TYPES.registerCompositeScenarioProperty(NAVMESH_REFINEMENT, MAX_TRIANGLE_AREA, MAX_EDGE_LENGTH, MIN_ANGLE);
        PROP_TYPES.registerCompositeScenarioProperty(SMV_DATA_ENABLE, SMV_DATA_FILE_NAME, HYPOXIA_LIMIT);
    }

    /**
     * Stores only the values PropertySet keeps through setIfNotDefault. restoreFrom replaces the
     * whole object, so outside code must not hold on to it.
     */
    private PropertySet d_props = new PropertySet();

    /**
     * With no running Application (for example headless use) the 120 s snapshot default stays.
     * With an application and the backup preference off, the interval becomes 0 s. This goes
     * through set, so it fires a change event during construction.
     */
    public SimParams() {
        if (Application.getApp() != null && !MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT)) {
            set(DT_SNAPSHOT, new UnitDouble(0, SI.SECOND));
        }
    }

    /**
     * Builds a fresh instance, so defaults and the snapshot preference are applied again, then
     * adopts its property set. The temporary instance is discarded afterwards.
     */
    public void reset() {
        restoreFrom(new SimParams());
    }

    @Override
    public void restoreFrom(Object o) {
        // Any other type, including null (instanceof is false for null), is ignored without error
        // or event.
        if (!(o instanceof SimParams)) {
            return;
        }

        SimParams p = ((SimParams) o);

        // The swap and its single change event happen between pauseUpdates and resumeUpdates. The
        // two calls must stay balanced, so no early return may come between them.
        pauseUpdates();

        // Takes the other instance's set by reference, not by copy, so the two instances share one
        // PropertySet after this line.
        d_props = p.d_props;

        // One general change event stands in for all the values that may have changed in the swap.
        changedEvt();
        resumeUpdates();
    }

    @Override
    public Object clone() {
        // super.clone copies the field reference only; without the next line the copy and the
        // original would share and edit one PropertySet.
        SimParams s = (SimParams) super.clone();
        s.d_props = d_props.clone();

        return s;
    }

    @Override
    public Object getRestoreObj() {
        // Undo or restore snapshots are clones, so their property set is separate from this
        // instance at the moment of capture.
        return clone();
    }

    public <T> T get(IPropertySet.Prop<T> prop) {
        // What comes back for a property never set, its default or otherwise, is decided by
        // PropertySet.
        return d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // Objects.equals is null-safe, and a value equal to the current one changes nothing. For
        // example, setting HANDLE_COLLISIONS to true while it already reads true stores nothing
        // and fires no event.
        if (!Objects.equals(d_props.get(prop), val)) {
            d_props.setIfNotDefault(prop, val);
            changedEvt(prop);
        }
    }

    public Face.RefinementOptions getFaceRefinementOptions() {
        // EDGE_LENGTH builds options from the minimum angle, and TRIANGLE_AREA from the area in
        // AREA_UNIT plus a second argument of 0. NONE and any other value give Face.NO_REFINEMENT.
        return switch (get(NAVMESH_REFINEMENT)) {
            case EDGE_LENGTH -> new Face.RefinementOptions(get(MIN_ANGLE).getRawValue());
            case TRIANGLE_AREA -> new Face.RefinementOptions(get(MAX_TRIANGLE_AREA).get(AREA_UNIT), 0);
            default -> Face.NO_REFINEMENT;
        };
    }

    /**
     * Pairs the face options with a maximum edge length chosen by the same mode, so both always
     * follow one setting.
     */
    public InfernoGeomBuilder.Param getMeshBuilderParams() {
        Face.RefinementOptions options = getFaceRefinementOptions();
        UnitDouble edgeLength = switch (get(NAVMESH_REFINEMENT)) {
            case EDGE_LENGTH -> get(MAX_EDGE_LENGTH);
            case TRIANGLE_AREA -> {
                // Side s of an equilateral triangle of area A is 2·sqrt(A)/3^0.25, which this
                // expression equals. For A = 2: sqrt 2 ≈ 1.4142, times 2/3 ≈ 0.9428, times 3^0.75
                // ≈ 2.2795 gives ≈ 2.149, and √3/4·2.149² ≈ 2.0. The result is tagged with
                // LENGTH_UNIT.
                double area = get(MAX_TRIANGLE_AREA).get(AREA_UNIT);
                // edge length of an equilateral triangle with the given area
                yield new UnitDouble(Math.sqrt(area) * 2.0 / 3.0 * Math.pow(3, 0.75), LENGTH_UNIT);
            }
            // Without refinement, Double.MAX_VALUE metres acts as no limit on edge length.
            default -> new UnitDouble(Double.MAX_VALUE, SI.METER);
        };

        return new InfernoGeomBuilder.Param(edgeLength, options);
    }

    @Override
    public PropertyDefs<SimParams> getAllLocalProperties() {
        return PROP_TYPES;
    }

    /**
     * mode is ignored; every mode gets the same property set.
     */
    @Override
    public Set<Object> getPropTypes(int mode) {
        return PROP_TYPES.props();
    }

    @Override
    public <T> void setProperty(Object prop, T val) {
        // Keys that are not Prop instances are dropped without error. The unchecked cast means a
        // value of the wrong type is not rejected here.
        if (prop instanceof IPropertySet.Prop<?>) {
            set((IPropertySet.Prop<T>) prop, val);
        }
    }

    @Override
    public Object getProperty(Object prop) {
        if (prop instanceof IPropertySet.Prop<?>) {
            return get((IPropertySet.Prop<?>) prop);
        }

        // Callers get the NOT_SUPPORTED sentinel rather than null for foreign keys, so null can
        // still be a real property value.
        return NOT_SUPPORTED;
    }

    @Override
    public String getName() {
        // A fixed localized name, independent of the instance.
        return intl("Simulation Parameters");
    }

    /**
     * Does nothing; isSetNameSupported returning false tells callers that renaming is not offered.
     */
    @Override
    public void setName(String s) {}

    @Override
    public boolean isSetNameSupported() {
        return false;
    }

    /**
     * Each constant has a short name and a longer desc, which the NAVMESH_REFINEMENT formatter
     * shows. The public field name is separate from Enum.name(), which still returns the constant
     * identifier such as EDGE_LENGTH.
     */
    public enum NavMeshRefinement {
        NONE(intl("None"), intl("None")),
        EDGE_LENGTH(intl("Edge Length"), intl("Constrain edge length")),
        TRIANGLE_AREA(intl("Triangle Area"), intl("Constrain triangle area"));

        public final String name;
        public final String desc;

        NavMeshRefinement(String n, String d) {
            name = n;
            desc = d;
        }
    }

}
