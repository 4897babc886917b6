/*
 * Holds one whole model. That means a fixed set of root composites such as scenarios, floors,
 * occupants, profiles, geometry and materials, plus its name generators, selection, simulation
 * parameters and unit system. It is the domain that setDomain binds every child to. Changes go
 * through MerlinEvents, which delivers each batched notice on the UI thread: it rebuilds the
 * topology under the write lock, drops removed objects from the selection and updates the modified
 * flag before observers run. Writes belong on the event dispatch thread under lockWrite, and other
 * threads read under lockRead. reset and loadFrom replace contents in place, and
 * findValidOccLocation casts rays into the geometry locator to place occupants.
 */
package merlin.data;

import inferno.sim.OccProfileSim;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.BackupHandler;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.Undo;
import merlin.actions.floorextract.GenerateModelFromBIMProps;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.CameraList;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.VehicleShape$ShapeType;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scripting.ScriptGroup;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.tag.TagsUtil;
import merlin.events.EventUtil;
import merlin.events.NonModifyingEvent;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.BitOptions;
import merlin.util.MerlinDepSnapshot;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** I hold user-editable data + a ref to SimParams. */
public class MerlinData extends Mediator implements Serializable, IMerlinObj {
  public static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(MerlinData.class.getSimpleName());

  public static final Object SCENARIO_MARKER = "SCENARIO_OVERRIDABLE";
  /**
   * Event keys passed to getEvents().changed(this, key); observers test for them with
   * hasChangedObjs, as BackupEvtListener does for MODEL_RESET, MODEL_LOADED, MODEL_SAVED and
   * PREFS_CHANGED.
   */
  public static final Object MODEL_RESET = "MODEL_RESET";
  public static final Object MODEL_LOADED = "MODEL_LOADED";
  public static final Object MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED";
  public static final Object MODEL_SAVED = "MODEL_SAVED";
  // Fired when the modified flag is set explicitly
  public static final Object MODIFIED_CHANGED = "MODIFIED_CHANGED";
  // Non-modifying event
  public static final Object SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED");
  public static final Object SUPPORTED_PROPS_CHANGED = "SUPPORTED_PROPS_CHANGED";
  public static final Object MESH_CHANGED = "MESH_CHANGED";
  // Visibility is a display property for objects that have a visible state
  public static final DisplayProp<Boolean> VISIBILITY = DisplayProps
      .build("VISIBILITY", Boolean.class, true, Intl.intl("Visible"), "").attrMarkScenarioSupported()
      .attrFormatValue(b -> b ? Intl.intl("Visible") : Intl.intl("Hidden")).attrToProp();
  public static final Object CHILD_REMOVED = "CHILD_REMOVED";
  public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
  public static final Object CHILD_ADDED = "CHILD_ADDED";
  public static final Object PARENT_CHANGED = "PARENT_CHANGED";
  /**
   * Fired by setUnitSystem and wrapped as a NonModifyingEvent, like SELECTION_CHANGED.
   */
  public static final Object UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED");
  public static final Object SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED";
  // When Pathfinder preferences have been changed
  public static final Object PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");

  // Color property, null by default
  public static final DisplayProp<Color> COLOR = DisplayProps
      .build("MerlinData.COLOR", Color.class, null, Intl.intl("Color"), "").attrMarkScenarioSupported()
      .attrToProp();
  /**
   * Defaults to fully opaque 1.0 and is shown as a percentage, so a value of 0.456 rounds to 46
   * before the percent unit is attached.
   */
  public static final DisplayProp<IOpacity> OPACITY = DisplayProps
      .build("MerlinData.OPACITY", IOpacity.class, new Opacity(1.0f), Intl.intl("Opacity"), "")
      .attrMarkScenarioSupported()
      .attrFormatValue(o -> new UnitDouble(Math.round(o.getValue() * 100.0), NonSI.PERCENT).toString()).attrToProp();

  // Seed
  public static final IPropertySet.Prop<Long> SEED = new IPropertySet.Prop<>("MerlinData.SEED", 0L);
  // Tags
  public static final ProfileProps.UnaryProp<Set<Tag>> TAGS = ProfileProps
      .buildUnaryProp(ProfileProps.Group.NONE, "MerlinData.TAGS", theUtil.makeGeneric(Set.class, (Set<Tag>) null),
          theUtil.emptySet(Tag.class), Intl.intl("Tags"),
          Intl.intl(
              "Defines labels that can be applied to the object to quickly find it later and group with like items."))
      .attrSimKey(OccProfileSim.PROP_TAGS.key).attrDependency(TagsUtil::getTagCallback)
      .attrFormatValue(ts -> StringTagsUtil.format(TagsUtil.tagsAsStrings(ts))).attrMarkScenarioSupported()
      .attrToProp();

  // Material
  public static final DisplayProp<IMaterial[]> MATERIAL = DisplayProps
      .<IMaterial[]>build("MATERIAL", IMaterial[].class, new IMaterial[] {}, Intl.intl("Material"), "")
      .attrMarkScenarioSupported()
      .attrFormatValue(materials -> materials != null && materials.length >= 1 && materials[0] instanceof INamed
          ? ((INamed) materials[0]).getName()
          : Intl.intl("<default>"))
      .attrToProp();

  public static final Object TOPOLOGY = "TOPOLOGY";
  public static final Object CONNECTION = "CONNECTION";
  
  // Enabled
  public static final DisplayProp<Boolean> ENABLED = DisplayProps
      .build("ENABLED", true, Intl.intl("Enabled"), "")
      .attrFormatValue(b -> b ? Intl.intl("Enabled") : Intl.intl("Disabled"))
      .attrMarkScenarioSupported().attrToProp();

  /** reference to all Materials data */
  public MaterialDB materials;
  /** reference to all Animations data */
  public AnimationDB animations;

  /** Current filename for save (full path) - null means unsaved. */
  public transient String filename = null;
  /** Set by any modifying event. */
  public transient boolean modified = false;
  /**
   * Not registered with addObserver; MerlinEvents.fireNotice calls it directly ahead of the other
   * observers, so modified is current by the time they run.
   */
  final transient IEventObserver d_modifiedListener = new ModifiedListener();

