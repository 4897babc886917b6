/*
 * Converts the editor model held in MerlinData into a simulator knowledge base (KB) plus its run
 * parameters. mkInfernoParam copies the global simulation settings into a Param. mkInfernoKB then
 * runs a fixed sequence of stages: geometry, nodes and the navigation mesh; animated geometry,
 * attractor behaviors, queues, assist teams and occupant targets; behavior shells, attractors,
 * restrictions, vehicle bodies, profiles and occupants; and finally behavior goals, team assist
 * orders, groups, sources, JSON objects and tags. The stages share identity maps from model
 * objects to the sim objects made for them, so each stage relies on the maps filled by the stages
 * before it. TagGenerator gathers tags across all stages and hands them to the KB when committed.
 * InfernoGetter reuses the mesh stage alone to measure path lengths between points.
 */
package merlin.actions;

import common.data.SpeedInSmoke;
import common.data.WaitMode;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.IOccFilter;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.MeshBuilder.MEdge;
import inferno.data2.MeshBuilder.MObj;
import inferno.data2.MeshBuilder.MTri;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBalancingType;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.ai.ITargetPtSupplier.BasicTaggedOccSupplier;
import inferno.data2.ai.LookAheadGoal;
import inferno.data2.ai.LookAtGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.SetOccPropToProfileGoal;
import inferno.data2.ai.SetTagGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ITimeEstimate;
import inferno.geom.Inter;
import inferno.parse2.SimpleParser;
import inferno.sim.BehaviorSim;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$CompRestrictions;
import inferno.sim.Param;
import inferno.sim.path.PathGen;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.InfernoGeomBuilder.MarkedEdge;
import merlin.actions.InfernoGeomBuilder.NavTriangle;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile$CompRestrictions;
import merlin.data.egress.agents.OccProfile$CompRestrictions$Mode;
import merlin.data.egress.agents.OccProfile$CompRestrictions$Type;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IFunction1d;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.mv.MerlinColors;
import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;
import inferno.data2.ai.ChangeTagGoal$Op;
import inferno.data2.ai.CreateAttractorGoal$LocationMode;
import inferno.data2.ai.DynamicTargetGoal$TargetNotFound;
import inferno.data2.ai.DynamicTargetGoal$TargetUnreachable;
import inferno.data2.ai.DynamicTargetGoal$Tracking;
import inferno.sim.EngineOp$AddBlockage;
import inferno.sim.EngineOp$RemoveBlockage;
import inferno.sim.EngineOp$SetAnimatedGeomVisible;
import inferno.sim.EngineOp$SetBlockageSpeedModifier;
import inferno.sim.EngineOp$SetDoorState;
import inferno.sim.EngineOp$SetSpeedModifier;
import inferno.sim.IDoorFlowrate$Fixed;
import inferno.elevator.ITimeEstimate$Specific;
import inferno.sim.OccProfileSim$ConstProfileFunction;
import inferno.sim.OccProfileSim$CylShapeGen;
import inferno.sim.OccProfileSim$FromLevelFundamental;
import inferno.sim.OccProfileSim$IOccProp;
import inferno.sim.OccProfileSim$PolyShapeGen;
import inferno.sim.OccProfileSim$Spacing;
import inferno.sim.OccProfileSim$SpacingType;
import inferno.data2.ai.OccTargetGoal$DistancePref;
import inferno.data2.ai.OccTargetGoal$PriorityPref;
import inferno.data2.Tag$Options;
import merlin.data.egress.agents.VehicleShape$ShapeType;

public class InfernoUtil {
    /**
     * Units in which values are handed to the simulator: metres, seconds, metres per second, and a
     * count per square metre for occupant density.
     */
    public static final Unit LENGTH_UNIT = SI.METER;
    public static final Unit TIME_UNIT = SI.SECOND;
    public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
    public static final Unit OCC_DENSITY_UNIT = Unit.ONE.divide(SI.METER.pow(2));

    /**
     * Receives JSON parse failures, light mesh-builder errors and the occupant conversion time.
     */
    static final Logger LOGGER = Logger.getLogger(InfernoUtil.class.getName());
    
    /**
     * Distance in metres that a projected location may move before findMeshLoc reports it; the
     * test compares squared values, so 0.5 becomes 0.25 there.
     */
    private static final double PROJECTED_DIST_TOL = 0.5;
    
    /**
     * Strips everything up to the last '\\' (or the platform's separator), then any number of
     * trailing ".pth" or ".txt" endings in either case. For example, "C:\\runs\\a.txt.pth" gives "a".
     */
    public static String rootFn(String fn) {
        // Both backslash and the platform separator are searched. lastIndexOf gives -1 for a
        // missing character, so i stays -1 only when neither occurs, and then the name is kept
        // whole.
        int i = Math.max(fn.lastIndexOf('\\'), fn.lastIndexOf(File.separatorChar));
        if (i > -1)
            fn = fn.substring(i + 1);

        // The loop repeats so stacked endings are all removed, and the test ignores case; cutting
        // four characters matches both ".pth" and ".txt". A name that is only ".txt" becomes the
        // empty string.
        while (fn.toLowerCase().endsWith(".pth") || fn.toLowerCase().endsWith(".txt"))
            fn = fn.substring(0, fn.length() - 4);

        return fn;
    }
    
    /**
     * Creates the run parameters for one simulation from data.simParams, converting each stored
     * quantity to a plain SI double. The Param is named for infernoFn and the active scenario, and
     * the output paths for the visual geometry and the views are derived from file and infernoFn
     * through FileUtil.
     */
    public static Param mkInfernoParam(MerlinApp app, MerlinData data, File file, String infernoFn, boolean visOutput) {
        SimParams params = data.simParams;
        
        // The third argument is the absolute path of file, so this path does not depend on the
        // working directory.
        Param iparams = new Param(infernoFn, data.scenarios.getActive().getName(), file.getAbsolutePath());
        
        // SIUS.unit takes a numeric unit-type code; this unit is only used to read DENSITY_MAX
        // below.
        Unit densityUnit = SIUS.unit(3);
        // With the maximum-runtime flag off, max_time is set to 0 rather than to the stored
        // runtime.
        iparams.max_time = (params.get(SimParams.RUNTIME_MAX_FLAG) ? params.get(SimParams.RUNTIME_MAX).getValue(SI.SECOND) : 0);
        iparams.show_vis = params.get(SimParams.SHOW_RUNTIME_VIS);
        // Reactive steering drives three switches: it sets reactive_steering and inertia, and
        // vel_from_density is its negation, so velocity comes from local density only when
        // reactive steering is off.
        iparams.reactive_steering = params.get(SimParams.REACTIVE_STEERING);
        iparams.inertia = params.get(SimParams.REACTIVE_STEERING);
        iparams.vel_from_density = !params.get(SimParams.REACTIVE_STEERING);
        // Without reactive steering the specific flow is pinned to a fixed value. With it, the
        // configured steering flow applies only when door queues are used; otherwise positive
        // infinity is stored, so no finite maximum is set.
        if (!params.get(SimParams.REACTIVE_STEERING))
            iparams.specific_flowrate_max = 1.32; // 1.32 persons / m-s
        else
            iparams.specific_flowrate_max = (params.get(SimParams.USE_DOOR_QUEUES) ? 
                    params.get(SimParams.SPECIFIC_FLOW_STEERING).getValue(SIUS.unit(12)) : Double.POSITIVE_INFINITY);
        iparams.door_flow_from_density = params.get(SimParams.DOOR_FLOW_DENSITY_FLAG);
        iparams.density_max = params.get(SimParams.DENSITY_MAX).getValue(densityUnit);
        iparams.handle_collisions = params.get(SimParams.HANDLE_COLLISIONS);
        iparams.force_separation = params.get(SimParams.FORCE_SEPARATION);
        iparams.boundary_layer = params.get(SimParams.DOOR_BOUNDARY_LAYER).getValue(SI.METER);
        iparams.dt_csv_data = params.get(SimParams.DT_CSV).getValue(SI.SECOND);
        iparams.dt_init = params.get(SimParams.DT_SIM).getValue(SI.SECOND);
        iparams.dt_vis = params.get(SimParams.DT_VIS).getValue(SI.SECOND);
        iparams.dt_wall_meta = params.get(SimParams.DT_STATUS).getValue(SI.SECOND);
        iparams.dt_snapshot = params.get(SimParams.DT_SNAPSHOT).getValue(SI.SECOND);
        iparams.social_distance_csv_output = params.get(SimParams.WRITE_SOCIAL_DISTANCE);
        iparams.social_distance_value = params.get(SimParams.SOCIAL_DISTANCE).get(LENGTH_UNIT);
        iparams.min_flowrate_factor = params.get(SimParams.MIN_FLOWRATE_FACTOR);
        // Both file names are derived from the output file and infernoFn, and getPath keeps
        // whatever form those File objects have.
        iparams.imported_geom = FileUtil.getVisFn(file, infernoFn).getPath();
        iparams.views = FileUtil.getViewsFn(file, infernoFn).getPath();
        
        iparams.max_trim_error = params.get(SimParams.MAX_TRIM_ERROR).getValue(SI.METER);
        
        // This replaces the SHOW_RUNTIME_VIS value assigned earlier, so the caller's visOutput
        // argument decides whether runtime visuals are shown.
        iparams.show_vis = visOutput;
        
        iparams.low_speed_threshold = params.get(SimParams.LOW_SPEED_THRESHOLD).getValue(LENGTH_UNIT.divide(TIME_UNIT));
        iparams.low_speed_averaging_time = params.get(SimParams.LOW_SPEED_AVERAGING_TIME).getValue(TIME_UNIT);
        
        iparams.occ_csv_file_as_one = params.get(SimParams.OCC_CSV_FILE_MERGE);
        iparams.write_occ_params_file = params.get(SimParams.WRITE_OCCUPANT_PARAMS_FILE);
        iparams.measurement_region_seekspeed = params.get(SimParams.MEASUREMENT_REGION_SEEK_SPEED);
        
        iparams.smvDataEnable = params.get(SimParams.SMV_DATA_ENABLE);
        // Defaults for when SMV data is disabled
        iparams.smvDataFilePath = null;
        iparams.smvDataLastModified = 0;
        // smvHypoxiaLimit is only written inside this branch, so with SMV data disabled it keeps
        // whatever value the Param starts with.
        if (params.get(SimParams.SMV_DATA_ENABLE)) {
            // Resolve the SMV data file and store its path relative to the output file
            File smv_file;
            // A relative data file name is resolved against the saved model's file. For a model
            // that was never saved, the name is used as given, and Java then resolves a relative
            // name against the working directory.
            if (data.filename != null)
                smv_file = IOUtil.resolvePath(params.get(SimParams.SMV_DATA_FILE_NAME), new File(data.filename), true);
            else
                smv_file = new File(params.get(SimParams.SMV_DATA_FILE_NAME));
            // The path is stored relative to the output file rather than to the model file, and
            // the data file's modification time is recorded with it.
            iparams.smvDataFilePath = FilenameManager.getRelativeFilename(file, smv_file, false);
            // Include the last modified time
            iparams.smvDataLastModified = (smv_file != null) ? smv_file.lastModified() : 0;
            // Include the hypoxia limit
            iparams.smvHypoxiaLimit = params.get(SimParams.HYPOXIA_LIMIT).get(Unit.ONE);
        }
        
        // Attractor idle time, occupant-target conflict time and the dynamic target search
        // interval are all stored in seconds.
        iparams.attr_default_idle_time = params.get(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME).get(SI.SECOND); 
        iparams.occtarget_conflict_resolve_time = params.get(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME).get(SI.SECOND);

        iparams.dynamictarget_search_dt = params.get(SimParams.DYNAMIC_TARGET_SEARCH_DT).get(SI.SECOND);
        
        iparams.enable_json_output = params.get(SimParams.WRITE_JSON_FILES);
        
        return iparams;
    }
    
    /**
     * Builds the complete knowledge base for the active scenario and returns it with the node map,
     * the collected geometry, and the queue and attractor objects. User-facing problems are added
     * to errors. Each stage reads maps filled by earlier stages, so the order of calls below must
     * be kept, and progress is checked between stages.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static KBInfo mkInfernoKB(MerlinData data, Param iparams, List<SimError> errors, ITaskProgress activity) {
        activity.setMessage(Intl.intl("Preparing simulator"));
        
        KB kb = new KB(iparams);
        
        // Visit all children of MerlinData.
        MerlinDepSnapshot deps = new MerlinDepSnapshot(data, MerlinDepSnapshot.ACTIVE_SCENARIO, new TypeFilter(REFERENCED_TYPES));
        deps.start(data, data.getChildren());
        activity.check();
        
        // One generator is shared by every stage, so the same tag name yields the same Tag
        // instance across nodes, attractors, profiles and goals.
        final TagGenerator tagGen = new TagGenerator(kb);

        LinkedIdentityHashMap<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap();
        Map<Elevator, inferno.elevator.Elevator> elevatorMap = new HashMap<>();
        // Floor IDs for the elevator levels, assigned in the order in which each floor is encountered.
        Map<Floor, Integer> floorIDMap = new HashMap<>();

        // buildMesh fills nodeMap, elevatorMap and floorIDMap in place. Attractor awareness rooms,
        // component restrictions, occupant placement and goals all read these maps later, so the
        // mesh stage must come first.
        InfernoGeomInfo info = buildMesh(activity, data, kb, tagGen, errors, nodeMap, elevatorMap, floorIDMap);
        activity.check();

        // Animated geometry only schedules visibility events, so it needs nothing but the model
        // and the KB.
        addAnimatedGeoms(data, kb);
        activity.check();

        // Attractor behaviors are settled before behaviors are collected, because addBehaviors
        // adds these values to the used behaviors, including the per-attractor behaviors made
        // here.
        Map<Attractor, Behavior> attrBehaviors = finalizeAttractors(data);

        // Retrieve all the attractor objects
        Collection<Attractor> attractorObjs = data.attractorsRoot.flatten(
                Attractor.class);
        
        // Generate queues
        Map<QueueObject, QBaseQueue> qMap = addQueueSubUnits(data, kb, errors);
        // The same flattened queue objects that addQueueSubUnits converted are kept for the
        // returned KBInfo.
        Collection<QueueObject> queueObjs = data.queues.flatten(QueueObject.class);
        
        activity.check();
        
        // Only the basic team data is added here; the assist order is filled in later.
        Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap = addAssistedEvacTeams(data, kb, deps);
        
        activity.check();
        
        // Occupant targets that cannot be placed on the mesh are reported into errors and left out
        // of the map.
        Map<OccTarget, inferno.data2.OccTarget> occTargetMap = addOccTargets(data, kb, errors);
        
        activity.check();
        
        // Both maps are filled by addOccGroups; the group-type map is then read by addOccSources.
        LinkedIdentityHashMap<OccGroupObj, OccGroup> occGroupMap = new LinkedIdentityHashMap();
        LinkedIdentityHashMap<OccGroupObj, OccGroupType> occGroupTypeMap = new LinkedIdentityHashMap();
        
        // We construct the behaviors at this point, but they are not filled in until much later
        Map<Behavior, BehaviorSim> behaviorMap = addBehaviors(data, deps, kb, errors, tagGen, attrBehaviors);
        
        activity.check();
        
        // Attractors come after the behavior shells because each AttractorSim takes the
        // BehaviorSim of its behavior. They come before the goals because goals that create or
        // destroy attractors look them up in attractorMap.
        Map<Attractor, AttractorSim> attractorMap = addAttractors(data, kb, attrBehaviors, behaviorMap,
                nodeMap, tagGen, errors);
        activity.check();
        
        // Includes profiles referenced by enabled objects and every profile that a ChangeProfile
        // action in the used behaviors can switch to.
        final Set<OccProfile> usedProfiles = getProfilesInUse(data, deps, behaviorMap);
        Set<Behavior> usedBehaviors = behaviorMap.keySet();
        
        // Only enabled agents are restricted, sized and placed in the stages below.
        Collection<EgressAgent> agents = data.agents.flatten(EgressAgent.class, a -> a.isEnabled());
        
        // Attractor restrictions are converted before profiles because convertProfile looks up
        // each profile's restriction filter in this map.
        Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrRestrictionsMap = addAttrRestrictions(data,
                attractorMap, agents, usedProfiles,
                usedBehaviors);
        activity.check();
        
        // Vehicle bodies are also needed before profiles, since polygon shapes in a profile are
        // converted through vehicleMap.
        Map<VehicleShape, VehicleBody> vehicleMap = addVehicleBodies(data, kb, usedProfiles, behaviorMap.keySet());
        activity.check();
        
        // Component restrictions rely on info.finalComps and elevatorMap from the mesh stage, and
        // on the profiles and behaviors gathered above.
        Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> compRestrictionsMap = addCompRestrictions(data, nodeMap, info,
                elevatorMap, agents, usedBehaviors, usedProfiles);
        activity.check();
        
        // After this, every used profile has its own sim profile; addOccs, the goals and the
        // occupant sources all look profiles up here.
        Map<OccProfile, OccProfileSim> profilesMap = addProfiles(usedProfiles, data, kb,
                vehicleMap, compRestrictionsMap, attrRestrictionsMap, tagGen);
        activity.check();
        
        // Occupants are added only once the mesh, profiles and behavior shells exist. Agents that
        // cannot be placed are reported and have no entry in occMap.
        Map<EgressAgent, Occupant> occMap = addOccs(data, kb, nodeMap,
                agents, errors, vehicleMap, elevatorMap, profilesMap, behaviorMap, compRestrictionsMap,
                attrRestrictionsMap, tagGen);
        activity.check();

        // Bundles every lookup a goal may need, so generateGoals can resolve model references to
        // sim objects.
        GoalObjMaps goalMaps = new GoalObjMaps(nodeMap, elevatorMap, floorIDMap, aeTeamMap,
                qMap, occTargetMap,
                attractorMap, vehicleMap,
                compRestrictionsMap, attrRestrictionsMap, 
                behaviorMap, profilesMap);
        // Goals come last among the behavior steps because they reference nodes, elevators,
        // queues, targets, attractors, teams, profiles and other behaviors, all of which now
        // exist.
        finishBehaviors(data, kb, errors, tagGen, behaviorMap, goalMaps);
        activity.check();
        
        // Our AE Team instances require assist order, which take occupants, so we make this call here after occs.
        finishAETeams(aeTeamMap, occMap);
        // Assist orders need occupant ids, so teams are finished only after addOccs has filled
        // occMap.
        activity.check();
        
        // Groups take occupants from occMap and profiles from profilesMap, and fill the group-type
        // map that addOccSources uses next.
        addOccGroups(data, kb, occGroupMap, occGroupTypeMap, profilesMap, occMap);
        activity.check();
        
        addOccSources(data, kb, profilesMap, behaviorMap, nodeMap, occGroupTypeMap);
        activity.check();
        
        // JSON objects are parsed straight into the KB; a failing object is logged and skipped.
        addJson(data, kb);
        activity.check();

        // This final commit hands over tags created since the last commit inside addOccs, such as
        // those made while generating goals, or all of them when no occupant was added.
        tagGen.commitToKb(kb);
        activity.check();
        
        // The KBInfo exposes the same nodeMap and geometry info that the stages used.
        return new KBInfo(kb, nodeMap, info, queueObjs, attractorObjs);
    }
    
    /**
     * Pairs each enabled or template attractor with the behavior its occupants follow. An
     * attractor whose behavior is the WAIT_AT_ATTRACTOR_BEHAVIOR marker gets a new behavior of two
     * actions: go to the current attractor, waiting if it is unreachable, then wait for the
     * attractor's wait time. The map is keyed by identity and keeps the flattening order.
     */
    private static Map<Attractor, Behavior> finalizeAttractors(MerlinData data) {
        Map<Attractor, Behavior> behaviorMap = new LinkedIdentityHashMap<>();
        
        Collection<Attractor> flattenedAttr = data.attractorsRoot.flatten(Attractor.class, a -> a.isEnabled() || a.isTemplate());
        for (Attractor attr : flattenedAttr) {
            Behavior fixedBehavior = attr.get(Attractor.BEHAVIOR);
            // The marker is compared by identity, so only the shared constant triggers the
            // substitution.
            if (fixedBehavior == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR) {
                // A separate Behavior is built per attractor, so each one carries its own wait
                // radius and wait time; its name is the localized "Goto" text with the attractor
                // name.
                fixedBehavior = new Behavior(String.format(Intl.intl("Goto %s"), attr.getName()));
                fixedBehavior.add(new GotoCurrentAttractor(null, attr.get(Attractor.WAIT_RADIUS), GotoCurrentAttractor.TargetUnreachable.WAIT));
                fixedBehavior.add(new Wait(attr.get(Attractor.WAIT_TIME)));
            }
            
            behaviorMap.put(attr, fixedBehavior);
        }
        
        return behaviorMap;
    }