  /** Root of tree of scenarios. */
  public ScenarioRoot scenarios = new ScenarioRoot();
  /** Root of all imported scene geometry. */
  public GeomComposite<ICompElement> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
  /** Root of tree of floors. */
  public FloorComposite floors = new FloorComposite();
  /** root of occupant profiles */
  public OccProfileComp profiles = new OccProfileComp();
  /** root of vehicle dimension specifications. */
  public VehicleShapeComp vehicleShapes = new VehicleShapeComp();
  /** root of assisted evac assignments. */
  public AssistedEvacTeamComp assistedEvacTeams = new AssistedEvacTeamComp();
  /** root of occupants and occupant groups. */
  public EgressAgentComp agents = new EgressAgentComp(Intl.intl("Occupants"));
  /** root of occupant behaviors. */
  public BehaviorRoot behaviors = new BehaviorRoot();
  /** root of queue objects. */
  public QueueObjectComp queues = new QueueObjectComp();
  /** root of elevators. */
  public ElevatorRoot elevators = new ElevatorRoot();
  /** Several saved camera states */
  public CameraList cameras = new CameraList(Intl.intl("Views"));
  /** JSON group. */
  public JsonGroup json = new JsonGroup("");
  /** Root of custom scripts. */
  public ScriptGroup customScripts = new ScriptGroup("");
  /** Measurement regions */ 
  public MeasurementRegions regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
  /** root of occ sources */
  public OccSourceObj.OccSourceComp occSources = new OccSourceObj.OccSourceComp();
  /** root of occ groups */
  public OccGroupObj.OccGroupComp occGroups = new OccGroupObj.OccGroupComp();
  /** root of occ group types */
  public OccGroupTypeObj.OccGroupTypeComp occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
  /** Root of attractors. */
  public AttractorComp attractors = new AttractorComp();
  /** Root of attractor templates. */
  public AttractorTemplateComp attractorTemplates = new AttractorTemplateComp();
  /** Root of attractors and attractor templates */
  public AttractorRootComp attractorsRoot = new AttractorRootComp(attractors, attractorTemplates);
  /** root of occ locations */
  @Deprecated
  public OccTargetComp occLocations = new OccTargetComp();
  /** root of occ targets */
  public OccTargetComp occTargets = new OccTargetComp();
  /** root of obstacles */
  public EgressBlockageComp blockages = new EgressBlockageComp();
  /** root of tags */
  public TagsComp tags = new TagsComp(Intl.intl("Tags"));

  /** Occupant area manager */
  public OccAreaMgr occAreas = new OccAreaMgr();

  /** Properties stored for actions. */
  public ActionProps actionProperties;
  // Deprecated in favor of actionProperties
  @Deprecated
  public GenerateModelFromBIMProps actionProps;

  /** generates names used by scenarios */
  public INameGenerator scenarioNameGen;
  /** generates names used by room components */
  public INameGenerator roomNameGen;
  /** generates names used by door components */
  public INameGenerator doorNameGen;
  /** generates names used by stair components */
  public INameGenerator stairNameGen;
  /** generates names used by ramp components */
  public INameGenerator rampNameGen;
  /** generate names used by blockage components */
  public INameGenerator blockageNameGen;
  /** generates names used by occupants */
  public IOccNameGen occNameGen;
  /** generates names used by profiles */
  public SequentialNameGen profNameGen;
  /** generates names used by vehicle shapes */
  public INameGenerator vehicleShapeNameGen;
  /** generates names used by assisted evac teams */
  public INameGenerator assistedEvacTeamNameGen;
  /** generates names used by cameras */
  public INameGenerator cameraNameGen;
  /** generates name used by custom scripts. */
  public INameGenerator customScriptNameGen;
  /** generates name used by queue objects. */
  public INameGenerator queueObjectNameGen;
  /** generates name used by queue paths. */
  public INameGenerator queuePathNameGen;
  /** generates name used by queue services. */
  public INameGenerator queueServiceNameGen;
  /**generates names used by camera tours. */
  public INameGenerator cameraTourNameGen;
  /** generates names used by density regions */
  public INameGenerator densityNameGen;
  /** generates names used by attractors */
  public INameGenerator attractorsNameGen;
  /** generates names used by behaviors */
  public INameGenerator behaviorNameGen;
  /** generates names used by target locations */
  public INameGenerator occTargetsNameGen;
    /** generates names used by blockages */
  public INameGenerator blkgNameGen;
  /** generates names used by animations */
  public INameGenerator animNameGen;
  /** generates names used by tags */
  public INameGenerator tagNameGen;
  
  /** generates names used by occ sources */
  public INameGenerator occSourceNameGen;
  /** generates names used by occ groups */
  public INameGenerator occGroupNameGen;
  /** generates names used by occ group types */
  public INameGenerator occGroupTypeNameGen;
  
  /** holds the current selected items. */
  public MerlinSelectionModel selection = new MerlinSelectionModel();
  public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
  /** holds all proxy objects. */
  public Proxies proxies = new Proxies();
  /** simulation parameters. */
  public SimParams simParams = new SimParams();

  /** Floor sort options */
  public final FloorSort floorSortOptions;
  /** miscellaneous rendering properties. */
  public final ViewProps viewProps;

  /**
   * Read by getDefaultOccupancySpec, which hands this same ConstOccCount(0) instance to every spec
   * it builds.
   */
  public final int defaultOccSpacing = 1;
  public final IOccCount defaultOccCount = new ConstOccCount(0);

  /**
   * Transient helpers built in the constructor and bound to this model; geomLocation's locator
   * answers the ray searches in findRayIsects and agentOverlapDetector the overlap tests in
   * getValidOccLoc.
   */
  public final transient GeomLocation geomLocation;
  public final transient AgentOverlapDetector agentOverlapDetector;
  public final transient EgressTopology topology;
  
  public final transient DisplayFilter displayFilter;

  /**
   * updateBackup pushes the preferences and filename into this backup, and ModifiedListener pushes
   * the modified state.
   */
  public final transient ModelBackup backup = new ModelBackup("Pathfinder", "pth", new BackupHandler());
  /**
   * Created only when the constructor's initialize flag is set.
   */
  private transient BackupEvtListener d_backupListener;
  /**
   * Rebuilt from d_unitSystemInt in readObject; setUnitSystem keeps the two in step.
   */
  private transient UnitSystem d_unitSystem;
  // Serialized form of the unit system: 0 for SI, 1 otherwise
  private int d_unitSystemInt = 0;

  /**
   * Shields reads made on worker threads from writes, which lockWrite confines to the event
   * dispatch thread; MerlinEvents also takes the write side while it updates topology and
   * selection.
   */
  final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();

  /**
   * Construct a MerlinData that updates the topology.
   */
  public MerlinData(boolean initialize) {
    // Passes updateTopology as true, which EgressTopology receives.
    this(initialize, true);
  }