    /** Find a triangle that (nearly) contains the point in the mesh.
     * If no triangle contains the point, the point is projected onto the mesh.
     * Errors are reported to errorReporter.
     * Returns null if no location could be found, otherwise the triangle point.
     * 
     * Note: The height of the point above the triangle is not checked.
     */
    private static TriPoint findMeshLoc(KB kb, Consumer<? super SimError> errorReporter, IMerlinObj obj,
            String comType, String comName,
            Point3d pts) {
        Tri tri;
        // A containing triangle means the point is used unchanged, with no distance check and no
        // warning.
        tri = kb.getMesh().getTri(pts);
        if (tri != null)
            return new TriPoint(tri, pts);
        
        // The probe is a copy raised 0.125 in z before projecting, so the caller's point is not
        // modified. The warning distance below is still measured from the unraised point.
        Point3d modPoint = new Point3d(pts);
        modPoint = Util3D.add(modPoint, new Vector3d(0, 0, 0.125));
        
        // No triangle containing the point. Use distance projection.
        TriPoint triPt = kb.getMesh().projectToMesh(modPoint);
        if (triPt != null) {
            // Check how far away it moved. If more than PROJECTED_DIST_TOL, add a warning.
            // This is just a quality assurance check that locations were set appropriately
            if (triPt.p.distanceSquared(pts) > PROJECTED_DIST_TOL * PROJECTED_DIST_TOL) {
                String msg = String.format(Intl.intl("The location for \"%1$s\" was adjusted %2$.1f m to %3$s."),
                        MerlinUtil.getName(obj), triPt.p.distance(pts), format(triPt.p, 1));
                String fix = Intl.intl("Check that the adjusted location makes sense.");
                errorReporter.accept(new SimError(SimError.Level.MODERATE, msg, fix, obj));                
            }
            return triPt;
        }
        
        // No projection; no location.

        String msg = String.format(
                Intl.intl("The %1$s, \"%2$s\", could not be found on the navigation mesh at %3$s."),
                comType, comName, format(pts, 1));
        // Both messages name the kind of object given by comType, so callers pass a localized
        // label such as "Trigger" or "Queue Service".
        String fix = String.format(
                Intl.intl("Adjust the location of the %s or ignore to exclude the object from the simulation."),
                comType);
        errorReporter.accept(new SimError(SimError.Level.MODERATE, msg, fix, obj));                
        // Callers treat null as a reason to leave the object out of the simulation.
        return null;
    }
    
    /**
     * Converts each attractor paired with a behavior into an AttractorSim registered with the KB.
     * An attractor is skipped, and so is missing from the returned map, when it needs a location
     * that cannot be placed on the mesh, or when room awareness is chosen but none of its rooms is
     * enabled and has a node. Later lookups through this map therefore return null for skipped
     * attractors.
     */
    private static Map<Attractor, AttractorSim> addAttractors(MerlinData data, KB kb, 
            Map<Attractor, Behavior> attrBehaviors, Map<Behavior, BehaviorSim> behaviorMap,
            Map<IEgressComp, ANode> nodeMap, TagGenerator tagGen, List<SimError> errors) {
        Map<Attractor, AttractorSim> attractorMap = new LinkedIdentityHashMap<>();
        for (Entry<Attractor, Behavior> attrEntry : attrBehaviors.entrySet()) {
            Attractor attr = attrEntry.getKey();
            TriPoint trigPt = null;
            // Attractors that do not require a location keep a null trigger point.
            if (attr.requiresLocation()) {
                Point3d pt = attr.get(Attractor.LOCATION);
                trigPt = findMeshLoc(kb, errors::add, attr, Intl.intl("Trigger"), attr.getName(), pt);
                if (trigPt == null)
                    continue;
            }
            
            // Awareness other than ROOMS passes the shared empty set.
            Set<ANode> awarenessRooms = Collections.emptySet();
            if (attr.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS) {
                awarenessRooms = new LinkedIdentityHashSet<>();
                for (IEgressOccupiable room : attr.get(Attractor.ROOMS)) {
                    if (!room.isEnabled())
                        continue;
                    
                    // Rooms without geometry never got a node, so they are dropped just like
                    // disabled rooms.
                    ANode n = nodeMap.get(room);
                    if (n == null)
                        continue;
                        
                    awarenessRooms.add(n);
                }
                
                // If no matching rooms remain, skip the attractor
                if (awarenessRooms.isEmpty())
                    continue;
            }

            // Every attractor behavior was added to behaviorMap by addBehaviors, so this lookup is
            // expected to succeed.
            BehaviorSim behavior = behaviorMap.get(attrEntry.getValue());
            assert(behavior != null);
            // These three enums are converted by ordinal, so each model enum must list its
            // constants in the same order as its sim counterpart; reordering either side would
            // silently pick a different constant.
            AttractorSim.PlaceType pt = AttractorSim.PlaceType.values()[attr.get(Attractor.TYPE).ordinal()];
            AttractorSim.Awareness aw = AttractorSim.Awareness.values()[attr.get(Attractor.AWARENESS).ordinal()];
            AttractorSim.InfluenceFrom iF = AttractorSim.InfluenceFrom.values()[attr.get(Attractor.ATTR_INFLUENCE_FROM).ordinal()];
            IVariant infVaried = (IVariant)attr.get(Attractor.ATTR_INFLUENCE);
            // The influence variant becomes a list of (time in seconds, unitless factor) pairs,
            // one per discrete value; the initial value is passed separately below.
            List<Pair<Double, Double>> influence = ((List<DiscreteVariant.Entry<?>>) infVaried.getDiscreteValues(true)).stream()
                    .map(de -> new Pair<>(de.t.getValue(SI.SECOND), ((UnitDouble)de.val).getValue(Unit.ONE)))
                    .collect(Collectors.toList());
            
            // The occupant tag filter is remapped to sim tags through tagGen before it becomes a
            // predicate.
            Predicate<Occupant> occFilter = filterOccsByTag(attr.get(Attractor.OCC_TAG_FILTER).mapTo(t -> tagGen.getTag(t)));
            
            AttractorSim sim = new AttractorSim(new AttractorSim.Props(
                    attr.getResultsId(),
                    attr.getName(), pt,
                    attr.get(Attractor.RANK), behavior,
                    attr.get(Attractor.REQUIRES_COMPLETION),
                    aw, attr.get(Attractor.AWARENESS_COUNT),
                    attr.get(Attractor.AWARENESS_TIME).get(SI.SECOND),
                    attr.get(Attractor.REMEMBER_OUTSIDE_AWARENESS),
                    attr.get(Attractor.INFLUENCE_RADIUS).get(Geometry.LENGTH_UNIT),
                    ((UnitDouble)infVaried.getInitialValue()).getValue(Unit.ONE),
                    influence, iF,
                    attr.get(Attractor.IGNORE_OCC_SUSC),
                    awarenessRooms, attr.get(Attractor.OCC_REACT_TIME).toSim(), 
                    occFilter),
                    trigPt);
            
            // The attractor joins the KB even when it has no trigger point.
            kb.addAttractor(sim);
            
            attractorMap.put(attr, sim);
        }
        
        return attractorMap;
    }
    
    /**
     * Turns a tag filter into an occupant predicate. ALL and NONE become constant predicates.
     * FROM_LIST becomes a ByTag test that accepts occupants carrying any listed tag, or, for a
     * rejected list, occupants carrying none of them.
     */
    private static Predicate<Occupant> filterOccsByTag(ObjsFilter<inferno.data2.Tag> filter) {
        switch (filter.mode) {
        // The default label sits above ALL with no break, so with assertions disabled an
        // unexpected mode falls through and accepts every occupant.
        default:
            assert(false);
        case ALL:
            return Predicates.alwaysTrue();
        case NONE:
            return Predicates.alwaysFalse();
        case FROM_LIST:
            IOccFilter.ByTag.Logic anyNone = (filter.rejected ? IOccFilter.ByTag.Logic.NONE : IOccFilter.ByTag.Logic.ANY);
            return new IOccFilter.ByTag(anyNone, filter.objects);
        }
    }
    
    /**
     * Places each enabled occupant target on the mesh and registers it. Ids are assigned only to
     * placed targets, so they stay consecutive: with three targets where the middle one is off the
     * mesh, the other two get ids 0 and 1.
     */
    private static Map<OccTarget, inferno.data2.OccTarget> addOccTargets(MerlinData data, KB kb, List<SimError> errors) {
        int targetID = 0;
        Map<OccTarget, inferno.data2.OccTarget> occTargetMap = new LinkedIdentityHashMap<>();
        
        Collection<OccTarget> occTargets = data.occTargets.flatten(OccTarget.class, o -> o.isEnabled());
        for (OccTarget occTarget : occTargets) {
            Point3d pt = occTarget.get(OccTarget.LOCATION);
            TriPoint trigPt = findMeshLoc(kb, errors::add, occTarget, Intl.intl("Occupant Target"), occTarget.getName(), pt);
            if (trigPt == null)
                continue;
            
            Vector3d orient = null;
            // A missing orientation leaves orient null; otherwise the +X direction is rotated
            // about +Z by the stored angle, so an angle of zero faces +X.
            UnitDouble orientVal = occTarget.get(OccTarget.ORIENT);
            if (orientVal != null)
                orient = Util3D.rotate(GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, orientVal.get(Geometry.ANGLE_UNIT));
            
            inferno.data2.OccTarget iTarget = new inferno.data2.OccTarget(targetID++, occTarget.getName(),
                                                                trigPt, orient, occTarget.get(OccTarget.PRIORITY));
            
            kb.getOccTargets().add(iTarget);
            
            occTargetMap.put(occTarget, iTarget);
        }

        // Runs once after the loop, when the full set of targets is known, and also when none were
        // added.
        kb.getOccTargets().initTargets();
        
        return occTargetMap;
    }

    /**
     * Gathers profiles referenced by any object in the snapshot, skipping references held by
     * disabled agents or occupant sources, and adds every profile that a ChangeProfile action in
     * the given behaviors can switch to. The LinkedHashSet keeps discovery order and drops
     * repeats.
     */
    private static Set<OccProfile> getProfilesInUse(MerlinData data, MerlinDepSnapshot deps, Map<Behavior, BehaviorSim> behaviorMap) {
        Set<OccProfile> usedProfiles = new LinkedHashSet<>();
        deps.getObjReferences(IMerlinObj.class, OccProfile.class, Filters.acceptAll(), 
                (o, prop, p) -> {
                    if (o instanceof EgressAgent && !((EgressAgent)o).isEnabled())
                        return;
                    if (o instanceof OccSourceObj && !((OccSourceObj)o).isEnabled())
                        return;
                    usedProfiles.add((OccProfile)p);
        });
        
        // behaviorMap already includes nested and attractor behaviors, so profile changes inside
        // them are counted too.
        for (Behavior b : behaviorMap.keySet()) {
            Collection<ChangeProfile> changes = b.flatten(ChangeProfile.class);
            changes.forEach(cp -> usedProfiles.addAll(cp.getAllTargetProfiles()));
        }
        
        return usedProfiles;
    }

    /**
     * Display settings used while collecting geometry: rooms take their set color, occupant
     * targets the default color, and doors and stairs get fixed draw options.
     */
    private static MerlinDispProps getDisplayProps(MerlinData data) {
        MerlinDispProps dispProps = new MerlinDispProps(data, new MerlinColors(), Predicates.alwaysFalse());
        dispProps.setColorRoomsBy(MerlinDispProps.ColorRoomsBy.SET_COLOR);
        dispProps.setColorOccTargetsBy(MerlinDispProps.ColorOccTargetsBy.DEFAULT);
        dispProps.setDoorDrawOptions(-1, false);
        dispProps.setStairDrawOptions(-1, false);
        
        return dispProps;
    }
    
    /**
     * Builds the navigation mesh and returns the collected Inferno geometry.
     */
    static InfernoGeomInfo buildMesh(ITaskProgress activity, MerlinData data, KB kb,
            TagGenerator tagGen, List<SimError> errors,
            Map<IEgressComp, ANode> compLookup,
            Map<Elevator, inferno.elevator.Elevator> elevatorMap,
            Map<Floor, Integer> floorIdMap) {
        
        // The progress is split into nine parts, one per incrementParent call below; adding or
        // removing a stage means changing this count.
        try (SplitProgress splitActivity = activity.split(9)) {
            MerlinDispProps dispProps = getDisplayProps(data);
            // Geometry is collected from the enabled components with the display settings above,
            // so each piece carries its color and material.
            InfernoGeomInfo info = collectInfernoGeom(splitActivity, dispProps, collectEnabledComps(data));
            splitActivity.incrementParent();
            
             List<InfernoGeom> igeoms = info.igeoms;
            
            // Nodes are created from the collected geometry, so a component that produced no
            // geometry has no node.
            compLookup.putAll(mkNodeMap(splitActivity, data, igeoms));
            splitActivity.incrementParent();

            // Materials are converted before nodes are added because addNodes sets each node's
            // material from this map.
            Map<IMaterial, Material> matMap = mkMatMap(splitActivity, data, kb, igeoms);
            splitActivity.incrementParent();
    
            // Nodes are filled in before meshing because createInfernoMesh reads each node's
            // material and color for texturing and passes the node to addTri.
            addNodes(splitActivity, data, kb, info, compLookup, matMap, tagGen);
            splitActivity.incrementParent();

            Map<Camera, Integer> camMap = new HashMap<>();
            addSecurityCameras(data, kb, camMap);
            splitActivity.incrementParent();

            // Several builders come back, but only the first is turned into the simulation mesh.
            InfernoGeomBuilder[] builders = constructMeshes(splitActivity, data, igeoms, errors);
            splitActivity.incrementParent();
            
            Mesh mesh = createInfernoMesh(splitActivity, kb, igeoms, dispProps,
                    compLookup, matMap, builders[0], errors);
            splitActivity.incrementParent();
            // The mesh is set on the KB before elevators are added, and the elevator model is then
            // linked to the mesh triangles.
            kb.setMesh(mesh);
        
            addElevators(splitActivity, data, kb, compLookup, elevatorMap, floorIdMap);
            splitActivity.incrementParent();
            
            splitActivity.setMessage(Intl.intl("Initializing triangle connections"));
            kb.getElevatorModel().initTriSearchConnections(mesh.getTris());
            splitActivity.incrementParent();
            
            return info;
        }
    }
    
    /**
     * Maps every component-restriction value in use to a sim restriction that holds a set of
     * nodes. Values come from used profiles, from agents that override the restriction locally,
     * and from ChangeProfileProp actions that set it. The map is keyed by identity and
     * computeIfAbsent converts each distinct instance once, so convertProfileProp must later look
     * up these very instances.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> addCompRestrictions(MerlinData data,
                                                                               Map<IEgressComp, ANode> compLookup,
                                                                               InfernoGeomInfo info,
                                                                               Map<Elevator, inferno.elevator.Elevator> elevatorMap,
                                                                               Collection<EgressAgent> agents,
                                                                               Collection<Behavior> usedBehaviors,
                                                                               Collection<OccProfile> usedProfiles) {
        LinkedIdentityHashMap<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> resMap = new LinkedIdentityHashMap<>();
        
        Function<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> createFunc = restrict -> {
            Set<ANode> nodes = new LinkedHashSet<>();
            // A model object counts as simulated when it produced geometry or is an enabled
            // elevator; restrictions naming anything else are ignored.
            Predicate<IMerlinObj> isSimulated = obj -> info.finalComps.containsKey(obj)
                    || (obj instanceof Elevator && ((Elevator)obj).isEnabled());
            IFilteredCollection rejected = theUtil.filter(restrict.getAllRejected(data), isSimulated);
            // Accepted components with geometry are replaced by the source objects of their
            // geometry pieces, while elevators stay as they are; the result is de-duplicated by
            // identity.
            LinkedIdentityHashSet accepted = new LinkedIdentityHashSet(theUtil.flatMap(
                    theUtil.filter(restrict.getAllAccepted(data), isSimulated), obj -> {
                List<InfernoGeom> geoms = info.finalComps.get(obj);
                if (geoms == null)
                    return Collections.singletonList(obj);
                return theUtil.map(geoms, geom -> geom.source);
            }));
            // Store whichever of the rejected or accepted sets is smaller
            boolean useRejected = ((Set) rejected).size() <= ((Set) accepted).size();
            for (Object o : useRejected ? rejected : accepted) {
                // An elevator stands for the pickup node of each of its levels.
                if (o instanceof Elevator) {
                    for (ElevatorLevel level : elevatorMap.get(o).getLevels())
                        nodes.add(level.pickupNode);
                    continue;
                }
                // Objects without a node are left out of the set.
                ANode node = compLookup.get(o);
                if (node != null)
                    nodes.add(node);
            }
            // The last argument is true when the elevator restriction type is set to follow the
            // behavior.
            return new OccProfileSim$CompRestrictions(nodes, useRejected,
                    OccProfile$CompRestrictions$Mode.FROM_BEHAVIOR.equals(
                            restrict.getTypeInfo(OccProfile$CompRestrictions$Type.ELEVATOR).mode));
        };
        Consumer<OccProfile$CompRestrictions> putFunc = restrict -> {
            resMap.computeIfAbsent(restrict, createFunc);
        };
        
        for (OccProfile occProf : usedProfiles) {
            OccProfile$CompRestrictions restrictions = occProf.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            putFunc.accept(restrictions);
        }
        
        for (EgressAgent ea : agents) {
            EgressAgent.AgentValue<OccProfile$CompRestrictions> agentValue = ea.getStoredProfileVal(OccProfile.PROP_RESTRICTED_COMPONENTS);
            // Only locally stored values are new; inherited ones are the profile's own value,
            // which the loop above already handled.
            if (agentValue.isLocal())
                putFunc.accept(agentValue.value()); 
        }

        // ChangeProfileProp actions that set restricted components can bring values that no
        // profile or agent holds.
        for (ChangeProfileProp cpp : MerlinUtil.flatten(usedBehaviors, ChangeProfileProp.class)) {
            if (cpp.getProp() == OccProfile.PROP_RESTRICTED_COMPONENTS) {
                OccProfile$CompRestrictions restrictions = (OccProfile$CompRestrictions) cpp.get(ChangeProfileProp.VALUE);
                putFunc.accept(restrictions);
            }
        }
        
        return resMap;
    }
    
    /**
     * Maps every attractor-restriction filter in use to a predicate over AttractorSims, drawing
     * filters from used profiles, from agents whose profile defines the restriction locally, and
     * from ChangeProfileProp actions. Unlike the component restrictions, this map is a
     * LinkedHashMap, so keys are matched by equals.
     */
    @SuppressWarnings("unchecked")
    private static Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> addAttrRestrictions(MerlinData data,  
                                                Map<Attractor, AttractorSim> attractorMap, Collection<EgressAgent> agents, 
                                                Collection<OccProfile> usedProfiles, Collection<Behavior> allBehaviors) {
        LinkedHashMap<ObjsFilter<Attractor>, Predicate<AttractorSim>> resMap = new LinkedHashMap<>();
        
        Function<ObjsFilter<Attractor>, Predicate<AttractorSim>> createFunc = restrict -> {
            // Attractors are mapped through attractorMap, so skipped attractors map to null in the
            // converted filter.
            return restrict.mapTo(attractorMap::get).getFilter();
        };
        Consumer<ObjsFilter<Attractor>> putFunc = restrict -> {
            resMap.computeIfAbsent(restrict, createFunc);
        };

        Consumer<OccProfile> onProfile = p -> {
            ObjsFilter<Attractor> restrictions = p.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS);
            putFunc.accept(restrictions);
        };
        
        for (OccProfile p : usedProfiles)
            onProfile.accept(p);
        
        for (EgressAgent ea : agents) {
            OccProfile ocp = ea.getProfile();
            // Agents whose profile only inherits the restriction add nothing new.
            if (!ocp.isDefinedLocally(OccProfile.PROP_ATTRACTOR_RESTRICTIONS))
                continue;
            onProfile.accept(ocp);
        }

        for (Behavior b : allBehaviors) {
            Collection<ChangeProfileProp> cpps = b.flatten(ChangeProfileProp.class);
            for (ChangeProfileProp cpp : cpps) {
                IProfileProp prop = cpp.getProp();
                if (prop == OccProfile.PROP_ATTRACTOR_RESTRICTIONS) {
                    ObjsFilter<Attractor> restrictions = (ObjsFilter<Attractor>) cpp.get(ChangeProfileProp.VALUE);
                    putFunc.accept(restrictions);
                }
            }
        }
        