  /**
   * Construct a MerlinData; when initialize is set, the model backup follows the
   * model and preference events.
   */
  public MerlinData(boolean initialize, boolean updateTopology) {
    // Installed first, because setDomain and the backup listener further down both need
    // getEvents().
    setEvents(new MerlinEvents());

    // Fills only the generators that are still null, which on a new object is all of them.
    initNameGenerators();

    floorSortOptions = new FloorSort();
    floorSortOptions.setDomain(this);
    viewProps = new ViewProps();
    viewProps.setDomain(this);

    actionProperties = new ActionProps();
    simParams.setDomain(this);

    geomLocation = new GeomLocation(this);
    agentOverlapDetector = new AgentOverlapDetector(this);
    topology = new EgressTopology(this, updateTopology);
    
    displayFilter = new DisplayFilter(this);

    // Application.getApp() may be null, and then the material and animation databases are given a
    // null directory.
    File libDir = null;

    if (Application.getApp() != null) {
      libDir = new File(Application.getApp().getInstallDir(), "lib");
    }

    materials = new MaterialDB(libDir, Intl.intl("Materials"));

    File appDataDir = null;

    if (Application.getApp() != null) {
      appDataDir = new File(Application.getApp().getAppDataDir());
    }

    animations = new AnimationDB(appDataDir, Intl.intl("Animations"));

    // Binds the children to this model only after every root and helper above exists.
    setDomain();

    // Only an initialized model makes its backup follow events: the listener reapplies preferences
    // on reset, load, save or a preference change, and updateBackup applies them once now.
    if (initialize) {
      d_backupListener = new BackupEvtListener();

      getEvents().addObserver(d_backupListener);
      updateBackup();
    }
  }

  @Override
  public Object clone() {
    assert false;
    return null;
  }

  @Override
  public long getResultsId() {
    return 0;
  }

  /**
   * getReadHoldCount counts only the current thread's holds, so on the event dispatch thread this
   * is false even inside a lockRead block, because no lock is taken there.
   */
  public boolean isReadLockedByCurrentThread() {
    return d_lock.getReadHoldCount() > 0;
  }

  /**
   * Use with try-with-resources; off the dispatch thread it blocks while a write is held. On the
   * dispatch thread no lock is needed, since lockWrite admits writes only there and so none can
   * run at the same time as such a read.
   */
  public ReadLock lockRead() {
    // Reads on the event dispatch thread don't take the lock
    return new ReadLock(!EventQueue.isDispatchThread());
  }

  /**
   * Use with try-with-resources on the event dispatch thread; the assert only acts when assertions
   * are enabled, otherwise the log and the no-op lock below apply.
   */
  public WriteLock lockWrite() {
    assert EventQueue.isDispatchThread() : "Writes must be performed on the event dispatch thread";

    if (!EventQueue.isDispatchThread()) {
      LOGGER.log(Level.SEVERE,
          "Attempting to acquire a write lock on a non-event dispatch thread, which could lead to deadlock. Restructure code to avoid this condition. Returning an invalid lock.");

      // Return a lock that does nothing
      return new WriteLock(false);
    }

    // isDispatchThread is true at this point, so the lock returned here is always a real one.
    return new WriteLock(EventQueue.isDispatchThread());
  }

  /**
   * Keeps its read lock until close; a second close does nothing because d_valid is cleared on the
   * first.
   */
  public class ReadLock implements AutoCloseable {
    private boolean d_valid;

    ReadLock(boolean lock) {
      d_valid = lock;

      // A read lock is shared with other threads, but blocks if a write lock is
      // acquired
      if (d_valid) {
        d_lock.readLock().lock();
      }
    }

    @Override
    public void close() {
      if (d_valid) {
        d_valid = false;
        d_lock.readLock().unlock();
      }
    }
  }

  /**
   * Pauses event delivery before locking and resumes only after unlocking, so changes made under
   * the lock reach observers as one batch once the lock is free again.
   */
  public class WriteLock implements AutoCloseable {
    private boolean d_valid;

    WriteLock(boolean lock) {
      d_valid = lock;

      if (d_valid) {
        pauseUpdates();

        // A write lock is exclusive
        d_lock.writeLock().lock();
      }
    }

    @Override
    public void close() {
      if (d_valid) {
        d_valid = false;
        d_lock.writeLock().unlock();

        resumeUpdates();
      }
    }
  }

  /**
   * Traverse the tree of floors to get a list of all egress connectors in the
   * model that are exits.
   */
  public List<IEgressConnector> getAllExits() {
    // Collects every connector of every deep egress component first and then keeps those with
    // isExit; an empty floor tree gives an empty list.
    List<IEgressConnector> all = new ArrayList<>();
    for (final IEgressComp egr : floors.getDeepMembers(IEgressComp.class)) {
      egr.getConnectors(all);
    }
    List<IEgressConnector> exits = new ArrayList<>();
    for (IEgressConnector conn : all) {
      if (conn.isExit()) {
        exits.add(conn);
      }
    }
    return exits;
  }