        return resMap;
    }
    
    /**
     * Creates a sim behavior for each used behavior. The goals are filled in later by finishBehaviors.
     */
    private static Map<Behavior, BehaviorSim> addBehaviors(MerlinData data, MerlinDepSnapshot deps,
            KB kb, List<SimError> errors, TagGenerator tagGen, Map<Attractor, Behavior> attrBehaviors) { 
        
        // First we gather unique used behaviors
        Set<Behavior> usedBehaviors = new LinkedHashSet<>();
        // Any object in the snapshot that refers to a behavior contributes it, except disabled
        // agents and occupant sources.
        deps.getObjReferences(IMerlinObj.class, Behavior.class, Predicates.alwaysTrue(), 
                (o, prop, p) -> {
                    if (o instanceof EgressAgent && !((EgressAgent)o).isEnabled())
                        return;
                    if (o instanceof OccSourceObj && !((OccSourceObj)o).isEnabled())
                        return;
                    usedBehaviors.add((Behavior)p);
        });
        
        // From attractors
        usedBehaviors.addAll(attrBehaviors.values());

        // Also include any behavior referenced/nested into these
        Set<Behavior> allBehaviors = new LinkedHashSet<>(usedBehaviors);
        // Nested references are gathered into allBehaviors, which already holds every direct one.
        usedBehaviors.forEach(b -> b.getReferencedBehaviors(allBehaviors));
        
        LinkedIdentityHashMap<Behavior, BehaviorSim> behaviorMap = new LinkedIdentityHashMap<>();
        Consumer<Behavior> putFunc = b -> {
            // Each BehaviorSim starts with no goals. finishBehaviors fills them in once all
            // referenced sim objects exist, which also lets behaviors refer to each other.
            behaviorMap.put(b, new BehaviorSim(b.getName(), b.getColor(), Collections.emptyList()));
        };
        allBehaviors.forEach(putFunc);
        
        return behaviorMap;
    }
    
    /**
     * Generates the goal list of every behavior in behaviorMap and installs it on its BehaviorSim
     * as an unmodifiable list. A single GoalBuilder is reused, since generateGoals starts a fresh
     * list each time.
     */
    private static void finishBehaviors(MerlinData data, KB kb, List<SimError> errors, TagGenerator tagGen,
            Map<Behavior, BehaviorSim> behaviorMap, GoalObjMaps goalObjMaps) {
        // Now we generate the goals and finalize the behaviors
        GoalBuilder goalBuilder = new GoalBuilder();
        // Goals are made in behaviorMap order, so meta queues created for GotoQueue actions are
        // registered with the KB in that order.
        for (Entry<Behavior, BehaviorSim> entry : behaviorMap.entrySet()) {
            List<IGoal> simGoals = generateGoals(data, kb, errors, tagGen, entry.getKey(), goalBuilder, goalObjMaps);
            simGoals = Collections.unmodifiableList(simGoals);
            entry.getValue().initGoals(simGoals);
        }
    }
    
    /**
     * Converts each used profile with the global override profile placed above it. The one
     * override object is reused: setProfParent points it at the next profile before each
     * conversion, so properties set on the override win and all others come from the profile being
     * converted.
     */
    private static Map<OccProfile, OccProfileSim> addProfiles(Set<OccProfile> usedProfiles, MerlinData data, KB kb,
            Map<VehicleShape, VehicleBody> vehicleMap, Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> compRestrictionsMap, 
            Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrRestrictionsMap, TagGenerator tagGen) {
        Map<OccProfile, OccProfileSim> profilesMap = new LinkedIdentityHashMap<>();
        
        OccProfile combined = getAdvancedOverrideProfile(data);
        
        for (OccProfile op : usedProfiles) {
            combined.setProfParent(op);
            // Conversion must finish before the parent is swapped again, since the combined object
            // reads through to its current parent.
            OccProfileSim sim = convertProfile(data, combined, vehicleMap, compRestrictionsMap, attrRestrictionsMap, tagGen);
            profilesMap.put(op, sim);
        }
        
        return profilesMap;
    }

    /**
     * Builds an empty profile whose locally set properties override any parent. It forces values
     * only when reactive steering is off: the global fundamental curve unless profile curves are
     * allowed, and default ramp and stair speeds and curves unless advanced speeds are allowed.
     * With reactive steering on, it sets nothing and every value comes from the parent.
     */
    private static OccProfile getAdvancedOverrideProfile(MerlinData data) {
        OccProfile combined = new OccProfile();
        
        // Use the SFPE fundamental curve from the global params
        if (!data.simParams.get(SimParams.REACTIVE_STEERING) && !data.simParams.get(SimParams.USE_PROFILE_FUNDAMENTAL)) 
            combined.setProperty(OccProfile.PROP_FUNDAMENTAL, 
                    OccProfile.getSFPEFundamentalCurve(data.simParams.get(SimParams.MIN_SFPE_VELOCITY_FRACTION)));

        // ...and reset the advanced ramp and stair settings of profiles to their defaults.

        if (!data.simParams.get(SimParams.REACTIVE_STEERING) && !data.simParams.get(SimParams.USE_ADVANCED_PROFILE_SPEEDS)) {
            // Setting the default explicitly hides any custom value in the parent profile.
            setToDefault(combined, OccProfile.PROP_RAMP_SPEED_DOWN);
            setToDefault(combined, OccProfile.PROP_RAMP_SPEED_UP);
            setToDefault(combined, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
            setToDefault(combined, OccProfile.PROP_RAMP_FUNDAMENTAL_UP);
            setToDefault(combined, OccProfile.PROP_STAIR_SPEED_DOWN);
            setToDefault(combined, OccProfile.PROP_STAIR_SPEED_UP);
            setToDefault(combined, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN);
            setToDefault(combined, OccProfile.PROP_STAIR_FUNDAMENTAL_UP);
        }

        return combined;
    }
    
    /**
     * Creates a sim team for each team referenced anywhere in the snapshot. Indexes follow
     * discovery order, and each team starts with an empty assist order that finishAETeams fills
     * once occupants exist. The KB receives the teams immediately.
     */
    private static Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> addAssistedEvacTeams(MerlinData data, KB kb,
            MerlinDepSnapshot deps) {
        Set<AssistedEvacTeam> teams = deps.getTargets(IMerlinObj.class, Filters.acceptAll(),
                AssistedEvacTeam.class, Filters.acceptAll());
        
        Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> teamMap = new LinkedIdentityHashMap<>();
        // Fill in team names and indexes
        int idx = 0;
        for (AssistedEvacTeam aeTeam : teams) {
            // The assist order is set later.
            List<Integer> assOrder = Collections.emptyList();
            String name = aeTeam.getName();
            inferno.data2.ai.AssistedEvacTeam iTeam = new inferno.data2.ai.AssistedEvacTeam(name, assOrder, idx++);
            teamMap.put(aeTeam, iTeam);
        }
        kb.setAssistedEvacTeams(teamMap.values());
        
        return teamMap;
    }
    
    /**
     * A second pass of all assisted evacuation teams given that occupants need to already be in the kb to work.
     */
    private static void finishAETeams(Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap, Map<EgressAgent, Occupant> occMap) {
        for (Entry<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> entry : aeTeamMap.entrySet()) {
            AssistedEvacTeam aeTeam = entry.getKey();
            inferno.data2.ai.AssistedEvacTeam iTeam = entry.getValue();
            
            // The assist order lists agents in the team's chosen order, and it is turned into
            // occupant ids in that same order.
            List<EgressAgent> assOrder = aeTeam.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
            List<Integer> assIDs = new ArrayList<>();
            // Disabled or unplaced agents have no occupant and are left out of the assist order.
            assOrder.forEach((e) -> {
                // occMap has no entry for agents that were disabled or could not be placed.
                Occupant occ = e.isEnabled() ? occMap.get(e) : null;
                if (occ != null)
                    assIDs.add(occ.id);
            });
            iTeam.setAssistOrder(assIDs);
        }
    }
    
    /**
     * Converts occupant groups and group types. indexes[0] numbers groups and indexes[1] numbers
     * types; an array is used because the lambda cannot reassign a local. Types are always
     * created, while groups with no occupants are skipped and use no index. Only groups go to the
     * KB here; types reach it through addOccSources.
     */
    private static void addOccGroups(MerlinData data, KB kb, Map<OccGroupObj, OccGroup> groupsMap,
                                     Map<OccGroupObj, OccGroupType> groupTypesMap,
                                     Map<OccProfile, OccProfileSim> occProfileMap,
                                     Map<EgressAgent, Occupant> occMap) {

        int[] indexes = new int[2];
        
        Consumer<OccGroupObj> onObj = o -> {
            double groupMaxDist = o.getProperty(OccGroupObj.PROP_MAX_DISTANCE).get(LENGTH_UNIT);
            double stoppageSearch = o.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME).get(SI.SECOND);
            boolean requireLeader = o.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
            boolean socialDistanceBetweenGroupMembers = o.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);
            // Members are reached through proxies; each proxy must be enabled and must point to an
            // enabled agent.
            Collection<Proxy> proxies = o.flatten(Proxy.class);
            List<Occupant> occs = new ArrayList<>();
            for (Proxy p : proxies) {
                // Use the proxy's own ENABLED property rather than p.isEnabled().
                Object enabled = p.getProperty(MerlinData.ENABLED);
                if (enabled instanceof Boolean && (Boolean)enabled == true) {
                    ICompElement e = p.getObj();
                    if (!(e instanceof EgressAgent) || !((EgressAgent)e).isEnabled())
                        continue;
                
                    occs.add(occMap.get(e));
                }
            }
            
            if (o instanceof OccGroupTypeObj) {
                ICurve minNum = o.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
                ICurve prefNum = o.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
                boolean allowSmaller = o.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
                boolean exactDist = o.getProperty(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION);
                double around = o.getProperty(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);
                
                Map<OccProfileSim, OccGroupType.GroupCreationData> profDataMap = null;
                OccProfileSim leadProfile = null;
                // Per-profile creation data is built only when the type specifies profiles;
                // otherwise profDataMap and leadProfile stay null.
                if (o.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
                    Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profData 
                            = o.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
                    profDataMap = new LinkedHashMap<>();
                    for (Map.Entry<OccProfile, OccGroupTypeObj.GroupCreationDataObj> entry : profData.entrySet()) {
                        OccProfile op = entry.getKey();
                        OccGroupTypeObj.GroupCreationDataObj dataObj = entry.getValue();
                        OccGroupType.GroupCreationData creationData;
                        creationData = new OccGroupType.GroupCreationData(dataObj.prefNumberOfMembers, dataObj.allowSmallerGroups, dataObj.minNumberOfMembers);

                        // A profile entry is kept only if its preferred or minimum member count
                        // can exceed zero. For example, a preferred count with maximum 0 and no
                        // minimum is dropped, while a maximum of 2 keeps the entry.
                        if ((dataObj.prefNumberOfMembers != null && dataObj.prefNumberOfMembers.getMax().get(Unit.ONE) > 0) ||
                            (dataObj.minNumberOfMembers != null && dataObj.minNumberOfMembers.getMax().get(Unit.ONE) > 0))
                            profDataMap.put(occProfileMap.get(op), creationData);
                    }

                    OccProfile leaderProf = o.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
                    if (leaderProf != null)
                        leadProfile = occProfileMap.get(leaderProf);
                }

                Color color = o.getProperty(OccGroupObj.PROP_COLOR);
                
                // The second-to-last argument marks the shared no-group type.
                OccGroupType type = new OccGroupType(indexes[1]++, o.getName(), groupMaxDist, stoppageSearch, requireLeader,
                        minNum, prefNum, allowSmaller, exactDist, around, o.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES),
                        profDataMap, leadProfile, false, color, o == data.occGroupTypes.NO_GROUP_TYPE,
                        socialDistanceBetweenGroupMembers);
                groupTypesMap.put((OccGroupTypeObj) o, type);
            } else {
                // Don't create groups without occupants
                if (occs.isEmpty())
                    return;
                
                Color color = o.getProperty(OccGroupObj.PROP_COLOR);
                Color templateColor = o.getProperty(OccGroupObj.PROP_TEMPLATE_COLOR);
                
                OccGroup grp = new OccGroup(indexes[0]++, o.getName(), groupMaxDist, stoppageSearch, requireLeader,
                        socialDistanceBetweenGroupMembers, color, templateColor);
                for (Occupant occ : occs) 
                    grp.addOccOnInit(occ);
                if (requireLeader) {
                    EgressAgent agent = o.getProperty(OccGroupObj.PROP_GROUP_LEADER);
                    grp.addLeaderOnInit(occMap.get(agent));
                }
                groupsMap.put(o, grp);
            }
        };
        
        // Groups are numbered first, then types, and NO_GROUP_TYPE is handled last, so it receives
        // the highest type index.
        for (OccGroupObj obj : data.occGroups.flatten(OccGroupObj.class))
            onObj.accept(obj);
        for (OccGroupObj obj : data.occGroupTypes.flatten(OccGroupTypeObj.class))
            onObj.accept(obj);
        
        // Last in the list is the null group
        onObj.accept(data.occGroupTypes.NO_GROUP_TYPE);
        
        kb.addOccupantGroups(groupsMap.values());
    }

    /**
     * Creates an OccSource for each enabled occupant source, converting its weighted profile,
     * behavior and group-type choices into urns over sim objects. The group types any source uses
     * are collected and passed to the KB sorted by id.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addOccSources(MerlinData data, KB kb, Map<OccProfile, OccProfileSim> occProfileSimMap, 
            Map<Behavior, BehaviorSim> behaviorSimMap, Map<IEgressComp, ANode> nodeMap,
            Map<OccGroupObj, OccGroupType> groupTypesMap) {
        Set<OccGroupType> usedGroupTypes = new LinkedIdentityHashSet<>();
        
        Collection<OccSourceObj> occSrcObjs = data.occSources.flatten(OccSourceObj.class);
        for (OccSourceObj oso : occSrcObjs) {
            if (!oso.isEnabled())
                continue;
            // The source's seed drives the flow rate and is also given to the OccSource.
            long seed = oso.getSeed();

            IFunction1d params = oso.get(OccSourceObj.PROP_FLOW_RATE);
            IOccSourceFlowrate flowrate = params.toInfernoOccSourceFlowrate(seed);
            // These options are sampled with a new unseeded Random, so a distributed value may
            // differ between runs even with the same seed.
            boolean enforceFreq = (Boolean)oso.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).getValue(new Random());
            boolean maxSpeed = (Boolean)oso.get(OccSourceObj.PROP_EMIT_AT_MAX_VEL).getValue(new Random());
            
            // The initial orientation is passed only when the source overrides it; null leaves the
            // profile's own orientation.
            ICurve orient = (oso.isOccProfilePropOverridden(OccProfile.PROP_INIT_ORIENT)) 
                    ? oso.get(OccProfile.PROP_INIT_ORIENT) : null; 

            // Profile and behavior weights carry over unchanged to the sim profiles and behaviors
            // made earlier.
            Map<OccProfile, Double> profMap = oso.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
            Map<OccProfileSim, Double> simProfMap = new LinkedIdentityHashMap<>();
            for (OccProfile p : profMap.keySet()) {
                simProfMap.put(occProfileSimMap.get(p), profMap.get(p));
            }
            
            Map<Behavior, Double> behaviorMap = oso.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
            Map<BehaviorSim, Double> simBehaviorMap = new LinkedIdentityHashMap<>();
            for (Behavior b : behaviorMap.keySet()) {
                simBehaviorMap.put(behaviorSimMap.get(b), behaviorMap.get(b));
            }
            
            Map<OccGroupType, Double> simGroupTypeMap = null;
            Map<OccGroupTypeObj, Double> groupTypeMap = oso.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights();
            simGroupTypeMap = new LinkedIdentityHashMap<>();
            // Each group type a source can emit is also recorded in usedGroupTypes for the KB.
            for (OccGroupObj g : groupTypeMap.keySet()) {
                simGroupTypeMap.put(groupTypesMap.get(g), groupTypeMap.get(g));
                usedGroupTypes.add(groupTypesMap.get(g));
            }
            
            // Without a target component, compANode stays null.
            IEgressComp targetComp = oso.get(OccSourceObj.PROP_COMPONENT);
            ANode compANode = null;
            if (targetComp != null) {
                compANode = nodeMap.get(targetComp);
            }
            
            List<Point3d> spawnLocs = oso.get(OccSourceObj.PROP_SPAWN_LOCS);
            kb.addOccSource(new OccSource(kb, oso.getName(), oso.getBounds(), flowrate, UrnUtil.newUrn(simProfMap), UrnUtil.newUrn(simBehaviorMap), 
                    seed, enforceFreq, orient, maxSpeed, compANode, 
                    (simGroupTypeMap != null) ? UrnUtil.newUrn(simGroupTypeMap) : null, spawnLocs));
        }
        
        // Tell the KB about the group types in use by occ sources, being careful to retain relative ID order
        List<OccGroupType> tempList = new ArrayList<>(usedGroupTypes);
        // Sorting by id keeps the KB's list in type creation order; ids are non-negative counters,
        // so the subtraction cannot overflow.
        Collections.sort(tempList, (a, b) -> (a.getID() - b.getID()));
        kb.setOccupantGroupTypes(tempList);
    }
    
    /**
     * Feeds JSON text from every JSON object, every enabled measurement region and every custom
     * script into the KB parser, in that order.
     */
    private static void addJson(MerlinData data, KB kb) {
        Collection<IGetJson> iGetList = new ArrayList<>();
        
        // Add all JSON objects
        iGetList.addAll(data.json.flatten(JsonObj.class));
        
        // Add enabled measurement regions
        iGetList.addAll(data.regions.flatten(MeasurementRegionObj.class, (r) -> { return r.isEnabled(); }));
        
        // Add custom scripts
        iGetList.addAll(data.customScripts.flatten(ScriptObj.class));
        
        for (IGetJson json : iGetList) {
            String obj = json.getJson();
            // Any Throwable from parsing is logged with the object's class name and the loop
            // continues, so one bad object does not stop the others.
            try {
                SimpleParser.parseJSON(kb, obj);
            } catch (Throwable t) {
                String name = json.getClass().getName();
                LOGGER.log(Level.SEVERE, "Error adding JSON object type=" + name);
                LOGGER.log(Level.SEVERE, t.toString(), t);
            }
        }
    }
    
    /**
     * Converts each queue object into a base queue registered with the KB. Services and path
     * points that cannot be placed on the mesh are reported and dropped, and the queue is created
     * even if nothing remains.
     */
    private static Map<QueueObject, QBaseQueue> addQueueSubUnits(MerlinData data, KB kb, List<SimError> errors) {
        Map<QueueObject, QBaseQueue> qMap = new LinkedHashMap<>();
        Collection<QueueObject> qObjs = data.queues.flatten(QueueObject.class);
        for (QueueObject obj : qObjs) {            
            List<QServicePoint> services = new ArrayList<>();
            Collection<QueueService> servs = obj.flatten(QueueService.class);
            for (QueueService serv : servs) {
                QServicePoint sp = convertQueueService(serv, kb, errors::add);
                if (sp == null)
                    continue;
                services.add(sp);
            }
            
            // The extra error is raised only when services were defined but none could be placed;
            // a queue with no services at all gets no message.
            if (services.isEmpty() && !servs.isEmpty()) {
                String name = obj.getName();
                String msg = String.format(Intl.intl("Could not find a location for any services in %s."), name);
                String fix = Intl.intl("Adjust the locations of the services.");
                errors.add(new SimError(SimError.Level.MODERATE, msg, fix, obj));
            }
            
            // Problems in a path are reported inside convertQueuePath, and paths that come back
            // null are left out.
            List<QPath> qpaths = new ArrayList<>();
            Collection<QueuePath> paths = obj.flatten(QueuePath.class);
            for (QueuePath path: paths) {
                QPath qpath = convertQueuePath(path, kb, errors);
                if (qpath != null)
                    qpaths.add(qpath);
            }
            
            // A queue without a color uses the default queue display color, and balancing is by
            // time.
            QBaseQueue baseQ = new QBaseQueue(obj.getName(), (obj.getColor() != null) ? obj.getColor() : MerlinDispProps.QUEUE_COLOR,
                    obj.getRestrictedProfiles_Strings(), services, qpaths, null, QBalancingType.TIME, null);
            // The results id links the sim queue to the model object.
            baseQ.setResultsID(obj.getResultsId());
            qMap.put(obj, baseQ);
            kb.addBaseQueue(baseQ);
        }
        
        return qMap;
    }
    
    /**
     * Returns null when the service's location cannot be placed on the mesh, after reporting it.
     */
    private static QServicePoint convertQueueService(QueueService service, KB kb, Consumer<SimError> errorReporter) {
        Point3d loc = service.getLocation();
        TriPoint trigPt = findMeshLoc(kb, errorReporter, service, Intl.intl("Queue Service"), service.getName(), loc);
        if (trigPt == null)
            return null;
        
        String name = service.getName();
        IDistributedVal<UnitDouble> time = service.getServiceTime();
        
        return new QServicePoint(name, trigPt, time);
    }
    
    /**
     * Places each node of a path on the mesh and builds a QPath, or returns null with a critical
     * error when no node can be placed. Unplaced nodes drop both their point and their name, so
     * the two lists keep equal length.
     */
    private static QPath convertQueuePath(QueuePath path, KB kb, List<SimError> errors) {
        List<TriPoint> pts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Collection<QueuePathNode> nodes = path.getMembers(QueuePathNode.class);
        for (QueuePathNode node : nodes) {
            Point3d loc = node.getLocation();
            // The label is one more than the count of nodes placed so far, so after a failed first
            // node the next node is also labelled "1".
            TriPoint trigPt = findMeshLoc(kb, errors::add, node, Intl.intl("Path point"), Integer.toString(pts.size() + 1), loc);
            if (trigPt == null)
                continue;
            
            pts.add(trigPt);
            names.add(node.getName());
        }
        
        if (pts.isEmpty()) {
            String msg = Intl.intl("None of the path's points could be found on the navigation mesh.");
            String fix = Intl.intl("Adjust the path so it lies on the navigation mesh.");
            errors.add(new SimError(SimError.Level.CRITICAL, msg, fix, Collections.singleton(path))); 
            return null;
        }
        
        // Reverse the points; the names are NOT reversed
        Collections.reverse(pts);
        
        QPath iPath = new QPath(path.getName(), kb, pts, names);
        
        // Force-follow, spacing and profile restrictions are copied from the model path.
        iPath.setForceFollowPath(path.isForceFollowPath());
        iPath.setCustomSpacing(path.getCustomSpacing());
        iPath.setRestrictedProfiles(path.getRestrictedProfiles_Strings());
        return iPath;
    }
    
    /**
     * Returns the set of elevator rooms and doors and modelable IEgressComp instances
     * in the specified MerlinData, properly ignoring disabled objects.
     */
    public static Set<IEgressComp> collectEnabledComps(MerlinData data) {
        Set<IEgressComp> map = new LinkedIdentityHashSet<>();
        
        // Add all rooms and enabled doors within any elevator
        Collection<Elevator> elevators = data.elevators.getDeepMembers(Elevator.class);
        // Elevator rooms and doors come first, then floor components; the identity set keeps that
        // order and drops repeats.
        Collection<IEgressComp> elevatorRoomAndDoors = new LinkedHashSet<>();
        for (Elevator e : elevators) {
            // Skip any elevators with no enabled doors.
            Collection<ElevatorDoor> doors = e.getDeepMembers(ElevatorDoor.class);
            // An elevator with no enabled doors contributes nothing, not even its rooms.
            doors = theUtil.filter(doors, door -> door.isEnabled());
            if (doors.isEmpty())
                continue;
            
            // Rooms are added without an enabled check; only doors are filtered.
            elevatorRoomAndDoors.addAll(e.getDeepMembers(ElevatorRoom.class));
            elevatorRoomAndDoors.addAll(doors);
        }
        map.addAll(elevatorRoomAndDoors);
        
        Collection<IEgressComp> floorComps = data.floors.getDeepMembers(IEgressComp.class);
        // Floor components pass through getEnabledMembers, which decides enablement in the context
        // of data.
        collectAllComponents(data, floorComps, map);
        
        return map;
    }
    
    /** Collects the InfernoGeom of each component in comps, keyed by the component. */
    private static InfernoGeomInfo collectInfernoGeom(ITaskProgress activity, IMerlinDispProps dispProps,
                                       Set<IEgressComp> comps) {
        activity.setMessage(Intl.intl("Collecting geometry"));
        
        InfernoGeomInfo info = new InfernoGeomInfo();
        // Progress counts one step per component.
        activity.reset(0, comps.size());
        for (IEgressComp e : comps) {
            activity.incrementAndCheck();
            // Each component may produce several pieces of geometry; three is only a starting
            // capacity.
            List<InfernoGeom> geoms = new ArrayList<>(3);
            e.getInfernoGeom(geoms, dispProps);
            // Components with no geometry stay out of finalComps, which addCompRestrictions uses
            // to decide whether something is simulated.
            if (!geoms.isEmpty()) {
                info.igeoms.addAll(geoms);
                info.finalComps.put(e, geoms);
            }
        }
        
        return info;
    }
    
    /**
     * Constructs an InfernoGeomInfo from scratch.
     * For use when the InfernoGeomInfo is needed but sim construction is not needed.
     */
    public static InfernoGeomInfo collectInfernoGeom(ITaskProgress activity, MerlinData data) {
        // Uses the same display settings and component selection as the simulation build, so the
        // result matches what buildMesh collects.
        return collectInfernoGeom(activity, getDisplayProps(data), collectEnabledComps(data));
    }
    
    private static void collectAllComponents(MerlinData data, Collection<? extends IEgressComp> members,
                                             Set<IEgressComp> map) {
        // Only members that getEnabledMembers returns are added.
        Collection<IEgressComp> comps = MerlinUtil.getEnabledMembers(data, members, IEgressComp.class);
        for (IEgressComp comp : comps) {
            map.add(comp);
        }
    }
    
    /** Compute the width of the occupant's avatar.  If we have a vehicle shape specified, use twice its radius,
     *  otherwise rely on the diameter. */
    private static UnitDouble getOccWidth(EgressAgent agent) {
        // The diameter is the agent's own value for the property.
        UnitDouble occWidth = agent.toOccValue(OccProfile.PROP_DIAMETER);
        VehicleShape vehicle = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        if (vehicle != null) {
            // A vehicle shape replaces the diameter with twice the radius computed from its pivot
            // and body points; a radius of 0.8 m gives a width of 1.6 m.
            double radius = VehicleBody.computeRadius(vehicle.getProperty(VehicleShape.PROP_PIVOT), 
                    vehicle.getBodyPoints());
            occWidth = new UnitDouble(radius * 2, Geometry.LENGTH_UNIT); 
        }
        return occWidth;
    }
    
    /**
     * Registers each enabled elevator with the KB's elevator model and records it in elevatorMap,
     * then links elevators that share an enabled group. Floor ids follow the order of the
     * top-level floors and are stored in floorIDMap for levels, priority lists and goals.
     */
    private static void addElevators(ITaskProgress activity, MerlinData data, KB kb,
                                     Map<IEgressComp, ANode> nodeMap,
                                     Map<Elevator, inferno.elevator.Elevator> elevatorMap,
                                     Map<Floor, Integer> floorIDMap) {
        activity.setMessage(Intl.intl("Adding elevators"));
        
        // Collect all the floors in the floors tree
        for (Floor floor : data.floors.getMembers(Floor.class)) 
            floorIDMap.put(floor, floorIDMap.size());
        
        // The first floor gets id 0, the next 1, and so on, since each id is the map's size before
        // insertion.
        Collection<Elevator> elevators = MerlinUtil.getEnabledMembers(data, data.elevators, Elevator.class, true);

        activity.reset(0, elevators.size());
        for (Elevator e : elevators) {
            activity.incrementAndCheck();
            // The discharge node may be null, so it is passed as an Optional.
            ANode dischargeNode = nodeMap.get(e.getDischargeRoom());
            UnitDouble widthD = e.getDischargeRoom().getArea();
            double nominalLoadW = e.getNominalLoad().getValue(SIUS.unit(9));
            
            // The size factor and loadPerArea both come from the nominal load and the discharge
            // room's area; loadPerArea is the load divided by that area.
            double sizeFactor = Elevator.getSizeFactorFromLoad(widthD, nominalLoadW);
            double loadPerArea = nominalLoadW / widthD.getValue(SIUS.unit(4));
            ANode initNode = nodeMap.get(e.getInitRoom());
            boolean doubleDeck = e.isDoubleDeck();
            // The call distance is passed in metres.
            double callRadius = e.getCallDistance().getValue(LENGTH_UNIT);
            
            List<ElevatorLevel> elevatorLevels = new ArrayList<>();
            for (ElevatorRoom room : e.getDeepMembers(ElevatorRoom.class)) {
                // A level first looks for a floor with the false argument; if none is found, it
                // retries with true and the level is marked non-primary. Rooms with no floor
                // either way get no level.
                Floor floor = ElevatorUtil.getFloor(data, room, false);
                boolean primary = (floor != null);
                if (!primary) {
                    floor = ElevatorUtil.getFloor(data, room, true);
                }
                if (floor == null)
                    continue;
                
                // The floor must be one of the top-level floors numbered above, since a missing
                // key would fail when unboxed.
                int floorID = floorIDMap.get(floor);
                ANode elevRoom = nodeMap.get(room);
                Elevator.LevelData levelData = e.getLevelData(room);
                double openTime = levelData.openTime.getValue(SI.SECOND);
                double closeTime = levelData.closeTime.getValue(SI.SECOND);
                double preloadTime = levelData.delay.getValue(SI.SECOND);
                // Open, close and preload times are taken per level, in seconds.
                ElevatorLevel iLevel = new ElevatorLevel(floorID, elevRoom, 
                        openTime, closeTime, preloadTime, primary);
                elevatorLevels.add(iLevel);
            }
            // Make the level priority list
            List<Floor> priorityFloors = e.getFloorPriority();
            // Priority floors are translated to the same floor ids, in the elevator's priority
            // order.
            List<Integer> priorityIDs = new ArrayList<>(priorityFloors.size());
            if (!priorityFloors.isEmpty()) {
                for (Floor priorityFloor : priorityFloors) {
                    priorityIDs.add(floorIDMap.get(priorityFloor));
                }
            }
            
            // The elevator gets its levels, priorities, door delays, load data, initial room, call
            // radius, deck type and timing model in one call.
            inferno.elevator.Elevator iElevator = kb.getElevatorModel().addElevator(e.getName(), 
                    e.getType(), Optional.ofNullable(dischargeNode), elevatorLevels, priorityIDs, 
                    e.getOpenDelay().getValue(SI.SECOND), e.getCloseDelay().getValue(SI.SECOND), 
                    sizeFactor, loadPerArea, initNode, callRadius, doubleDeck, e.getTimingModel());
            elevatorMap.put(e, iElevator);
        }
        
        // Add links to elevator groups
        activity.reset();
        // Each enabled group is resolved to the sim elevators of its enabled members.
        Collection<ElevatorGroup> groups = MerlinUtil.getEnabledMembers(data, data.elevators, ElevatorGroup.class, false);
        for (ElevatorGroup group : groups) {
            List<inferno.elevator.Elevator> iElevators = new ArrayList<>();
            Collection<Elevator> elevators_2 = MerlinUtil.getEnabledMembers(data, group, Elevator.class, true);
            for (Elevator e : elevators_2) {
                // Find the corresponding inferno elevator.
                inferno.elevator.Elevator iE = getNonNull(elevatorMap, e);
                iElevators.add(iE);
            }

            // Linking needs at least two elevators; a group of one changes nothing.
            if (iElevators.size() > 1)
                kb.getElevatorModel().linkElevators(iElevators);
        }
    }
    
    /** Asserts that the value is non-null. */
    private static <K, V> V getNonNull(Map<K, V> map, K key) {
        // The assertion runs only when assertions are enabled; otherwise null is returned as is.
        V v = map.get(key);
        assert(v != null);
        return v;
    }
    
    /**
     * Create nodes.
     */
    private static Map<IEgressComp, ANode> mkNodeMap(ITaskProgress activity, MerlinData data, 
                                                     List<InfernoGeom> igeoms) {
        // Creates one node per distinct source component among the geometry pieces. The first
        // piece from a component creates its node, and later pieces from the same source are
        // skipped through seen. Sources that are not IEgressComp are marked seen but get no node.
        activity.setMessage(Intl.intl("Creating nodes"));
        Set<IEgressObj> seen = new IdentityHashSet<>();
        Map<IEgressComp, ANode> map = new LinkedIdentityHashMap<>();

        // Create all the nodes
        activity.reset(0, igeoms.size());
        for (InfernoGeom igeom : igeoms) {
            activity.incrementAndCheck();
            if (seen.add(igeom.source) && igeom.source instanceof IEgressComp) {
                IEgressComp source = (IEgressComp)igeom.source;
                
                // Names are built relative to the floors or elevators root, so those roots do not
                // appear in the names.
                Object stopAt = getStopParent(data, source);
                // The short name is the component's own name, and the full name joins the whole
                // path with "->".
                String name = getPathName(data, stopAt, source, false);
                String fullName = getPathName(data, stopAt, source, true);
                
                ANode n = new ANode(name, fullName);
                n.setResultsID(source.getResultsId());
                map.put(source, n);
            }
        }
        
        return map;
    }

    /**
     * Returns the root under which the component lies: floors first, then elevators, else the
     * whole model.
     */
    private static Object getStopParent(MerlinData data, IEgressComp source) {
        if (data.hierarchy.isDescendent(data.floors, source))
            return data.floors;
        if (data.hierarchy.isDescendent(data.elevators, source))
            return data.elevators;
        
        return data;
    }
    
    /**
     * Only a Limited flowrate becomes a door flowrate: an infinite limit maps to UNLIMITED and a
     * finite one to a fixed rate. No flowrate, or any other kind, returns null.
     */
    private static IDoorFlowrate getFlowrate(MerlinData data, IEgressConnector conn) {
        IEgressFlowrate f = conn.getFlowrate();
        
        if (f != null) {
            // We support limited flowrates
            if (f instanceof IEgressFlowrate.Limited) {
                IEgressFlowrate.Limited limitedF = (IEgressFlowrate.Limited)f;
                double rate = limitedF.maxVal.getValue(SIUS.unit(13));
                if (Double.isInfinite(rate))
                    return IDoorFlowrate.UNLIMITED;
                else
                    return new IDoorFlowrate$Fixed(rate);
            }
        }
        
        return null;
    }
    
    /**
     * Adds every node to the KB and attaches per-component data: door queue data for doors and
     * stairs, stair tread data, animation ids, capacities, tags, elevator restrictions, and the
     * color and material of the component's display geometry. Animation ids are handed out in
     * nodeMap order and are shared between elevator rooms and doors.
     */
    private static void addNodes(ITaskProgress activity, MerlinData data, KB kb, InfernoGeomInfo info, 
                                 Map<IEgressComp, ANode> nodeMap, Map<IMaterial, Material> matMap,
                                 TagGenerator tagGen) {
        activity.setMessage(Intl.intl("Adding nodes"));
        
        SimParams params = data.simParams;
        Param iparams = kb.getParams();
        
        // Animation ids are assigned in order of the nodes
        int animId = 0;
        
        // Many components share the same tag set, so the converted tag lists are cached.
        Map<Set<String>, List<inferno.data2.Tag>> tagListCache = new HashMap<>();
        
        activity.reset(0, nodeMap.size());
        for (Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
            activity.incrementAndCheck();
            IEgressComp comp = entry.getKey();
            ANode n = entry.getValue();
            
            kb.addNode(n);

            // Add door and stair data to sim comps
            if (comp instanceof IEgressConnector) {
                IEgressConnector doorOrStair = (IEgressConnector)comp;

                // A connector joins two occupiable components, and their nodes are the two sides
                // of the door queue.
                IEgressOccupiable[] comps = doorOrStair.getConnectedComps();
                double doorwidth = doorOrStair.getUDWidth().getValue(LENGTH_UNIT);

                // Boundary layer
                double boxOffset = 0;
                if (params.get(SimParams.USE_DOOR_QUEUES))
                    boxOffset = params.get(SimParams.DOOR_BOUNDARY_LAYER).getValue(LENGTH_UNIT);

                // The boundary layer is taken off both sides. For example, a 1.0 m door with a 0.1
                // m layer gives 0.8 m, and a layer wider than half the door gives 0.
                doorwidth -= 2 * boxOffset;
                if (doorwidth < 0)
                    doorwidth = 0;

                IDoorFlowrate flowrate = getFlowrate(data, doorOrStair);
                IDistributedVal waitTime = doorOrStair.getWaitTime();
                // A constant wait of zero, within 1e-6, is passed as null so the door gets no
                // wait.
                if (waitTime instanceof ConstantCurve && theUtil.eq0(((ConstantCurve)waitTime).getAvg().getValueNoUnit(), 1e-6))
                    waitTime = null;
                
                n.createDoorQueueData(kb, iparams, nodeMap.get(comps[0]), nodeMap.get(comps[1]), flowrate, doorwidth, waitTime);
            }

            if (comp instanceof EgressStair) {
                EgressStair stair = (EgressStair)comp;
                n.createStairData(kb, stair.getTreadRise().getValue(LENGTH_UNIT),
                                     stair.getTreadRun().getValue(LENGTH_UNIT));
            }
            
            // Mark elevator discharge rooms for animation
            if (comp instanceof ElevatorRoom) {
                // The discharge room gets an animation id; in a double-deck elevator, the room
                // after it gets one as well.
                Elevator parentElev = (Elevator)data.hierarchy.getParent(comp);
                if (parentElev != null && parentElev.getDischargeRoom() == comp) {
                    n.setAnimationId(animId++);
                } else if (parentElev != null && parentElev.isDoubleDeck()) {
                    // If double deck, we mark the top room in the deck for animation
                    if (findDoubleDeckTopDischargeRoom(parentElev) == comp)
                        n.setAnimationId(animId++);
                }
            }
            
            // Animate all doors that close at some time or connect to an elevator room
            if (comp instanceof EgressDoor) {
                EgressDoor door = (EgressDoor)comp;
                
                boolean everCloses = false;
                // A door that is set to NONE at any time counts as closing.
                List<DiscreteVariant.Entry<EgressDoorDir>> discValues = VariantUtil.getDiscreteValues(door.getState(), true);
                for (DiscreteVariant.Entry<EgressDoorDir> de : discValues) {
                    if (de.val == EgressDoorDir.NONE) {
                        everCloses = true;
                        break;
                    }
                }
                
                // Doors next to an elevator room are animated even if they never close.
                if (everCloses || (door.getRoom1() instanceof ElevatorRoom) || (door.getRoom2() instanceof ElevatorRoom))
                    n.setAnimationId(animId++);
            }
            
            if (comp instanceof IEgressOccupiable) {
                IEgressOccupiable roomComp = (IEgressOccupiable)comp;
                boolean capacityEnabled = roomComp.getCapacityEnabled();
                
                // Add capacity information
                if (capacityEnabled) {                 
                    IOccCount capIn = roomComp.getCapacity();

                    ANode.Capacity capacity = null;
                    // A count capacity is used as is. For an area capacity, the reciprocal of the
                    // area value becomes the density limit, so an area of 0.5 gives 2.
                    if (capIn instanceof ConstOccCount) {
                        ConstOccCount concreteCap = (ConstOccCount)capIn;
                        capacity = new ANode.Count(concreteCap.count);
                    } else if (capIn instanceof IOccArea) {
                        IOccArea areaCapacity = (IOccArea)capIn;
                        double maxArea = areaCapacity.getArea().getValue(SIUS.unit(2));
                        capacity = new ANode.Density(1.0 / maxArea, n);
                    } else
                        assert(false); // Unreachable code.
                    
                    n.setCapacity(capacity);
                }
                
            }
            
            Set<String> rawTags = comp.getOccTags();
            // The cache is keyed by the tag-name set, so equal sets share one converted list.
            List<inferno.data2.Tag> nodeTags = tagListCache.computeIfAbsent(rawTags, tags -> {
                Set<inferno.data2.Tag> newTags = tags.stream()
                        .map(t -> tagGen.getTag(t))
                        .collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));
                return (newTags.isEmpty() ? Collections.emptyList() : new ArrayList<>(newTags));
            });
            n.setOccTags(nodeTags);
            
            // Computed per node from the elevator model as it stands at this point.
            n.calcElevatorRestrictions(kb.getElevatorModel());

            List<InfernoGeom> igeomList = info.finalComps.getOrDefault(comp, Collections.emptyList());
            // Doors take their color and material from door-type geometry, and other components
            // from face geometry. The first matching piece wins, and a component with none keeps
            // the node defaults.
            Predicate<InfernoGeom> colorPick;
            if (n.isDoor()) {
                colorPick = ig -> ig.type.door;
            } else {
                colorPick = ig -> ig.type.face;
            }
            Optional<InfernoGeom> display = igeomList.stream().filter(colorPick).findFirst();
            if (display.isPresent()) {
                InfernoGeom dispGeom = display.get();
                n.setColor(dispGeom.displayProps.getColor());
                n.setMaterial(matMap.get(dispGeom.displayProps.getMaterial()));
            }
        }
    }
    
    /**
     * Returns the room that follows the discharge room in deep-member order; the discharge room
     * must not be the last room.
     */
    private static IEgressComp findDoubleDeckTopDischargeRoom(Elevator elevator) {
        List<ElevatorRoom> rooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
        int idx = rooms.indexOf(elevator.getDischargeRoom());
        assert(idx < (rooms.size() - 1));
        return rooms.get(idx + 1);
    }
    
    /**
     * Converts each display material of blockages and geometry pieces once, keyed by identity.
     * Model materials carry their world width and height for texture scaling; other materials use
     * 1 by 1. Null materials are ignored.
     */
    private static Map<IMaterial, Material> mkMatMap(ITaskProgress activity, MerlinData data, KB kb,
            List<InfernoGeom> igeoms) {
        activity.setMessage(Intl.intl("Creating materials"));
        
        File outDir = new File(kb.getParams().out_results).getParentFile();
        
        Map<IMaterial, Material> matMap = new LinkedIdentityHashMap<>();
        Consumer<IMaterial> putFunc = (mat -> {
            if (mat == null)
                return;
            
            matMap.computeIfAbsent(mat, m -> {
                double worldWidth = 1;
                double worldHeight = 1;
                if (m instanceof merlin.data.material.Material) {
                    merlin.data.material.Material m2 = (merlin.data.material.Material)m;
                    worldWidth = m2.getWidth().get(LENGTH_UNIT);
                    worldHeight = m2.getHeight().get(LENGTH_UNIT);
                }
                
                // The attributes are passed through saveImagesTo with the directory of the results
                // output before being wrapped.
                IMatAttrs attrs = m.getAttributes()
                    .saveImagesTo(outDir);
                return new Material(attrs, worldWidth, worldHeight);
            });
        });
        
        Collection<EgressBlockage> blockages = MerlinUtil.flatten(data.floors.getMembers(), EgressBlockage.class);
        
        // Progress counts blockages plus geometry pieces.
        activity.reset(0, blockages.size() + igeoms.size());
        for (EgressBlockage blockage : blockages) {
            activity.incrementAndCheck();
            IMaterial mat = blockage.getSimpleDisplayMaterial();
            putFunc.accept(mat);
        }
        for (InfernoGeom ig : igeoms) {
            activity.incrementAndCheck();
            IMaterial mat = ig.displayProps.getMaterial();
            putFunc.accept(mat);
        }

        return matMap;
    }
    
    /** Remaps original geometry to kb indexes. */
    private static Mesh createInfernoMesh(ITaskProgress activity, KB kb, List<InfernoGeom> igeoms, IMerlinDispProps dispProps,
            Map<IEgressComp, ANode> nodeMap, 
            Map<IMaterial, Material> matMap,
            InfernoGeomBuilder builder, List<SimError> errors) {
        activity.setMessage(Intl.intl("Constructing global mesh"));
        
        // Triangle corner indexes from the builder refer to this point list, which the MeshBuilder
        // shares.
        List<Point3d> pnts = builder.getPoints();
        MeshBuilder meshBuilder = new MeshBuilder(pnts);
        
        Map<MTri, NavTriangle> meshTriMap = new LinkedIdentityHashMap<>();
        Map<MEdge, MarkedEdge> meshEdgeMap = new LinkedIdentityHashMap<>();
        Map<EgressBlockage, List<MTri>> blockageToTris = new LinkedIdentityHashMap<>();
        
        // Whether a material has a texture is looked up once per material.
        Map<Material, Boolean> texturedMatCache = new IdentityHashMap<>();
        Function<Material, Boolean> isTexturedFunc = (m) -> { return m.attrs.hasTexture(); };
        
        // Maps texture coordinates using the material's world size
        PlanarCoordMapper coordMapper = new PlanarCoordMapper(
                m -> { return new Point2d(((Material)m).worldWidth, ((Material)m).worldHeight); },
                GeomConstants.PNT3D_ORIGIN);        
        
        // Add all triangles
        for (NavTriangle ntri : builder.getTriangles()) {
            activity.check();
            // Triangles whose best source is missing or is not a component are left out of the
            // mesh.
            InfernoGeom igeom = ntri.getBestSource();
            if (igeom == null || !(igeom.source instanceof IEgressComp))
                continue;
            ANode n = getNode(nodeMap, ((IEgressComp)igeom.source));
            
            Point2f[] texturePnts;
            // Texture coordinates are made only for textured materials. The mapper scales by the
            // material's world width and height from the origin, and texIndex fills the three
            // corners in turn.
            if (n.getMaterial() != null && texturedMatCache.computeIfAbsent(n.getMaterial(), isTexturedFunc)) {
                Triangle iTri = new Triangle(pnts.get(ntri.i1), pnts.get(ntri.i2), pnts.get(ntri.i3));
                texturePnts = new Point2f[3];
                MutableInt texIndex = new MutableInt();
                coordMapper.generate(Point2d.class, iTri, Elements.Orient.CCW, 
                        new IPrimProps.Face(n.getColor(), n.getMaterial(), 0),
                        p -> { texturePnts[texIndex.postInc()] = new Point2f((float)p.x, (float)p.y); });
            } else {
                texturePnts = null;
            }
            
            // addTri may return null; such triangles are not mapped and cannot be traced back in
            // error reports.
            MTri tri = meshBuilder.addTri(n, mkTerrain((IEgressComp)igeom.source), ntri.i1, ntri.i2, ntri.i3, texturePnts);
            if (tri == null)
                continue;
            meshTriMap.put(tri, ntri);
            
            // Triangles covered by removable geometry are collected per blockage, so blockages can
            // be added by triangle index once the mesh is finished.
            for (InfernoGeom iG : ntri.igeoms) {
                if (iG.type == InfernoType.REMOVABLE) {
                    assert(iG.source instanceof EgressBlockage);
                    EgressBlockage blockage = (EgressBlockage)iG.source;
                    List<MTri> tris = blockageToTris.get(blockage);
                    if (tris == null) {
                        tris = new ArrayList<>();
                        blockageToTris.put(blockage, tris);
                    }
                    tris.add(tri);
                }
            }
        }

        // Add all edges
        for (MarkedEdge edge : builder.getMarkedEdges()) {
            activity.check();
            IEgressObj comp = edge.igeom.source;
            ANode n = getNode(nodeMap, comp);
            
            MEdge mEdge = null;
            // Only boundary and door edges are added; other marked-edge types are ignored.
            switch (edge.igeom.type) {
            case BOUNDARY:
                mEdge = meshBuilder.addBoundaryEdge(edge.i1, edge.i2);
                break;
            case EXIT_DOOR:
                mEdge = meshBuilder.addExitDoorEdge(n, edge.i1, edge.i2);
                break;
            case INTERNAL_DOOR:
                mEdge = meshBuilder.addDoorEdge(n, edge.i1, edge.i2);
                break;
            default:
                    break;
            }
            
            if (mEdge != null)
                meshEdgeMap.put(mEdge, edge);
        }
        
        // Finish the mesh.
        List<MeshBuilder.Error> errorsOut = new ArrayList<>();
        // Problems collected into errorsOut are translated into user errors below.
        Mesh m = meshBuilder.finish(kb.getParams(), errorsOut, UnitSystem.getType(0, false));
        
        // Door-state and speed-modifier events are added per node after the mesh is finished;
        // speed events check the node's mesh.
        for (Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
            activity.check();
            addEvents(kb, entry.getKey(), entry.getValue());
        }
        
        // Triangle indexes are read after finish, which is why blockages are added here.
        ToIntFunction<MTri> triIndex = meshBuilder.getTriIndexes();
        for (Entry<EgressBlockage, List<MTri>> entry : blockageToTris.entrySet()) {
            activity.check();
            addBlockages(kb, meshBuilder, matMap, dispProps, triIndex, entry.getKey(), entry.getValue());
        }
        
        // Light errors are logged; others are reported to the user together with the offending objects.
        for (MeshBuilder.Error error : errorsOut) {
            if (error.level == MeshBuilder.ErrorLevel.LIGHT) {
                LOGGER.log(Level.WARNING, "Error: " + error.msg);
                LOGGER.log(Level.WARNING, "Fix:   " + error.fix);
                continue;
            }
            
            Set<IMerlinObj> merlinObjs = new LinkedIdentityHashSet<>();
            // The offending objects are walked with a deque. An edge with source geometry yields
            // its model object; an edge without one pushes its adjacent triangles to the front; a
            // triangle yields the model object of its best source. Each error thus names model
            // objects the user can act on.
            Deque<MObj>  queue = new ArrayDeque<>(error.offendingObjs);
            
            while (!queue.isEmpty()) {
                activity.check();
                MObj obj = queue.removeFirst();
                if (obj instanceof MEdge) {
                    MEdge mBorderEdge = (MEdge)obj;
                    MarkedEdge iEdge = meshEdgeMap.get(mBorderEdge);
                    if (iEdge != null) {
                        if (iEdge.igeom.source instanceof IMerlinObj)
                            merlinObjs.add((IMerlinObj)iEdge.igeom.source);
                        continue;
                    }

                    // The edge has no source geometry; add its adjacent tris to the queue.
                    Collection<MTri> adjTris = meshBuilder.getAdjTris(mBorderEdge);
                    for (MTri adjTri : adjTris)
                        queue.addFirst(adjTri);
                    
                    continue;
                }
                if (obj instanceof MTri ) {
                    MTri mTri = (MTri)obj;

                    // Triangles reported here are expected to be ones added above, which all have
                    // a map entry.
                    NavTriangle iTri = meshTriMap.get(mTri);
                    InfernoGeom triSource = iTri.getBestSource();
                    if (triSource.source instanceof IMerlinObj)
                        merlinObjs.add((IMerlinObj)triSource.source);
                    continue;
                }
            }
            
            // Errors with no model object attached are dropped.
            if (!merlinObjs.isEmpty()) {
                SimError.Level lvl;
                // Only CRITICAL keeps its level; every other non-light level becomes MODERATE.
                switch (error.level) {
                case CRITICAL:
                    lvl = SimError.Level.CRITICAL;
                    break;
                default:
                    lvl = SimError.Level.MODERATE;
                    break;
                    
                }
                errors.add(new SimError(lvl, error.msg, error.fix, merlinObjs));
            }
        }

        // Reverse map so we can look up the comp from the node.
        Map<Object, Object> toCompMap = new IdentityHashMap<>();
        // An identity reverse map from node to component, used to name components in the
        // connectivity messages.
        for (Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
            toCompMap.put(entry.getValue(), entry.getKey());
        }
            
        // Report all components that have no node.
        for (InfernoGeom igeom : igeoms) {
            activity.check();
            // Pieces whose source is not a component are not checked.
            if (!(igeom.source instanceof IEgressComp))
                continue;
            ANode node = nodeMap.get(igeom.source);
            if (node == null) {
                String name = (igeom.source instanceof INamed ? ((INamed)igeom.source).getName() : igeom.source.getClass().getSimpleName());
                String msg = String.format(Intl.intl("Component, \"%s\", could not be represented in the simulation."), name);
                String fix = Intl.intl("Check the geometry of the component.");
                errors.add(new SimError(SimError.Level.MODERATE, msg, fix, igeom.source));
            }
        }
        
        // Now find any unmatched connections and report incorrect connectivity.
        for (InfernoGeom igeom : igeoms) {
            // Connectivity is checked for door nodes only, once per geometry piece of the door.
            if (!(igeom.source instanceof IEgressComp))
                continue;

            IEgressComp c = (IEgressComp)igeom.source;

            activity.check();
            ANode n = nodeMap.get(igeom.source);
            if (n == null || !n.isDoor())
                continue;

            // neighbors are the nodes the door is expected to join, and actualNeighbors the nodes
            // on the door edges the mesh made. For example, expecting rooms A and B but getting
            // edges to A and C reports B as not connected and C as unexpected.
            Set<ANode> neighbors = new LinkedIdentityHashSet<>(n.getAdjacentNodes());
            Set<ANode> actualNeighbors = new LinkedIdentityHashSet<>();
            for (WingedEdge we : n.getDoorEdges()) {
                ANode node1 = we.getNode1();
                ANode node2 = we.getNode2();
                if (node2 != null)
                    actualNeighbors.add(node2);
                if (node1 != null)
                    actualNeighbors.add(node1);
            }
            Set<ANode> expectedButNotMade = new LinkedIdentityHashSet<>(neighbors);
            expectedButNotMade.removeAll(actualNeighbors);
            Set<ANode> madeButNotExpected = new LinkedIdentityHashSet<>(actualNeighbors);
            madeButNotExpected.removeAll(neighbors);

            for (ANode expectedNeighbor : expectedButNotMade) {
                IEgressComp expectedNeighborComp = (IEgressComp)toCompMap.get(expectedNeighbor);
                // Every node came from nodeMap, so a component is expected; the null check lets
                // the loop continue when assertions are off.
                assert(expectedNeighborComp != null);
                if (expectedNeighborComp == null)
                    continue;
                
                String msg = String.format(Intl.intl("Component, \"%1$s\", did not connect to \"%2$s\"."), c.getName(), expectedNeighborComp.getName());
                String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
                errors.add(new SimError(SimError.Level.MODERATE, msg, fix, Arrays.asList(c, expectedNeighborComp)));
            }

            for (ANode unexpectedNeighbor : madeButNotExpected) {
                IEgressComp unexpectedComp = (IEgressComp)toCompMap.get(unexpectedNeighbor);
                assert(unexpectedComp != null);
                if (unexpectedComp == null)
                    continue;
                
                String msg = String.format(Intl.intl("Component, \"%1$s\", unexpectedly connected to \"%2$s\"."), c.getName(), unexpectedComp.getName());
                String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
                errors.add(new SimError(SimError.Level.MODERATE, msg, fix, Arrays.asList(c, unexpectedComp)));
            }
        }
        
        return m;
    }
    
    /**
     * Places each enabled agent as an occupant. For each agent, the override profile is pointed at
     * the agent's profile, the location is shifted for any vehicle pivot, and the occupant is
     * added with the sim profile of the agent profile's parent; the combined override and agent
     * values are then converted and applied. Agents that cannot be added are reported and left out
     * of the returned map.
     */
    private static Map<EgressAgent, Occupant> addOccs(MerlinData data, KB kb, Map<IEgressComp, ANode> compMap,
            Collection<EgressAgent> agentObjs, List<SimError> errors,
            Map<VehicleShape, VehicleBody> vehicleMap, Map<Elevator, inferno.elevator.Elevator> elevatorMap,
            Map<OccProfile, OccProfileSim> occProfileMap, Map<Behavior, BehaviorSim> behaviorMap,
            Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> compRestrictionsMap,
            Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrRestrictionsMap,
            TagGenerator tagGen) {
        Map<EgressAgent, Occupant> occMap = new LinkedIdentityHashMap<>();
        OccAdder occAdder = new OccAdder(kb.getMesh());
        
        // One unseeded Random is shared by all agents; per-occupant seeds come from the occupant
        // itself.
        Random rseed = new Random();
        
        theTimer timer = new theTimer();

        // The override profile is combined with each agent's profile below.
        OccProfile advancedOverrideProfile = getAdvancedOverrideProfile(data);

        for (EgressAgent occObj : agentObjs) {
            BehaviorSim behavior = behaviorMap.get(occObj.getBehavior());

            // The agent's own profile becomes the override's parent, so the shift below sees the
            // agent's vehicle shape and orientation.
            advancedOverrideProfile.setProfParent(occObj.getProfile());
            Point3d loc = getShiftedLoc(advancedOverrideProfile, new PropGetter(occObj), occObj);
            
            // The base sim profile comes from the parent of the agent's profile, which must be one
            // of the used profiles.
            OccProfileSim parentProfile = occProfileMap.get(occObj.getProfile().getProfParent());
            assert(parentProfile != null);
            Occupant occ = occAdder.add(occObj.getName(), occObj.getProfileSeed(), occObj.getOrientSeed(), parentProfile, behavior, loc, kb);
            
            if (occ == null) {
                String name = occObj.getName();
                String msg = String.format(Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s."), name, format(occObj.getLocPoint()));
                String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");

                errors.add(new SimError(SimError.Level.MODERATE, msg, fix, occObj));
                continue;
            }
            
            // The conversion is done per agent, so locally overridden values reach the occupant.
            OccProfileSim combinedSimProfile = convertProfile(data, advancedOverrideProfile, vehicleMap, 
                                                          compRestrictionsMap, attrRestrictionsMap, tagGen);
            
            // Tags created while converting are committed before applyToOcc, so they are in the KB
            // when applied.
            tagGen.commitToKb(kb);
            
            // All properties are applied with the occupant's own seed; the initial orientation is
            // then applied again with the orientation seed, so it follows that seed.
            combinedSimProfile.applyToOcc(occ, rseed, occ.rseed, Filters.acceptAll(), kb);
            combinedSimProfile.applyToOcc(occ, rseed, occ.orientSeed, OccProfileSim.PROP_INIT_ORIENT, kb);
            occ.name = occObj.getName();
            occMap.put(occObj, occ);
        }
        // finish runs once, after all occupants are added.
        occAdder.finish(kb);
        
        LOGGER.log(Level.FINE, String.format("Convert occs: %g%n", timer.curr()));
        
        return occMap;
    }
    
    /**
     * Builds one VehicleBody per distinct polygon vehicle shape used by enabled agents, used
     * profiles, or ChangeProfileProp actions that set the shape. Points are shifted so the pivot
     * is at the origin: for a pivot at (1, 2, 0), a body point (3, 2, 0) becomes (2, 0, 0).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<VehicleShape, VehicleBody> addVehicleBodies(MerlinData data, KB kb, final Set<OccProfile> usedProfiles,
            Set<Behavior> usedBehaviors) {
        Map<VehicleShape, VehicleBody> vehicleMap = new LinkedIdentityHashMap<>();
        Set<VehicleShape> vehicleShapes = new IdentityHashSet<>();
        
        Consumer<OccProfile.OccShape> onOcc = occShape -> {
            // Null shapes and non-polygon shapes need no body.
            if (occShape == null || !occShape.type.equals(VehicleShape$ShapeType.POLYGON))
                return;
            vehicleShapes.add(occShape.vehicleShape);
        };
        
        for (EgressAgent ea : data.agents.flatten(EgressAgent.class)) {
            if (!ea.isEnabled())
                continue;
            
            onOcc.accept(ea.toOccValue(OccProfile.PROP_SHAPE));
        }

        for (OccProfile p : usedProfiles) {
            onOcc.accept(p.getProperty(OccProfile.PROP_SHAPE));
        }
        
        for (ChangeProfileProp prop : MerlinUtil.flatten(usedBehaviors, ChangeProfileProp.class)) {
            if (prop.getProp() == OccProfile.PROP_SHAPE)
                onOcc.accept((OccProfile.OccShape) prop.get(ChangeProfileProp.VALUE));
        }
        
        for (VehicleShape source : vehicleShapes) {
            // The shape's points are read as a loop.
            Point3d[] loop = PolyUtil.getLoop(source.getProperty(VehicleShape.PROP_POINTS), 0, false);
            UnitDouble height = source.getProperty(VehicleShape.PROP_HEIGHT);
            Point3d[] attachedPos = source.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
            Point3d pivotLoc = source.getProperty(VehicleShape.PROP_PIVOT);
            Set animTags = source.getProperty(VehicleShape.PROP_ANIM_TAGS);
            
            IAvatar model = source.getProperty(VehicleShape.PROP_MODEL);
            // The model is stored as an id string: a resource path, an empty string for shape
            // avatars, or null.
            String avatar = getAvatarId(model);
            
            UnitPoint3D occOffset = source.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET);
            Point3d occOffsetValue = occOffset.getPoint3dValue(Geometry.LENGTH_UNIT);

            // Shift all points so the pivot is at the origin
            Point3d pivotShift = new Point3d(-pivotLoc.x, -pivotLoc.y, -pivotLoc.z);
            
            // Lateral movement is enabled only when both the global flag and the shape's own flag
            // are set; attached positions and the occupant offset are shifted by the same pivot.
            VehicleBody body = new VehicleBody(source.getName(), pivotShift, translatePoints(loop, pivotShift), height.get(LENGTH_UNIT),
                    data.simParams.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS) && source.getProperty(VehicleShape.PROP_ALLOW_LATERAL),
                    attachedPos != null ? Arrays.asList(translatePoints(attachedPos, pivotShift)) : Collections.emptyList(),
                    animTags, Util3D.add(occOffsetValue, pivotShift), avatar);
            vehicleMap.put(source, body);
        }
        
        return vehicleMap;
    }
    
    /**
     * Returns a new array with each point moved by shift; the input array itself is not written.
     */
    private static Point3d[] translatePoints(Point3d[] pts, Point3d shift) {
        Point3d[] newPts = new Point3d[pts.length];
        for (int i = 0; i < pts.length; i++)
            newPts[i] = Util3D.add(pts[i], shift);
        return newPts;
    }

    /**
     * Writes the property's default into the profile, so the value no longer comes from a parent.
     */
    private static <T> void setToDefault(OccProfile profile, Prop<T> prop) {
        profile.setProperty(prop, prop.defVal);
    }

    /**
     * Turns an avatar into the string id used by the simulator: the resource path, an empty string
     * for a shape avatar, or null for anything else, including null.
     */
    public static String getAvatarId(IAvatar model) {
        if (model instanceof ResourceAvatar) {
            ResourceAvatar rAvatar = (ResourceAvatar) model;
            return rAvatar.path;
        } else if (model instanceof ShapeAvatar)
            return "";
        
        return null;
    }

    /**
     * Returns the agent's location moved by the vehicle pivot rotated by the occupant's initial
     * orientation; without a vehicle shape, the location is returned unchanged.
     */
    private static Point3d getShiftedLoc(OccProfile f, PropGetter op, EgressAgent agent) {
        VehicleShape shape = f.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        // The NONE marker is compared by identity.
        if (shape == VehicleShape.NONE)
            return agent.getLocPoint();
        
        Point3d shift = shape.getProperty(VehicleShape.PROP_PIVOT);
        // The orientation comes from the agent's own value, in radians.
        double startTheta = op.getCurved(OccProfile.PROP_INIT_ORIENT, SI.RADIAN);

        Vector3d direction = new Vector3d(shift);
        // The pivot offset is rotated in place about the origin by the start angle.
        Inter.rotateTuple2D(direction, startTheta, new Point3d(0, 0, 0));
        
        // A copy of the location is moved, leaving the agent's point untouched.
        Point3d loc = new Point3d(agent.getLocPoint());
        loc.add(direction);
        
        return loc;
    }

    /** Converts a Merlin profile to a sim profile. */
    @SuppressWarnings("unchecked")
    private static OccProfileSim convertProfile(MerlinData data, OccProfile baseProfile, Map<VehicleShape, VehicleBody> vehicleMap,
            Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> compRestrictionsMap, 
            Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrRestrictionsMap, TagGenerator tagGen) {
        OccProfileSim combinedSimProfile = new OccProfileSim();
        // The filter accepts every property.
        Predicate<IProfileProp> notChangeProfProf = Filters.acceptAll();
        Map<Object, Prop<?>> iPropLookup = OccProfileSim.PROFILE_PROPS_MAP;

        // Each profile property is read through baseProfile, so values resolve through its parent
        // chain. Properties whose sim key has no counterpart are skipped, and an empty conversion
        // leaves the property unset.
        OccProfile.streamProfileProps().filter(notChangeProfProf).forEach(mProp -> {
            Object mValue = baseProfile.getProperty(mProp.asProp());
            Prop<?> iProp = iPropLookup.get(mProp.getSimKey());
            if (iProp == null)
                return; // Not every profile property has a sim counterpart.
            
            Optional<Nullable<Object>> iOpt = convertProfileProp(vehicleMap, compRestrictionsMap,
                    attrRestrictionsMap, tagGen,
                    (Prop<Object>) mProp.asProp(), (Prop<Object>) iProp, mValue);
            
            if (iOpt.isEmpty())
                return;

            // The Nullable wrapper lets a conversion store null on purpose.
            combinedSimProfile.setProperty((Prop<Object>) iProp, iOpt.get().val);
        });
        
        // The reaction time comes from the sim params.
        combinedSimProfile.setProperty(OccProfileSim.PROP_REAC_TIME,
                (float)data.simParams.get(SimParams.DT_STEER_UPDATE).getValue(TIME_UNIT));
        
        return combinedSimProfile;
    }

    /**
     * Converts one profile value to its sim form. Two special sim properties are tested first,
     * then the value's type, then four more sim properties; anything else is passed through
     * unchanged. An empty Optional tells the caller not to set the property.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <MT, IT> Optional<Nullable<IT>> convertProfileProp(Map<VehicleShape, VehicleBody> vehicleMap,
            Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> compRestrictionsMap, 
            Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrRestrictionsMap, TagGenerator tagGen,
            Prop<MT> mProp, Prop<IT> iProp, MT mValue) {
        
        IT iValue;
        if (iProp == OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS) {
            assert (mProp == null || ObjsFilter.class.isInstance(mValue));
            // The filter is looked up by equals in the map built by addAttrRestrictions; a filter
            // that was never collected has no predicate.
            iValue = uncheckedCast(attrRestrictionsMap.get((ObjsFilter<?>)mValue));
            
            if (iValue == null) {
                // No sim filter exists for this filter; leave the property unset.
                return Optional.empty();
            }
        } else if (iProp == OccProfileSim.PROP_SOCIAL_DIST_FILTER) {
            assert (mValue instanceof ObjsFilter);
            ObjsFilter<Tag> filter = (ObjsFilter<Tag>)mValue;
            // The social-distance filter is converted each time through the same tag predicate
            // used for attractors.
            iValue = (IT)filterOccsByTag(filter.mapTo((Function<Tag, inferno.data2.Tag>) tagGen::getTag));
        } else if (mValue instanceof IFunction1d) {
                // Generic conversion of functions.
            assert(mProp instanceof ProfileProps.ProfileFunction1dProp);
            ProfileProps.ProfileFunction1dProp iProp_2 = uncheckedCast(mProp);
            IFunction1d mEditor = (IFunction1d)mValue;
            // Input and output units come from the property's declared unit types.
            iValue = (IT)mEditor.toInfernoFunction(SIUS.unit(iProp_2.fprop.x.unitType), SIUS.unit(iProp_2.fprop.y.unitType));
        } else if (mValue instanceof OccProfile.FromLevelFundamental) {
                // The level-fundamental marker maps to the sim's single shared instance.
                iValue = (IT)OccProfileSim$FromLevelFundamental.INSTANCE;
        } else if (mValue instanceof OccProfile.ConstProfileFunction) {
                assert(mProp instanceof ProfileProps.ProfileFunctionProp);
                ProfileProps.ProfileFunctionProp mProp_2 = uncheckedCast(mProp);
                OccProfile.ConstProfileFunction mEditor = (OccProfile.ConstProfileFunction)mValue;
                IFunction1d curve = mEditor.function;
                iValue = (IT)new OccProfileSim$ConstProfileFunction(curve.toInfernoFunction(SIUS.unit(mProp_2.fprop.x.unitType),
                        SIUS.unit(mProp_2.fprop.y.unitType)));
        } else if (mValue instanceof OccProfile.Spacing) {
                // Body area/density/comfort distance.
                OccProfile.Spacing spacing = (OccProfile.Spacing)mValue;
                OccProfileSim$Spacing iSpacing;

                // An unmatched spacing type leaves iType null.
                OccProfile.SpacingType type=spacing.type;
                OccProfileSim$SpacingType iType = null;
                switch (type) {
                case AREA:
                    iType = OccProfileSim$SpacingType.AREA;
                    break;
                case COMFORT_DIST:
                    iType = OccProfileSim$SpacingType.COMFORT_DIST;
                    break;
                case DENSITY:
                    iType = OccProfileSim$SpacingType.DENSITY;
                    break;
                default:
                    break;
                }
                iSpacing = new OccProfileSim$Spacing(iType, spacing.val);
                iValue = (IT)iSpacing;
        } else if (mValue instanceof OccProfile.SpeedInSmokeConfig) {
                OccProfile.SpeedInSmokeConfig config = (OccProfile.SpeedInSmokeConfig)mValue;
                Unit inLenUnit = LENGTH_UNIT;
                // The custom visibility function returns a velocity when given as is, and a
                // unitless factor otherwise; its input is a length.
                Unit oValUnit = (config.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN) ? VEL_UNIT : Unit.ONE;
                
                SpeedInSmokeSim iSpeedInSmoke = new SpeedInSmokeSim(config.mode, 
                        config.customFuncVisThreshold,
                        config.customFuncVisType,
                        (config.customFuncVis != null) ? config.customFuncVis.toInfernoFunction(inLenUnit, oValUnit) : null);
                
                iValue = (IT)iSpeedInSmoke;
        } else if (iProp == OccProfileSim.PROP_OCCMODEL) {
                // Replace all avatars within the urn with their ids.
                IUrn mUrn = (IUrn)mValue;
                // Each avatar weight is keyed by the avatar's id string.
                Map<IAvatar, Double> weightMap = mUrn.getWeights();
                
                Map<String, Double> iWeightMap = new LinkedHashMap<>();

                for (Entry<IAvatar, Double> entry : weightMap.entrySet()) {
                    iWeightMap.put(getAvatarId(entry.getKey()), entry.getValue());
                }
                
                iValue = uncheckedCast(UrnUtil.newUrn(iWeightMap));
        } else if (iProp == OccProfileSim.PROP_RESTRICTED_COMPONENTS) {
                // The map is keyed by identity, so mValue must be the exact instance collected by
                // addCompRestrictions.
                iValue = (IT)compRestrictionsMap.get(mValue);
                assert(iValue != null);
        } else if (iProp == OccProfileSim.PROP_SHAPE) {
                OccProfile.OccShape occShape = (OccProfile.OccShape)mValue;
                switch (occShape.type) {
                case CYLINDER:
                    iValue = (IT)new OccProfileSim$CylShapeGen(occShape.shoulderWidth, occShape.geomShoulderWidth, occShape.height);
                    break;
                case POLYGON:
                    // Polygon shapes reuse the body that addVehicleBodies built for that vehicle
                    // shape.
                    VehicleBody body = vehicleMap.get(occShape.vehicleShape);
                    iValue = (IT)new OccProfileSim$PolyShapeGen(body);
                    break;
                default:
                    assert false; // logically unreachable
                    return Optional.empty();
                }
        } else if (iProp == OccProfileSim.PROP_TAGS) {
                Set<Tag> tags = uncheckedCast(mValue);
                Set<inferno.data2.Tag> iTags;
                // Sizes 0 and 1 use compact immutable sets; larger sets are identity sets of sim
                // tags, so model tags with the same name merge.
                switch (tags.size()) {
                case 0:
                    iTags = Collections.emptySet();
                    break;
                case 1:
                    iTags = Collections.singleton(tagGen.getTag(tags.iterator().next()));
                    break;
                default:
                    iTags = new LinkedIdentityHashSet<>(tags.size());
                    tags.forEach(t -> iTags.add(tagGen.getTag(t)));
                    break;
                }
                // The urn holds a single tag set, so every occupant drawing from it gets the same
                // tags.
                iValue = (IT)new Urn<Set<inferno.data2.Tag>>(Collections.singleton(iTags));
        } else {
            // Any other value is passed through unchanged.
            iValue = uncheckedCast(mValue);
        }
        
        return Optional.of(Nullable.of(iValue));
    }

    /**
     * Casts without a compile-time check; a wrong type shows up only where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T uncheckedCast(Object value) {
        return (T)value;
    }
    
    
    /** @param scope
     *     A component in which the path should surround the target. Can be null
     *     to include the full path to the target.
     */
    public static String getPathName(MerlinData data, Object scope, Object target, boolean full) {
        // A null scope means the whole model.
        if (scope == null)
            scope = data;
            
        // With full set, the names of all path elements are joined in path order with "->", so two
        // named objects A and B give "A->B"; otherwise only the last element's name is used. Each
        // element must be INamed.
        Object[] path = data.hierarchy.getPath(target, scope, false);
        StringBuffer name = new StringBuffer();
        if (full) {
            for (int i = 0; i < path.length; i++) {
                if (i != 0)
                    name.append("->");
                assert(path[i] instanceof INamed);
                name.append(((INamed)path[i]).getName());
            }
        } else {
            assert(path[path.length - 1] instanceof INamed);
            name.append(((INamed)path[path.length - 1]).getName());
        }
        
        return name.toString();
    }
           
    /**
     * Builds one format with the given precision for all three coordinates and appends the length
     * unit's text; with precision 1, the point (1.234, 2, 0) prints as "(1.2, 2.0, 0.0)" followed
     * by the unit.
     */
    private static String format(Point3d pt, int precision) {
        String fmtStr = "%." + precision + "f";
        // The inner format only expands %1$s into the numeric pattern three times, and the outer
        // call formats the coordinates.
        return String.format(String.format("(%1$s, %1$s, %1$s) %2$s", fmtStr, Geometry.LENGTH_UNIT.toString()), pt.x, 
                pt.y, pt.z);
    }
    
    /**
     * Coordinates use Global.format and no unit.
     */
    private static String format(Point3d pt) {
        return String.format("(%s, %s, %s)", Global.format(pt.x), Global.format(pt.y),
                Global.format(pt.z));
    }
 
    /**
     * Types the dependency snapshot in mkInfernoKB follows; profiles, behaviors and teams are
     * found only through these references.
     */
    private static final Class<?>[] REFERENCED_TYPES = new Class<?>[]{
        Behavior.class,
        AssistedEvacTeam.class,
        OccProfile.class,
        };
    
    /**
     * Builds the goal list for one behavior. It starts with the behavior's initial delay, then
     * turns each action, in member order, into zero or more goals; before the last action, unless
     * it is a ChangeBehavior, a goal adds the LAST_GOAL_STARTED tag. AssistInfo tracks which
     * assist teams the occupant is attached to, so detach goals are inserted before actions that
     * need the occupant free.
     */
    @SuppressWarnings("unchecked")
    private static List<IGoal> generateGoals(MerlinData data, KB kb, List<SimError> errors,
            TagGenerator tagGen,
            Behavior behavior, GoalBuilder goalBuilder, GoalObjMaps simObjMaps) {
        goalBuilder.newList();
        
        // All enabled elevators, used when a GotoElevators action names none.
        final Collection<Elevator> elevators = MerlinUtil.getEnabledMembers(data, data.elevators, 
                Elevator.class, true);

        // A constant delay of zero or less adds no goal, while any distributed delay is always
        // added. For example, a constant 5 s adds a WaitGoal and a constant 0 s adds nothing.
        BiConsumer<WaitMode, IDistributedVal> addDelay = (mode, time) -> {
            // No delay if set to zero
            if (!(time instanceof ConstantCurve) || !(((ConstantCurve)time).getValue().get(SI.SECOND) <= 0))
                goalBuilder.add(new WaitGoal(mode, time));
        };
        
        AssistInfo info = new AssistInfo();
        Runnable ensureDetached = () -> {
            // Both the null and the non-empty cases first add a fill-room goal; null then detaches
            // from all teams and a non-empty list from just those teams, while an empty list adds
            // nothing. Setting the list empty afterwards makes repeated calls add nothing until
            // teams are attached again. A new AssistInfo is made per behavior, so each list starts
            // as null.
            if (info.currAssistTeams == null || !info.currAssistTeams.isEmpty()) {
                // Ensure that we are detached from all former assisted evac teams and that we have placed ourselves in a new room, if necessary.
                goalBuilder.add(FillRoomGoal.ONLY_IF_NECESSARY);
                
                if (info.currAssistTeams == null) {
                    goalBuilder.add(DetachGoal.DETACH_ALL);
                } else {
                    goalBuilder.add(new DetachGoal(info.currAssistTeams));
                }
                
                // Clear currently assisted team cache
                info.currAssistTeams = Collections.emptyList();
            }
        };
        
        // Report the tag, then wait until the end
        BiConsumer<PredefTag, WaitMode> waitUntilReportsDone = (tag, mode) -> {
            // Detaching comes first, so the occupant is free before reporting and waiting.
            ensureDetached.run();
            goalBuilder.add(ChangeTagGoal.tag(tagGen.getTag(tag)));
            goalBuilder.add(new WaitUntilEndGoal(mode));
        };
        
        // The initial delay uses the AVOID wait mode.
        addDelay.accept(WaitMode.AVOID, behavior.getInitialDelay());
        Collection<IBehaviorAction> acts = behavior.getMembers(IBehaviorAction.class);
        
        List<IBehaviorAction> actList = new ArrayList<>(acts);
        for (int i = 0; i < actList.size(); i++) {
            List<inferno.data2.Tag> statusTags = new ArrayList<>();
            IBehaviorAction a = actList.get(i);
            // For three actions ending in a Wait, the tag goal is inserted just before the Wait;
            // if the last action is a ChangeBehavior, no tag goal is added.
            if (i == actList.size() - 1 && !(a instanceof ChangeBehavior))
                statusTags.add(tagGen.getTag(PredefTags.LAST_GOAL_STARTED));
            if (!statusTags.isEmpty())
                goalBuilder.add(new ChangeTagGoal(ChangeTagGoal$Op.TAG, statusTags));
            
            if (a instanceof Wait) {
                Wait wait = (Wait)a;
                addDelay.accept(wait.get(IWaitAction.MODE), wait.getWaitTime());
            } else if (a instanceof WaitUntil) {
                WaitUntil waitUntil = (WaitUntil)a;
                goalBuilder.add(new WaitUntilGoal(waitUntil.get(IWaitAction.MODE), convertWaitSrc(waitUntil.getSource())));
            } else if (a instanceof GotoWaypoint) {
                GotoWaypoint waypoint = (GotoWaypoint)a;
                // A waypoint that cannot be placed is reported and adds no goal.
                TriPoint trigPt = findMeshLoc(kb, errors::add, waypoint, Intl.intl("Waypoint"), waypoint.getName(), waypoint.getLocation());
                if (trigPt != null)
                    goalBuilder.add(new PointGoal(trigPt, waypoint.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));
            } else if (a instanceof GotoElevators) {
                GotoElevators goal = (GotoElevators)a;
                
                Collection<Elevator> elevs;
                // An empty elevator list means every enabled elevator, and the goal is told so
                // through its first argument; elevators without a sim counterpart are skipped.
                if (goal.getElevators().isEmpty())
                    elevs = elevators;
                else
                    elevs = goal.getElevators();
                
                List<inferno.elevator.Elevator> iElevs = new ArrayList<>();
                for (Elevator e : elevs) {
                    if (simObjMaps.elevatorMap.containsKey(e))
                        iElevs.add(simObjMaps.elevatorMap.get(e));
                }
                
                // The target discharge floor is translated to its floor id.
                goalBuilder.add(new ElevatorGoal(goal.getElevators().isEmpty(), 
                        Collections.unmodifiableList(iElevs), simObjMaps.floorIDMap.get(goal.getTargetDischarge())));
            } else if (a instanceof GotoOccTarget) {
                GotoOccTarget g = (GotoOccTarget)a;
                
                Set<OccTarget> aOccTargets = g.get(GotoOccTarget.PROP_TARGETS);
                List<inferno.data2.OccTarget> occTargets = new ArrayList<>(aOccTargets.size());
                // Targets that were not placed have no sim counterpart and are skipped.
                for (OccTarget aT : aOccTargets) {
                    inferno.data2.OccTarget iT = simObjMaps.occTargets.get(aT);
                    if (iT != null)
                        occTargets.add(iT);
                }
                
                if (occTargets.isEmpty())
                    occTargets = Collections.emptyList();
                
                // Both preferences are converted by ordinal, so the enums must keep the same
                // constant order.
                OccTargetGoal$DistancePref distPref = OccTargetGoal$DistancePref.values()[g.get(GotoOccTarget.PROP_DIST_PREF).ordinal()];
                OccTargetGoal$PriorityPref prioPref = OccTargetGoal$PriorityPref.values()[g.get(GotoOccTarget.PROP_PRIORITY_PREF).ordinal()];
                
                goalBuilder.add(new OccTargetGoal(occTargets, distPref, prioPref));
            } else if (a instanceof GotoOcc) {
                GotoOcc occ = (GotoOcc)a;
                // Tags are reduced to distinct names first, then mapped through tagGen into an
                // identity set.
                Set<String> names = occ.get(GotoOcc.PROP_GOTO_TAGS).stream().map(t -> t.getName()).collect(Collectors.toSet());
                // Turn into a tag set and de-duplicate
                Set<inferno.data2.Tag> tags = names.stream().map(n -> tagGen.getTag(n))
                        .collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));
                // Enums are converted by constant name, so each model constant needs a sim
                // constant with the same name.
                ITargetPtSupplier targetSupplier = new BasicTaggedOccSupplier(tags,
                                convertEnumSameName(occ.get(GotoOcc.PROP_TAG_LOGIC), BasicTaggedOccSupplier.Logic.class),
                                convertEnumSameName(occ.get(GotoOcc.PROP_DIST_PREF), BasicTaggedOccSupplier.DistancePref.class));
                
                goalBuilder.add(
                        new DynamicTargetGoal(targetSupplier,
                                convertEnumSameName(occ.get(GotoOcc.PROP_TRACKING), DynamicTargetGoal$Tracking.class),
                                occ.get(GotoOcc.PROP_ARRIVAL_RADIUS).get(SI.METER),
                                convertEnumSameName(occ.get(GotoOcc.PROP_NO_OCCUPANTS), DynamicTargetGoal$TargetNotFound.class),
                                convertEnumSameName(occ.get(GotoOcc.PROP_UNREACHABLE), DynamicTargetGoal$TargetUnreachable.class)));
            } else if (a instanceof GotoCurrentAttractor) {
                GotoCurrentAttractor go = (GotoCurrentAttractor)a;
                
                // When no current attractor is found the goal is skipped; tracking and unreachable
                // handling come from the action.
                goalBuilder.add(new DynamicTargetGoal(
                                ITargetPtSupplier.CURRENT_ATTRACTOR_SUPPLIER,
                                convertEnumSameName(go.get(GotoCurrentAttractor.PROP_TRACKING), DynamicTargetGoal$Tracking.class),
                                go.get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS).getValue(Geometry.LENGTH_UNIT),
                                DynamicTargetGoal$TargetNotFound.SKIP,
                                convertEnumSameName(go.get(GotoCurrentAttractor.PROP_UNREACHABLE), DynamicTargetGoal$TargetUnreachable.class)));
            } else if (a instanceof GotoRooms) {
                GotoRooms room = (GotoRooms)a;
                
                Collection<IEgressOccupiable> rooms = room.getRooms();
                // An empty room list with "any" allowed is replaced by all occupiable floor
                // components that pass the action's filter.
                if (rooms.isEmpty() && room.getAnyAllowed())
                    rooms = data.floors.flatten(IEgressOccupiable.class, room.getFilter());

                List<ANode> roomNodes = new ArrayList<>(rooms.size());
                for (IEgressOccupiable r : rooms) {
                    if (!r.isEnabled())
                        continue;
                    
                    // Every enabled room is expected to have a node; the assertion names the room
                    // otherwise.
                    assert(simObjMaps.nodeMap.get(r) != null) : "Null lookup for room=" + r;
                    roomNodes.add(simObjMaps.nodeMap.get(r));
                }

                // The error is reported, but the room goal is still added, with an empty
                // destination list.
                if (roomNodes.isEmpty()) {
                    // We must have at least one destination room.
                    String msg = String.format(Intl.intl("\"%s\" has no destination rooms. Occupants may become stuck."), MerlinUtil.getName(a));
                    String fix = Intl.intl("Add destination rooms.");
                    errors.add(new SimError(SimError.Level.MODERATE, msg, fix, a));
                }
                
                goalBuilder.add(new RoomGoal(roomNodes));
                
                // For refuge destinations, arrival is reported with a tag and the occupant then
                // waits until the end.
                if (room.getFilter() instanceof RefugeFilter) {
                    waitUntilReportsDone.accept(PredefTag.REPORT_REFUGE_REACHED, WaitMode.AVOID);
                }
                
            } else if (a instanceof WaitUntilEnd) {
                WaitUntilEnd wend = (WaitUntilEnd)a;
                waitUntilReportsDone.accept(PredefTag.REPORT_WAITING_UNTIL_END, wend.get(IWaitAction.MODE));
            } else if (a instanceof GotoExits) {
                GotoExits exits = (GotoExits)a;
                Set<EgressDoor> aExits = exits.get(GotoExits.PROP_EXITS);
                List<ANode> exitList;
                // A null exit list is kept to mean all exits; named exits are de-duplicated by
                // node identity.
                if (aExits.isEmpty()) {
                    // Retain null designation, implying all exits.
                    exitList = null;
                } else {
                    // Compose into a set first to eliminate duplicates
                    Collection<ANode> compositeExits = new LinkedIdentityHashSet<>(aExits.size());
                    for (EgressDoor ed : aExits)
                        compositeExits.add(simObjMaps.nodeMap.get(ed));
                    exitList = new ArrayList<>(compositeExits);
                }
                goalBuilder.add(new ExitGoal(exitList));
            } else if (a instanceof WaitForAssistance) {
                // The occupant detaches from former teams before waiting for new ones.
                ensureDetached.run();

                WaitForAssistance wfa = (WaitForAssistance)a;
                
                Set<AssistedEvacTeam> teams = wfa.get(WaitForAssistance.TEAMS);
                Collection<inferno.data2.ai.AssistedEvacTeam> iTeams;

                // No named teams means any team may assist.
                if (teams.isEmpty()) {
                    iTeams = new LinkedIdentityHashSet<>(simObjMaps.aeTeamMap.values());
                } else {
                    iTeams = new LinkedIdentityHashSet<>(teams.size());
                    for (AssistedEvacTeam aT : teams) {
                        inferno.data2.ai.AssistedEvacTeam iT = simObjMaps.aeTeamMap.get(aT);
                        assert(iT != null);
                        iTeams.add(iT);
                    }
                }
                
                goalBuilder.add(new WaitForAssistanceGoal(wfa.get(IWaitAction.MODE), iTeams));
                
                // Recording the teams lets the next ensureDetached detach from exactly these.
                info.currAssistTeams = iTeams;
            } else if (a instanceof DetachAssistants) {
                // Detaching is all this action does, and a repeated detach adds nothing.
                ensureDetached.run();
            } else if (a instanceof AbandonOccTargets) {
                AbandonOccTargets abandon = (AbandonOccTargets)a;
                
                // Converted by ordinal, so the constant order must match.
                AbandonOccTargetsGoal.Which which = AbandonOccTargetsGoal.Which.values()[abandon.get(AbandonOccTargets.WHICH).ordinal()];
                
                goalBuilder.add(new AbandonOccTargetsGoal(which));
            } else if (a instanceof AssistOccupants) {
                // Assisting others also requires being detached first, but it does not record any
                // teams.
                ensureDetached.run();
                
                AssistOccupants assist = (AssistOccupants)a;
                
                inferno.data2.ai.AssistedEvacTeam iTeam = simObjMaps.aeTeamMap.get(assist.get(AssistOccupants.TEAM));
                assert(iTeam != null);
                
                goalBuilder.add(new AssistOccupantsGoal(iTeam));
            } else if (a instanceof ChangeBehavior) {
                ChangeBehavior goal = (ChangeBehavior)a;
                
                Map<Behavior, Double> map = goal.get(ChangeBehavior.PROP_BEHAVIOR_DIST).getWeights();
                
                LinkedIdentityHashMap<BehaviorSim, Double> mapSim = new LinkedIdentityHashMap<>();
                // Every target behavior is expected in behaviorMap, which includes nested
                // references.
                assert(map.entrySet().stream().allMatch(e -> simObjMaps.behaviorMap.get(e.getKey()) != null));
                map.forEach((b, w) -> {
                    mapSim.put(simObjMaps.behaviorMap.get(b), w);
                });
                
                goalBuilder.add(new ChangeBehaviorGoal(UrnUtil.newUrn(mapSim)));
            } else if (a instanceof ChangeProfile) {
                ChangeProfile goal = (ChangeProfile)a;
                
                Map<OccProfile, Double> map = goal.get(ChangeProfile.PROP_PROFILE_DIST).getWeights();
                
                LinkedIdentityHashMap<OccProfileSim, Double> mapSim = new LinkedIdentityHashMap<>();
                assert(map.entrySet().stream().allMatch(e -> simObjMaps.profilesMap.get(e.getKey()) != null));
                map.forEach((p, w) -> {
                    mapSim.put(simObjMaps.profilesMap.get(p), w);
                });
                
                // ChangeProfile uses the goal's UI property filter.
                goalBuilder.add(new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER, UrnUtil.newUrn(mapSim)));
            } else if (a instanceof ChangeProfileProp) {
                ChangeProfileProp goal = (ChangeProfileProp)a;
                IProfileProp mProp = goal.getProp();
                assert(mProp != null);
                // The sim property is looked up by the property key and must be an occupant
                // property.
                Prop<?> iProp = OccProfileSim.PROFILE_PROPS_MAP.get(mProp.getKey());
                assert(iProp instanceof OccProfileSim$IOccProp);
                OccProfileSim$IOccProp iPropCast = (OccProfileSim$IOccProp)iProp;
                
                Object mValue = goal.get(ChangeProfileProp.VALUE);
                Optional<Nullable<Object>> iOpt;
                // The value goes through the same conversion as profiles; when it yields empty, no
                // goal is added.
                iOpt = convertProfileProp(simObjMaps.vehicles, simObjMaps.compRestrictions,
                        simObjMaps.attrSuscp, tagGen, uncheckedCast(mProp), (Prop<Object>) iProp, uncheckedCast(mValue));
                
                if (iOpt.isPresent()) {
                    Object iValue = iOpt.get().val;
                    
                    goalBuilder.add(new SetOccPropGoal<>(iPropCast, iValue));
                }
            } else if (a instanceof CreateAttractor) {
                CreateAttractor goal = (CreateAttractor)a;
                
                // Attractors that were skipped map to null here.
                List<AttractorSim> attrs = goal.getAttractors().stream()
                        .map(a2 -> simObjMaps.attractors.get(a2))
                        .collect(Collectors.toList());
                
                // Converted by ordinal, so the location enums must match in order.
                CreateAttractorGoal$LocationMode locMode = CreateAttractorGoal$LocationMode.values()[goal.getLocation().ordinal()];
                
                TriPoint locTrigPt = null;
                // A fixed location must lie inside a triangle; unlike findMeshLoc, there is no
                // projection. On failure a critical error is reported and the action is skipped
                // without a goal.
                if (locMode == CreateAttractorGoal$LocationMode.FIXED_LOCATION) {
                    Point3d loc = goal.getFixedLocation();
                    Tri tri = kb.getMesh().getTri(loc);
                    if (tri == null) {
                        String msg = String.format(Intl.intl("The target location for \"%s\" could not be found on the navigation mesh."), goal.getName());
                        String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe location may need to be moved.");
                        errors.add(new SimError(SimError.Level.CRITICAL, msg, fix, goal));
                        continue;
                    }
                    locTrigPt = new TriPoint(tri, loc);
                }
                
                goalBuilder.add(new CreateAttractorGoal(attrs, locMode, locTrigPt));
            } else if (a instanceof DestroyAttractor) {
                DestroyAttractor goal = (DestroyAttractor)a;
                
                List<AttractorSim> attrs = goal.getAttractors().stream()
                        .map(a2 -> simObjMaps.attractors.get(a2))
                        .collect(Collectors.toList());
                
                goalBuilder.add(new DestroyAttractorGoal(attrs));
            } else if (a instanceof RevertProfileProp) {
                RevertProfileProp goal = (RevertProfileProp)a;
                IProfileProp mProp = (IProfileProp) goal.get(RevertProfileProp.PROFILE_PROP);
                assert(mProp != null);
                Prop<?> iProp = OccProfileSim.PROFILE_PROPS_MAP.get(mProp.getKey());
                assert(iProp instanceof OccProfileSim$IOccProp);
                OccProfileSim$IOccProp iPropCast = (OccProfileSim$IOccProp)iProp;
                
                goalBuilder.add(new SetOccPropToProfileGoal<>(iPropCast));
            } else if (a instanceof GotoQueue) {
                GotoQueue goal = (GotoQueue)a;
                
                QMetaQueue qQueue;
                // A single queue is used directly. Several queues share one meta queue per
                // distinct set of base queues, compared by identity: the first goal for a set
                // creates it and registers it with the KB, and later goals reuse it.
                if (goal.getQueues().size() == 1) {
                    QueueObject obj = goal.getQueues().iterator().next();
                    qQueue = simObjMaps.qMap.get(obj);
                } else {
                    Set<QBaseQueue> baseQueues = new LinkedIdentityHashSet<>();
                    for (QueueObject obj : goal.getQueues()) {
                        baseQueues.add(simObjMaps.qMap.get(obj));
                    }
                    
                    MetaQueueHasher hasher = new MetaQueueHasher(baseQueues);
                    qQueue = simObjMaps.metaQMap.computeIfAbsent(hasher, (h) -> {
                        QMetaQueue q = new QMetaQueue(QBalancingType.TIME, null);
                        q.addChildren(h.queues);
                        kb.addMetaQueue(q);
                        return q;
                    });
                }
                
                goalBuilder.add(new QueueGoal(qQueue));
            } else if (a instanceof RemoveOcc) {
                // The shared removal goal instance is used for every RemoveOcc.
                goalBuilder.add(RemoveSelfGoal.INSTANCE);
            } else if (a instanceof ResumePrior) {
                // Nothing to add.
            } else if (a instanceof ChangeTags) {
                ChangeTags goal = (ChangeTags)a;
                
                // Convert the merlin tags, de-duplicating them.
                Set<inferno.data2.Tag> iTags = new LinkedIdentityHashSet<>(goal.get(ChangeTags.TAGS).size());
                for (Tag t : goal.get(ChangeTags.TAGS))
                    iTags.add(tagGen.getTag(t));
                
                ChangeTags.Operation op = goal.get(ChangeTags.OPERATION);
                // ADD and REMOVE change tags relative to the current ones, while SET replaces them
                // with exactly these.
                switch (op) {
                case ADD:                    
                    goalBuilder.add(new ChangeTagGoal(ChangeTagGoal$Op.TAG, iTags));
                    break;
                case REMOVE:
                    goalBuilder.add(new ChangeTagGoal(ChangeTagGoal$Op.UNTAG, iTags));
                    break;
                case SET:
                    goalBuilder.add(new SetTagGoal(iTags));
                    break;
                default:
                    break;
                }
            } else if (a instanceof LookAt) {
                LookAt goal = (LookAt)a;
                
                // Convert the merlin tags, de-duplicating them.
                Set<inferno.data2.Tag> iTags = new LinkedIdentityHashSet<>(goal.get(LookAt.PROP_TAGS).size());
                for (Tag t : goal.get(LookAt.PROP_TAGS))
                    iTags.add(tagGen.getTag(t));
                
                // Set up the target supplier
                BasicTaggedOccSupplier targetSupplier = new BasicTaggedOccSupplier(iTags, 
                        convertEnumSameName(goal.get(LookAt.PROP_TAG_LOGIC), 
                                BasicTaggedOccSupplier.Logic.class),
                        convertEnumSameName(goal.get(LookAt.PROP_DIST_PREF),
                                BasicTaggedOccSupplier.DistancePref.class));
                // LookAt targets occupants by tag, with the chosen logic and distance preference.
                goalBuilder.add(new LookAtGoal(targetSupplier));
                
            } else if (a instanceof LookAhead) {
                // LookAhead takes no settings.
                goalBuilder.add(new LookAheadGoal());
            } else {
                assert(false); // Unreachable code
            }
        }

        // The list is handed out and the builder starts a fresh one.
        return goalBuilder.finishList();
    }
    
    /**
     * Maps an enum constant to the constant of the same name in another enum; for a source
     * constant NEAREST, the target must also declare NEAREST, otherwise Enum.valueOf throws
     * IllegalArgumentException.
     */
    private static <T1 extends Enum<T1>, T2 extends Enum<T2>> T2 convertEnumSameName(T1 src, Class<T2> dstClass) {
        assert(dstClass.isEnum());
        
        return Enum.valueOf(dstClass, src.name());
    }

    private static IEventTime convertWaitSrc(IWaitUntilSrc source) {
        return source.toSim();
    }
    
    /**
     * Looks up the node of a component; the assertion states that every source is expected to have
     * one.
     */
    private static ANode getNode(Map<IEgressComp, ANode> nodeMap, IEgressObj source) {
        ANode node = nodeMap.get(source);
        assert(node != null);
        return node;
    }
    
    /**
     * Stairs become stair terrain, corridors ramp terrain, and everything else open terrain.
     */
    private static Tri.Terrain mkTerrain(IEgressComp comp) {
        if (comp instanceof EgressStair)
            return Tri.Terrain.STAIR;
        else if (comp instanceof EgressCorridor)
            return Tri.Terrain.RAMP;
        return Tri.Terrain.OPEN;
    }

    
    /**
     * Adds each security camera to the KB with consecutive ids that count only security cameras,
     * and records each camera's id. Orthographic cameras store their world height in the
     * field-of-view slot, and perspective cameras store their angle.
     */
    private static void addSecurityCameras(MerlinData data, KB kb, Map<Camera, Integer> camMap) {
        Collection<Camera> mcameras = data.cameras.getDeepMembers(Camera.class);
        
        int ID = 0;
        for (Camera camera : mcameras) {
            // Only security cameras are added.
            if (!camera.get(Camera.PROP_SECURITY)) continue;

            // ID is the camera's index among security cameras, used both for the sim camera and in
            // camMap.
            inferno.data2.Camera note = new inferno.data2.Camera(ID);
            
            String name = getPathName(data, data.cameras, camera, false);
            note.set(inferno.data2.Camera.PROP_NAME, name);
            
            CameraRecord cameraState = camera.getCameraState();
            inferno.data2.Camera.Type t; 
            double fov = Double.NaN;
            // Any frustum that is not orthographic is treated as perspective.
            if ((Object) cameraState.frustum instanceof OrthoCamera.FrustumRecord) {
                t = inferno.data2.Camera.Type.ORTHO;
                fov =  ((OrthoCamera.FrustumRecord)(Object)cameraState.frustum).worldHeight;
            } else {
                t = inferno.data2.Camera.Type.PERSPECTIVE;
                fov =  ((PerspectiveCamera.FrustumRecord)cameraState.frustum).fov;
            }

            note.set(inferno.data2.Camera.PROP_TYPE, t);
            note.set(inferno.data2.Camera.PROP_LOC, cameraState.loc);
            note.set(inferno.data2.Camera.PROP_REF, cameraState.ref);
            note.set(inferno.data2.Camera.PROP_UP, cameraState.up);
            note.set(inferno.data2.Camera.PROP_ZOOM, cameraState.zoom);
            note.set(inferno.data2.Camera.PROP_ZOOM_LOC, cameraState.zoomLoc);
            note.set(inferno.data2.Camera.PROP_FOV, fov);
            
            // Pan, tilt and zoom specs are copied field by field into new sim specs.
            copyProps(camera, note, Camera.PROP_SECURITY, inferno.data2.Camera.PROP_SECURITY);
            copyPTZProps(camera, note, Camera.PROP_PAN_INFO, inferno.data2.Camera.PROP_PAN_INFO);
            copyPTZProps(camera, note, Camera.PROP_TILT_INFO, inferno.data2.Camera.PROP_TILT_INFO);
            copyPTZProps(camera, note, Camera.PROP_ZOOM_INFO, inferno.data2.Camera.PROP_ZOOM_INFO);
            copyProps(camera, note, Camera.PROP_PTZ_ORIENT, inferno.data2.Camera.PROP_PTZ_ORIENT);
            
            kb.addCamera(note);
            camMap.put(camera, ID++);
        }
    }
    
    /**
     * Copies one property value between two property sets whose properties share a value type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void copyProps(IPropertySet p1, IPropertySet p2, 
            Prop<T> p1Name, Prop<T> p2Name) {
        p2.set(p2Name, p1.get(p1Name));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyPTZProps(IPropertySet p1, IPropertySet p2,
            Prop<Camera.PTZSpec> p1PTZ, Prop<inferno.data2.Camera.PTZSpec> p2PTZ) {
        Camera.PTZSpec p1Spec = (Camera.PTZSpec) p1.get(p1PTZ);
        // The sim spec keeps the range minimum, range maximum and maximum speed.
        inferno.data2.Camera.PTZSpec p2Spec = new inferno.data2.Camera.PTZSpec(p1Spec.rangeMin, p1Spec.rangeMax,
                p1Spec.maxSpeed);
        p2.set(p2PTZ, p2Spec);
    }
    
        /**
         * Registers one blockage over its mesh triangles and schedules its speed-modifier events.
         * The id is the KB's blockage count before adding, so ids run in call order. Simple
         * display uses the face color and material, CAD geometry the results id; any other type
         * keeps white and no material.
         */
        private static void addBlockages(KB kb, MeshBuilder meshBuilder, Map<IMaterial, Material> matMap, IMerlinDispProps dispProps,
            ToIntFunction<MTri> triIndex, EgressBlockage blockage, List<MTri> mTris) {
        // Resolve all mesh tris to their indexes
        int[] iTris = new int[mTris.size()];
        // Model triangles are converted to indexes in the finished mesh.
        for (int i = 0; i < mTris.size(); i++) {
            int index = triIndex.applyAsInt(mTris.get(i));
            iTris[i] = index;
        }

        int ID = kb.getBlockages().size();
        
        merlin.data.material.Material mat = null;
        Color c = Color.WHITE;
        long resultsId = -1;
        switch (blockage.getDisplayType()) {
        case SIMPLE:
            IPrimProps props = blockage.getRoomFaceProps(dispProps);
            c = props.getColor();
            mat = (merlin.data.material.Material)props.getMaterial();
            break;
        case CAD_GEOM:
            resultsId = blockage.getResultsId();
            break;
        default:
            break;
        }
        
        // The color is split into four float components, red, green, blue and alpha, each from 0
        // to 1.
        float[] components = new float[4];
        c.getComponents(components);
        Color4f c4F = new Color4f(components[0], components[1], components[2], components[3]);
        Material imat = (mat != null) ? matMap.get(mat) : null;

        SpeedModifier modifier = blockage.getSpeedModifier();
        
        Blockage iblockage = new Blockage(ID, blockage.getName(), blockage.getResultsId(), iTris, 
                Blockage.DisplayType.values()[blockage.getDisplayType().ordinal()], imat, c4F, resultsId);
        kb.addBlockage(iblockage);
        
        // Add speed modifier events
        boolean wasImpeding = false;
        // One set of events is made per discrete value. When the blockage stops impeding, it is
        // removed before the new modifier is set; when it starts impeding, the modifier is set
        // before it is added. For values open at 0, impeding at 10 and open at 20: time 0 only
        // sets the modifier, time 10 sets then adds, and time 20 removes then sets.
        List<DiscreteVariant.Entry<UnitDouble>> changedVals = VariantUtil.getDiscreteValues(modifier.value, true);
        for (DiscreteVariant.Entry<UnitDouble> discretePt : changedVals) {
            double startTime = discretePt.t.getValue(SI.SECOND);
            
            inferno.data2.SpeedModifier valToSet = toSpeedModifier(modifier, discretePt.val);
            boolean impeding = valToSet.isImpeding();
            
            // No longer impeding: remove the blockage
            if (wasImpeding && !impeding)
                kb.addEvent(startTime, new EngineOp$RemoveBlockage(iblockage));
            
            // Set the speed modifier before the blockage is added
            kb.addEvent(startTime, 
                    new EngineOp$SetBlockageSpeedModifier(iblockage, valToSet));
            
            if (!wasImpeding && impeding)
                kb.addEvent(startTime, new EngineOp$AddBlockage(iblockage));
            
            // The tracked state starts as not impeding, so a blockage that impedes at time zero is
            // added then.
            wasImpeding = impeding;
        }
    }
    
    /**
     * Adds each enabled imported geometry whose results visibility is not always true as an
     * animated geometry, with visibility events only where the value changes. Geometry starts
     * visible, so values visible at 0, hidden at 5 and visible at 10 give a hide event at 5 and a
     * show event at 10.
     */
    private static void addAnimatedGeoms(MerlinData data, KB kb) {
        // The ENABLED property is cast to Boolean and unboxed, so it must be present on each node.
        Predicate<ImportedGeom> filter = n -> (Boolean)n.getProperty(MerlinData.ENABLED) && !n.get(ImportedGeom.PROP_RESULTS_VISIBILITY).isAlways(true);
        Collection<ImportedGeom> animated = data.sceneGeom.flatten(ImportedGeom.class, filter);
        
        for (ImportedGeom node : animated) {
            AnimatedGeom animNote = new AnimatedGeom(node.getName(), getPathName(data, data.sceneGeom, node, false), node.getResultsId());
            kb.addAnimatedGeom(animNote);
            
            boolean currIsVisible = true;
            
            IVariant<Boolean> visibilityFunc = node.get(ImportedGeom.PROP_RESULTS_VISIBILITY);
            List<DiscreteVariant.Entry<Boolean>> changedVals = VariantUtil.getDiscreteValues(visibilityFunc, true);
            for (DiscreteVariant.Entry<Boolean> discretePt : changedVals) {
                // Skip values that do not change the visibility.
                if (currIsVisible == discretePt.val)
                    continue;

                double startTime = discretePt.t.get(SI.SECOND);
                
                kb.addEvent(startTime, new EngineOp$SetAnimatedGeomVisible(animNote, discretePt.val));
                
                currIsVisible = discretePt.val;
            }
            
        }
    }    
    
    /**
     * Occupiable components get speed-modifier events and doors get door-state events; a component
     * may get both.
     */
    private static void addEvents(KB kb, IEgressComp comp, ANode node) {
        if (comp instanceof IEgressOccupiable)
            addSpeedModifierEvents(kb, (IEgressOccupiable)comp, node);
        
        if (comp instanceof EgressDoor) {
            EgressDoor door = (EgressDoor)comp;
            addDoorStateEvents(kb, door, node);
        }
    }

    private static void addDoorStateEvents(KB kb, EgressDoor door, ANode node) {
        // Directions are adjusted through the door before being used.
        addComponentStateEvents(kb, node, (IVariant<EgressDoorDir>) door.getProperty(IEgressConnector.STATE), 
                e -> {
                    return door.adjustForDoor(e);
                });
    }
    
    /**
     * Returns the time of the first value from idx onward that is not NONE, or FOREVER if the door
     * stays closed.
     */
    private static ITimeEstimate getComponentReopenTimeEst(List<DiscreteVariant.Entry<EgressDoorDir>> discValues, int idx) {
        for (int i = idx; i < discValues.size(); i++) {
            DiscreteVariant.Entry<EgressDoorDir> de = discValues.get(i);
            
            if (de.val != EgressDoorDir.NONE)
                return new ITimeEstimate$Specific(de.t.getValue(SI.SECOND));
        }
        
        return ITimeEstimate.FOREVER;
    }
    
    /**
     * Schedules one door event per discrete state: opening at time zero needs none, closing
     * carries the time the door next opens, and a direction opens the door one way. For NONE at 0
     * and ALL at 30, the door closes at 0 with an estimate of 30 and opens at 30.
     */
    private static void addComponentStateEvents(KB kb, ANode node, 
                                IVariant<EgressDoorDir> func, 
                                Function<EgressDoorDir, Vector2d> dirAdjust) {
        List<DiscreteVariant.Entry<EgressDoorDir>> discValues = VariantUtil.getDiscreteValues(func, true);
        for (int idx = 0; idx < discValues.size(); idx++) {
            DiscreteVariant.Entry<EgressDoorDir> discretePt = discValues.get(idx);
            
            double startTime = discretePt.t.getValue(SI.SECOND);
            
            EngineOp$SetDoorState newDoor = null;
            switch (discretePt.val) {
            case ALL:
                // If we open at time zero, there is no need to add an event. It is already open.
                if (theUtil.gt0(discretePt.t.get(SI.SECOND), 0))
                    newDoor = EngineOp$SetDoorState.openDoor(node);
                break;
            case NONE:
                // Close with an estimate of when the door reopens.
                newDoor = EngineOp$SetDoorState.closeDoor(node, getComponentReopenTimeEst(discValues, idx+1));
                break;
            case EAST:
            case NORTH:
            case SOUTH:
            case WEST:
                newDoor = EngineOp$SetDoorState.openAndSetDirection(node, dirAdjust.apply(discretePt.val));
                break;
            default:
                break;
            }
            
            if (newDoor != null)
                kb.addEvent(startTime, newDoor);
        }
    }
    
    /**
     * Schedules speed-modifier changes for a room. Nodes with no mesh triangles and components
     * without a SpeedModifier get none. An identity value at the first point is skipped, while
     * later identity values are scheduled so earlier changes are undone.
     */
    private static void addSpeedModifierEvents(KB kb, IEgressOccupiable comp, ANode node) {
        if (node.getMesh().isEmpty())
            return;

        Object obj = comp.getProperty(IEgressOccupiable.SPEED_MODIFIER);
        if (!(obj instanceof SpeedModifier))
            return;
        
        SpeedModifier modifier = (SpeedModifier)obj;
        List<DiscreteVariant.Entry<UnitDouble>> changedVals = VariantUtil.getDiscreteValues(modifier.value, true);
        for (int i = 0; i < changedVals.size(); i++) {
            DiscreteVariant.Entry<UnitDouble> discretePt = changedVals.get(i);
            
            double startTime = discretePt.t.getValue(SI.SECOND);
            
            inferno.data2.SpeedModifier valToSet = toSpeedModifier(modifier, discretePt.val);
            
            // Skip an initial identity modifier, which matches the default.
            if (i == 0 && valToSet.equals(inferno.data2.SpeedModifier.IDENTITY))
                continue;
            
            kb.addEvent(startTime, new EngineOp$SetSpeedModifier(node, valToSet));
        }
    }
    
    /**
     * The value is read in the unit expected by the modifier's type.
     */
    private static inferno.data2.SpeedModifier toSpeedModifier(SpeedModifier mod, UnitDouble val) {
        return new inferno.data2.SpeedModifier(mod.type.itype, 
                val.getValue(SIUS.unit(mod.type.valueUnitType)));
    }

    /**
     * Construct navigation meshes from the collected geometry, using half the widest
     * enabled occupant or occupant source width.
     */
    public static InfernoGeomBuilder[] constructMeshes(ITaskProgress activity, MerlinData data, List<InfernoGeom> igeoms, List<SimError> errors) {

        // Find the widest enabled occupant or occupant source
        UnitDouble maxOccWidth = new UnitDouble(0, SI.METER);
        // The clearance passed to the builder is half the widest enabled agent or source width; a
        // widest width of 0.6 m gives 0.3 m, and with none it is 0.
        Collection<EgressAgent> occObjs = MerlinUtil.getEnabledMembers(data, data.agents, EgressAgent.class, true);
        for (EgressAgent occObj : occObjs) {
            activity.check();
            UnitDouble occWidth = getOccWidth(occObj);
            
            if (occWidth.compareTo(maxOccWidth) > 0)
                maxOccWidth = occWidth;
        }
        // Occupant sources are measured by getMaxWidth.
        for (OccSourceObj oso : MerlinUtil.getEnabledMembers(data, data.occSources, OccSourceObj.class, true)) {
            activity.check();
            UnitDouble occSrcWidth = oso.getMaxWidth();
            if (occSrcWidth.compareTo(maxOccWidth) > 0)
                maxOccWidth = occSrcWidth;
        }
        
        // The builder appends issues into the errors collection as they are discovered.
        return InfernoGeomBuilder.constructMeshes(activity, igeoms, errors, 0.5 * maxOccWidth.getValue(SI.METER), data.simParams.getMeshBuilderParams());
    }

    /** The knowledge base made from a model, and the model objects it was made from. */
    public static class KBInfo {
        /**
         * The knowledge base filled by mkInfernoKB.
         */
        public final KB kb;
        /** The sim node of each component. */
        public final Map<IEgressComp, ANode> nodeMap;
        /** The geometry the mesh was built from, all of it and per component. */
        public final InfernoGeomInfo igeoms;
        /**
         * The queue and attractor objects of the model, returned alongside the KB.
         */
        public final Collection<QueueObject> queueList;
        public final Collection<Attractor> attractorList;

        public KBInfo(KB kb, Map<IEgressComp, ANode> nodeMap, InfernoGeomInfo info,
                Collection<QueueObject> queueObjs, Collection<Attractor> attractorObjs) {
            this.kb = kb;
            this.nodeMap = nodeMap;
            this.igeoms = info;
            this.queueList = queueObjs;
            this.attractorList = attractorObjs;
        }
    }

    /** The simulator geometry of the components: all of it, and each component's own. */
    public static class InfernoGeomInfo {
        /**
         * Every geometry piece in collection order.
         */
        public final List<InfernoGeom> igeoms = new ArrayList<>();
        /** Components in the order they were collected; only those with geometry. */
        public final Map<IEgressComp, List<InfernoGeom>> finalComps = new LinkedIdentityHashMap<>();
    }

    /**
     * Name-to-tag registry while a knowledge base is built. The predefined tags of the kb are
     * known from the start; any other name gets a new clearable tag, which reaches the kb through
     * commitToKb.
     */
    static class TagGenerator {
        /**
         * Tags by name in creation order, preloaded with the KB's predefined tags.
         */
        private final Map<String, inferno.data2.Tag> d_tags = new LinkedHashMap<>();
        private final KB d_kb;
        /**
         * Tags already handed to the KB, by identity, so each one is added once.
         */
        private final java.util.Set<inferno.data2.Tag> d_committed = new thunderheadeng.util.IdentityHashSet<>();

        TagGenerator(KB kb) {
            d_kb = kb;
            // Preloading makes getTag by name return the KB's own predefined tag for a predefined
            // name.
            for (PredefTag p : PredefTag.values())
                d_tags.put(p.name, kb.getPredefTag(p));
        }

        /**
         * A new name becomes a clearable tag whose name and description are both the name; later
         * calls return the same instance.
         */
        inferno.data2.Tag getTag(String name) {
            return d_tags.computeIfAbsent(name,
                n -> new inferno.data2.Tag(n, n, java.util.EnumSet.of(inferno.data2.Tag$Options.CLEARABLE)));
        }

        inferno.data2.Tag getTag(Tag tag) {
            return getTag(tag.getName());
        }

        /**
         * Predefined tags come straight from the KB and are not stored in the map.
         */
        inferno.data2.Tag getTag(PredefTag tag) {
            return d_kb.getPredefTag(tag);
        }

        /** The model's predefined tags keep their description. */
        inferno.data2.Tag getTag(PredefTags tag) {
            // Stored by name like other tags, so a later getTag with the same name returns this
            // tag.
            return d_tags.computeIfAbsent(tag.name,
                n -> new inferno.data2.Tag(n, tag.desc, java.util.EnumSet.of(inferno.data2.Tag$Options.CLEARABLE)));
        }

        /** Adds the tags made since the last commit to kb; the kb's own predefined tags are not added again. */
        void commitToKb(KB kb) {
            // Collected first and added in one call, so committed tags keep their creation order.
            List<inferno.data2.Tag> add = new ArrayList<>();
            for (inferno.data2.Tag t : d_tags.values())
                if (!t.isPredefined() && !d_committed.contains(t))
                    add.add(t);
            // Tags go to the KB passed in; the generator reads its own KB only for predefined
            // tags.
            kb.addTags(add);
            d_committed.addAll(add);
        }
    }

    /** The sim objects made for the model objects, which the goals of the behaviors refer to. */
    static class GoalObjMaps {
        final Map<IEgressComp, ANode> nodeMap;
        final Map<Elevator, inferno.elevator.Elevator> elevatorMap;
        final Map<Floor, Integer> floorIDMap;
        final Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap;
        final Map<QueueObject, QBaseQueue> qMap;
        final Map<OccTarget, inferno.data2.OccTarget> occTargets;
        final Map<Attractor, AttractorSim> attractors;
        final Map<VehicleShape, VehicleBody> vehicles;
        final Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> compRestrictions;
        /**
         * The attractor-restriction predicates from addAttrRestrictions, keyed by filter.
         */
        final Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscp;
        final Map<Behavior, BehaviorSim> behaviorMap;
        final Map<OccProfile, OccProfileSim> profilesMap;
        /** Meta queues made for goals over several queues, shared by goals over the same queues. */
        final Map<MetaQueueHasher, QMetaQueue> metaQMap = new LinkedHashMap<>();

        GoalObjMaps(Map<IEgressComp, ANode> nodeMap, Map<Elevator, inferno.elevator.Elevator> elevatorMap,
                Map<Floor, Integer> floorIDMap, Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap,
                Map<QueueObject, QBaseQueue> qMap, Map<OccTarget, inferno.data2.OccTarget> occTargets,
                Map<Attractor, AttractorSim> attractors, Map<VehicleShape, VehicleBody> vehicles,
                Map<OccProfile$CompRestrictions, OccProfileSim$CompRestrictions> compRestrictions,
                Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscp,
                Map<Behavior, BehaviorSim> behaviorMap, Map<OccProfile, OccProfileSim> profilesMap) {
            this.nodeMap = nodeMap;
            this.elevatorMap = elevatorMap;
            this.floorIDMap = floorIDMap;
            this.aeTeamMap = aeTeamMap;
            this.qMap = qMap;
            this.occTargets = occTargets;
            this.attractors = attractors;
            this.vehicles = vehicles;
            this.compRestrictions = compRestrictions;
            this.attrSuscp = attrSuscp;
            this.behaviorMap = behaviorMap;
            this.profilesMap = profilesMap;
        }
    }

    /** Key of a meta queue: the set of its base queues, compared by identity of the queues. */
    static final class MetaQueueHasher {
        /**
         * The base queues of one meta queue; only their identity matters.
         */
        final java.util.Set<QBaseQueue> queues;

        MetaQueueHasher(java.util.Set<QBaseQueue> queues) {
            this.queues = queues;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof MetaQueueHasher))
                return false;
            java.util.Set<QBaseQueue> other = ((MetaQueueHasher) o).queues;
            // Equal sizes plus every other queue found by identity; a set {A, B} equals {B, A}
            // regardless of order.
            return other.size() == queues.size() && other.stream().allMatch(q -> queues.stream().anyMatch(q2 -> q2 == q));
        }

        @Override
        public int hashCode() {
            // Summing identity hashes gives the same result in any order, which keeps the hash
            // consistent with equals.
            int h = 0;
            for (QBaseQueue q : queues)
                h += System.identityHashCode(q);
            return h;
        }
    }

    /** Collects the goals of one behavior at a time. */
    static class GoalBuilder {
        /**
         * The list currently being filled; newList and finishList replace it.
         */
        private List<IGoal> d_goals = new ArrayList<>();

        /** Starts the goal list of a new behavior. */
        void newList() {
            d_goals = new ArrayList<>();
        }

        void add(IGoal goal) {
            d_goals.add(goal);
        }

        /** The goals added since newList. */
        List<IGoal> finishList() {
            // Ownership of the list passes to the caller, and later adds go to a new list.
            List<IGoal> r = d_goals;
            d_goals = new ArrayList<>();
            return r;
        }
    }

    /** Assisted-evacuation state while the goals of one behavior are made. */
    static class AssistInfo {
        /** Teams the occupant is attached to: null while unknown, empty when none. */
        Collection<inferno.data2.ai.AssistedEvacTeam> currAssistTeams = null;
    }

    /** Reads an occupant's own (sampled) profile values. */
    static class PropGetter {
        /**
         * The agent whose sampled values are read.
         */
        private final EgressAgent d_agent;

        PropGetter(EgressAgent agent) {
            d_agent = agent;
        }

        /** The occupant's value of a distributed property, in unit. */
        <ProfT> double getCurved(merlin.data.egress.agents.IProfileProp<UnitDouble, ProfT> prop, Unit<?> unit) {
            return d_agent.toOccValue(prop).getValue(unit);
        }
    }

    /**
     * Path lengths over the navigation mesh of a model, for grouping occupants. initKBForAStar
     * builds a knowledge base with the model's mesh only, trimmed for the given occupant radii.
     */
    public static class InfernoGetter {
        /**
         * Set by initKBForAStar and read under this object's lock in getPathLength.
         */
        private KB d_kb;

        /** Builds the mesh of data and trims it for the given occupant radii (in metres). */
        public void initKBForAStar(MerlinData data, List<Double> radii) {
            // The parameters are made for the temporary directory under the name "grouping",
            // without visuals.
            Param param = mkInfernoParam(MerlinApp.getApp(), data, new File(System.getProperty("java.io.tmpdir")),
                    "grouping", false);
            KB kb = new KB(param);
            List<SimError> errors = new ArrayList<>();
            // Only the mesh stage runs; the errors and the maps it fills are discarded.
            buildMesh(EmptyTaskProgress.INSTANCE, data, kb, new TagGenerator(kb), errors,
                    new LinkedIdentityHashMap<>(), new HashMap<>(), new HashMap<>());
            // Trimming runs only when radii are given; the lazy build in getPathLength passes
            // none.
            if (!radii.isEmpty())
                kb.trimMeshes(param.max_trim_error, new ArrayList<>(radii));
            d_kb = kb;
        }

        /**
         * Length of the shortest path from p1 to p2 keeping minClearance from walls, or empty when
         * no path is found within maxDist or a point is off the mesh. The mesh of md is built on
         * first use when initKBForAStar was not called.
         */
        public Optional<Double> getPathLength(Point3d p1, Point3d p2, double minClearance, double maxDist, MerlinData md) {
            KB kb;
            // The lock covers only the lazy build and the read of d_kb; the path search runs
            // outside it.
            synchronized (this) {
                if (d_kb == null && md != null)
                    initKBForAStar(md, Collections.emptyList());
                kb = d_kb;
            }
            if (kb == null || kb.getMesh() == null)
                return Optional.empty();
            // Points are located as in findMeshLoc, without any warning.
            TriPoint t1 = locate(kb, p1);
            TriPoint t2 = locate(kb, p2);
            if (t1 == null || t2 == null)
                return Optional.empty();
            // The search starts on p1's triangle and aims at p2, keeping minClearance, limited by
            // maxDist, with a filter that accepts everything.
            PathGen.IPathResult res = PathGen.getPath(kb.getMesh(), t1.tri, null, null, t1.p, new PathGen.PointGoal(t2),
                    minClearance, maxDist, ch -> true, null);
            return res.isSuccessful() ? Optional.of(res.getLength()) : Optional.empty();
        }

        /** The mesh point at p: on the triangle holding it, else projected onto the mesh. */
        private static TriPoint locate(KB kb, Point3d p) {
            Tri tri = kb.getMesh().getTri(p);
            if (tri != null)
                return new TriPoint(tri, p);
            // Raised by 0.125 in z before projecting, as in findMeshLoc.
            Point3d raised = new Point3d(p);
            raised.z += 0.125;
            return kb.getMesh().projectToMesh(raised);
        }

        /** Measures the distances of the points to the clusters, several points at a time. */
        void updateClusteringDistancesParallel(List<SizeConstrainedKMeans.DataPoint> dataPoints) {
            // Each point updates its distances on a parallel stream, so one point's update must
            // not depend on another's.
            dataPoints.parallelStream().forEach(SizeConstrainedKMeans.DataPoint::updateDistances);
        }

        /**
         * Applies verify to each cluster and collects those it rejects. The checks run in cluster
         * order: each one records unclustered occupants in insertion order, and its path searches
         * share the locked distance cache, so they would not run side by side anyway.
         */
        void verifyClusters(List<SizeConstrainedKMeans.Cluster> clusters,
                Function<SizeConstrainedKMeans.Cluster, Boolean> verify, Set<SizeConstrainedKMeans.Cluster> removed) {
            for (SizeConstrainedKMeans.Cluster c : clusters)
                if (!verify.apply(c))
                    removed.add(c);
        }
    }
}