  /** Call a method, either on the current thread if it is the UI thread, or on 
   * the UI thread synchronously. 
   */
  public <T> T ui(Callable<T> task) throws CancellationException {
    // Both paths share one policy: a CancellationException reaches the caller, while any other
    // failure goes to MerlinApp.crash and null is returned.
    try {
      if (EventQueue.isDispatchThread()) {
        return task.call();
      } else {
        // Evaluate the callable on the UI thread synchronously
        final Object[] result = new Object[1];
        // invokeAndWait blocks until the task has run, and the one-element array carries the value
        // out of the lambda; call() lets only CancellationException escape, which invokeAndWait
        // wraps in InvocationTargetException and the catch below unwraps.
        EventQueue.invokeAndWait(() -> result[0] = call(task));
        return (T) result[0];
      }
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof CancellationException) {
        throw (CancellationException) e.getCause();
      } else {
        MerlinApp.crash(e);
        return null;
      }
    } catch (CancellationException e) {
      throw e;
    } catch (Throwable t) {
      MerlinApp.crash(t);
      return null;
    }
  }
  
  /** Call a method, either on the current thread if it is the UI thread, or on 
   * the UI thread synchronously. 
   */
  public void ui(Runnable task) throws CancellationException {
    // Same policy as the Callable form, without a result: CancellationException is passed on and
    // other failures go to MerlinApp.crash.
    try {
      if (EventQueue.isDispatchThread()) {
        task.run();
      } else {
        EventQueue.invokeAndWait(task);
      }
    } catch (CancellationException e) {
      throw e;
    } catch (Throwable t) {
      MerlinApp.crash(t);
    }
  }
  
  /**
   * Runs on the UI thread inside invokeAndWait; it reports other failures to MerlinApp.crash
   * itself and rethrows cancellation so that ui can unwrap it.
   */
  private <T> T call(Callable<T> task) throws CancellationException {
    try {
      return task.call();
    } catch (CancellationException e) {
      throw e;
    } catch (Throwable t) {
      MerlinApp.crash(t);
      return null;
    }
  }

  /**
   * getChildren covers the roots, and selection, json, customScripts, floorSortOptions and
   * viewProps are bound one by one because it does not list them; the pause makes the resulting
   * changes go out as one notice.
   */
  public void setDomain() {
    pauseUpdates();

    for (final IMerlinObj child : getChildren()) {
      child.setDomain(this, this);
    }
    selection.setDomain(this);

    json.setDomain(this);
    customScripts.setDomain(this);

    floorSortOptions.setDomain(this);
    viewProps.setDomain(this);

    resumeUpdates();
  }

  /**
   * Only null generators are created, so generators restored from a saved model keep their state;
   * the casts below assume the blockage and attractor generators are SequentialNameGen.
   */
  public void initNameGenerators() {
    if (scenarioNameGen == null) {
      scenarioNameGen = new SequentialNameGen(Intl.intl("Scenario"), 2);
    }
    if (roomNameGen == null) {
      roomNameGen = new SequentialNameGen(Intl.intl("Room"), 2);
    }
    if (doorNameGen == null) {
      doorNameGen = new SequentialNameGen(Intl.intl("Door"), 2);
    }
    if (stairNameGen == null) {
      stairNameGen = new SequentialNameGen(Intl.intl("Stair"), 2);
    }
    if (rampNameGen == null) {
      rampNameGen = new SequentialNameGen(Intl.intl("Ramp"), 2);
    }
    if (blockageNameGen == null) {
      blockageNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
    } else if (((SequentialNameGen) blockageNameGen).getBaseName().equals(Intl.intl("Blockage"))) {
      // Replace the older Blockage name prefix
      ((SequentialNameGen) blockageNameGen).setBaseName(Intl.intl("Obstacle"));
    }
    if (occNameGen == null) {
      occNameGen = new SeqOccNameGen("", 5);
    }
    if (profNameGen == null) {
      profNameGen = new SequentialNameGen(Intl.intl("Profile"), 2);
    }
    if (vehicleShapeNameGen == null) {
      vehicleShapeNameGen = new SequentialNameGen(Intl.intl("VehicleShape"), 2);
    }
    if (assistedEvacTeamNameGen == null) {
      assistedEvacTeamNameGen = new SequentialNameGen(Intl.intl("AETeam"), 2);
    }
    if (cameraNameGen == null) {
      cameraNameGen = new SequentialNameGen(Intl.intl("View"), 2);
    }
    if (cameraTourNameGen == null) {
      cameraTourNameGen = new SequentialNameGen(Intl.intl("Tour"), 2);
    }
    if (densityNameGen == null) {
      densityNameGen = new SequentialNameGen(Intl.intl("Region"), 2);
    }
    if (occSourceNameGen == null) {
      occSourceNameGen = new SequentialNameGen(Intl.intl("OccSource"), 2);
    }
    if (occGroupNameGen == null) {
      occGroupNameGen = new SequentialNameGen(Intl.intl("MovementGroup"), 2);
    }
    if (occGroupTypeNameGen == null) {
      occGroupTypeNameGen = new SequentialNameGen(Intl.intl("MovementGroupTemplate"), 2);
    }
    if (customScriptNameGen == null) {
      customScriptNameGen = new SequentialNameGen("Script", 2);
    }
    if (queueObjectNameGen == null) {
      queueObjectNameGen = new SequentialNameGen(Intl.intl("Queue"), 2);
    }
    if (queuePathNameGen == null) {
      queuePathNameGen = new SequentialNameGen(Intl.intl("Path"), 2);
    }
    if (queueServiceNameGen == null) {
      queueServiceNameGen = new SequentialNameGen(Intl.intl("Service"), 2);
    }
    // Replaces the Attractor base name with Trigger, the same way the blockage name is replaced
    // above.
    if (attractorsNameGen == null) {
      attractorsNameGen = new SequentialNameGen(Intl.intl("Trigger"), 2);
    } else if (((SequentialNameGen) attractorsNameGen).getBaseName().equals(Intl.intl("Attractor"))) {
      ((SequentialNameGen) attractorsNameGen).setBaseName(Intl.intl("Trigger"));
    }
    if (behaviorNameGen == null) {
      behaviorNameGen = new SequentialNameGen(Intl.intl("Behavior"), 2);
    }
    if (occTargetsNameGen == null) {
      occTargetsNameGen = new SequentialNameGen(Intl.intl("OccTarget"), 5);
    }
    if (blkgNameGen == null) {
      blkgNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
    }
    if (animNameGen == null) {
      animNameGen = new SequentialNameGen(Intl.intl("Animation"), 2);
    }
    if (tagNameGen == null) {
      tagNameGen = new SequentialNameGen(Intl.intl("Tag"), 2);
    }
    
  }

  /**
   * Resets the roots, parameters and listed name generators under one pause, so observers get one
   * notice carrying MODIFIED_CHANGED and MODEL_RESET; generators missing from this list keep their
   * state.
   */
  public void reset() {
    pauseUpdates();

    scenarios.reset();
    scenarioNameGen.reset();
    floors.reset();

    profiles.reset();
    vehicleShapes.reset();
    assistedEvacTeams.reset();
    agents.reset();
    behaviors.reset();
    queues.reset();
    elevators.reset();
    sceneGeom.reset();
    selection.reset();

    occNameGen.reset();
    densityNameGen.reset();
    vehicleShapeNameGen.reset();
    queueObjectNameGen.reset();
    queueServiceNameGen.reset();
    queuePathNameGen.reset();

    assistedEvacTeamNameGen.reset();
    occSourceNameGen.reset();
    occGroupNameGen.reset();
    occGroupTypeNameGen.reset();
    roomNameGen.reset();
    doorNameGen.reset();
    stairNameGen.reset();
    rampNameGen.reset();
    blockageNameGen.reset();
    // Also reset parameters
    simParams.reset();
    displayFilter.reset();
    floorSortOptions.reset();
    viewProps.reset();
    actionProperties.reset();
    materials.reset();

    animations.reset();

    cameras.reset();
    cameraNameGen.reset();
    json.reset();
    customScripts.reset();

    regions.reset();

    occSources.reset();
    occGroups.reset();
    occGroupTypes.reset();
    attractors.reset();
    attractorsNameGen.reset();
    attractorTemplates.reset();
    
    occTargets.reset();

    tags.reset();
    tagNameGen.reset();
    
    occTargetsNameGen.reset();
    
    blockages.reset();
    blkgNameGen.reset();
    
    animNameGen.reset();

    // Cleared before MODIFIED_CHANGED fires, so ModifiedListener sees an explicit change and
    // pushes false to the backup instead of treating the reset's other events as modifications.
    modified = false;
    getEvents().changed(this, MODIFIED_CHANGED);

    // Cleared before MODEL_RESET fires, so the updateBackup that BackupEvtListener runs on that
    // event sees an unsaved model.
    filename = null;
    getEvents().changed(this, MODEL_RESET);

    resumeUpdates();
    // Set again after resuming, so the model ends unmodified and unnamed whatever ran while
    // updates resumed.
    modified = false;
    filename = null;

    // Only a hint for the JVM to reclaim the discarded contents.
    System.gc();
  }

  /**
   * Swaps only a value that is currently selected; if oldValue is not selected, nothing changes.
   */
  private void replaceInSel(Object oldValue, Object newValue) {
    if (selection.isSelected(oldValue)) {
      selection.deselect(oldValue);
      selection.select(newValue);
    }
  }

  /**
   * Copies other's contents into this object rather than replacing it, all under one pause, so
   * observers get a single notice with MODIFIED_CHANGED and MODEL_LOADED.
   */
  public void loadFrom(MerlinData other) {
    pauseUpdates();

    // The display filter and geometry locator are cleared first, so no entry points at the objects
    // being replaced.
    displayFilter.reset();
    geomLocation.getLocator().reset();

    scenarios.loadFrom(other.scenarios);
    sceneGeom.loadFrom(other.sceneGeom);
    floors.loadFrom(other.floors);

    profiles.loadFrom(other.profiles);
    vehicleShapes.loadFrom(other.vehicleShapes);
    assistedEvacTeams.loadFrom(other.assistedEvacTeams);
    agents.loadFrom(other.agents);
    behaviors.loadFrom(other.behaviors);
    queues.loadFrom(other.queues);
    elevators.loadFrom(other.elevators);
    cameras.loadFrom(other.cameras);
    json.loadFrom(other.json);
    customScripts.loadFrom(other.customScripts);
    regions.loadFrom(other.regions);
    occSources.loadFrom(other.occSources);
    occGroups.loadFrom(other.occGroups);
    occGroupTypes.loadFrom(other.occGroupTypes);
    attractors.loadFrom(other.attractors);
    attractorTemplates.loadFrom(other.attractorTemplates);
    occTargets.loadFrom(other.occTargets);
    blockages.loadFrom(other.blockages);
    tags.loadFrom(other.tags);

    // The copied selection may still name other's root objects; the replaceInSel calls below swap
    // each of those roots for this model's counterpart.
    selection.loadFrom(other.selection);

    // Switch gui selection from old object to newly added object
    replaceInSel(other.scenarios, scenarios);
    replaceInSel(other.agents, agents);
    replaceInSel(other.behaviors, behaviors);
    replaceInSel(other.queues, queues);
    replaceInSel(other.elevators, elevators);
    replaceInSel(other.sceneGeom, sceneGeom);
    replaceInSel(other.floors, floors);

    replaceInSel(other.profiles, profiles);
    replaceInSel(other.vehicleShapes, vehicleShapes);
    replaceInSel(other.assistedEvacTeams, assistedEvacTeams);
    replaceInSel(other.cameras, cameras);
    replaceInSel(other.json, json);
    replaceInSel(other.customScripts, customScripts);
    replaceInSel(other.regions, regions);
    replaceInSel(other.occSources, occSources);
    replaceInSel(other.occGroups, occGroups);
    replaceInSel(other.occGroupTypes, occGroupTypes);
    
    replaceInSel(other.attractorsRoot, attractorsRoot);
    replaceInSel(other.attractors, attractors);
    replaceInSel(other.attractorTemplates, attractorTemplates);
    replaceInSel(other.occTargets, occTargets);
    replaceInSel(other.blockages, blockages);
    replaceInSel(other.tags, tags);

    // simParams and the name generators below are taken by reference, not copied; the old
    // parameters are detached from this domain before the new ones are bound.
    simParams.setDomain(null);
    simParams = other.simParams;
    simParams.setDomain(this);

    scenarioNameGen = other.scenarioNameGen;
    occNameGen = other.occNameGen;
    roomNameGen = other.roomNameGen;
    doorNameGen = other.doorNameGen;
    stairNameGen = other.stairNameGen;
    rampNameGen = other.rampNameGen;
    blockageNameGen = other.blockageNameGen;
    cameraNameGen = other.cameraNameGen;
    densityNameGen = other.densityNameGen;
    occSourceNameGen = other.occSourceNameGen;
    occGroupNameGen = other.occGroupNameGen;
    occGroupTypeNameGen = other.occGroupTypeNameGen;
    attractorsNameGen = other.attractorsNameGen;
    occTargetsNameGen = other.occTargetsNameGen;
    blkgNameGen = other.blkgNameGen;
    animNameGen = other.animNameGen;
    tagNameGen = other.tagNameGen;

    floorSortOptions.loadFrom(other.floorSortOptions);
    viewProps.loadFrom(other.viewProps);

    actionProperties.loadFrom(other.actionProperties);

    materials.loadFrom(other.materials);

    animations.loadFrom(other.animations);

    // Goes through setUnitSystem so that d_unitSystemInt follows and UNITSYSTEM_CHANGED joins the
    // notice.
    setUnitSystem(other.getUnitSystem());

    // The doors' re-imprint joins this notification, so the explicit MODIFIED_CHANGED wins over it.
    updateTopology();
    // Copied only after updateTopology, and announced explicitly, so ModifiedListener keeps this
    // value.
    modified = other.modified;

    getEvents().changed(this, MODIFIED_CHANGED);

    getEvents().changed(this, MODEL_LOADED);

    resumeUpdates();

    filename = null;

    System.gc();
  }

  /**
   * Get a new file path.
   * 
   * @param ext
   *          the new extension to apply
   */
  public Path getNewFilePath(String ext) {
    // With no filename the result is a localized untitled name relative to the working directory,
    // so ext ".csv" gives untitled.csv in English. Otherwise it is a path in the output directory
    // that ScenarioUtil picks from the active scenario name and the scenario count, with its
    // folders created. An invalid path at any step gives the unlocalized untitled name.
    try {
      if (filename == null) {
        return Path.of(Intl.intl("untitled") + ext);
      } else {
        try {
          java.nio.file.Path outputFile = ScenarioUtil
              .getOutputDir(this.filename, this.scenarios.getActive().getName(), scenarios.flatten(Scenario.class).size())
              .getFilePath(Path.of(ext));
          Files.createDirectories(outputFile.getParent());
          return outputFile;
        } catch (IOException e) {
          // If the folders can't be created, the name is built from the model's filename without
          // its extension.
          return Path.of(guiUtil.getFileNameNoExt(filename) + ext);
        }
      }
    } catch (InvalidPathException e) {
      return Path.of("untitled" + ext);
    }
  }

  /**
   * Builds a new spec on every call from the default spacing and count.
   */
  public OccupancySpec getDefaultOccupancySpec() {
    OccupancySpec os = new OccupancySpec();
    os.setSpacing(defaultOccSpacing);
    os.setOccCount(defaultOccCount);
    return os;
  }

  /**
   * Refreshes only the dirty entries of the overlap detector and the geometry locator.
   */
  public void updateSearches() {
    agentOverlapDetector.updateDirty();
    geomLocation.updateDirty();
  }

  /**
   * Also run from MerlinEvents.fireNotice under the write lock on every notice, and from loadFrom.
   */
  public void updateTopology() {
    topology.update();
  }

  /**
   * Get the active floor.
   * 
   * @return the active floor
   */
  public Floor activeFloor() {
    return floors.getActive();
  }

  @Override
  public boolean isComposite() {
    return true;
  }

  @Override
  public Collection<? extends IMerlinObj> getChildren() {
    // setDomain and the dependency snapshots walk the children in this fixed order; attractorsRoot
    // stands for both attractors and attractorTemplates, and Arrays.asList gives a fixed-size list
    // that can't be added to or removed from.
    return Arrays.asList(scenarios, materials, animations, cameras, sceneGeom, profiles, vehicleShapes,
        assistedEvacTeams, behaviors, queues, occSources, agents, occGroups, occGroupTypes, occTargets, attractorsRoot,
        blockages, elevators, floors, regions, tags, actionProperties);
  }

  @Override
  public MerlinData getDomain() {
    return this;
  }

  @Override
  public void setDomain(MerlinData data, IMerlinObj parent) {
    // Domain is always this
  }

  @Override
  public void setDomain(MerlinData data) {
    // Domain is always this
  }

  @Override
  public boolean changedEvt(Object... paths) {
    return false;
  }

  @Override
  public void pauseUpdates() {
    getEvents().pause();
  }

  @Override
  public boolean resumeUpdates() {
    return getEvents().resume();
  }

  public AgentOverlapDetector getOverlapDetector() {
    return agentOverlapDetector;
  }

  /**
   * Finds a location for an occupant of the given profile, searching downward
   * from the given point. The returned location tells whether it is valid.
   * 
   * @param profile       Occupant profile that defines the shape of the agent.
   * @param key           Random generator key.
   * @param p             Point to search from.
   * @param flags         FOPT_ option flags.
   * @param overlapFilter Filter passed to the agent overlap test.
   */
  public OccLocation findValidOccLocation(OccProfile profile, long key, Point3d p, double ray, int flags,
      Predicate<EgressAgent> overlapFilter) {

    // Resolves the shape, the shoulder width for this key and the profile's room filter, then
    // delegates; the width value fills the ray slot of the eight-argument form and ray fills its
    // vertical-ray slot.
    UnitDouble shoulderWidth = EgressAgent.getShoulderWidth(profile, key);
    return findValidOccLocation(profile.getProperty(OccProfile.PROP_SHAPE), p,
        EgressAgent.getShoulderWidth(profile, key), shoulderWidth.getValue(Geometry.LENGTH_UNIT), ray, flags,
        EgressAgent.getRoomFilter(profile), overlapFilter);
  }

  public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d p, UnitDouble shoulderWidth, double ray,
      int flags, Predicate<IEgressOccupiable> test) {
    // Delegates with Filters.alwaysFalse as the agent filter, mapping the width value and ray into
    // the same slots as the overload above.
    return findValidOccLocation(shape, p, shoulderWidth, shoulderWidth.getValue(Geometry.LENGTH_UNIT), ray, flags, test,
        Filters.alwaysFalse());
  }

  public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d p, UnitDouble shoulderWidth, double ray,
      double vertRay, int flags, Predicate<IEgressOccupiable> test, Predicate<EgressAgent> overlapFilter) {
    double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
    final double EPS = 1e-6;

    // The start is raised by EPS and the length extended by EPS, so a floor lying exactly at p.z
    // is still hit; with p.z at 0 and ray at 2, the ray runs from 1e-6 down to -2.
    final OccLocation LOC = findValidOccLocation(shape, new Point3d(p.x, p.y, p.z + EPS), GeomConstants.VEC3D_ZNEG,
        ray + EPS, shoulderWidth, vertRay, flags, test, overlapFilter);

    // Null also comes back when the nearest hit is a room that allows no occupants. In both cases
    // the fallback checks only agent overlap at p, with half the shoulder width as radius, since a
    // null room skips the filter and the wall tests.
    if (LOC == null) {
      // No room found below the point: test agent overlap only
      return getValidOccLoc(shape, null, p, shoulderWidthVal * 0.5, vertRay, flags | FOPT_SUPPRESS_BOUNDARIES,
          test, overlapFilter);
    } else {
      return LOC;
    }
  }

  public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d startPt, Vector3d stepDir, double stepRay,
      UnitDouble shoulderWidth, double maxVertRay, int flags, Predicate<IEgressOccupiable> test,
      Predicate<EgressAgent> overlapFilter) {

    // Half the shoulder width, used as the radius for the overlap and wall tests.
    double sWidthRay = shoulderWidth.getValue(Geometry.LENGTH_UNIT) * 0.5;

    // The visible-only flag picks a different geometry type for the locator search.
    int geomType = (flags & FOPT_VISIBLE_GEOM_ONLY) == 0
        ? 3
        : 0;
    // Hits come nearest first, ordered by squared distance from startPt.
    final Collection<Pair<IEgressOccupiable, Point3d>> isects = findRayIsects(startPt, stepDir, stepRay,
        IEgressOccupiable.class, geomType);
    if (!isects.isEmpty()) {
      OccLocation firstNeg = null;
      for (Pair<IEgressOccupiable, Point3d> isect : isects) {
        // Stop if the ray intersects with a non-occupiable room
        if (!isect.v1.getOccupantsAllowed()) {
          // A non-occupiable room that is nearer than any valid spot ends the search with null.
          return null;
        }

        final OccLocation OCC_LOC = getValidOccLoc(shape, isect.v1, isect.v2, sWidthRay, maxVertRay, flags, test,
            overlapFilter);
        // A location is accepted only if it has a room, no wall overlap, passes the filter and
        // overlaps no agents. Otherwise the nearest failing location is kept, so the caller can
        // see why it failed.
        if (OCC_LOC.room != null && !OCC_LOC.overlapsWalls && !OCC_LOC.failsFilter && OCC_LOC.getOverlappingAgents().isEmpty()) {
          return OCC_LOC;
        } else if (firstNeg == null) {
          firstNeg = OCC_LOC;
        }
      }

      // Holds because isects is not empty, and the first pass either returns or sets firstNeg.
      assert firstNeg != null;
      return firstNeg;
    }

    // Empty result: nothing occupiable lies within stepRay of startPt.
    return null;
  }

  /**
   * Results are keyed by squared distance, so of two hits at exactly the same distance only the
   * later one is kept.
   */
  private <T extends IMerlinGeomSrc> Collection<Pair<T, Point3d>> findRayIsects(Point3d rayOrig, Vector3d rayDir,
      double maxDist, Class<T> type, int geomType) {
    // Sorted by squared distance from the ray origin
    Map<Double, Pair<T, Point3d>> isects = new TreeMap<>();

    // The box test along the ray, with tolerance 1e-6, prunes the locator's candidates;
    // RESULT.mark then picks exact face points on each candidate of the requested type.
    final RayAABoxTest TEST = new RayAABoxTest(rayOrig, rayDir, maxDist, 1e-6);

    final RayIsectResult RESULT = new RayIsectResult(type, rayOrig, rayDir, maxDist, TEST, isects);
    // find calls RESULT.mark for each candidate, which fills isects.
    geomLocation.getLocator().find((ITest) TEST, RESULT, geomType);

    return isects.values();
  }

  /**
   * Builds the location for an occupant at the given point: the agents it
   * overlaps, whether it overlaps the room's boundaries and whether the room
   * fails the filter.
   */
  private OccLocation getValidOccLoc(OccProfile.OccShape shape, IEgressOccupiable room, Point3d pt, double shoulderWidthRay, double healthVertRay, int flags,
      Predicate<IEgressOccupiable> test, Predicate<EgressAgent> overlapFilter) {
    BitOptions opts = new BitOptions(flags);
    // Agent overlap is always computed, even for a null room, so the fallback in
    // findValidOccLocation still gets a result.
    Collection<EgressAgent> agents = agentOverlapDetector.detectOverlap(shape, pt, shoulderWidthRay, healthVertRay,
        opts.get(FOPT_ATTACHED_POSITIONS), overlapFilter);
    // The filter applies only to an actual room, so a null room never fails it.
    final boolean FAILS_FILTER = room != null && !test.test(room);
    boolean overlapsWalls = false;
    if (room != null && !opts.get(FOPT_SUPPRESS_BOUNDARIES)) {
      // No shape, or a cylinder, is treated as a disc of radius shoulderWidthRay. It overlaps when
      // a nearby boundary's closest point is nearer than that radius: a radius of 0.25 and a wall
      // 0.2 away count as an overlap.
      if (shape == null || shape.type.equals(VehicleShape$ShapeType.CYLINDER)) {
        final Collection<? extends ICurve> boundaries = RoomUtil.findBoundaries(room,
            (ITest) new BoundingSphere(pt, shoulderWidthRay));
        final double EPS = 1e-6;
        for (ICurve boundary : boundaries) {
          final Point3d CLOSEST = boundary.project(pt, EPS);
          if (pt.distance(CLOSEST) < shoulderWidthRay) {
            overlapsWalls = true;
          }
        }
      } else {
        // Other shapes use the body polygon, or the outer points when attached. They overlap when
        // a boundary vertex lies inside that polygon or a boundary segment crosses one of its
        // edges.
        Point3d[] bodyPnts = shape.vehicleShape.getBodyPoints(pt, healthVertRay);
        if (opts.get(FOPT_ATTACHED_POSITIONS))
          bodyPnts = shape.vehicleShape.getOuterPoints(pt, healthVertRay);

        final Collection<? extends ICurve> boundaries = RoomUtil.findBoundaries(room, (ITest) new AABox(bodyPnts));

        final double EPS = 1e-6;
        for (ICurve boundary : boundaries) {
          final Mesh mesh = boundary.getSegments(EPS);

          // Test vertices
          for (Point3d vertPt : mesh.vertices) {
            if (Inter3D.pointInPoly(EPS, vertPt, bodyPnts)) {
              overlapsWalls = true;
              break;
            }
          }

          // Test segments
          Collection<IGeom> geoms = (Collection<IGeom>) (Collection) mesh.explode(new ArrayList<>());

          for (final IGeom GEOM : geoms) {
            if (!(GEOM instanceof LineSeg)) {
              continue;
            }

            final LineSeg SEG = (LineSeg) GEOM;
            for (int i = 0; i < bodyPnts.length; i++) {
              // The modulo closes the polygon, pairing the last point with the first.
              Point3d pt1 = bodyPnts[i], pt2 = bodyPnts[(i + 1) % bodyPnts.length];

              if (Inter3D.getLineSegLineSegIntersection(SEG.p1, SEG.p2, pt1, pt2, EPS, EPS) != null) {
                overlapsWalls = true;
                // break leaves only the edge loop, so later segments may still be tested, but
                // overlapsWalls never goes back to false.
                break;
              }
            }
          }
        }
      }
    }

    return new OccLocation(room, agents, overlapsWalls, FAILS_FILTER, pt);
  }

  /**
   * An IMerlinObj asks its entry point; other displayable geometry must be visible itself and not
   * filtered; anything else depends only on the display filter.
   */
  public boolean isVisible(Object obj) {
    if (obj instanceof IMerlinObj)
      return isVisible((IMerlinObj) obj);
    if (obj instanceof IDisplayableGeomSrc)
      return ((IDisplayableGeomSrc) obj).isVisible() && !displayFilter.filter(obj);
    else
      return !displayFilter.filter(obj);
  }

  public boolean isVisible(IMerlinObj data) {
    return EntryPointFactory.get(data).isVisible(this, data);
  }

  /**
   * Unlike setUnitSystem, leaves d_unitSystemInt unchanged and fires no event.
   */
  public void setInitialUnitSystem(UnitSystem system) {
    this.d_unitSystem = system;
  }

  /**
   * Sets the unit system for the model.
   * 
   * @param system
   *          the unit system the model is in
   */
  public void setUnitSystem(UnitSystem system) {
    this.d_unitSystem = system;
    // Compares by identity with the SI singleton, so any other system is stored as 1, which
    // readObject restores as EnglishUS.
    this.d_unitSystemInt = system == SIUS.getInstance() ? 0 : 1;
    getEvents().changed(this, UNITSYSTEM_CHANGED);
  }

  public UnitSystem getUnitSystem() {
    return this.d_unitSystem;
  }

  /**
   * Covers all scenarios and adds no extra roots.
   */
  public MerlinDepSnapshot takeFullDependencySnapshot() {
    return takeDependencySnapshot(MerlinDepSnapshot.ALL_SCENARIOS, Collections.emptySet());
  }

  public MerlinDepSnapshot takeDependencySnapshot(Predicate<? super Scenario> scenarioFilter, Collection<?> roots) {
    final MerlinDepSnapshot snapshot = new MerlinDepSnapshot(this, scenarioFilter, roots);

    // The snapshot starts from this model and walks getChildren.
    snapshot.start(this, getChildren());

    return snapshot;
  }

  public Set<Material> getMaterialsInUse(Predicate<? super Scenario> scenarioFilter) {
    // The library's own materials are passed as roots; the result holds those the model depends on
    // directly, each once by identity, in the snapshot's order.
    final MerlinDepSnapshot snapshot = takeDependencySnapshot(scenarioFilter, materials.flatten(Material.class));

    final Set<Material> materials = new LinkedIdentityHashSet<>();
    materials.addAll(theUtil.filter(snapshot.getAllDirectDependedOn(), Material.class));

    return materials;
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    // Created before defaultReadObject, so it stays when the stream carries no actionProperties
    // and is replaced when it does.
    actionProperties = new ActionProps();
    stream.defaultReadObject();

    // Maps the stored int back: 0 becomes SI and any other value becomes EnglishUS.
    if (d_unitSystemInt == 0) {
      this.d_unitSystem = SIUS.getInstance();
    } else {
      this.d_unitSystem = EnglishUS.getInstance();
    }

    // Moves the deprecated field into actionProperties under the GenerateModelFromBIMProps key and
    // clears the field, so it isn't written again.
    if (actionProps != null) {
      actionProperties.setActionProps("GenerateModelFromBIMProps", actionProps);
      actionProps = null;
    }
  }

  /**
   * Events subclass whose notices run on the UI thread, with the model's own bookkeeping done
   * before observers see them.
   */
  class MerlinEvents extends Events {
    final void fireNotice() {
      // The wait cursor covers the whole notice, and the finally restores it even if an observer
      // throws.
      Application app = Application.getApp();

      if (app != null) {
        app.beginWaitCursor();
      }

      try {
        // Update the topology under the write lock
        d_lock.writeLock().lock();
        try {
          // Reader threads holding lockRead make this wait, and new readers wait until the
          // topology has been rebuilt.
          updateTopology();
        } finally {
          d_lock.writeLock().unlock();
        }

        MerlinData.this.pauseUpdates(false);
        {
          // Deselect any object reported as removed on any event channel
          d_lock.writeLock().lock();
          try {
            // Objects reported as removed on any channel are dropped from the selection, so it
            // doesn't keep deleted items.
            for (EventChannel channel : getAffectedChannels(Object.class)) {
              selection.deselectAll(channel.getRemovedObjs());
            }
          } finally {
            d_lock.writeLock().unlock();
          }
        }

        MerlinData.this.resumeUpdates();

        // Called before observers are told, so they read the current modified state.
        d_modifiedListener.update(this);

        // Delivers the batch to the registered observers, which include BackupEvtListener.
        super.fireNotification();
      } finally {
        if (app != null) {
          app.endWaitCursor();
        }
      }
    }

    // The notice is always run on the UI thread
    @Override
    protected void fireNotification() {
      // ui runs the notice at once when already on the UI thread, and otherwise blocks the caller
      // until it has run there.
      Runnable r = new NoticeRunnable();
      ui(r);
    }

    class NoticeRunnable implements Runnable {
      @Override
      public void run() {
        fireNotice();
      }
    }
  }

  /**
   * Updates the backup settings when the model is reset, loaded or saved, or the
   * preferences change.
   */
  class BackupEvtListener implements IEventObserver {
    @Override
    public void update(Events evts) {
      // updateBackup rereads the preferences and the current filename on each of these keys.
      if (evts.getEvents(MerlinData.class).hasChangedObjs(MODEL_RESET, MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED)) {
        updateBackup();
      }
    }
  }

  class ModifiedListener implements IEventObserver {
    // True when there are modifying changes outside animations and undo status
    private boolean isModifiedEvt(Events group) {
      return !group.getEvents(Object.class, AnimationDB.class, Animation.class, Undo.UndoStatus.class).filterChanges(EventUtil.acceptOnlyModifying()).isEmpty();
    }
    
    private boolean hasExplicitModify(Events group) {
      return group.getEvents(MerlinData.class).hasChangedObjs(MODIFIED_CHANGED);
    }
    
    /**
     * Never clears modified: only an explicit MODIFIED_CHANGED can carry false to the backup, and
     * reset and loadFrom set the flag before firing it.
     */
    @Override
    public void update(Events group) {
      // An explicit change to modified always overrides
      if (hasExplicitModify(group)) {
        // Pushes the flag as already set, without deciding it from this batch's other events.
        backup.setModified(modified);
      } else if (isModifiedEvt(group)) {
        // Otherwise true if there are any events which are 'really' modifying
        modified = true;
        backup.setModified(true);
      } 
    }
  }

  /**
   * Applies the backup preferences and the current filename to the model
   * backup.
   */
  final void updateBackup() {
    // Preferences are read again on every call, with the autosave interval taken in minutes.
    final UnitDouble PERIOD = MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE);

    backup.setAutosavePeriod(PERIOD);
    backup.setFilename(this.filename);

    final boolean PROMPT_BACKUP_ON_AUTOSAVE = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
    backup.setAutosaveEnabled(PROMPT_BACKUP_ON_AUTOSAVE);

    final boolean PROMPT_BACKUP_ON_OPEN = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
    backup.setBackupEnabled(PROMPT_BACKUP_ON_OPEN);

    boolean d_useCustomBackupDir = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR);
    backup.setUseCustomBackupDir(d_useCustomBackupDir);
    // The custom directory path is applied only while the option is on.
    if (d_useCustomBackupDir) {
      String d_customBackupDir = MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
      backup.setCustomBackupDir(d_customBackupDir);
    }
  }

  // Skip the test against room boundaries
  public static final int FOPT_SUPPRESS_BOUNDARIES = 1 << 1;
  // Use the outer points of the shape and pass the flag on to the overlap test
  public static final int FOPT_ATTACHED_POSITIONS = 1 << 2;
  // Search the ray intersections without the default geometry types
  public static final int FOPT_VISIBLE_GEOM_ONLY = 1 << 3;
}
