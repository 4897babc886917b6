/*
 * Reads a serialized model file of any supported format version and converts it to the current
 * data layout. The constructor reads the header: the version number, then for newer files the
 * codec mode and a revision string. readModel then deserializes the root MerlinData. While it
 * does, resolveClass maps retired class names through a version-keyed dictionary and resolveObject
 * converts legacy objects as they arrive. Afterwards readModel runs a chain of version-gated
 * migration steps, oldest first, collecting warnings in d_warnings and OR-ing their results into
 * the model's modified flag. Several steps use maps filled during deserialization, so readModel
 * must follow construction and run once.
 */
package merlin.io;

import common.data.SpeedInSmoke;

import inferno.data2.ai.AssistOccupantsOrder;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonGroup;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.SimParams;
import merlin.data.ViewProps;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.VehicleShape$ShapeType;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoor$DoorGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scripting.ScriptGroup;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.tag.TagsUtil;
import merlin.data.value.PiecewiseFunction1d;
import merlin.legacy.v0009.AEgressComp;
import merlin.legacy.v0009.OccLocation;
import merlin.legacy.v0011.thunderheadeng.util.theHashSet;
import merlin.legacy.v0011.thunderheadeng.util.theLinkedHashSet;
import merlin.legacy.v0013.data.geom.AGeom;
import merlin.legacy.v0013.data.geom.AOutlinedShape;
import merlin.legacy.v0013.data.geom.Circle;
import merlin.legacy.v0013.data.geom.CircularArc;
import merlin.legacy.v0013.data.geom.ConvexPoly;
import merlin.legacy.v0013.data.geom.Ellipse;
import merlin.legacy.v0013.data.geom.EllipticalArc;
import merlin.legacy.v0013.data.geom.FaceProp;
import merlin.legacy.v0013.data.geom.FilledShape;
import merlin.legacy.v0013.data.geom.GeneralShape;
import merlin.legacy.v0013.data.geom.Geom3D;
import merlin.legacy.v0013.data.geom.GeomMeta;
import merlin.legacy.v0013.data.geom.LineSeg2d;
import merlin.legacy.v0013.data.geom.Mesh;
import merlin.legacy.v0013.data.geom.Mesh$FaceSet;
import merlin.legacy.v0013.data.geom.PlanarGeom;
import merlin.legacy.v0013.data.geom.Point;
import merlin.legacy.v0013.data.geom.PolyLine2d;
import merlin.legacy.v0013.data.geom.PolyLine3d;
import merlin.legacy.v0013.data.image.BGImage;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.legacy.v0023.geom.IPropsSrc$Builder;
import merlin.legacy.v0023.geom.IPropsSrc$Builder$RangeEntry;
import merlin.legacy.v0023.geom.IPropsSrc$Flattened;
import merlin.legacy.v0023.geom.IPropsSrc$Uniform;
import merlin.legacy.v0025.data.egress.agents.OccProfile$Custom;
import merlin.legacy.v0029.data.egress.geom.EgressScript$EventType;
import merlin.legacy.v0029.data.egress.geom.EgressScript$TimeBasedEvent;
import merlin.legacy.v0029.data.egress.geom.EgressState;
import merlin.legacy.v0029.data.egress.geom.SpeedModifier;
import merlin.legacy.v0030.data.image.Texture;
import merlin.legacy.v0109.data.material.PlanarCoordMapper;
import merlin.legacy.v0117.inferno.data2.ai.AssistedEvacuationData;
import merlin.legacy.v0147.data.egress.agents.OccLocObj;
import merlin.legacy.v0147.data.egress.agents.OccLocObjComp;
import merlin.legacy.v0147.data.egress.scripting.AbandonOccLocs;
import merlin.legacy.v0147.data.egress.scripting.GotoOccLoc;
import merlin.legacy.v0151.data.egress.elevators.ElevatorRoom;
import merlin.legacy.v0151.data.egress.geom.EgressBlockage;
import merlin.legacy.v0156.data.egress.scripting.WaitUntil;
import merlin.legacy.v0156.data.egress.scripting.WaitUntilEnd;
import merlin.legacy.v0159.inferno.elevator.IElevator;
import merlin.legacy.v0160.data.egress.elevators.ITimingModel;
import merlin.legacy.v0162.data.egress.agents.OccProfile$AttractorRestrictions;
import merlin.legacy.v0162.data.egress.agents.OccProfile$AttractorRestrictions$Mode;
import merlin.legacy.v0173.data.RestorableProperties;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.TeciIO;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AParametric2D;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.SerPathIterator;
import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.Spline2D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.TrimmedCurve3D;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.legacy.v10.scene3d.geom.DefMaterial;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;
import merlin.data.egress.geom.EgressCorridor$DoorInfo;

/** Custom object input stream used for loading Merlin files. */
public class MerlinOIS extends ObjectInputStream {
	private static final Logger LOGGER = Logger.getLogger(MerlinOIS.class.getName());
	
	/**
	 * File format version read as the first int of the stream. Every version-gated branch compares
	 * against it, and the static helpers expose it to objects while they are being deserialized.
	 */
	private final int d_version;
	/**
	 * Revision string stored after the codec mode. It is empty for files older than VER_0011 or
	 * when the stored object cannot be resolved.
	 */
	private String d_revision;
	/**
	 * Secondary resolver that resolveClass and resolveObject consult after their own handling. Its
	 * mode comes from the header; files too old to store one get a fixed mode.
	 */
	final private TeciIO d_teciio;
	/**
	 * Maps old serialized class names to their replacement classes for this file's version. Built
	 * once in the constructor by initLegDictionary.
	 */
	final private LegacyDictionary d_classLookup;
	/**
	 * Passed to every legacy geometry conversion in resolveObject, so primitive property sets from
	 * the whole file go through one pool.
	 */
	final private HashPool<IPrimProps> d_propsPool;
	/**
	 * Collects every warning raised while loading. Callers read it through getWarnings after
	 * readModel returns.
	 */
	private final WarningReport<Warning> d_warnings;
	/**
	 * Runs the overlap scan in warnPre112OverlappingRooms together with a progress object, so the
	 * caller decides how that potentially long task is executed and shown.
	 */
	private final BiConsumer<TaskProgress, Runnable> d_runValidationTask;
	
	//pre v17 structures for behavior generation
	private Map<EgressAgent,Set<EgressDoor>> d_pre17AgentExitMap;
	//pre v9 structures for object connections
	private Map<merlin.legacy.v0009.EgressDoor,EgressDoor> d_pre0009ConvertedDoors = new IdentityHashMap<>();
	//pre v152 structures to move blockages to the root 
	private Map<EgressRoom,merlin.legacy.v0151.data.egress.geom.EgressRoom> d_pre152Rooms = new IdentityHashMap<>();
	/**
	 * Rooms whose models need cleanup after load. addPre152Room adds to it during deserialization,
	 * and for files older than VER_0033 readModel adds every room. cleanupRooms processes it once.
	 * Identity semantics keep distinct rooms apart even if they compare equal.
	 */
	private Set<EgressRoom> d_roomsNeedingCleanup = new LinkedIdentityHashSet();
	/**
	 * The caller's choice, returned by getResetResultsIds. getResetResultsId also forces a reset
	 * for every file before VER_0153 regardless of this flag.
	 */
	private final boolean d_resetResultsIds;
	/**
	 * Seeded with a fixed value, so every load of the same file hands out the same seed sequence
	 * through nextPre155OccSourceSeed, in deserialization order.
	 */
	private final Random d_pre155OccSourceSeedGen;
	/**
	 * Path of the model file, used by updateSmvDataFileName to search for a moved SMV data file.
	 * When null, no search is made.
	 */
	private final String d_pthFilePath;
	
	/** Default decision maker. */
	public static final MerlinOIS$DecisionMaker DM_DEFAULT = new MerlinOIS$DecisionMaker();
	
	/**
	 * The header must be read in the order it was written: the version int, then from VER_0011 on
	 * the codec mode int and the revision object. All of this happens before any model object is
	 * read, so the version-dependent lookups are ready when readModel starts.
	 */
	public MerlinOIS(final InputStream inputStream, final boolean resetResultsIds, final String pthFilePath, final BiConsumer<TaskProgress, Runnable> validationTaskRunner) throws IOException {
		super(inputStream);
		d_resetResultsIds = resetResultsIds;
		d_pthFilePath = pthFilePath;
		
		//read the model version, which tells us what's inside the stream
		d_version = readInt();
		d_propsPool = new HashPool<>();
		d_pre155OccSourceSeedGen = new Random(0);
		d_warnings = new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
		
		//create teciio decoder (older versions don't store its mode)
		if(d_version < MerlinIO$Version.VER_0011.num) {
			// Files older than VER_0011 carry neither codec mode nor revision, so nothing more is
			// read from the header for them.
			d_teciio = new TeciIO(1);
			d_revision = "";
		}
		else {
			final int iomode = readInt();
			d_teciio = new TeciIO(iomode);
			try {
				// The revision is stored as a serialized object rather than a primitive, so it is
				// read with readObject and cast to String.
				d_revision = (String)readObject();
			} 
			catch (final ClassNotFoundException cnfe) {
				assert false; //should never happen
				d_revision = "";
			}
		}
		// ObjectInputStream calls resolveObject only after this is enabled. Without it, none of
		// the legacy object conversions in resolveObject would run.
		enableResolveObject(true);
		//create old class dictionary
		d_classLookup = initLegDictionary(d_version);
		d_runValidationTask = validationTaskRunner;
	}
	
	public static int getVersion(final ObjectInputStream ois) {
		// Streams that are not a MerlinOIS report Integer.MAX_VALUE, so they count as newer than
		// any version: isPrior is false for them and isSameOrLater is true. Objects can therefore
		// call these helpers from their own read methods whichever stream type is reading them.
		return ois instanceof MerlinOIS ? ((MerlinOIS)ois).getVersion() : Integer.MAX_VALUE;
	}
	
	/** Returns true if ois is older than version. */
	public static boolean isPrior(final ObjectInputStream ois, final MerlinIO$Version version) {
		return getVersion(ois) < version.num;
	}
	
	/** Returns true if ois is the same as version. */
	public static boolean isVersion(final ObjectInputStream ois, final MerlinIO$Version version) {
		return getVersion(ois) == version.num;
	}
	
	/** Returns true if ois is newer than version. */
	public static boolean isLater(final ObjectInputStream ois, final MerlinIO$Version version) {
		return getVersion(ois) > version.num;
	}
	
	/** Returns true if ois is the same as or newer than version. */
	public static boolean isSameOrLater(final ObjectInputStream ois, final MerlinIO$Version version) {
		return getVersion(ois) >= version.num;
	}
	
	/**
	 * Returns true if the version in ois is at least startVersion and before beforeEndVersion.
	 * Think of it like startVersion up-to beforeEndVersion.
	 */
	public static boolean isBetween(final ObjectInputStream ois, final MerlinIO$Version startVersion, final MerlinIO$Version beforeEndVersion) {
		final int version = getVersion(ois);
		// The range is half-open. If startVersion.num is 10 and beforeEndVersion.num is 20,
		// versions 10 through 19 pass and 20 fails.
		return startVersion.num <= version && version < beforeEndVersion.num;
	}
	
	/**
	 * Returns the next seed to use for initializing an OccSource prior to v155.
	 */
	public static long nextPre155OccSourceSeed(final ObjectInputStream ois) {
		// Each call advances the shared generator, so the seed an OccSource gets depends on the
		// order in which sources are deserialized. Plain streams always get 0.
		if(ois instanceof MerlinOIS) return ((MerlinOIS)ois).d_pre155OccSourceSeedGen.nextLong();
		else return 0;
	}
	
	/** Returns true if the passed in model is older than v9. */
	public boolean isTopologyResetNeeded() {
		// True only for files before VER_0009, the same boundary readModel uses for
		// correctPre0009LegacyRefs.
		return d_version < MerlinIO$Version.VER_0009.num;
	}
	
	/**
	 * Returns true if ResultsIds should be reset when reading the model.
	 */
	public boolean getResetResultsIds() {
		return d_resetResultsIds;
	}
	
	/**
	 * Helper function to check if a stream is a MerlinOIS and if so returns its resetResultsIds flag.
	 * Returns true if it is prior to v153 or just a normal ObjectInputStream.
	 */
	public static boolean getResetResultsId(final ObjectInputStream ois) {
		// Evaluated left to right. Files before VER_0153 always reset. Otherwise any stream that
		// is not a MerlinOIS resets. Only a MerlinOIS of VER_0153 or later uses the caller's flag.
		// A plain stream never reaches the cast: isPrior is false for it, and the instanceof test
		// then short-circuits to true.
		return isPrior(ois,MerlinIO$Version.VER_0153) || !(ois instanceof MerlinOIS) || ((MerlinOIS)ois).getResetResultsIds();
	}
	
	public WarningReport<Warning> getWarnings() {
		return d_warnings;
	}
	
	//-----------------------------------
	// public methods 
	//-----------------------------------

	public boolean canOpenVersion() {
		// Always true, so the unsupported-version exception in readModel is never thrown.
		return true;//we read until we can't any more, so everything is supported now
	}
	
	public boolean isNewer() {
		// True when the file uses a later format than MerlinIO$Version.curr(). Reading still
		// proceeds, since canOpenVersion accepts every version.
		return d_version > MerlinIO$Version.curr().num;
	}
	
	public int getVersion() {
		return d_version; 
	}
	
	public String getRevision() {
		return d_revision;
	}
	
	public MerlinData readModel(final MerlinOIS$DecisionMaker decider) throws IOException, ClassNotFoundException {
		// Order matters here. For files before VER_0017 the agent exit map is allocated before the
		// root object is read. Reading the root also fills the pre-0009 door map, the pre-152 room
		// map and the cleanup set through resolveObject and addPre152Room. Then missing groups are
		// created, and the migrations run from oldest version to newest so each one sees the
		// layout the previous one produced.
		LOGGER.log(Level.FINE, "Loading model (v "+d_version+") "+d_revision+"...");
		
		//check if version can be opened
		if (!canOpenVersion())
			throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."), this.getClass().getName()));
		
		//if very old allocate structures to hold topology & exit lists which will be later updated
		if(d_version < MerlinIO$Version.VER_0017.num) d_pre17AgentExitMap = new IdentityHashMap<>();
		
		//load the root model object
		final MerlinData md = (MerlinData)readObject();
		// Records whether any step altered the model. It becomes md.modified at the end, so the
		// caller can tell a converted file from one read unchanged.
		boolean changed = false;
		// Name generators are set up before any step below, because steps such as
		// fixOccProfileRefs read md.profNameGen.
		md.initNameGenerators();
		
		//deal with the material db
		if(d_version < MerlinIO$Version.VER_0027.num) {
			// Files before VER_0027 have no material database, so an empty one is created. Files
			// before VER_0101 store it in an older layout, which is read next and marks the model
			// changed.
			md.materials = new MaterialDB(null);
		}
		else if(d_version < MerlinIO$Version.VER_0101.num) {
			// The old database follows the root object in the stream, so it must be read right
			// after it and before any other read from this stream.
			md.materials = merlin.legacy.v0100.data.material.MaterialDB.readObject(this);
			changed = true;
		}
		
		//add the groups that older models don't have
		if(d_version < MerlinIO$Version.VER_0106.num) md.json = new JsonGroup("");
		// Each of these groups appeared in a later format. Older files get an empty group so later
		// steps can use the fields without null checks.
		if(d_version < MerlinIO$Version.VER_0113.num) md.regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
		if(d_version < MerlinIO$Version.VER_0141.num) md.queues = new QueueObjectComp();
		if(d_version < MerlinIO$Version.VER_0146.num) md.attractors = new AttractorComp();
		if(d_version < MerlinIO$Version.VER_0147.num) md.occTargets = new OccTargetComp();
		else if(d_version == MerlinIO$Version.VER_0147.num) {
			// Files of exactly VER_0147 stored targets in the occLocations field. The composite is
			// moved into occTargets, the old field is cleared, and the name is reset to whatever a
			// fresh OccTargetComp is named.
			md.occTargets = md.occLocations;
			md.occLocations = null;
			md.occTargets.setName(new OccTargetComp().getName());
		}
		if(md.viewProps == null) {
			try {
				// viewProps is a final field, so it is assigned reflectively when the stream left
				// it null. Any failure is rethrown as an IOException carrying the same message.
				theUtil.assignFinalField(md, MerlinData.class, "viewProps", new ViewProps());
			} 
			catch (final Exception exception) {throw new IOException(exception.getLocalizedMessage());}
		}
		if(d_version < MerlinIO$Version.VER_0132.num) {
			md.customScripts = new ScriptGroup("");
		}
		if(d_version < MerlinIO$Version.VER_0152.num) {
			md.blockages = new EgressBlockageComp();
		}
		if(d_version < MerlinIO$Version.VER_0162.num) {
			md.attractorTemplates = new AttractorTemplateComp();
			// The root wraps the attractors composite together with the new templates. It must be
			// built after both exist; attractors was created above for files before VER_0146.
			md.attractorsRoot = new AttractorRootComp(md.attractors, md.attractorTemplates);
		}
		if(d_version < MerlinIO$Version.VER_0166.num) {
			md.animations = new AnimationDB(null);
		}
		if(d_version < MerlinIO$Version.VER_0167.num) {
			md.tags = new TagsComp();
		}
		if(d_version < MerlinIO$Version.VER_0172.num) {
			md.scenarios = new ScenarioRoot();
		}
		
		//---------------------------
		// fix up problematic files:
		//
		//---------------------------------
		
		//older pre 0.07 models use to allow erroneous door geometry
		if(d_version < MerlinIO$Version.VER_0007.num) changed |= checkPre7DoorsAndStairs(md);
		//prior to v9 op's used object connections to feed occ's
		if(d_version < MerlinIO$Version.VER_0009.num) correctPre0009LegacyRefs(md);
		//prior to v14 there was no FloorSort
		if(d_version < MerlinIO$Version.VER_0014.num) {
			// Also a final field, assigned reflectively the same way as viewProps.
			try { 
				theUtil.assignFinalField(md, MerlinData.class, "floorSortOptions", new FloorSort());
			} 
			catch (final Exception exception) {throw new IOException(exception.getLocalizedMessage());}
		}
		if(d_version < MerlinIO$Version.VER_0016.num) changed |= reorganizePre16Data(md);
		if(d_version < MerlinIO$Version.VER_0017.num) {
			md.behaviors = new BehaviorRoot();
			// Reads d_pre17AgentExitMap. For files before VER_0009 that map is filled by
			// correctPre0009LegacyRefs; for the others it is filled inside createPre17Behaviors.
			createPre17Behaviors(md);
		}
		if(d_version < MerlinIO$Version.VER_0020.num) md.elevators = new ElevatorRoot();
		if(d_version < MerlinIO$Version.VER_0023.num) {
			// Each elevator's nominal load is derived from the area of its discharge room and the
			// elevator size factor in the sim params.
			final double efactor = md.simParams.get(SimParams.ELEVATOR_SIZE_FACTOR);
			for(final Elevator elevator : md.elevators.getDeepMembers(Elevator.class)) {
				final UnitDouble area = elevator.getDischargeRoom().getArea();
				final double noccs = Elevator.getNominalLoad(area,efactor);
				elevator.setNominalLoad(new UnitDouble(noccs,SIUS.unit(9)));
			}
		}
		if(d_version < MerlinIO$Version.VER_0025.num) convertPre25Transparency(md);
		if(d_version < MerlinIO$Version.VER_0026.num) convertPre26Profiles(md);
		if(d_version < MerlinIO$Version.VER_0029.num) changed |= convertPre29SimParams(md);
		if(d_version < MerlinIO$Version.VER_0032.num) correctPre32Materials(md);
		// Every room of these files is queued here; the cleanup itself happens in cleanupRooms,
		// near the end, after all other steps.
		if(d_version < MerlinIO$Version.VER_0033.num) d_roomsNeedingCleanup.addAll(md.floors.getDeepMembers(EgressRoom.class));
		if(d_version < MerlinIO$Version.VER_0100.num) {
			md.cameras = new CameraList(Intl.intl("Views"));
		}
		if(d_version < MerlinIO$Version.VER_0102.num) changed |= fixPre102FacePlanes(md);
		if(d_version < MerlinIO$Version.VER_0103.num) changed |= fixPre103FaceOrients(md);
		if(d_version < MerlinIO$Version.VER_0104.num) changed |= decidePre104Defaults(md, decider);
		if(d_version < MerlinIO$Version.VER_0110.num) changed |= generatePre110Elements(md);
		if(d_version < MerlinIO$Version.VER_0111.num) changed |= reorganizePre111UV(md);
		if(d_version < MerlinIO$Version.VER_0114.num) changed |= generatePre114Elements(md);
		// The non-short-circuit | makes fixOccProfileRefs run even though generatePre116Elements
		// always returns true.
		if(d_version < MerlinIO$Version.VER_0116.num) changed |= generatePre116Elements(md) | fixOccProfileRefs(md);
		if(d_version < MerlinIO$Version.VER_0123.num) changed |= generatePre123Elements(md);
		//warn the user for behaviour changes that require manual intervention:
		changed |= warnPre112OverlappingRooms(md);
		if(d_version < MerlinIO$Version.VER_0119.num) changed |= convertPre119AssistedEvac(md);
		if(d_version < MerlinIO$Version.VER_0126.num) changed |= fixPre126SelectionModel(md);
		if(d_version < MerlinIO$Version.VER_0127.num) changed |= fixPre127ElevatorDoors(md);
		// Uses occGroupTypes and occSources, which generatePre123Elements and
		// generatePre116Elements create for older files, so it has to come after them.
		if(d_version < MerlinIO$Version.VER_0128.num) changed |= fixPre128OccSources(md);
		if(d_version < MerlinIO$Version.VER_0129.num) changed |= fixPre129Selection(md);
		if(d_version < MerlinIO$Version.VER_0130.num) changed |= fixDoorsNullBoundary(md);
		if(d_version < MerlinIO$Version.VER_0131.num) {
			changed |= fixOccProfileMinSqueezeFactor(md);
			fixOccProfileReduceGeomDiam(md);
		}
		if(d_version < MerlinIO$Version.VER_0134.num) changed |= generateBehaviorColors(md);
		if(d_version < MerlinIO$Version.VER_0139.num) changed |= promptPre139SocialDistancing(md, decider);
		if(d_version < MerlinIO$Version.VER_0145.num) changed |= fixPre145ElevatorInitRoom(md);
		if(d_version < MerlinIO$Version.VER_0146.num) changed |= addPre146MissingTerminalActions(md);
		if(d_version < MerlinIO$Version.VER_0150.num) changed |= handlePre0150VelInSmoke(md);
		if(d_version < MerlinIO$Version.VER_0152.num) changed |= addPre0152Blockages(md);
		// Runs after the earlier steps that create behaviors, groups and other objects, so those
		// objects also receive regenerated results ids.
		if(d_version < MerlinIO$Version.VER_0153.num) changed |= regeneratePre0153ResultsIds(md);
		if(d_version < MerlinIO$Version.VER_0156.num) changed |= convertSmvPathToRelative(md);
		if(d_version < MerlinIO$Version.VER_0158.num) changed |= warnPre0158CongestionCalculation(md);
		if(d_version < MerlinIO$Version.VER_0168.num) changed |= upgradePre168Tags(md);
		if(d_version < MerlinIO$Version.VER_0169.num) changed |= fixPre169InfiniteUrnZeroWeights(md);
		if(d_version < MerlinIO$Version.VER_0170.num) changed |= upgradePre170Tags(md);
		if(d_version < MerlinIO$Version.VER_171.num) changed |= convertPre171QueueFilters(md);
		// Only files of exactly VER_0174 are scanned for references to objects missing from their
		// root composite.
		if(d_version == MerlinIO$Version.VER_0174.num) changed |= fixPhantomRefs(md);
		// Runs for every version because addPre152Room may have queued rooms during
		// deserialization. Returns false when nothing is queued.
		changed |= cleanupRooms(md);
		checkForCustomScripts(md);
		//version specific checks followed by common
		checkForTours(md);
		// Checks each scenario's SMV data file and may rewrite its path or disable it. It only
		// adds warnings and does not affect changed.
		checkSmvFileLink(md);
		
		if(!MerlinApp.isDev()) {
			// Outside development builds the runtime visualization flag is reset on every load.
			// This is not counted as a change.
			md.simParams.set(SimParams.SHOW_RUNTIME_VIS, false);//runtime vis not needed on load
		}
		
		// Runs on every load, after all migrations, storing unit-bearing sim params in whichever
		// unit system their value already matches.
		localizePersUnits(md);
		
		md.modified = changed;
		return md;
	}
	
	private void addWarning(final String title, final String detail) {
		d_warnings.addWarning(new Warning(title, detail));
	}
	
	//--------------------------
	// Load fix handling methods
	//--------------------------
	
	/** Cleans up the models of rooms flagged as needing it. */
	private boolean cleanupRooms(final MerlinData md) {
		// Cleanup needs topology, so it runs inside a temporary MerlinData loaded from md, and
		// updateTopology is called on that copy only. Afterwards tmp is reloaded from an empty
		// model, the same pattern fixPre127ElevatorDoors and warnPre112OverlappingRooms use.
		if(d_roomsNeedingCleanup.isEmpty()) return false;
		
		//run cleanup, which needs topology
		final MerlinData tmp = new MerlinData(false);
		tmp.loadFrom(md);
		tmp.updateTopology();
		boolean changed = false;
		for(final EgressRoom room : d_roomsNeedingCleanup) {
			final Model newModel = room.cleanup(room.getModel());
			// A room counts as changed only when cleanup returns a different Model instance. The
			// model is reassigned either way.
			changed |= newModel != room.getModel();
			room.setModel(newModel);
		}
		tmp.loadFrom(new MerlinData(false));
		
		return changed;
	}

	/** Versions prior to 7 allowed bad stair & door geometry (instead of reporting an error). */
	private boolean checkPre7DoorsAndStairs(final MerlinData md) {
		// Names of every repaired door and deleted stair, gathered for one combined warning.
		final List<String> invalidObjStrs = new ArrayList<>();
		
		//doors with invalid geometry are fixed in place
		for(final EgressDoor door : md.floors.getDeepMembers(EgressDoor.class)) {
			if(!door.getDoorGeom().isValid()) {
				// Doors are repaired in place; invalid stairs are removed further down instead.
				door.makeGeomValid();
				invalidObjStrs.add(door.getName());
			}
		}
		
		//old stairs with invalid geometry should be deleted
		final List<EgressStair> stairsToDelete = new ArrayList<>();
		for(final EgressStair stair : md.floors.getDeepMembers(EgressStair.class)) {
			if(!stair.getStairGeom().isValid()) {
				stairsToDelete.add(stair);
				invalidObjStrs.add(stair.getName());
			}
		}
		// Stairs are removed in a second pass so the tree is not modified during the
		// getDeepMembers scan. A stair for which no parent is found stays where it is.
		for(final EgressStair stairToDelete : stairsToDelete) {
			final Composite<?> stparent = findParent(md.floors, stairToDelete);
			if(stparent != null) {
				stparent.remove(stairToDelete);
			}
		}
		
		if(!invalidObjStrs.isEmpty()) {
			String objsStr = "";
			// Builds a comma-separated list. For example, names D1 and S2 give "D1, S2".
			for(int oo=0;oo<invalidObjStrs.size();oo++) {
				if(oo > 0) objsStr += ", ";
				objsStr += invalidObjStrs.get(oo);
			}
			//warning 
			final String warnTitle = String.format(Intl.intl("Some objects had invalid geometry: %s"),objsStr);
			final String warnDetail = Intl.intl("These objects may have been deleted.  Please check.");
			d_warnings.addWarning(new Warning(warnTitle, warnDetail));
			
			//return true because this was changed
			return true;
		}
		else //nothing was wrong, so nothing was changed
			return false;
	}
	
	/** Helper method for {@link #checkPre7DoorsAndStairs}. */
	private Composite<?> findParent(final Composite<?> parent, final EgressStair stair) {
		// Depth-first search. The current level is checked before its subgroups, and the first
		// composite that directly contains the stair is returned. Null means the stair is not in
		// this tree.
		if(parent.contains(stair)) return parent;
		for(final Composite<?> tmp1 : parent.getMembers(Composite.class)) {
			final Composite<?> tmp2 = findParent(tmp1, stair);
			if(tmp2 != null) return tmp2;
		}
		return null;//if we make it here we didn't find a parent
	}
	
	/** Correct any legacy refs from pre9 models, which used direct object connections to exits. */
	private void correctPre0009LegacyRefs(final MerlinData md) {
		//agents
		for(final EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			// The exit object is read and cleared in one call, so it does not stay on the agent.
			// Only pre-0009 doors are mapped. Their converted counterparts were recorded by
			// resolveObject as each door was read, so the lookup only works once the whole stream
			// has been deserialized.
			final Object obj = agent.getAndClearPre9ExitObj();
			if(obj instanceof merlin.legacy.v0009.EgressDoor) {
				final EgressDoor door = d_pre0009ConvertedDoors.get((merlin.legacy.v0009.EgressDoor)obj);
				assert door != null;
				// Stored as a one-element exit set. readModel allocated d_pre17AgentExitMap before
				// reading, and every file older than VER_0009 is also older than VER_0017, so the
				// map exists here. createPre17Behaviors consumes it.
				d_pre17AgentExitMap.put(agent, Collections.singleton(door));
			}
		}
	}
	
	/** Reorganize data prior to v16. Imported data and images are moved out of the floors. */
	private boolean reorganizePre16Data(final MerlinData md) {
		//- detect all empty groups
		//- don't delete the original floor groups
		final Set<Composite<? extends ICompElement>> emptyGroups = findEmptyGroups(md.floors);
		// Groups that were already empty, plus the top-level floors, are protected from deletion.
		// Only groups emptied by the moves below are removed.
		emptyGroups.addAll(md.floors.getMembers(Floor.class));
		
		//- build a hierarchy to figure out where objects came from
		final MerlinHierarchy hierarchy = constructHierarchy(md.floors);
		
		//- add images to a group under scene geom
		final List<RasterImage> images_toMove = new ArrayList<>(md.floors.getDeepMembers(RasterImage.class));
		// Images are copied into a separate list first, so the moves do not alter the collection
		// being iterated. The hierarchy built above is what supplies each image's parent for
		// removal.
		if(!images_toMove.isEmpty()) {
			final ImageGroup newImageGroup = new ImageGroup();
			// The new image group is inserted at index 0, ahead of everything else in sceneGeom.
			md.sceneGeom.insert(Arrays.asList(newImageGroup), 0);
			//move the images out of their original groups
			for(final RasterImage image : images_toMove) {
				((Composite)hierarchy.getParent(image)).remove(image);
				newImageGroup.add(image);
			}
		}
		
		//- import groups below imported geoms (de-flatten in a lame way)
		final IdentityHashMap<Composite<?>, Composite<?>> oldToNewGroups = new IdentityHashMap<>();
		final List<ImportedGeom> geomToMove = new ArrayList<>(md.floors.getDeepMembers(ImportedGeom.class));
		for(final ImportedGeom igeom : geomToMove) {
			//they have no parents, so we need to discover them in the old groups & use that discovery to fill the new groups
			final Object[] path = hierarchy.getPath(igeom);
			// Example: path [floors, Floor, g1, g2, igeom] gives groups g1 and g2, which are
			// recreated or reused under sceneGeom, and igeom is removed from g2. For [floors,
			// Floor, igeom] the range is empty, so igeom goes straight into sceneGeom and is
			// removed from Floor. Paths of length two or less are left in place.
			if(path.length > 2) {//because path <- root <- floors ... <- objs
				assert path[0] == md.floors && (path[1] instanceof Floor);
				final Composite<?> newGroup = copyGroups(Arrays.copyOfRange(path, 2, path.length-1), md.sceneGeom, oldToNewGroups);
				//remove the original igeom from the parent group
				((Composite)path[path.length-2]).remove(igeom);
				//add the igeom to the new group
				newGroup.add(igeom);
			}
		}
		
		//- clean oldGroups, delete anything that is not a floor & empty
		delEmptyGroups(md.floors, emptyGroups);

		// A warning is raised and a change reported only if an image or imported geometry was
		// moved. Deleting empty groups alone does not count.
		if(!images_toMove.isEmpty() || !geomToMove.isEmpty()) {
			final String warnTitle = Intl.intl("All imported data is now stored in the \"Imported Geometry\" group.");
			final String warnDetail = Intl.intl("Imported data and background images have been moved.");
			d_warnings.addWarning(new Warning(warnTitle, warnDetail));
			return true;//something changed
		}
		else return false;
	}
	
	/** Helper to recreate the old group path under newParent, reusing groups already copied. */
	private static Composite<?> copyGroups(final Object[] groups, Composite<?> newParent, final Map<Composite<?>, Composite<?>> oldToNewGroupMap) {
		// Walks the old group path, replacing each old group with its copy under the current
		// parent and descending into it. The map is shared across calls, so geometries from the
		// same old group land in the same new GeomComposite. Example: [g1,g2] creates g1' under
		// sceneGeom and g2' under g1'; a later [g1,g3] reuses g1' and adds g3' beside g2'.
		for(final Object groupObj : groups) {
			final Composite<?> group = (Composite<?>)groupObj;
			Composite<?> matchingNewGroup = oldToNewGroupMap.get(group);
			if(matchingNewGroup == null) {
				matchingNewGroup = new GeomComposite(group.getName());
				oldToNewGroupMap.put(group, matchingNewGroup);
				newParent.add(matchingNewGroup);
			}
			newParent = matchingNewGroup;
		}
		return newParent;
	}
	
	/** Helper to create the hierarchy structure from a composite tree. */
	private static MerlinHierarchy constructHierarchy(final Composite<?> root) {
		final MerlinHierarchy hierarchy = new MerlinHierarchy();
		constructHierarchy(root,hierarchy);
		return hierarchy;
	}
	
	/** Helper to create the hierarchy structure from a composite tree. */
	private static void constructHierarchy(final Composite<? extends ICompElement> parent, final MerlinHierarchy hierarchy) {
		// Each level registers its direct members before recursing into subgroups, so the
		// hierarchy covers the whole tree and any object's path can be looked up afterwards.
		hierarchy.addAllToHierarchy(parent, parent.getMembers());
		for(final Composite<? extends ICompElement> subParent : parent.getMembers(Composite.class)) {
			constructHierarchy(subParent, hierarchy);
		}
	}
	
	/** Helper to delete empty groups that are not in favoredGroups. */
	private static void delEmptyGroups(final Composite<? extends ICompElement> scene, final Set<Composite<? extends ICompElement>> favoredGroups) {
		final List<Composite<?>> groupsToDel = new ArrayList<>();
		// Children are handled before their parent is tested, so a group that becomes empty only
		// after its own empty subgroups are deleted is removed too. Deletion is deferred to a
		// second loop so members are not removed while they are being iterated. Groups in
		// favoredGroups survive even when empty.
		for(final Composite<?> tmpgrp : scene.getMembers(Composite.class)) {
			delEmptyGroups(tmpgrp, favoredGroups);
			if(tmpgrp.isEmpty() && !favoredGroups.contains(tmpgrp)) groupsToDel.add(tmpgrp);
		}
		for(final Composite<?> todel : groupsToDel) {
			scene.remove(todel);
		}
	}
	
	/** Helper to find all groups that are already empty. */
	private static Set<Composite<? extends ICompElement>> findEmptyGroups(final Composite<? extends ICompElement> scene) {
		// Collected before any move, so the set marks groups that were already empty in the file.
		// Identity semantics keep distinct groups apart even if they compare equal.
		final Set<Composite<? extends ICompElement>> favoredGroups = new LinkedIdentityHashSet<>();
		for(final Composite<? extends ICompElement> tmpgrp : scene.getDeepMembers(Composite.class)) {
			if(tmpgrp.isEmpty()) favoredGroups.add(tmpgrp);
		}
		return favoredGroups;
	}
	
	/** Creates behaviors from md based on the old exit and delay info. */
	private void createPre17Behaviors(final MerlinData md) {
		// For files from VER_0009 on, the exits are still stored on the agent and are moved into
		// the shared map here. Older files filled the map in correctPre0009LegacyRefs. Either way,
		// the code below reads one map keyed by agent.
		if(d_version >= MerlinIO$Version.VER_0009.num) for(final EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			final Set<EgressDoor> exits = agent.getAndClearPre17Exits();
			d_pre17AgentExitMap.put(agent, exits);//now use the global map for all versions
		}
		
		// Behaviors are keyed by exit set plus initial-delay distribution, so agents with
		// identical exits and delays share a single behavior.
		final Map<MerlinOIS$BehaviorKey,Behavior> ETAToBehaviors = new HashMap<>();//avoid extra matches for identical behaviors (same exits and eta dist.)
		//load previous behaviors so we do not have to recreate any
		for(final Behavior existingBehavior : md.behaviors.getDeepMembers(Behavior.class)) {
			//find its exits &eta
			Set<EgressDoor> existingExits = Collections.emptySet();
			// If a behavior has several GotoExits actions, the last one's exits win, because each
			// iteration overwrites existingExits. A behavior without any GotoExits is keyed by the
			// empty set. putIfAbsent keeps the first behavior for a repeated key.
			for(final GotoExits gotoExitsAction : existingBehavior.flatten(GotoExits.class)) {
				existingExits = gotoExitsAction.get(GotoExits.PROP_EXITS);
			}
			//add the behavior
			ETAToBehaviors.putIfAbsent(new MerlinOIS$BehaviorKey(existingExits, existingBehavior.getInitialDelay()), existingBehavior);
		}
		//add profiles to new behaviors, and create new behaviors as needed
		final Random rgen = new Random(2851616818L);
		// Colors come from rgen, whose fixed seed keeps them identical each time the same file is
		// loaded. Agents with no map entry get the empty exit set.
		for(final EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			final Set<EgressDoor> exits = d_pre17AgentExitMap.get(agent) != null ? d_pre17AgentExitMap.get(agent) : Collections.emptySet();
			// The delay is still read from the older profile property here, because
			// convertPre26Profiles, which removes that property, runs later in readModel.
			final IDistributedVal eta = (IDistributedVal)agent.getProfile().getProperty(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);//given profile eta
			final MerlinOIS$BehaviorKey key = new MerlinOIS$BehaviorKey(exits, eta);
			Behavior behavior = ETAToBehaviors.get(key);
			if(behavior == null) {
				String name;
				// Names follow the exit count. None gives "Goto Any Exit", one exit named E1 gives
				// "Goto E1", and more than one gives "Goto Exits". Repeated names are not made
				// unique here.
				if(exits.isEmpty()) name = Intl.intl("Goto Any Exit");
				else if(exits.size() == 1) name = String.format(Intl.intl("Goto %s"),exits.iterator().next().getName());
				else name = Intl.intl("Goto Exits");
				//create a new behavior
				behavior = new Behavior(name, eta, new GotoExits(exits));
				behavior.setColor(MerlinUtil.newRandomOccColor(rgen));
				ETAToBehaviors.put(key, behavior);
				md.behaviors.add(behavior);
			}
			//apply the behavior to the agent
			agent.setBehavior(behavior);
		}
	}
	
	/**
	 * Converts old transparency into opacity.
	 */
	private void convertPre25Transparency(final MerlinData md) {
		// Both floors and elevators hold colored egress components. The float array is reused for
		// each one; Color.getComponents fills it as red, green, blue, alpha, so index 3 holds the
		// alpha that becomes the opacity.
		for(final Composite<?> comp : new Composite<?>[]{md.floors, md.elevators}) {
			final float[] argb = new float[4];
			for(final IEgressComp aecomp : comp.getDeepMembers(IEgressComp.class)) {
				float opacity = 1;
				final Color oldColor = aecomp.getColor();
				// A component without a color keeps its null color and gets full opacity 1.
				// Otherwise the color is rebuilt without alpha and obtained through ColorPool.
				if(oldColor != null) {
					oldColor.getComponents(argb);
					opacity = argb[3];
					final Color newColor = new Color(argb[0],argb[1],argb[2]);
					aecomp.setColor(ColorPool.get(newColor));
				}
				aecomp.setOpacity(opacity);
			}
		}
	}
	
	/**
	 * Works in two passes. First the initial-delay property is stripped from library profiles and
	 * agent profiles; createPre17Behaviors has already moved it into behaviors. Then each agent's
	 * profile is rebuilt. An agent whose profile is in the library gets a new OccProfile built
	 * from it. Any other agent profile is treated as custom: it is cloned, given the best-matching
	 * library profile as parent, and has its distributed values converted.
	 */
	private void convertPre26Profiles(final MerlinData md) {
		//remove eta from all profiles
		for(final OccProfile profile : md.profiles.getDeepMembers(OccProfile.class)) {
			profile.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
		}
		for(final EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			agent.getProfile().remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
		}
		
		//clear profiles and rebuild everything but the custom values
		for(final EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			//was this agent linked to a profile?
			final OccProfile prevProfile = agent.getProfile();
			assert prevProfile.getProfParent() == null;//parents should not be assigned at this point
			if(md.profiles.containsDeep(prevProfile)) {//not custom, so just become the same instance
				agent.setProfile(new OccProfile(prevProfile));
			}
			else {//custom agent values.  Give it an existing parent profile
				final OccProfile newProfile = prevProfile.clone();
				//Choose a parent profile to use:
				newProfile.setProfParent(getBestPre26ProfileMatch(md, agent, newProfile));
				//fixup the non-custom props that caused the problem
				for(final IPropertySet.Prop<?> prop : PRE26_NONCUSTOM_PROFILE_PROPS) {
					// Name and description are removed from the clone, so they are no longer set
					// locally on it.
					newProfile.remove(prop);
				}
				//fixup the rest
				for(final ProfileProps.Prop prop : PRE26_CUSTOM_PROFILE_PROPS) {
					newProfile.getProperty(prop);
					//...fixup the distributed val, if it has one:
					if(prop instanceof IProfilePropDist) {
						final IProfilePropDist distProp = (IProfilePropDist)prop; 
						// The agent's own profile and orient seeds sample the value this occupant
						// had, and toProfileValue turns that sample back into a profile value. The
						// custom profile therefore stores a value derived from the agent's sample
						// rather than the raw distribution.
						final Object preProfileVal = newProfile.toOccValue(distProp, agent.getProfileSeed(), agent.getOrientSeed());
						final Object postProfileVal = distProp.toProfileValue(preProfileVal); 
						newProfile.setProperty(prop, postProfileVal);
					}
				}
				//insert the profile into the agent
				agent.setProfile(newProfile);
			}
		}
	}
	/** Applies to the non-custom portion of a profile in Merlin versions prior to 26. */
	private static final IPropertySet.Prop<?>[] PRE26_NONCUSTOM_PROFILE_PROPS = new IPropertySet.Prop<?>[]{
		OccProfile.PROP_NAME,
		OccProfile.PROP_DESC,
	};
	/** Applies to the OccProfile.Custom portion of a profile in Merlin versions prior to 26. */
	private static final ProfileProps.Prop<?, ?>[] PRE26_CUSTOM_PROFILE_PROPS = new ProfileProps.Prop<?,?>[]{
		OccProfile.PROP_COLOR,
		OccProfile.PROP_DIAMETER,
		OccProfile.PROP_MAXVEL,
		OccProfile.PROP_OCCMODEL,
	};
	
	private static OccProfile getBestPre26ProfileMatch(final MerlinData md, final EgressAgent agent, final OccProfile prevProfile) {
		final Collection<OccProfile> existingProfiles = md.profiles.getDeepMembers(OccProfile.class);
		// With exactly one library profile, that profile is chosen outright. Otherwise each
		// candidate scores one point per matching custom property. The strict greater-than keeps
		// the earliest profile on ties, and starting at -1 ensures the first profile is taken even
		// with zero matches. Example: scores 2, 3, 3 pick the second profile. With no library
		// profiles the result is null.
		if(existingProfiles.size() == 1) return existingProfiles.iterator().next();//if one just use it
		
		int topNumMatchingValues = -1;
		OccProfile topMatchingProfile = null;
		for(final OccProfile existing : md.profiles.getDeepMembers(OccProfile.class)) {
			int numMatchingValues = 0;
			for(final ProfileProps.Prop<?, ?> prop : PRE26_CUSTOM_PROFILE_PROPS) {
				if(isMatch(agent, prevProfile, existing, prop)) {
					numMatchingValues++;
				}
			}
			if(numMatchingValues > topNumMatchingValues) {
				topNumMatchingValues = numMatchingValues;
				topMatchingProfile = existing;
			}
		}

		return topMatchingProfile;
	}
	
	private static boolean isMatch(final EgressAgent agent, final OccProfile prevProfile, final OccProfile candidate, final ProfileProps.Prop<?, ?> prop) {
		final Object propVal = prevProfile.getProperty(prop);
		final Object propValCandidate = candidate.getProperty(prop);
		// Values match when the stored values are equal. For distributed properties they also
		// match when both profiles sample the same value with this agent's profile and orient
		// seeds, so two distributions that yield the same value for this agent count as a match.
		if(propVal.equals(propValCandidate)) return true;
		else if(prop instanceof IProfilePropDist) {
			assert propValCandidate instanceof IDistributedVal;
			final IProfilePropDist distProp = (IProfilePropDist)prop;
			final Object preProfileVal = prevProfile.toOccValue(distProp, agent.getProfileSeed(), agent.getOrientSeed());
			final Object preProfileValCandidate = candidate.toOccValue(distProp, agent.getProfileSeed(), agent.getOrientSeed());
			if(preProfileVal.equals(preProfileValCandidate)) {
				return true;
			}
		}
		return false;
	}
	
	/** Helper method for updating simParams from very old models in v0029. */
	private boolean convertPre29SimParams(final MerlinData md) {
		final SimParams params = md.simParams;
		// The steering flow value is always overwritten, but that alone does not make the method
		// return true; only the two warning cases below do.
		params.set(SimParams.SPECIFIC_FLOW_STEERING, SIUS.newud(1.32, 12));
		//changes in steering option:
		if(params.get(SimParams.REACTIVE_STEERING)) {//avoid collisions and run steering code
			// In steering mode door queues are turned off, and inertia is forced on, with a
			// warning, when it was off.
			params.set(SimParams.USE_DOOR_QUEUES, false);
			if(!params.get(SimParams.INERTIA)) {//must have inertia in steering
				final String warnTitle = Intl.intl("[Sim Params->Behavior] Steering mode no longer allows inertia to be turned off.");
				final String warnDetail = Intl.intl("Inertia is turned on.");
				params.set(SimParams.INERTIA, true);
				addWarning(warnTitle, warnDetail);
				return true;
			}
		}
		else if(params.get(SimParams.HANDLE_COLLISIONS)) {//dont handle collisions anymore
			// The collision-handling mode is mapped to steering mode with inertia on, and a
			// warning explains the switch.
			final String warnTitle = Intl.intl("[Sim Params->Behavior] Collisions are no longer supported in SFPE mode.");
			final String warnDetail = Intl.intl("Switched to Steering mode with imposed SFPE maximum door flowrates.");
			//turn on steering mode (which now is the only one supported)
			params.set(SimParams.REACTIVE_STEERING, true);
			params.set(SimParams.INERTIA, true);
			addWarning(warnTitle, warnDetail);
			return true;
		}
		return false;
	}
	
	/** Converts legacy default materials used by models prior to v32. */
	private void correctPre32Materials(final MerlinData md) {
		//convert & register legacy materials
		final Map<DefMaterial,Material> legacyDefMaterials = new LinkedIdentityHashMap<>();
		// Maps each legacy DefMaterial attribute object to the Material that owns it. Identity
		// keys let geometry props that hold that exact DefMaterial find their Material.
		for(final Material newMat : md.materials.flatten(Material.class)) {
			if(newMat.getAttributes() instanceof DefMaterial) {
				legacyDefMaterials.put((DefMaterial)newMat.getAttributes(),newMat);
			}
		}
		
		//- for each geom in each ImportedGeom apply the materials (legacy mat, or default mat)
		for(final ImportedGeom igeom : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
			final IGeomNode geom = igeom.getGeom();
			final int numFacets = geom.getNumPrims(7);
			final IPropsSrc oldProps = igeom.getDisplayProps();
			final PropsBuilder propsBuilder = new PropsBuilder();
			// The loop advances by runs rather than one facet at a time: getUniformCount returns
			// how many facets from pp on share the same props. Example: with 10 facets, where the
			// first 4 share one set of props and the other 6 another, there are two add calls with
			// counts 4 and 6, and pp goes 0, 4, 10.
			for(int pp=0;pp<numFacets;) {
				IPrimProps props = oldProps.get(pp);
				// Only props that carry a material are remapped; all others are copied as they
				// are.
				if(props.getMaterial() != null) {
					assert props.getMaterial() instanceof DefMaterial;
					final IMaterial legMat = legacyDefMaterials.get(props.getMaterial());//pre v32 materials 
					assert legMat != null;//should be tied to an existing material
					props = props.setMaterial(legMat);
				}
				final int numRepeats = oldProps.getUniformCount(pp, numFacets-pp);
				propsBuilder.add(props, numRepeats);
				pp += numRepeats;
			}
			igeom.setDisplayProps(propsBuilder.finalizeProps());//finish the new geom
		}
		//convert each DefMaterial to new attributes and assign it to the corresponding Material
		for(final Material material : legacyDefMaterials.values()) {
			material.setAttributes(((DefMaterial)material.getAttributes()).toMatAttrs());
		}
	}
	
	/** Fixes face planes that disagree with their vertices in models prior to v102. */
	private boolean fixPre102FacePlanes(final MerlinData md) {
		//hack for invalid geometry (planes disagreeing with vertices)
		//- this requires finding and fixing the shapes
		for(final EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			final Model model = room.getModel();
			boolean needsFix = false;
			//check
			for(final Face face : model.getFaces()) {
				// Each face's plane is recomputed from its vertices. If the new plane is within
				// 1e-9 of the stored one, the stored plane is put back, so tiny numeric
				// differences leave the geometry untouched. Otherwise the recomputed plane stays
				// and is logged.
				final Plane3d plane = face.plane;
				face.calcPlane();
				if(plane.epsilonEquals(face.plane,1e-9)) {
					face.plane = plane;//close enough, keep the original plane
				}
				else {
					needsFix = true;
					LOGGER.log(Level.WARNING,String.format("Corrected face: room=%s, oldPlane=%s, newPlane=%s%n",room.getName(),plane,face.plane));
				}
			}
			//fix & re-register as needed
			if(needsFix && RoomUtil.ensureProperFaceOrient(model)) {
				room.setModel(model);
				
				final String warnTitle = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry that may have caused occupants to be omitted from the simulation.") ,room.getName());
				final String warnDetail = Intl.intl("Fixed the room's geometry.");
				d_warnings.addWarning(new Warning(warnTitle,warnDetail));
				
				return true;//only need to fix & report once
			}
		}
		return false;
	}
	
	/** Fixes improperly oriented room faces in models prior to v103. */
	private boolean fixPre103FaceOrients(final MerlinData md) {
		for(final EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			final Model model = room.getModel();
			//fix & re-register as needed
			if(RoomUtil.ensureProperFaceOrient(model)) {
				room.setModel(model);
				
				final String warnTitle = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry that may have prevented occupants from moving through one-way doors properly.") ,room.getName());
				final String warnDetail = Intl.intl("Fixed the room's geometry.");
				d_warnings.addWarning(new Warning(warnTitle,warnDetail));
				
				return true;//only need to fix & report once
			}
		}
		return false;
	}

	/**
	 * Checks each unit-bearing sim param against both unit systems for its dimension. The stored
	 * value is converted to the SI unit and to the English unit. If the English conversion leaves
	 * the number unchanged, the value already uses that unit and the English form is stored.
	 * Otherwise, if the SI conversion leaves it unchanged, the SI form is stored. A value matching
	 * neither makes the whole load fail with a RuntimeException. Example: 1.32 stored in the SI
	 * unit converts to 1.32 in SI and to a different English number, so the SI form is kept.
	 */
	private void localizePersUnits(final MerlinData md) {
		//helper
		final MerlinOIS$QuadConsumer<String, Integer, Supplier<UnitDouble>, Consumer<UnitDouble>> localizer = (key, unitDim, utGet, utSet) -> {
			//standard conversion:
			final UnitDouble si = utGet.get();
			final UnitDouble siConv = si.convert(SIUS.unit(unitDim));
			final UnitDouble eng = si.convert(EnglishUS.unit(unitDim));
			if(si.getValueNoUnit() == eng.getValueNoUnit()) { //truly invariant
				utSet.accept(eng);
			}
			else if(si.getValueNoUnit() == siConv.getValueNoUnit()) { //possibly localized
				utSet.accept(siConv);
			}
			else {
				throw new RuntimeException(String.format("Unable to localize %s: %s", key, si.getUnit().toString()));
			}
		};
		
		//check for localization
		localizer.accept("simParams.specificFlowSteering", 12, () -> md.simParams.get(SimParams.SPECIFIC_FLOW_STEERING), ud -> md.simParams.set(SimParams.SPECIFIC_FLOW_STEERING, ud));
		// The int argument selects the unit dimension passed to SIUS.unit and EnglishUS.unit. The
		// key only labels the error message.
		localizer.accept("simParams.densityMax", 3, () -> md.simParams.get(SimParams.DENSITY_MAX), ud -> md.simParams.set(SimParams.DENSITY_MAX, ud));
	}

	/** Decide whether defaults should be updated on model load. */
	private boolean decidePre104Defaults(final MerlinData md, final MerlinOIS$DecisionMaker decider) {
		// Old default values for three profile properties. A profile whose value is unset, or
		// equal to one of these, is treated as still using the old default.
		final Map<IPropertySet.Prop<?>, Object> prevDefs = new LinkedIdentityHashMap<>();
		prevDefs.put(OccProfile.PROP_SPACING, new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST, new ConstantCurve(new UnitDouble(1, NonSI.FOOT) )));
		prevDefs.put(OccProfile.PROP_BOUNDARY_LAYER, new ConstantCurve(new UnitDouble(0, SI.METER)));
		prevDefs.put(OccProfile.PROP_FUNDAMENTAL, new PiecewiseFunction1d(new PiecewiseFunction1d.Entry(SIUS.newud(0, 3),new UnitDouble(1,Unit.ONE)), new PiecewiseFunction1d.Entry(SIUS.newud(1, 3), new UnitDouble(1,Unit.ONE))));
		
		//check for properties that are unset or exactly match the old default
		//for those we ask the user to take the new, which just involves removing the entry
		Boolean removeAll = null;
		boolean changed = false;
		for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			for(final Map.Entry<IPropertySet.Prop<?>, Object> prev : prevDefs.entrySet()) {
				final IPropertySet.Prop<?> prop = prev.getKey();
				final Object prevDef = prev.getValue();
				// The decider is asked at most once, and only when the first matching property is
				// found; removeAll stays null until then. A yes removes the property, so the
				// current default applies. A no writes the old default explicitly, which keeps the
				// old value but does not count as a change.
				if(!profile.isDefinedLocally(prop) || Objects.equals(profile.getProperty(prop), prevDef)) {//same as old default
					if (removeAll == null) 
						removeAll = decider.pre104UseNewDefaults.getAsBoolean(); //ask & cache
					if(removeAll) {
						profile.remove(prop);
						changed = true;
					}
					else {
						profile.setProperty(prop, prevDef);
					}
				}//differs from prev etc.. don't touch
			}
		}
		return changed;
	}

	/** Generates elements by performing crease generation */
	private boolean generatePre110Elements(final MerlinData md) {
		//just apply to imported geometry
		final Collection<ImportedGeom> allIGeoms = md.sceneGeom.flatten(ImportedGeom.class);
		if(allIGeoms.isEmpty()) return false;
		
		LOGGER.log(Level.FINE, "Generating creases for imported geometry...");
		final theTimer timer = new theTimer();
		
		boolean changed = false;
		//if there are existing facet elements, use those as the orient data for this new crease generation
		final Map<IGeom, IElemSource> geomToCreaseElems = new LinkedHashMap<>();//allows caching resolves
		for(final ImportedGeom igeom : allIGeoms) {
			final IGeomNode oldGeom = igeom.getGeom();
			final IElemSource creaseElems;
			// Only non-empty leaf nodes use the cache. Any other node is flattened, and its crease
			// data is computed on the flattened geometry without caching.
			if(oldGeom.getLocalGeom() != EmptyGeom.INSTANCE && oldGeom.isLeaf()) {
				creaseElems = geomToCreaseElems.computeIfAbsent(oldGeom.getLocalGeom(), geom -> {
					final IElemSource orientElems = oldGeom.getLocalElements().get(Elements.ORIENT);
					return Elements.generateCreasesFromFacets(geom, orientElems);
				});
			}
			else {//node with heterogenous structure, must be flattened
				final IGeomNode allFacetsGeom = oldGeom.flatten(2);
				//take orients from the local elements of the flattened node
				final IElemSource orientElems = allFacetsGeom.getLocalElements().get(Elements.ORIENT);
				//uncached, since this structure is presumably not shared
				creaseElems = Elements.generateCreasesFromFacets(allFacetsGeom.getLocalGeom(), orientElems);
			}
			
			// When generation yields the ALL_CREASE source, the node is left as it is. Otherwise
			// each primitive index takes its crease data from creaseElems, and changed is set only
			// if applyElements returns a different node.
			if(creaseElems != Elements.ALL_CREASE) { 
				final BiFunction<Integer, IElemSource, IElemSource> elemMapper = (index, prevElemSource) -> creaseElems.getPrimSource(index);
				final IGeomNode newGeom = oldGeom.applyElements(Elements.CREASE, elemMapper);
				changed |= newGeom != oldGeom;
				igeom.setGeom(newGeom);
			}
		}
		LOGGER.log(Level.FINE, String.format("Creases complete (%g s)%n",timer.curr()));
		
		return changed;
	}
	
	/** pre v114 didn't have assisted evacuation team or vehicle shapes */
	private boolean generatePre114Elements(final MerlinData md) {
		// Always returns true because both groups are new for files of these versions.
		md.vehicleShapes = new VehicleShapeComp();
		md.assistedEvacTeams = new AssistedEvacTeamComp();
		return true;
	}

	/** pre v116 didn't have OccSources */
	private boolean generatePre116Elements(final MerlinData md) {
		md.occSources = new OccSourceObj.OccSourceComp();
		return true;
	}
	
	/** pre v123 didn't have OccGroups or OccGroupTypes */
	private boolean generatePre123Elements(final MerlinData md) {
		md.occGroups = new OccGroupObj.OccGroupComp();
		md.occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
		return true;
	}
	
	/** pre v127 didn't have boundaries on Elevator doors, which allowed them to be disabled */
	private boolean fixPre127ElevatorDoors(final MerlinData md) {
		//get the disabled doors, which are temporarily enabled to update topology
		final MerlinData tmp = new MerlinData(false);
		// Topology is updated on a temporary model loaded from md. Disabled elevator doors are
		// switched on first so the update includes them, then switched back off, so they keep
		// their disabled flag after taking part in the recomputed topology.
		tmp.loadFrom(md);
		final List<ElevatorDoor> disabledDoors = new ArrayList<>(tmp.elevators.flatten(ElevatorDoor.class, (ElevatorDoor ee) -> !ee.isEnabled()));
		
		if(!disabledDoors.isEmpty()) {
			//set the enabled flag
			for(final ElevatorDoor door : disabledDoors) door.setEnabled(true);
			//update topology
			tmp.updateTopology();
			//clear the enabled flag
			for(final ElevatorDoor door : disabledDoors) {
				door.setEnabled(false);
			}
		}
		tmp.loadFrom(new MerlinData(false));
		
		// Reports a change only when at least one door was disabled; with none, no topology update
		// runs.
		return !disabledDoors.isEmpty();
	}
	
	/** pre v128 had group distributions, which were split between types and a no-group option */
	private boolean fixPre128OccSources(final MerlinData md) {
		//at least add the NO_GROUP_TYPE
		md.occGroupTypes.initNoGroupType();
		
		//the OccSource fix will simply be to add the group prop where groupProp is the non-group type distribution
		//and the remainder will be the group types multiplied by the group prop
		for(final OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
			// The percent value becomes a fraction. Example: 25% gives 0.25, so previous type
			// weights 0.6 and 0.4 become 0.15 and 0.10 and the no-group type gets 0.75; a
			// distribution summing to 1 still sums to 1. The proportion property is then set to
			// 0%.
			final double groupProp = 0.01 * source.get(OccSourceObj.PROP_GROUP_PROPORTION).get(NonSI.PERCENT);
			// gt0 with tolerance 1E-6 treats tiny proportions as zero. That case makes the
			// no-group type the only option, with weight 1.
			if(theUtil.gt0(groupProp, 1E-6)) {
				final IUrn prevDist = source.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
				final Map<OccGroupTypeObj, Double> prevWeights = prevDist.getWeights();
				final Map<OccGroupTypeObj, Double> newWeights = new IdentityHashMap<>(prevWeights.size());
				//all the previous weights are the same but scaled by the size of the group proportion
				prevWeights.forEach((groupType, weight) -> {
					newWeights.put(groupType, weight * groupProp);
				});
				//add the no group type weight
				newWeights.put(md.occGroupTypes.NO_GROUP_TYPE, 1-groupProp);
				
				//poke the new info into the source
				source.set(OccSourceObj.PROP_GROUP_PROPORTION, new UnitDouble(0, NonSI.PERCENT));
				source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newWeights));
			}
			else {//zero chance of group type, just set the no group option as the only one
				source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(Collections.singletonMap(md.occGroupTypes.NO_GROUP_TYPE, 1.0)));
			}
		}
		// Always true, because the no-group type is added for every file of these versions.
		return true;
	}
	
	/** pre v129 selection model allowed references to be selection that weren't under root */
	private boolean fixPre129Selection(final MerlinData md) {
		// A selected object stays selected only if some child composite of md contains it at any
		// depth. All others are gathered and deselected in one call.
		final IFilteredCollection<ICompElement> rootObjs = md.selection.flatten(ICompElement.class);
		final Collection<?> rootChildren = md.getChildren();
		
		final Set<ICompElement> selToRemove = new HashSet<>();
		for(final ICompElement rootObj : rootObjs) {
			boolean found = false;
			for(final Object child : rootChildren) {
				if(child instanceof Composite<?> && ((Composite<?>)child).containsDeep(rootObj)) {
					found = true;
					break;
				}
			}
			if(!found) {
				selToRemove.add(rootObj);
			}
		}
		//delete all those selected objects that were not under the tree structure
		md.selection.deselectAll(selToRemove);
		
		//true if anything changed
		return !selToRemove.isEmpty();
	}
	
	/** pre v130 doors could (incorrectly) have null boundary geometry */
	private boolean fixDoorsNullBoundary(final MerlinData md) {
		boolean changed = false;
		for(final EgressDoor door : md.floors.flatten(EgressDoor.class)) {
			if(door.getBoundary() == null) {
				
				// Both boundary points are copies of edge 1's midpoint, giving a zero-length
				// boundary. Every other field of the door geometry is passed through unchanged.
				final Point3d mid = door.getEdge1().getMidpoint();
				final Point3d pt0 = new Point3d(mid);
				final Point3d pt1 = new Point3d(mid);
				final EgressDoor$DoorGeom currGeom = door.getDoorGeom();
				//update the door geometry by replacing only the boundary geometry
				final EgressDoor$DoorGeom fixedGeom = new EgressDoor$DoorGeom(currGeom.d_room1, currGeom.d_room2, currGeom.d_attachedEdge1, currGeom.d_attachedEdge2, new Point3d[]{pt0, pt1}, currGeom.d_dirVec, currGeom.d_allowManip);
				door.setGeom(fixedGeom,true);
				
				addWarning(
						String.format(Intl.intl("Door \"%s\" has invalid boundary."), door.getName()), 
						Intl.intl("Boundary was collapsed to the middle of the door.")
				);
				changed = true;
			}
		}
		return changed;
	}
	
	/** pre v131 occ profiles could have distributed min sqeeze factors at one time, which changed to constant */
	private boolean fixOccProfileMinSqueezeFactor (final MerlinData md) {
		
		boolean changed = false;
		for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			// Only profiles that set the old property themselves are converted; inherited values
			// are left alone. The constant property receives the average of the old curve; for
			// example, a uniform curve from 0.4 to 0.8 gives 0.6. Only non-constant curves raise a
			// warning and count as a change.
			if(!profile.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR)) continue;
			final ICurve prevValue = profile.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
			profile.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, prevValue.getAvg().get(Unit.ONE));
			if(!(prevValue instanceof ConstantCurve)) {
				addWarning(
						String.format(Intl.intl("Profile \"%s\" has distributed reduction factor, which is no longer supported."), profile.getName()),
						Intl.intl("Reduction factor was set to the average of the distribution.")
				);
				changed = true;
			}
		}
		
		//the prop was also defined in agents at one point
		for(final EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			// Agent-level values are converted the same way, but without warnings, and they never
			// set changed.
			final OccProfile profile = agent.getProfile();
			if(!profile.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR)) continue;
			final ICurve prevValue = profile.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
			profile.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, prevValue.getAvg().get(Unit.ONE));
		}
		
		return changed;
	}

	/** pre v134 did not save behavior colors */
	private boolean generateBehaviorColors(final MerlinData md) {
		// The fixed seed makes colors depend only on the order in which behaviors are flattened,
		// so reloading the same file gives the same colors.
		final Random r = new Random(10492479479715L);//consistent random seed
		for(final Behavior behavior : md.behaviors.flatten(Behavior.class)) {
			behavior.setColor(MerlinUtil.newRandomOccColor(r));
		}
		return true;//all behaviors colors changed
	}

	/** pre v131 profiles: clears the geometry diameter of profiles whose shape is not a polygon */
	private void fixOccProfileReduceGeomDiam(final MerlinData md) {
		for(final OccProfile profBeforeChangeToGeomDiam : md.profiles.flatten(OccProfile.class)) {
			// Every non-polygon profile has its geometry diameter cleared to null, whether or not
			// it was set. Polygon profiles keep theirs.
			final OccProfile.OccShape occShape = profBeforeChangeToGeomDiam.getProperty(OccProfile.PROP_SHAPE);
			if(occShape.type.equals(VehicleShape$ShapeType.POLYGON)) {
				//keep the user entered value for polygons
				continue;
			}
			profBeforeChangeToGeomDiam.setProperty(OccProfile.PROP_GEOM_DIAMETER, null);
		}
	}
	
	private boolean reorganizePre111UV(final MerlinData md) {
		//just apply to imported geometry
		final Collection<ImportedGeom> allIGeoms = md.sceneGeom.flatten(ImportedGeom.class);
		// Applies the element conversion to every imported geometry's node tree. One cache is
		// shared across all of them, so element sets used by several nodes are converted once.
		if(allIGeoms.isEmpty()) return false;
		
		boolean changed = true;
		// Identity map: keyed by the element set instance, not by equality.
		final Map<IPropertySet, IPropertySet> fixupCache = new IdentityHashMap<>();
		for(final ImportedGeom igeom : allIGeoms) {
			final IGeomNode oldGeom = igeom.getGeom();
			final IGeomNode newGeom = fixPre111NodeUV(oldGeom, fixupCache);
			changed |= newGeom != oldGeom;
			igeom.setGeom(newGeom);
		}
		return changed;
	}
	
	private static IGeomNode fixPre111NodeUV(final IGeomNode node, final Map<IPropertySet,IPropertySet> fixupCache) {
		final IPropertySet oldElems = node.getLocalElements();
		// Elements.fixLegacy runs at most once per distinct element set instance, thanks to the
		// cache. A leaf whose elements come back as the same instance is returned unchanged, so
		// untouched subtrees keep their identity. A node with children is always rebuilt.
		final IPropertySet fixedElems = fixupCache.computeIfAbsent(oldElems, props -> Elements.fixLegacy(props));
		if(oldElems == fixedElems && node.getChildren().isEmpty()) return node; //nothing to fix
		
		//rebuild the node, or its child nodes, with fixed elements entries
		//elements are the only thing changing
		final IPropertySet elems = fixedElems;
		final Collection<IGeomNode> children;
		final Collection<IGeomNode> prevChildren = (Collection<IGeomNode>) node.getChildren();
		if(prevChildren.isEmpty()) {//no children to rebuild
			children = prevChildren;
		}
		else { //some children may have new elements, the ones that didn't are guaranteed to not have to be rebuild
			// The children list is copied only when the first child actually changes; cc tracks
			// the position so the new child replaces the right slot. If no child changes, the
			// original list is reused.
			ArrayList<IGeomNode> children_tmp = null;
			int cc=0;
			for(final IGeomNode child : prevChildren) {
				final IGeomNode newChild = fixPre111NodeUV(child, fixupCache);
				if(newChild != child) {
					if(children_tmp == null) {
						children_tmp = new ArrayList<>(node.getChildren());
					}
					children_tmp.set(cc, newChild);
				}
				cc++;
			}
			children = children_tmp != null ? children_tmp : prevChildren;
		}

		// Transform and local geometry are kept; only the elements and possibly the children
		// differ in the rebuilt node.
		return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), elems, children);
	}

	private boolean warnPre112OverlappingRooms(final MerlinData md) {
		//work on a temporary copy of the model
		final MerlinData tmpMd = new MerlinData(false, false);
		// The scan works on a temporary copy, so the real model is not touched. The copy is
		// reloaded from an empty model at the end.
		tmpMd.loadFrom(md);
		final TaskProgress progress = new TaskProgress();
		progress.setMessage(Intl.intl("Checking for errors..."));
		
		//iterate over all room pairs seeing which ones have common faces & measure intersections
		final Map<UnorderedPair<EgressRoom,EgressRoom>,AABox> overlaps = new LinkedHashMap<>();
		// The scan runs through the injected validation runner. The loops call the progress
		// object's check methods for each room and each candidate pair.
		d_runValidationTask.accept(progress, () -> {
			
			//iterate over candidate rooms, looking for possible intersections
			final Collection<EgressRoom> rooms = tmpMd.floors.getDeepMembers(EgressRoom.class);
			progress.setMax(rooms.size());
			for(final EgressRoom room1 : rooms) {
				progress.incrementAndCheck();
				
				//skip irrelevant comparisons
				final Map<EgressRoom, List<EgressRoom>> trimmedRooms = SubtractAction.getReplaceMap(MerlinApp.getApp(), tmpMd, SubtractAction.OPT_FILE_LOAD, Arrays.asList(room1));
				for(final Map.Entry<EgressRoom, List<EgressRoom>> kv : trimmedRooms.entrySet()) {
					final EgressRoom mainRoom = kv.getKey();
					if(!mainRoom.getModificationsAllowed()) continue;//nothing would occur to this room
					
					//now compare with candidates (always in one direction)
					for(final EgressRoom room2 : kv.getValue()) {
						progress.check();
						
						//skip pairs that were already checked
						final UnorderedPair<EgressRoom, EgressRoom> key = new UnorderedPair<>(mainRoom, room2);
						if(overlaps.containsKey(key)) continue;
						final List<Face> commonFaces = mainRoom.haveCommonFaces(room2.getModel(),false);
						if(commonFaces.isEmpty()) continue;

						//look at the actual intersection to report to the user
						final AABox commonBounds = new AABox();
						for(final Face commonFace : commonFaces) {
							commonBounds.add(commonFace.getBounds());
						}
						//look at the common bounds, which is probably enough
						overlaps.put(key,commonBounds);
					}
				}
			}
		});
		
		for(final Map.Entry<UnorderedPair<EgressRoom, EgressRoom>, AABox> kv : overlaps.entrySet()) {
			final String title = String.format(Intl.intl("Overlap detected between rooms %s and %s {%s -> %s}"), kv.getKey().v1.getName(), kv.getKey().v2.getName(), kv.getValue().getMin().toString(), kv.getValue().getMax().toString());
			// The title includes room names and is HTML-escaped before it goes into the warning.
			d_warnings.addWarning(new Warning(guiUtil.escapeHTML(title), Intl.intl("Manual fix recommended.")));
		}
		
		tmpMd.loadFrom(new MerlinData(false));
		// Always false: this step only warns and never edits the model.
		return false;
	}

	/** Converts from old (pre-119) assisted evacuation roles to use behaviors instead. */
	private static boolean convertPre119AssistedEvac(final MerlinData md) {
		// Replaces per-profile assisted-evacuation roles with behaviors, in several passes. Agent
		// roles are read and removed, then team settings are read and removed. Each affected agent
		// gets a new behavior that begins with a wait-for-assistance or assist action, and
		// occupant source distributions are rebuilt to point at such behaviors. Finally profile
		// roles are cleared, replaced behaviors nothing references are deleted, and the new
		// behaviors are named and added. Caches keyed by (teams, behavior) let agents and sources
		// that share both also share one new behavior.
		boolean changed = false;
		
		//need to pull out agents, assigned profiles, and team assignments from every AssistedEvacRole
		final Set<EgressAgent> preReqThatNeedAssist = new LinkedIdentityHashSet<>();
		final Map<EgressAgent, AssistedEvacTeam> preReqThatAreAssisting = new LinkedIdentityHashMap<>();
		for(final EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			//check prereq prop
			final boolean assignedLocally = agent.getProfile().isDefinedLocally(OccProfile.PROP_ASSISTED_EVAC_ROLE);
			//we must clear the values to avoid issues in conversions of e.g. OccGroups, which keeps overriding this value
			final merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole aevRole = agent.getProfile().getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
			// Whether the role was set locally is captured before it is removed, because
			// afterwards only that flag decides whether a local requires-assistance value is
			// written.
			agent.getProfile().remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
			
			switch (aevRole.type) {
			case NONE:
				// Agents without a role skip the rest of this iteration, so their profiles get no
				// requires-assistance value.
				continue;//nothing to do, no assisted evac for this guy
			case ASSISTING:
				preReqThatAreAssisting.put(agent, aevRole.d_assistWithTeam);
				break;
			case NEEDS_ASSISTANCE:
				assert aevRole.d_requiresAssistance : "Expected requires assistance.";
				preReqThatNeedAssist.add(agent);
				break;
			default:
				break;
			}
			
			//if needed create the new distributed
			if(assignedLocally) {
				// Only locally assigned roles produce a local value here. A role set on a library
				// profile is turned into a requires-assistance value in the clearing pass further
				// down.
				agent.getProfile().setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<Boolean>(aevRole.d_requiresAssistance));
			}
		}

		//obtain assistants
		final Map<EgressAgent, Set<AssistedEvacTeam>> pre1IferNeedingAssist = new LinkedIdentityHashMap<>();
		final Function<EgressAgent, Set<AssistedEvacTeam>> pre1InfersNeedingAssistCreator = agent -> new LinkedIdentityHashSet<>();
		final Set<AssistedEvacTeam> pre1IfersWhoAssistEveryone = new IdentityHashSet<>();
		// Each team's old properties are removed as they are read. A team that assisted everyone
		// is linked to every agent that needed assistance; any other team only to its listed
		// candidates. The input-preference order becomes the explicit assist order list.
		for(final AssistedEvacTeam aevt : md.assistedEvacTeams.flatten(AssistedEvacTeam.class)) {
			//clean assisted evac team references & get valid objects
			final boolean assistAll = aevt.removeProperty(AssistedEvacTeam.PROP_ASSIST_ALL);
			@SuppressWarnings("deprecation")
			final AssistOccupantsOrder assistOrder = aevt.<AssistOccupantsOrder>removeProperty(AssistedEvacTeam.PROP_ASSIST_ORDER);
			final List<EgressAgent> assistCandidates = aevt.removeProperty(AssistedEvacTeam.PROP_OCCS_TO_ASSIST);
			//accumulate mapping
			for(final EgressAgent occToAssist : assistAll ? preReqThatNeedAssist : assistCandidates) {
				// Builds a map from each agent to the set of teams that may help it;
				// computeIfAbsent creates the identity set on first use.
				pre1IferNeedingAssist.computeIfAbsent(occToAssist, pre1InfersNeedingAssistCreator).add(aevt);
			}
			//conversion of assistance order
			if(assistOrder == AssistOccupantsOrder.INPUT_PREFERENCE) {
				aevt.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, assistCandidates);//this is enough
			}
			if(assistAll) {
				pre1IfersWhoAssistEveryone.add(aevt);
			}
			changed = true;
		}
		//if all teams had assist every one, then clear the sets to make it easier
		for(final Set<AssistedEvacTeam> candidateTeams : pre1IferNeedingAssist.values()) {
			// If every team may help an agent, that agent's set is cleared, so an empty set stands
			// for all teams. The same is done for the set of teams that assisted everyone.
			// Example: with teams T1 and T2 both able to help agent A, A's set {T1,T2} becomes
			// empty.
			if(candidateTeams.size() == md.assistedEvacTeams.flatten(AssistedEvacTeam.class).size()) {
				candidateTeams.clear();
			}
		}
		if(pre1IfersWhoAssistEveryone.size() == md.assistedEvacTeams.flatten(AssistedEvacTeam.class).size()) {
			pre1IfersWhoAssistEveryone.clear();
		}
		
		//create roles
		final Set<Behavior> behaviorsEchoed = new IdentityHashSet<>();
		final List<Behavior> behaviorsToAdd = new ArrayList<>();
		final Random behRgen = new Random(8688608595224859195L); 
		// A new behavior is built as: the assigned action first, then a Wait for the old initial
		// delay unless that delay is a constant zero, then all actions of the old behavior. Each
		// one is recorded in behaviorsToAdd and only added to md at the end, after naming.
		final BiFunction<Behavior, IBehaviorAction, Behavior> behavioralTemplateMaker = (prevBhvr, assignedTaskAction) -> {
			//if this behavior has a ETA, convert this
			final IDistributedVal eta = prevBhvr.getInitialDelay();
			
			final Behavior newBhvr = new Behavior(prevBhvr.getName());//will name generate later
			newBhvr.setColor(MerlinUtil.newRandomOccColor(behRgen));
			newBhvr.add(assignedTaskAction);
			// Example: a constant delay of 0 adds no Wait; a constant 30, or any non-constant
			// distribution, adds one.
			if(!(eta instanceof ConstantCurve) || ((ConstantCurve)eta).getValue().getRawValue() != 0) {//only add non zero wait
				newBhvr.add(new Wait(eta));
			}
			newBhvr.addAll(prevBhvr.getMembers());//the old stuff that has to happen
			//save off stuff for later addition
			behaviorsToAdd.add(newBhvr);
			return newBhvr;
		};
		
		//helper nodes for assignment teams and wait vals
		final Function<Pair<Set<AssistedEvacTeam>,Behavior>,Behavior> genTeamTemplate = (Pair<Set<AssistedEvacTeam>,Behavior> bhvTeamsPair) -> {
			final Set<AssistedEvacTeam> teams = bhvTeamsPair.v1;
			final Behavior prevBhvr = bhvTeamsPair.v2;
			return behavioralTemplateMaker.apply(prevBhvr, new WaitForAssistance(teams));
		};
		// Keyed by (team set, old behavior). A repeated key reuses the behavior created for the
		// first agent with that key.
		final Map<Pair<Set<AssistedEvacTeam>,Behavior>,Behavior> teamsTemplateMap = new HashMap<>();
		for(final Map.Entry<EgressAgent,Set<AssistedEvacTeam>> entry : pre1IferNeedingAssist.entrySet()) {
			final EgressAgent preReqThatNeedsAssist = entry.getKey();
			final Behavior bhv = preReqThatNeedsAssist.getBehavior();
			
			final Set<AssistedEvacTeam> assignedTeamsAndCreatures = entry.getValue();
			final Behavior newBhvr = teamsTemplateMap.computeIfAbsent(new Pair<>(assignedTeamsAndCreatures, bhv), genTeamTemplate);
			// The old behavior is recorded so it can be deleted later if nothing references it any
			// more.
			behaviorsEchoed.add(bhv);
			preReqThatNeedsAssist.setBehavior(newBhvr);
			changed = true;
		}
		final Function<Pair<AssistedEvacTeam,Behavior>,Behavior> genAssistantTeamTemplate = (Pair<AssistedEvacTeam,Behavior> bhvTeamsPair) -> {
			final AssistedEvacTeam assignedTeam = bhvTeamsPair.v1;
			final Behavior prevBhvr = bhvTeamsPair.v2;
			return behavioralTemplateMaker.apply(prevBhvr, new AssistOccupants(assignedTeam));
		};
		final Map<Pair<AssistedEvacTeam,Behavior>,Behavior> assistantTeamTemplateMap = new HashMap<>();
		for(final Map.Entry<EgressAgent,AssistedEvacTeam> entry : preReqThatAreAssisting.entrySet()) {
			final EgressAgent preReqThatIsAssisting = entry.getKey();
			final Behavior bhv = preReqThatIsAssisting.getBehavior();
			
			final Behavior newBhvr = assistantTeamTemplateMap.computeIfAbsent(new Pair<>(entry.getValue(), bhv), genAssistantTeamTemplate);
			behaviorsEchoed.add(bhv);
			preReqThatIsAssisting.setBehavior(newBhvr);
			changed = true;
		}
		
		//sums the weights of behaviors that merge
		final BiFunction<Double, Double, Double> addDoubleWeight = (weightOld, weightNew) -> weightOld+weightNew;
		
		//convert profiles from OccSource
		for(final OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
			// Each source's new behavior distribution is the product of its profile and behavior
			// distributions. Example: profiles P1 (no role, 0.5) and P2 (assisting team T, 0.5)
			// with behaviors B1 0.4 and B2 0.6 give B1 0.2, B2 0.3, T-assist(B1) 0.2 and
			// T-assist(B2) 0.3. Weights that land on the same behavior are summed by merge.
			final Map<Behavior, Double> behaviorOptions = source.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
			final Map<OccProfile, Double> profOptions = source.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
			//degree of flattening needed:
			final Map<Behavior, Double> newBehaviorOptions = new IdentityHashMap<>();
			boolean flatten = false;
			for(final Map.Entry<OccProfile, Double> tmp1 : profOptions.entrySet()) {
				final OccProfile profile = tmp1.getKey();
				final merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole aevRole = profile.getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
				final double weight1 = tmp1.getValue();
				switch (aevRole.type) {
				case NONE:
					{//just map every behavior over, but multiplied into new weights
						for(final Map.Entry<Behavior, Double> tmp2 : behaviorOptions.entrySet()) {
							final double newWeight = weight1 * tmp2.getValue();//this weight is split by number of profiles/behaviors
							newBehaviorOptions.merge(tmp2.getKey(), newWeight, addDoubleWeight);
						}
						break;//switch on NONE 
					}
				case ASSISTING://did their work properly & are now assigned the corresponding roles
					{
						flatten = true;
						//find the behaviors corresponding to assign this profile to every dist. above (or accumulate when they merge)
						final AssistedEvacTeam assignedTeam = aevRole.d_assistWithTeam;
						for(final Map.Entry<Behavior, Double> tmp2 : behaviorOptions.entrySet()) {
							final double newWeight = weight1 * tmp2.getValue();
							//this is it:
							final Behavior newBehavior = assistantTeamTemplateMap.computeIfAbsent(new Pair<>(assignedTeam, tmp2.getKey()), genAssistantTeamTemplate);
							//finally the weight:
							newBehaviorOptions.merge(newBehavior, newWeight, addDoubleWeight);
						}
						break;
					}
				case NEEDS_ASSISTANCE:
					{
						flatten = true;
						//again, find the proper new behaviors and add them in if there are any
						for(final Map.Entry<Behavior, Double> tmp2 : behaviorOptions.entrySet()) {
							// Profiles needing assistance map to behaviors keyed by the set of
							// teams that assisted everyone, which is empty when every team did.
							final double newWeight = weight1 * tmp2.getValue();
							//this is it:
							final Behavior newBehavior = teamsTemplateMap.computeIfAbsent(new Pair<>(pre1IfersWhoAssistEveryone, tmp2.getKey()), genTeamTemplate);
							//finally the weight:
							newBehaviorOptions.merge(newBehavior, newWeight, addDoubleWeight);
						}
						break;
					}
				}
			}
			//only flatten if it's needed
			if(flatten) {
				// The distribution is replaced only if some profile had a role. A source whose
				// profiles all had none keeps its original distribution, even though
				// newBehaviorOptions was filled.
				final IUrn<Behavior> newBehaviors = UrnUtil.newUrn(newBehaviorOptions); 
				source.set(OccSourceObj.PROP_BEHAVIOR_DIST, newBehaviors);
				changed = true;
			}
		}
		
		//clear the profile roles
		for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			// A profile that needed assistance keeps that as a constant-true requires-assistance
			// urn once the role is removed.
			final merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole removed = profile.remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
			//if it was assigned as needing assistance then we need to give it back the prereq stuff for normal behaviors
			if(removed != null && removed.d_requiresAssistance) {
				profile.setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<Boolean>(true));
			}
			changed |= removed != null;
		}
		
		//remove the replaced behaviors that are no longer referenced
		behaviorsEchoed.removeAll(Dependencies.getObjReferences(md, MerlinDepSnapshot.ALL_SCENARIOS, Behavior.class, Filters.accept(behaviorsEchoed, IMerlinObj.class)));
		// behaviorsEchoed now holds only replaced behaviors that no scenario still references.
		// Each is removed from its parent composite.
		for(final Behavior bhvr : behaviorsEchoed) {
			final Composite<?> parent = Composite.findParent(md.behaviors, bhvr);
			assert parent != null;
			if(parent != null) {
				parent.remove(bhvr);
				changed = true;
			}
		}
		
		//add back the new ones
		final NameGenerator nameGennie = new NameGenerator(Intl.intl("Behavior"), 2, false);
		// All remaining behavior names are registered first, so generated names collide neither
		// with existing behaviors nor with each other. Each new behavior's old name is the
		// starting point; a name already taken is replaced by one the generator produces.
		nameGennie.registerNames(theUtil.map(md.behaviors.flatten(Behavior.class), (Behavior bhvr) -> bhvr.getName()));
		for(final Behavior newBhvr : behaviorsToAdd) {
			final String genName = nameGennie.generateValidName(newBhvr.getName());
			newBhvr.setName(genName);
			nameGennie.registerName(genName);
			md.behaviors.add(newBhvr);
		}
		
		return changed;
	}
	
	/** Deal with the selection model change by simply deselctig everything. */
	private static boolean fixPre126SelectionModel(final MerlinData md) {
		// Reports a change only when something was selected before clearing.
		final int startSelCount = md.selection.getSelectionCount();
		md.selection.clear();
		return startSelCount > 0;
	}
	
	/** Helper for {@link #promptPre139SocialDistancing(MerlinData, MerlinOIS$DecisionMaker)}. */
	private static boolean checkProfileForDeprecatedSeparation(OccProfile profile) {
		// A profile counts only if it sets spacing itself, to a value other than the property's
		// default.
		return profile.isDefinedLocally(OccProfile.PROP_SPACING) && !profile.getProperty(OccProfile.PROP_SPACING).equals(OccProfile.PROP_SPACING.defVal);
	}
	
	/** pre v139 OccProfile allowed arbitrary comfort distance (social distancing) which is restricted now */
	private static boolean promptPre139SocialDistancing(final MerlinData md, final MerlinOIS$DecisionMaker dm) throws CancellationException {
		final boolean changed;
		// Spacing is only checked while FORCE_SEPARATION is on; otherwise nothing is checked or
		// asked. The decider is asked only when a profile or agent uses a non-default spacing, and
		// the conversion runs only if it agrees.
		if((boolean)md.simParams.get(SimParams.FORCE_SEPARATION)) {
			changed = md.profiles.flatten(OccProfile.class).stream().anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation) || 
					md.agents.flatten(EgressAgent.class).stream().map(agent -> agent.getProfile())
						.anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation);
		}
		else {
			changed = false;
		}
		
		if(changed && dm.pre139ConvertToSocialDistance.getAsBoolean()) {
			// The conversion returns the counts of changed profiles and agents, which are only
			// logged.
			final int[] numChangedPAndA = convertPost139SocialDistancing(md);
			LOGGER.info(String.format("Converted %d profiles, %d agents", numChangedPAndA[0], numChangedPAndA[1]));
			return true;
		}
		else {
			return false;
		}
	}
	
	/** pre v139 OccProfile allowed arbitrary comfort distance (social distancing) which is restricted now */
	private static int[] convertPost139SocialDistancing(final MerlinData md) {
		// Separation is forced off, and each non-default spacing is turned into a social-distance
		// curve of the same family. The local variable radius holds the average of PROP_DIAMETER.
		md.simParams.set(SimParams.FORCE_SEPARATION, false);
		
		final Function<OccProfile, Boolean> profileAutoFix = profile -> {
			if(checkProfileForDeprecatedSeparation(profile)) {
				final OccProfile.Spacing socialDist = profile.getProperty(OccProfile.PROP_SPACING);
				final UnitDouble radius = profile.getProperty(OccProfile.PROP_DIAMETER).getAvg();
				//calculate using the curves
				if(socialDist.val instanceof UniformCurve) {
					switch(socialDist.type){
					case AREA:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceArea(socialDist, radius)); break;
					case DENSITY:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceDensity(socialDist, radius)); break;
					default:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistance(socialDist, radius)); break;
					}
				}
				else if(socialDist.val instanceof StdNormCurve) {
					switch(socialDist.type){
					case AREA:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceArea(socialDist, radius)); break;
					case DENSITY:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceDensity(socialDist, radius)); break;
					default:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistance(socialDist, radius)); break;
					}
				}
				else if(socialDist.val instanceof LogNormCurve) {
					switch(socialDist.type){
					case AREA:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceArea(socialDist, radius)); break;
					case DENSITY:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceDensity(socialDist, radius)); break;
					default:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistance(socialDist, radius)); break;
					}
				}
				else {//ConstantCurve and any other ICurve implementations
					switch(socialDist.type){
					case AREA:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistanceArea(socialDist, radius)); break;
					case DENSITY:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistanceDensity(socialDist, radius)); break;
					default:
						profile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistance(socialDist, radius)); break;
					}
				}
				
				// The spacing is removed only after the new property is written, so the profile no
				// longer matches checkProfileForDeprecatedSeparation.
				profile.remove(OccProfile.PROP_SPACING);
				return true;
			}
			return false;
		};
		
		int numChangedProfiles = 0;
		for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			if(profileAutoFix.apply(profile)) {
				numChangedProfiles++;
			}
		}
		
		int numChangedAgents = 0;
		for(final EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			final OccProfile profile = agent.getProfile();
			// Agents without their own spacing are skipped. An agent spacing equal to the default
			// is not converted; but if the parent profile sets a social distance, the agent gets
			// an explicit DisabledCurve as its own value.
			if(!profile.isDefinedLocally(OccProfile.PROP_SPACING)) {
				continue;
			}
			else {
				if(profileAutoFix.apply(profile)) {
					numChangedAgents++;
				}
				else if(profile.getProfParent().isDefinedLocally(OccProfile.PROP_SOCIAL_DIST)) {
					//this presumably was overwritten, so we need overwrite in the new code
					profile.setProperty(OccProfile.PROP_SOCIAL_DIST, new DisabledCurve(SI.METER));
					numChangedAgents++;
				}
			}
		}
		
		return new int[] {numChangedProfiles, numChangedAgents};
	}
	
	private static Unit<?> getSocialDistanceUnit(OccProfile.Spacing spacing) {
		// Spacing values are read in their own unit: per square metre for density, square metres
		// for area, metres otherwise. That number is then labelled as metres or passed to
		// getComfortDistanceFromDensity.
		if(spacing.type.equals(OccProfile.SpacingType.DENSITY)) return Unit.ONE.divide(SI.METER.pow(2));
		else if(spacing.type.equals(OccProfile.SpacingType.AREA)) return SI.METER.pow(2);
		else return SI.METER;
	}
	
	private static ConstantCurve getConstantSocialDistance(OccProfile.Spacing spacing, UnitDouble radius) {
		// Example: a constant comfort distance of 0.5 m with radius 0.3 m gives a constant 0.8 m.
		return new ConstantCurve(new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius));
	}
	
	private static ConstantCurve getConstantSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble radius) {
		return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}
	
	private static ConstantCurve getConstantSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble radius) {
		// Area is inverted into a density first. For example, 2 m² per person becomes 0.5 per m²
		// before conversion.
		return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}
	
	/**
	 * Min and max are each shifted by radius.
	 */
	private static UniformCurve getUniformSocialDistance(OccProfile.Spacing spacing, UnitDouble radius) {
		return new UniformCurve(
				new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius),
				new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius)
				);
	}
	
	private static UniformCurve getUniformSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble radius) {
		return new UniformCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER)
				);
	}
	
	/**
	 * Min and max swap places: the new minimum is computed from the maximum density and the new
	 * maximum from the minimum.
	 */
	private static UniformCurve getUniformSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble radius) {
		return new UniformCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER)
				);
	}
	
	private static StdNormCurve getStdNormSocialDistance(OccProfile.Spacing spacing, UnitDouble radius) {
		return new StdNormCurve(
				new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius),
				new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius),
				new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius),
				new UnitDouble(((StdNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius)
				);
	}
	
	/**
	 * Each of min, max, average and standard deviation is inverted and converted on its own.
	 */
	private static StdNormCurve getStdNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble radius) {
		return new StdNormCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/((StdNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER)
				);
	}
	
	private static StdNormCurve getStdNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble radius) {
		return new StdNormCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(((StdNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER)
				);
	}
	
	private static LogNormCurve getLogNormSocialDistance(OccProfile.Spacing spacing, UnitDouble radius) {
		return new LogNormCurve(
				new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius),
				new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius),
				new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius),
				new UnitDouble(((LogNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(radius)
				);
	}
	
	private static LogNormCurve getLogNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble radius) {
		return new LogNormCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/((LogNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER)
				);
	}
	
	private static LogNormCurve getLogNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble radius) {
		return new LogNormCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(((LogNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER)
				);
	}
	
	/** pre v145 Elevator initial floor was not always valid. */
	private boolean fixPre145ElevatorInitRoom(final MerlinData md) {
		boolean enforce = false;
		for(final Elevator elevator : md.elevators.flatten(Elevator.class)) {
			// An elevator whose initial room is not among its own members is reset to its
			// discharge room, with one warning per elevator.
			if(!elevator.contains(elevator.getInitRoom())) {
				elevator.setInitRoom(elevator.getDischargeRoom());
				
				final String warnTitle = String.format(Intl.intl("Elevator \"%1$s\" referenced an invalid initial floor."), elevator.getName());
				final String warnDetail = Intl.intl("Reset the initial floor to the discharge floor.");
				addWarning(warnTitle, warnDetail);
				enforce = true;
			}
		}
		return enforce;
	}
	
	/** Fixes agents whose parent profile is not part of the model. */
	private static boolean fixOccProfileRefs(final MerlinData md) {
		//match missing parents to existing profiles by their hash, otherwise register them
		Map<Object,OccProfile> hashLookup = null;
		// badRefsToFix records each missing parent once. A profile value means it was matched to
		// that library profile; a null value means no match was found and the missing profile
		// itself will be registered. containsKey tells the null case apart from a parent not yet
		// seen.
		final Map<OccProfile, OccProfile> badRefsToFix = new IdentityHashMap<>();
		final Set<OccProfile> newProfsToFixAndRegister = new LinkedIdentityHashSet<>();
		boolean changed=false;
		for(final EgressAgent agentWithMissingProf : md.agents.flatten(EgressAgent.class)) {
			final OccProfile ref = agentWithMissingProf.getProfile().getProfParent();
			// Agents whose parent profile is already in the library are skipped.
			if(md.profiles.containsDeep(ref)) continue;

			// The hash table of library profiles is built lazily, only once a missing parent is
			// found. Profiles with equal hashers collapse to the last one flattened.
			if(hashLookup == null) {
				hashLookup = new HashMap<>();
				for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
					hashLookup.put(profile.getHasher(), profile);
				}
			}
			
			final OccProfile alreadyReplaced = badRefsToFix.get(ref);
			if(alreadyReplaced != null || badRefsToFix.containsKey(ref)) {//already processed
				if(alreadyReplaced != null) {
					changed = true;
					agentWithMissingProf.getProfile().setProfParent(alreadyReplaced);
				}
				continue;//skip
			}
			
			//search for a matching profile to fix
			final OccProfile closeEnough = hashLookup.get(ref.getHasher());
			if(closeEnough != null) {
				changed = true;
				badRefsToFix.put(ref, closeEnough);
				agentWithMissingProf.getProfile().setProfParent(closeEnough);
			}
			else {
				newProfsToFixAndRegister.add(ref);//will get renamed to avoid collisions
				badRefsToFix.put(ref, null);//no match, the reference itself gets registered
			}
		}
		changed |= !newProfsToFixAndRegister.isEmpty();
		
		//just add these to the pool of profiles
		if(!newProfsToFixAndRegister.isEmpty()) {
			//make sure name is unique
			final NameGenerator nameGennie = new NameGenerator(md.profNameGen.getBaseName(), md.profNameGen.getMinNumWidth(), false);
			// The generator takes its base name and number width from md.profNameGen, so new names
			// follow the model's naming. Existing names are registered first, so a name already
			// taken is replaced.
			for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
				nameGennie.registerName(profile.getName());
			}
			//potentially change name to avoid collisions
			for(final OccProfile newProf : newProfsToFixAndRegister) {
				final String profName = newProf.getName();
				final String newName = nameGennie.generateValidName(profName);
				newProf.setName(newName);
				nameGennie.registerName(newName);
			}
			//register
			md.profiles.addAll(newProfsToFixAndRegister);
		}
		
		return changed;
	}

	/** prior to v146 behaviors could lack a terminal action */
	private boolean addPre146MissingTerminalActions(final MerlinData md) {
		boolean changed = false;
		
		///first get all behaviors that are entry points (from agents and occupant sources)
		final Set<Behavior> entryPoints = new IdentityHashSet<>();
		// Entry points are behaviors assigned directly to agents or offered by occupant sources.
		md.agents.flatten(EgressAgent.class).stream()
			.map(EgressAgent::getBehavior)
			.forEach(bhvr -> entryPoints.add(bhvr));
		md.occSources.flatten(OccSourceObj.class).stream()
			.flatMap(src -> src.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet().stream())
			.forEach(bhvr -> entryPoints.add(bhvr));
		
		//next pull out all targets from all of the change behavior targets
		final Set<Behavior> incomming = new IdentityHashSet<>();
		// Incoming behaviors are the targets of any ChangeBehavior action.
		md.behaviors.flatten(Behavior.class).stream()
			.flatMap(bhvr -> bhvr.getMembers(ChangeBehavior.class).stream())
			.forEach(chgBhvr -> incomming.addAll(chgBhvr.getAllTargetBehaviors()));
		
		//now if a behavior has no terminal action it gets one depending on how it's reached
		for(final Behavior behavior : md.behaviors.flatten(Behavior.class)) {
			final Optional<IBehaviorAction> opt = behavior.getLastAction();
			// Behaviors that already end with a must-be-last action, or are terminal, are skipped.
			// Otherwise a behavior reached only through changes gets ResumePrior, and one reached
			// only as an entry point gets RemoveOcc. A behavior reached both ways, or not at all,
			// is left unchanged.
			if (opt.isPresent() && (opt.get().mustBeLast() || MerlinUtil.isBehaviorTerminal(behavior))) continue;//fine
			if (!entryPoints.contains(behavior) && incomming.contains(behavior)) {//only reached through behavior changes
				behavior.add(new ResumePrior());
				changed = true;
			}
			else if (entryPoints.contains(behavior) && !incomming.contains(behavior)) {//only covers first behaviors
				behavior.add(new RemoveOcc());
				changed = true;
			}
		}
		
		return changed;
	}

	/** pre v150, sim param SMV=slow now applies to the profile parameter */
	private boolean handlePre0150VelInSmoke(final MerlinData md) {
		// With SMV data enabled, every profile gets a speed-in-smoke setting matching the old
		// global switch: LEGACY_DEFAULT when slowing was on, DISABLED when it was off. With SMV
		// data off, profiles are untouched.
		final boolean smvEnabled = (boolean)md.simParams.get(SimParams.SMV_DATA_ENABLE);
		final boolean smvSlows = (boolean)md.simParams.get(SimParams.SMV_SMOKE_SLOW_ENABLE); 
		boolean changed = false;
		for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			if(smvEnabled && smvSlows) {
				profile.setProp(OccProfile.PROP_SPEED_IN_SMOKE, new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.LEGACY_DEFAULT));
				changed = true;
			}
			else if(smvEnabled && !smvSlows) {
				profile.setProp(OccProfile.PROP_SPEED_IN_SMOKE, new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.DISABLED));
				changed = true;
			}
			//else !smvEnabled, which makes smvSlows dont care
		}
		return changed;
	}
	
	/**
	 * Called during deserialization for each old room converted to a new EgressRoom. The room is
	 * queued for cleanup when requested. Rooms with blockages are remembered so
	 * addPre0152Blockages can later move those blockages to md.blockages.
	 */
	public void addPre152Room(final merlin.legacy.v0151.data.egress.geom.EgressRoom oldRoom, final EgressRoom newRoom, final boolean needsCleanup) {
		if(needsCleanup) d_roomsNeedingCleanup.add(newRoom);
		if(oldRoom.d_blockages.isEmpty()) return;//nothing to do
		d_pre152Rooms.put(newRoom, oldRoom);
	}
	/**
	 * Reads each blockage's topology from this stream at the point the caller invokes it, so it
	 * has to follow addPre152Room for the same room. Rooms without blockages were never registered
	 * and read nothing.
	 */
	public void readPre152BlockageTopology(final EgressRoom pre152Room) throws IOException, ClassNotFoundException {
		final merlin.legacy.v0151.data.egress.geom.EgressRoom oldRoom = d_pre152Rooms.get(pre152Room);
		if(oldRoom != null) for(final EgressBlockage blockage : oldRoom.d_blockages.values()) {
			blockage.readTopology(this);
		}
	}
	
	/**
	 * Every blockage of every registered old room is converted together with that room and added
	 * to the root blockage group. Legacy blockages are then deselected.
	 */
	private boolean addPre0152Blockages(final MerlinData md) {
		//move the blockages of the old rooms to the root
		for(final Map.Entry<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom> entry : d_pre152Rooms.entrySet()) {
			for(final EgressBlockage blockage : entry.getValue().d_blockages.values()) {
				final merlin.data.egress.blockages.EgressBlockage newBlockage = blockage.fromLegacy(entry.getValue());
				md.blockages.add(newBlockage);
			}
		}
			
		//deselect any legacy blockages
		final List<EgressBlockage> toDelete = md.selection.flatten(EgressBlockage.class).stream()//stream is needed for type conv
			.collect(Collectors.toList());
		md.selection.deselectAll(toDelete);
		
		//if anything changed we need an update on load
		return !md.blockages.isEmpty();
	}
	
	/** pre v153 results ids did not ensure they were unique */
	private boolean regeneratePre0153ResultsIds(final MerlinData md) {
		//generate a seed that should be consistent for this model
		final int seed = md.getChildren().stream()
			.filter(obj -> Composite.class.isInstance(obj))
			.map(obj -> (Composite<?>)obj)
			.map(comp -> Integer.toString(comp.flatten().size()))
			.collect(Collectors.joining("-")).hashCode();
		// The seed comes from the element counts of md's composite children joined with dashes,
		// and the hashCode of that string is used. For example, counts 12, 0 and 5 give "12-0-5".
		// The same model structure therefore always yields the same ids.
		final ResultsIdGen idGennie = new ResultsIdGen(seed);
		
		//every object with results id will regenerate it
		boolean changed = false;
		// Every AMerlinObj under the children gets new ids, and changed is true if there is at
		// least one. Selection, json, scripts, floor sort and view props then draw ids from the
		// same generator.
		for(final AMerlinObj obj : MerlinUtil.flatten(md.getChildren(), AMerlinObj.class)) {
			obj.generateResultsIds(idGennie);
			changed = true;
		}
		//selection and scripts & json need ids too
		md.selection.generateResultsIds(idGennie);
		md.json.generateResultsIds(idGennie);
		md.customScripts.generateResultsIds(idGennie);
		md.floorSortOptions.generateResultsIds(idGennie);
		md.viewProps.generateResultsIds(idGennie);
		
		return changed;
	}

	/** pre v156 used full path, which never made project folders portable */
	private boolean convertSmvPathToRelative(final MerlinData md) {
		// Only applies when SMV data is enabled. The stored path is relativized against the model
		// and replaced only if the relativized path names an existing file.
		if(!(boolean)md.simParams.get(SimParams.SMV_DATA_ENABLE)) return false;
		
		if(MerlinUtil.relativizeFile(md, md.simParams.get(SimParams.SMV_DATA_FILE_NAME)).toFile().exists()) {
			md.simParams.set(SimParams.SMV_DATA_FILE_NAME, MerlinUtil.relativizeFile(md, md.simParams.get(SimParams.SMV_DATA_FILE_NAME)).toString());
			return true;
		}
		return false;
	}

	/** pre v158 used a different jam time calculation (speed vs speed over a time window) */
	private boolean warnPre0158CongestionCalculation(final MerlinData md) {
		// Added for every file before VER_0158. Returns false because nothing in the model
		// changes.
		addWarning(
				Intl.intl("Congestion (formerly \"jam time\") is no longer calculated using current occupant velocity. Congestion outputs will differ from prior versions."),
				Intl.intl("Congestion is now calculated using the average speed over a time interval set in [Sim Params->Output]. This prevents resetting congestion values after small movements.")
				);
		return false;
	}

	/** Prior to v168 tags were stored as Strings; converts them to Tag objects. */
	private boolean upgradePre168Tags(final MerlinData md) {
		// tags holds one Tag per name, so every occurrence of a name maps to the same instance.
		// tagSetCache maps whole string sets to their translated sets, so equal sets share one Tag
		// set. Example: {"a","b"} in two profiles and {"b"} in a ChangeTags yield two Tags, a and
		// b, with b shared.
		final Map<String,Tag> tags = new LinkedHashMap<>();
		final Map<Set<String>, Set<Tag>> tagSetCache = new HashMap<>();
		final Function<Set<String>, Set<Tag>> tagTranslator = (tagSet) -> {
			return tagSetCache.computeIfAbsent(tagSet, (tmptags) -> {
				return tmptags.stream()
					.map(str -> tags.computeIfAbsent(str, (newname) -> new Tag(newname)))
					.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));
			});
		};
		
		//get rid of the legacy tags urn prop
		@SuppressWarnings("deprecation")
		final ProfileProps.DistProp prop = OccProfile.newUrnProp(ProfileProps.Group.NONE, "OccProfile.TAGS", 1063700865834L, Set.class, (IUrn)new Urn(Collections.singleton(theUtil.emptySet(String.class))), Intl.intl("Tags"), Intl.intl("Defines the occupant's initial tags.")).attrToProp();
		// prop is built to address the removed string-set tags property, so its stored value can
		// still be read. Each profile that set it locally has its single constant set translated
		// into Tags, and the old entry is removed.
		final Function<OccProfile, Boolean> deleteProbTags = (prof) -> { 
			if(prof.isDefinedLocally(prop)) {
				final IUrn<Set<String>> urn = (IUrn<Set<String>>)prof.getProperty(prop);
				assert urn.isConstant();
				final Set<String> tagSetOpt = urn.stream().findFirst().orElse(null);
				assert tagSetOpt != null;
				if(tagSetOpt != null) {
					final Set<Tag> tagsTranslated = tagTranslator.apply(tagSetOpt);
					prof.setProp(OccProfile.PROP_TAGS, tagsTranslated);
				}
				prof.remove(prop);
				return true;
			}
			else return false;
		};
		for(final OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			deleteProbTags.apply(profile);
		}
		for(final EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			deleteProbTags.apply(agent.getProfile());
		}
		
		//ChangeTags behaviors ---------------------------
		final IPropertySet.Prop<Set<String>> changeTagsProp = new IPropertySet.Prop<>(262350898, Collections.<String>emptySet());
		// ChangeTags actions read their string tags through a property descriptor built the same
		// way, defaulting to an empty set, and store the translated Tag set under ChangeTags.TAGS.
		for(final ChangeTags chTags : md.behaviors.flatten(ChangeTags.class)) {
			final Set<String> tmptags = chTags.get(changeTagsProp);
			final Set<Tag> tags_translated = tagTranslator.apply(tmptags);
			chTags.set(ChangeTags.TAGS, tags_translated);
		}
		
		//cache that fills in TagComp with Tags
		md.tags.addAll(tags.values());
		
		// Reports a change only when at least one tag name was found.
		return !tags.isEmpty();
	}

	private boolean fixPre169InfiniteUrnZeroWeights(final MerlinData md) {
		boolean changed = false;
		for (final ChangeBehavior behaviorChange : md.behaviors.flatten(ChangeBehavior.class)) {
			// The distributions in ChangeBehavior, in ChangeProfile, and both OccSource
			// distributions are checked.
			changed |= fixPre169InfiniteUrnZeroWeights(behaviorChange, ChangeBehavior.PROP_BEHAVIOR_DIST);
		}
		for (final ChangeProfile profileChange : md.behaviors.flatten(ChangeProfile.class)) {
			changed |= fixPre169InfiniteUrnZeroWeights(profileChange, ChangeProfile.PROP_PROFILE_DIST);
		}
		for (final OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
			changed |= fixPre169InfiniteUrnZeroWeights(source, OccSourceObj.PROP_BEHAVIOR_DIST);
			changed |= fixPre169InfiniteUrnZeroWeights(source, OccSourceObj.PROP_PROFILE_DIST);
		}
		return changed;
	}

	private static <T> boolean fixPre169InfiniteUrnZeroWeights(final ICompElement compElem, final IPropertySet.Prop<IUrn<T>> prop) {
		final IUrn<T> urn = compElem.getSupportedValue(prop);
		if (urn instanceof InfiniteUrn) {
			@SuppressWarnings("unchecked")
			final IUrn<T> fixed = ((InfiniteUrn<T>) urn).fixZeroWeights();
			
			// fixZeroWeights returns the same instance when nothing needed to change, so identity
			// decides whether the property is rewritten.
			if (fixed != urn) {
				compElem.setProp(prop, fixed);
				return true;
			}
			else return false;
		}
		else return false;
	}

	private boolean upgradePre170Tags(final MerlinData md) {
		final Map<String,Tag> tags = new LinkedHashMap<>();
		final Map<Set<String>, Set<Tag>> tagSetCache = new HashMap<>();
		
		//label closure
		final Function<Set<String>, Set<Tag>> tagTranslator = (tagSet) -> {
			// Names that already exist as Tags in the model are reused through
			// TagsUtil.getExistingTags. Any other name goes to the callback, which creates one Tag
			// per name across this whole step and adds it to the result. Only newly created Tags
			// end up in tags and then in md.tags.
			return tagSetCache.computeIfAbsent(tagSet, (Set<String> tagSet_opt) -> {
				final Set<Tag> resolvedTags = new LinkedIdentityHashSet<>();
				//existing tags are returned, names without a tag get a new one through the callback
				resolvedTags.addAll(TagsUtil.getExistingTags(tagSet_opt, md,
						str -> resolvedTags.add(tags.computeIfAbsent(str, (newname) -> new Tag(newname)))));
				return resolvedTags;
			});
		};
		//legacy OccTagFilter update
		final Function<ObjsFilter, ObjsFilter> tagFilterTranslator = (tagFilter) -> {
			//update values
			final Set<Tag> existingTags = tagTranslator.apply(tagFilter.objects);
			// A legacy filter keeps its mode and rejected flag; only its string objects are
			// translated into Tags.
			return new ObjsFilter<Tag>(tagFilter.mode, tagFilter.rejected, existingTags);
		};
		
		//GotoOcc update
		for (final GotoOcc gotoOcc : md.behaviors.flatten(GotoOcc.class)) {
			final Set<String> legacyTags = gotoOcc.getLegacyPre170Tags();
			final Set<Tag> tags_translated = tagTranslator.apply(legacyTags);
			gotoOcc.set(GotoOcc.PROP_GOTO_TAGS, tags_translated);
		}
		//LookAt update
		for (final LookAt lookAt : md.behaviors.flatten(LookAt.class)) {
			final Set<String> legacyTags = lookAt.getLegacyPre170Tags();
			final Set<Tag> tags_translated = tagTranslator.apply(legacyTags);
			lookAt.set(LookAt.PROP_TAGS, tags_translated);
		}
		
		//Rooms update
		for (final EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			final Set<String> roomTags = room.getOccTags();
			//separate existing tags between predefined and custom
			final Set<String> predefTags = roomTags.stream().filter(PredefTags.NAMES::contains).collect(Collectors.toSet());
			final Set<String> customTags = roomTags.stream().filter(str -> !PredefTags.NAMES.contains(str)).collect(Collectors.toSet());
			
			room.setPredefinedOccTags(predefTags);
			room.setCustomOccTags(tagTranslator.apply(customTags));
		}
		//Corridors update
		for (final EgressCorridor corridor : md.floors.flatten(EgressCorridor.class)) {
			final Set<String> corrTags = corridor.getOccTags();
			//separate existing tags between predefined and custom
			final Set<String> predefTags = corrTags.stream().filter(PredefTags.NAMES::contains).collect(Collectors.toSet());
			final Set<String> customTags = corrTags.stream().filter(str -> !PredefTags.NAMES.contains(str)).collect(Collectors.toSet());
			
			corridor.setPredefinedOccTags(predefTags);
			corridor.setCustomOccTags(tagTranslator.apply(customTags));
		}
		//Doors update
		for (final EgressDoor door : md.floors.flatten(EgressDoor.class)) {
			final Set<String> doorTags = door.getOccTags();
			//separate existing tags between predefined and custom
			final Set<String> predefTags = doorTags.stream().filter(PredefTags.NAMES::contains).collect(Collectors.toSet());
			final Set<String> customTags = doorTags.stream().filter(str -> !PredefTags.NAMES.contains(str)).collect(Collectors.toSet());
			
			door.setPredefinedOccTags(predefTags);
			door.setCustomOccTags(tagTranslator.apply(customTags));
		}
		
		
		//Attractors update
		//OccTageFilter
		for (final Attractor attr : md.attractors.flatten(Attractor.class)) {
			final ObjsFilter legacyPre170Filter = attr.getLegacyPre170OccTagFilter();
			final ObjsFilter<Tag> updatedFilter = tagFilterTranslator.apply(legacyPre170Filter);
			attr.setProp(Attractor.OCC_TAG_FILTER, updatedFilter);
		}
		for (final Attractor attrTmpl : md.attractorTemplates.flatten(Attractor.class)) {
			final ObjsFilter legacyPre170Filter = attrTmpl.getLegacyPre170OccTagFilter();
			final ObjsFilter<Tag> updatedFilter = tagFilterTranslator.apply(legacyPre170Filter);
			attrTmpl.setProp(Attractor.OCC_TAG_FILTER, updatedFilter);
		}
		
		//OccProfiles update
		//SocialDistanceFilter
		md.profiles.flatten(OccProfile.class).stream().forEach(profile -> {
			final ObjsFilter legacyPre170Filter = profile.getLegacyPre170SocialDistFilter();
			final ObjsFilter<Tag> updatedFilter = tagFilterTranslator.apply(legacyPre170Filter);
			// Profiles store the converted filter only if it differs from the default. Agents are
			// converted only when their profile defines the filter locally.
			profile.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST_FILTER, updatedFilter);
		});
		//Agents update
		md.agents.flatten(EgressAgent.class).stream()
			.filter(agent -> agent.getProfile().isDefinedLocally(OccProfile.PROP_SOCIAL_DIST_FILTER)).forEach(agent -> {
				final ObjsFilter legacyPre170Filter = agent.getProfile().getLegacyPre170SocialDistFilter();
				final ObjsFilter<Tag> updatedFilter = tagFilterTranslator.apply(legacyPre170Filter);
				agent.setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER, updatedFilter);
		});
		
		//ChangeProfile with SocioDistance change
		md.behaviors.flatten(ChangeProfileProp.class).stream()
			.filter(prop -> prop.getProp() == OccProfile.PROP_SOCIAL_DIST_FILTER).forEach(prop -> {
				// Only ChangeProfileProp actions that change the social-distance filter are
				// converted; their value is expected to be an ObjsFilter.
				final Object value = prop.get(ChangeProfileProp.VALUE);
				assert value instanceof ObjsFilter;
				if (value instanceof ObjsFilter) {
					@SuppressWarnings("unchecked")
					final ObjsFilter<Tag> updatedFilter = tagFilterTranslator.apply((ObjsFilter) value); 
					prop.set(ChangeProfileProp.VALUE, updatedFilter);
				}
		});
		
		//cache that fills in TagComp with Tags
		md.tags.addAll(tags.values());
		
		return !tags.isEmpty();
	}

	private boolean convertPre171QueueFilters(final MerlinData md) {
		boolean changed = false;
		// Each queue object and queue path has its legacy restricted-profile set turned into an
		// ObjsFilter by updateRestrictedProfile.
		for (final QueueObject qo : md.queues.flatten(QueueObject.class)) {
			changed = updateRestrictedProfile(qo, qo.getLegacyRestrictedProfiles(), md);
		}
		for (final QueuePath qp : md.queues.flatten(QueuePath.class)) {
			changed = updateRestrictedProfile(qp, qp.getLegacyRestrictedProfiles(), md);
		}
		
		return changed;
	}
	
	/**
	 * Streams references (from {@link Dependency}) to elements that are not contained in their root composite.
	 */
	public static Stream<MerlinOIS$PhantomRef> streamPhantomRefs(final MerlinData md) {
		
		// A phantom is an object that is depended on but missing from the root composite its entry
		// point names. The NO_CHANGE and NO_GROUP_TYPE sentinels are excluded first. The snapshot
		// is taken here, but filtering and flat-mapping run only when the returned stream is
		// consumed.
		final MerlinDepSnapshot snapshot = md.takeFullDependencySnapshot();
		//just map all direct references under MerlinData, and then filter all of them by comparing roots of source and destination 
		final Predicate<ICompElement> isRegularObject = Filters.reject(
			md.profiles.NO_CHANGE, 
			md.behaviors.NO_CHANGE,
			md.occGroupTypes.NO_GROUP_TYPE
		);
		final Predicate<ICompElement> isPhantom = objRef -> {
			return !EntryPointFactory.get(objRef).getRootComposite(md).containsDeep(objRef);
		};
		// Each phantom object later yields one PhantomRef per dependent in the snapshot. An object
		// referenced from three places gives three entries.
		final Stream<ICompElement> refs = snapshot.getAllDirectDependedOn().stream()
			.filter(o -> o instanceof ICompElement).map(o -> (ICompElement)o)
			.filter(isRegularObject)
			.filter(isPhantom);
		//then generate actual references
		final Stream<MerlinOIS$PhantomRef> phantomRefs = refs.flatMap(objRef -> 
			snapshot.getDependents(objRef).stream()
				.map(dep -> new MerlinOIS$PhantomRef(objRef, dep))
		);
		return phantomRefs;
	}
	
	/**
	 * Removes phantom references where possible and adds a warning for each of them.
	 */
	private boolean fixPhantomRefs(final MerlinData md) {
		// An AtomicBoolean is used because the lambda cannot assign a local variable. It ends true
		// if any reference was removed.
		final AtomicBoolean bo = new AtomicBoolean(false);
		final Stream<MerlinOIS$PhantomRef> phantomRefs = streamPhantomRefs(md);
		phantomRefs.forEach(phantomRef -> {
			final ICompElement objRef = phantomRef.ref;
			final Dependency dep = phantomRef.dep;
			final String objRefCat = EntryPointFactory.get(objRef).getCategoryName(md, objRef);
			final String depSrcCat = EntryPointFactory.get(dep.source).getCategoryName(md, dep.source);
			final Function<Object, String> escape = obj -> guiUtil.escapeHTML(MerlinUtil.getName(obj));
			// The title is a Supplier, so it is only built when a warning is added. Names in it
			// are HTML-escaped.
			final Supplier<String> title = () -> String.format(Intl.intl("%1$s:'%2$s' referenced a %3$s that was not in the model."), depSrcCat, escape.apply(dep.source), objRefCat);
			// A dependency that accepts null has the reference replaced with null and gets a
			// removal warning. Any other dependency is left as it is, with a warning recommending
			// manual action.
			if (dep.supportsNullReplacement()) {
				dep.replaceDependency(md, objRef, null);
				d_warnings.addWarning(new MerlinOIS$RemovedPhantomRefWarning(phantomRef, title.get(), String.format(Intl.intl("Removed reference to %1$s:'%2$s'."), objRefCat, escape.apply(objRef))));
				bo.set(true);
			}
			else {
				assert false : "Dependency type does not support null replacement. Please handle this.";
				d_warnings.addWarning(new MerlinOIS$RemovedPhantomRefWarning(phantomRef, title.get(), String.format(Intl.intl("%1$s left as is. It's recommended to address this manually, such as deleting '%2$s'."), depSrcCat, escape.apply(dep.source))));
			}
		});
		return bo.get();
	}
	
	private boolean updateRestrictedProfile(final GeomComposite qp, final Set<OccProfile> legacyProfiles, final MerlinData md) {
		// allProfiles becomes the library profiles not in the legacy restricted set. If none
		// remain, the filter is NONE. If all remain, meaning no profile was restricted, it is ALL.
		// Otherwise it is FROM_LIST with the remaining ones. Example: profiles A, B, C with B
		// restricted give FROM_LIST {A, C}.
		final Set<OccProfile> allProfiles = new LinkedHashSet<>(md.profiles.flatten(OccProfile.class));
		allProfiles.removeAll(legacyProfiles);
		final ObjsFilter<OccProfile> updatedFilter;
		if (allProfiles.isEmpty()) {
			updatedFilter = new ObjsFilter<OccProfile>(ObjsFilter.Mode.NONE, false, Collections.emptySet());
		}
		else if (allProfiles.containsAll(md.profiles.flatten(OccProfile.class))) {
			updatedFilter = new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL, false, Collections.emptySet());
		}
		else {
			updatedFilter = new ObjsFilter<OccProfile>(ObjsFilter.Mode.FROM_LIST, false, allProfiles);
		}
		qp.setProp(QueueObject.RESTRICTED_PROFILES, updatedFilter);
		
		return true;
	}
	
	private void checkForTours(final MerlinData md) {
		// Warns on every load while the model has camera tours, giving their count. The model is
		// not changed.
		final Collection<CameraTour> tours = md.cameras.flatten(CameraTour.class);
		if(!tours.isEmpty()) {
			addWarning(String.format(Intl.intl("Model contains %d tour(s) created in a previous version."), tours.size()),
					Intl.intl("Tours will still be accessible in the Results, but are not editable in Pathfinder."));
		}
	}
	
	private void checkForCustomScripts(final MerlinData md) {
		// Warns when custom scripts exist and the ex_enable_scripting system property is absent.
		if(!md.customScripts.isEmpty() && System.getProperty("ex_enable_scripting") == null) {
			addWarning("Model contains custom scripts but ex_enable_scripting is not enabled.", "Scripts will be run by the simulator and cannot be edited.");
		}
	}
	
	//-----------------------------------
	// custom methods implementation
	//-----------------------------------
	
	/** Creates a dictionary with every old class name (by version) to point to the equivalent class for the current version. */
	private static LegacyDictionary initLegDictionary(final int ver) {
		// Each entry maps an old serialized class name to a class, tagged with a version number.
		// The dictionary is built with the file's version, and some names are registered under
		// more than one version (EgressStair, OccProfile, Elevator), so the target a name resolves
		// to depends on that version.
		final LegacyDictionary dictionary = new LegacyDictionary(ver);
		
		//register classes
		
		final TriConsumer<MerlinIO$Version, String, Class<?>> addAlphaLegClass = (v,n,c) -> dictionary.addLegClass(v.num,n,c);
		// Loads the target class by name at runtime. A missing class fails the assert and then
		// throws, which stops dictionary construction and with it the constructor.
		final TriConsumer<MerlinIO$Version, String, String> addLegClass = (v,from,to) -> {
			try {
				final Class<?> newClass = Class.forName(to);
				dictionary.addLegClass(v.num,from,newClass);
			}
			catch (final ClassNotFoundException cnfe) {
				assert false : "Cannot redirect legacy class because its current version doesn't exist!";
				throw new RuntimeException(cnfe);
			}
		};
		//v0001
		dictionary.addLegClass(MerlinIO$Version.VER_0001.num,"merlin.data.MerlinData",merlin.legacy.valpha.MerlinData.class);
		
		//pre v9 objects
		dictionary.addLegClass(MerlinIO$Version.VER_0009.num,"merlin.data.OccLocation",OccLocation.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0009.num,"merlin.data.AEgressComp",AEgressComp.class);

		//v0009 objects
		dictionary.addLegClass(MerlinIO$Version.VER_0009.num,"merlin.data.EgressDoor",merlin.legacy.v0009.EgressDoor.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0009.num,"merlin.data.EgressRoom",merlin.legacy.v0009.EgressRoom.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0009.num,"merlin.data.EgressStair",merlin.legacy.v0009.EgressStair.class);

		//v0010 objects
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.AParametric2D",AParametric2D.class); 
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.IParametric2D",IParametric2D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.IParametric3D",IParametric3D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.LineSeg2D",LineSeg2D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.LineSeg3D",LineSeg3D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.data.geom.SerPathIterator",SerPathIterator.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.data.geom.SerPathIterator$PathSegment",SerPathIterator.PathSegment.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.data.geom.SerShape",SerShape.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.Spline2D",Spline2D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.Spline2D$Cubic",Spline2D.Cubic.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.Spline2D$Quadratic",Spline2D.Quadratic.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.Spline3D",Spline3D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.Spline3D$Cubic",Spline3D.Cubic.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.Spline3D$Quadratic",Spline3D.Quadratic.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.TrimmedCurve3D",TrimmedCurve3D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.AModelObj",AModelObj.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.Edge",Edge.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.EdgeUse",EdgeUse.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.Face",Face.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.FaceLoop",FaceLoop.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.Model", thunderheadeng.legacy.v17.geometry.nmt.Model.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.Model$Group",Model.Group.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0010.num,"merlin.geom.nmt.Vertex",Vertex.class);
		
		//v0011: eng util duplicates
		dictionary.addLegClass(MerlinIO$Version.VER_0011.num,"thunderheadeng.util.theHashSet",theHashSet.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0011.num,"thunderheadeng.util.theLinkedHashSet",theLinkedHashSet.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0011.num,"thunderheadeng.util.LinkedIdentityHashSet",merlin.legacy.v0011.thunderheadeng.util.LinkedIdentityHashSet.class);
		//v0013:
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.AABox", merlin.legacy.v0013.data.geom.AABox.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.AGeom",AGeom.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.AOutlinedShape",AOutlinedShape.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.Circle",Circle.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.CircularArc",CircularArc.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.ConvexPoly",ConvexPoly.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.Ellipse",Ellipse.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.EllipticalArc",EllipticalArc.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.FaceProp",FaceProp.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.FilledShape",FilledShape.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.GeneralShape",GeneralShape.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.Geom3D",Geom3D.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.GeomMeta",GeomMeta.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.LineSeg2d",LineSeg2d.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.Mesh",Mesh.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.Mesh$FaceSet",Mesh$FaceSet.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.PlanarGeom",PlanarGeom.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.Point",Point.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.PolyLine2d",PolyLine2d.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.geom.PolyLine3d",PolyLine3d.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.image.BGImage",BGImage.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0013.num,"merlin.data.image.RasterImage", merlin.legacy.v0013.data.image.RasterImage.class);
		
		//v0015 classes
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.Floor",Floor.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.FloorComposite",FloorComposite.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.FloorSort",FloorSort.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.ConstOccCount",ConstOccCount.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.EgressAgent",EgressAgent.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.EgressAgentComp",EgressAgentComp.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.OccArea",OccArea.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.OccAreaMgr",OccAreaMgr.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.OccLocation",merlin.data.egress.agents.OccLocation.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.OccProfile",merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.OccProfile$Custom",OccProfile$Custom.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.OccProfileComp",OccProfileComp.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.AEgressComp",merlin.data.egress.geom.AEgressComp.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.EgressDoor",EgressDoor.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.EgressRoom",EgressRoom.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.EgressStair",merlin.legacy.v0015.data.EgressStair.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0015.num,"merlin.data.BabyNameGen",BabyNameGen.class);
		
		//v0024
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPropsSrc$Flattened",IPropsSrc$Flattened.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPropsSrc$Uniform",IPropsSrc$Uniform.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPropsSrc$Builder",IPropsSrc$Builder.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPropsSrc$Builder$RangeEntry",IPropsSrc$Builder$RangeEntry.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPrimProps",IPrimProps.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPrimProps.AProps",IPrimProps.AProps.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPrimProps.GenericProps",IPrimProps.GenericProps.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPrimProps.Face",IPrimProps.Face.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPrimProps.Edge",IPrimProps.Edge.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0024.num,"merlin.geom.IPrimProps.Vertex",IPrimProps.Vertex.class);
		
		//v0026 class redirects: removal of custom in profiles
		dictionary.addLegClass(MerlinIO$Version.VER_0026.num,"merlin.data.egress.agents.OccProfile",merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0026.num,"merlin.data.egress.agents.OccProfile$Custom",OccProfile$Custom.class);

		//v0030 object redirects
		dictionary.addLegClass(MerlinIO$Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$EventType", EgressScript$EventType.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$TimeBasedEvent", EgressScript$TimeBasedEvent.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0030.num, "merlin.data.egress.geom.EgressState", EgressState.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0030.num, "merlin.data.egress.geom.EgressBlockage", merlin.legacy.v0029.data.egress.geom.EgressBlockage.class);
		dictionary.addLegClass(MerlinIO$Version.VER_0030.num, "merlin.data.egress.geom.SpeedModifier", SpeedModifier.class);

		//v0031: textures
		dictionary.addLegClass(MerlinIO$Version.VER_0031.num,"merlin.data.image.Texture",Texture.class);
		
		//v0110
		dictionary.addLegClass(MerlinIO$Version.VER_0110.num,"merlin.data.material.PlanarCoordMapper",PlanarCoordMapper.class);
		
		//ver 115 ICurves and IUrn's
		addAlphaLegClass.accept(MerlinIO$Version.VER_0115,"merlin.data.stat.ConstantCurve",ConstantCurve.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0115,"merlin.data.stat.InfiniteUrn",InfiniteUrn.class);
		// The target is given by its binary class name, so it goes through the string form instead
		// of a class literal.
		addLegClass.accept(MerlinIO$Version.VER_0115,"merlin.data.stat.InfiniteUrn$Entry","thunderheadeng.util.stat.InfiniteUrn$Entry");
		addAlphaLegClass.accept(MerlinIO$Version.VER_0115,"merlin.data.stat.LogNormCurve",LogNormCurve.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0115,"merlin.data.stat.StdNormCurve",StdNormCurve.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0115,"merlin.data.stat.UniformCurve",UniformCurve.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0115,"merlin.data.stat.Urn",Urn.class);

		//legacy 117 classes
		addAlphaLegClass.accept(MerlinIO$Version.VER_0117, "merlin.data.egress.scripting.Behavior", merlin.legacy.v0116.data.egress.scripting.Behavior.class);
		
		//legacy 118 classes (becomes behavior based)
		addAlphaLegClass.accept(MerlinIO$Version.VER_0118, "inferno.data2.ai.AssistedEvacuationData$AssistedEvacuationRoleType", AssistedEvacuationData.AssistedEvacuationRoleType.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0119, "merlin.data.egress.agents.OccProfile$AssistedEvacRole", merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class);
		
		//vs 122
		addAlphaLegClass.accept(MerlinIO$Version.VER_0122, "merlin.data.egress.geom.EgressCorridor", merlin.legacy.v0121.data.egress.geom.EgressCorridor.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0122, "merlin.data.egress.geom.EgressCorridor$DoorInfo", merlin.legacy.v0121.data.egress.geom.EgressCorridor.DoorInfo.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0122, "merlin.data.egress.geom.EgressStair", merlin.legacy.v0121.data.egress.geom.EgressStair.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0122, "merlin.data.egress.geom.EgressDoor", merlin.legacy.v0121.data.egress.geom.EgressDoor.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0122, "merlin.data.egress.elevators.ElevatorDoor", merlin.legacy.v0121.data.egress.elevators.ElevatorDoor.class);
		
		//v142
		addAlphaLegClass.accept(MerlinIO$Version.VER_0142, "merlin.data.egress.scripting.QueueObjectComp", QueueObjectComp.class);
		
		//v148
		addAlphaLegClass.accept(MerlinIO$Version.VER_0148, "merlin.data.egress.agents.OccLocObj", OccLocObj.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0148, "merlin.data.egress.agents.OccLocObjComp", OccLocObjComp.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0148, "merlin.data.egress.scripting.AbandonOccLocs", AbandonOccLocs.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0148, "merlin.data.egress.scripting.AbandonOccLocs$Which", AbandonOccLocs.Which.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0148, "merlin.data.egress.scripting.GotoOccLoc", GotoOccLoc.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0148, "merlin.data.egress.scripting.GotoOccLoc$Choice", GotoOccLoc.Choice.class);
		
		//v152
		addAlphaLegClass.accept(MerlinIO$Version.VER_0152, "merlin.data.egress.geom.EgressRoom", merlin.legacy.v0151.data.egress.geom.EgressRoom.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0152, "merlin.data.egress.geom.EgressBlockage", EgressBlockage.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0152, "merlin.data.egress.elevators.ElevatorRoom", ElevatorRoom.class);
		
		//ver 157
		addAlphaLegClass.accept(MerlinIO$Version.VER_0157, "merlin.data.egress.scripting.Wait", merlin.legacy.v0156.data.egress.scripting.Wait.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0157, "merlin.data.egress.scripting.WaitForAssistance", merlin.legacy.v0156.data.egress.scripting.WaitForAssistance.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0157, "merlin.data.egress.scripting.WaitUntil", WaitUntil.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0157, "merlin.data.egress.scripting.WaitUntilEnd", WaitUntilEnd.class);
		
		//ver 159
		addAlphaLegClass.accept(MerlinIO$Version.VER_0159, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0158.data.egress.elevators.Elevator.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0159, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0158.data.egress.elevators.Elevator.LevelData.class);
		
		//ver 160
		addAlphaLegClass.accept(MerlinIO$Version.VER_0160, "inferno.elevator.IElevator$Type", IElevator.Type.class);
		//ver 161
		addAlphaLegClass.accept(MerlinIO$Version.VER_0161, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0160.data.egress.elevators.Elevator.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0161, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0160.data.egress.elevators.Elevator.LevelData.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0161, "merlin.data.egress.elevators.ITimingModel", ITimingModel.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$AccelModel", ITimingModel.AccelModel.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$VelModel", ITimingModel.VelModel.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$LegacyModel", ITimingModel.LegacyModel.class);
		
		//ver 163
		addAlphaLegClass.accept(MerlinIO$Version.VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions", OccProfile$AttractorRestrictions.class);
		addAlphaLegClass.accept(MerlinIO$Version.VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions$Mode", OccProfile$AttractorRestrictions$Mode.class);
		
		//ver 173
		addAlphaLegClass.accept(MerlinIO$Version.VER_0173, "merlin.data.SimParams", merlin.legacy.v0172.data.SimParams.class);
		
		//ver 174
		addAlphaLegClass.accept(MerlinIO$Version.VER_0174, "merlin.data.RestorableProperties", RestorableProperties.class);
		
		return dictionary;
	}
	
	@Override
	protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// The order matters. The serialVersionUID rewrite happens before any lookup, then comes
		// the legacy dictionary, then the codec resolver, and last ObjectInputStream's default
		// resolution.
		final String className = desc.getName();
		//test for specific classnames that changed without id mismatch
		
		final TriConsumer<String,Long,Long> checkIdCollision = (cname, knownIdFromOldClass, newId) -> {
			// For two class names, a stream descriptor carrying one specific serialVersionUID has
			// its final suid field overwritten with a second id through reflection. The later
			// comparison with the local class's id then sees the new value. Failures are logged,
			// not thrown.
			if (className.equals(cname) && desc.getSerialVersionUID() == knownIdFromOldClass) {
				try {
					theUtil.assignFinalField(desc, ObjectStreamClass.class, "suid", newId);
				} 
				catch (final Throwable t) {
					LOGGER.log(Level.SEVERE, t.toString(), t);
				}
			}
		};
		
		checkIdCollision.accept("merlin.data.image.ImageGroup", -4652532199843815353L, 9212342643049677319L);
		checkIdCollision.accept("merlin.data.egress.agents.OccProfile$AssistedEvacRole", 1541259293717479369L, -2393726934323289716L);
		
		//test map for legacy classes
		Class<?> legClass = d_classLookup.resolveClass(className);
		// A hit in the legacy dictionary takes precedence over every other resolver.
		if(legClass != null) return legClass;
		
		//next try teciio
		legClass = d_teciio.resolveClass(desc);
		if(legClass != null) return legClass;
		
		//otherwise let the standard mechanism handle it
		return super.resolveClass(desc);
	}
	
	/**
	 * Called for every deserialized object because enableResolveObject is on. Legacy egress
	 * components and old geometry are converted and returned immediately, without going through
	 * the codec resolver. Other objects pass through the version-specific conversions and finally
	 * d_teciio.resolveObject.
	 */
	@Override
	protected Object resolveObject(final Object obj) throws IOException {
		
		//check if legacy object has to be converted first
		if(obj instanceof AEgressComp) {
			final IEgressComp aec = ((AEgressComp)obj).fromLegacy();
			//add pre9 doors to a map to help convert agents afterwards
			if(obj instanceof merlin.legacy.v0009.EgressDoor) {
				// Converted pre-0009 doors are recorded so correctPre0009LegacyRefs can later map
				// agents' old exit objects to the new doors.
				d_pre0009ConvertedDoors.put((merlin.legacy.v0009.EgressDoor)obj, (EgressDoor)aec);
			}
			return aec;
		}
		else if(obj instanceof merlin.legacy.v0013.data.geom.IGeom) {
			// All old geometry in the file shares d_propsPool.
			return ((merlin.legacy.v0013.data.geom.IGeom)obj).fromLegacy(d_propsPool);
		}
		else if(d_version < MerlinIO$Version.VER_0019.num && obj instanceof thunderheadeng.geometry.objs.Mesh){
			//fixup null facet bug
			final thunderheadeng.geometry.objs.Mesh fixedObj = ((thunderheadeng.geometry.objs.Mesh)obj).fix();
			// The repaired mesh is used only if it has the same primitive count as the original.
			// Otherwise a warning is logged, and the original object continues to the later checks
			// and the codec resolver.
			if(((thunderheadeng.geometry.objs.Mesh)obj).getNumPrims(7) == fixedObj.getNumPrims(7)) return fixedObj;
			else LOGGER.log(Level.WARNING, "Could not apply Mesh fix.");
		}
		
		//enum fixups
		if(obj instanceof AssistedEvacuationData.AssistedEvacuationRoleType) {
			return ((AssistedEvacuationData.AssistedEvacuationRoleType)obj).convert();
		}
		else if(obj instanceof IElevator.Type) {
			return ((IElevator.Type)obj).readResolve();
		}
		else if(d_version < MerlinIO$Version.VER_0169.num) {//prior to version 169, InfiniteUrn could have zero weights, which are now cleaned up
			if(obj instanceof InfiniteUrn) {
				// For files before VER_0169, zero-weight cleanup happens here as each urn is read.
				return ((InfiniteUrn<?>)obj).fixZeroWeights();
			}
		}
		
		return d_teciio.resolveObject(obj);
	}
	
	/** Checks the FDS output location of every scenario. */
	private void checkSmvFileLink(final MerlinData md) {
		for(final Scenario scenario : md.scenarios.flatten(Scenario.class)) {
			checkSmvFileLink(md, scenario);
		}
	}
	
	/** Warns about a missing FDS output file of a scenario, trying to locate it first. */
	private void checkSmvFileLink(final MerlinData md, final Scenario scenario) {
		// A scenario is only examined when it customizes SMV data to enabled, and only further
		// when it also customizes the file name. A null name disables SMV data for that scenario.
		// A missing file triggers a search by updateSmvDataFileName, and if that fails or throws,
		// a read-error warning is added.
		final ScenarioRoot.ScenarioValue enabled = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE).get();
		if(enabled.customized() && (Boolean)enabled.value()) {
			final ScenarioRoot.ScenarioValue fileName = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME).get();
			if(!fileName.customized()) return;
			if(fileName.value() == null) {
				addWarning(Intl.intl("Invalid FDS Output Location, Missing Filename"), Intl.intl("FDS Output Integration Disabled"));
				md.scenarios.setScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE, false);
				return;
			}
			if(!new File((String)fileName.value()).exists()) {
				boolean updated = false;
				try {
					updated = updateSmvDataFileName(md, scenario);
				}
				catch (final Throwable t) {
					// Any error during the search is printed and treated as the file not being
					// found.
					t.printStackTrace();
				}
				if(!updated) {
					addWarning(Intl.intl("Invalid FDS Output Location, Read Error"), Intl.intl("FDS Output Integration Disabled"));
					return;
				}
			}
		}
	}
	
	/** Looks for the missing FDS output file relative to the model file and its parent folders. */
	private boolean updateSmvDataFileName(final MerlinData md, final Scenario scenario) throws Throwable {
		// The search needs the model's path. Without it, nothing is searched and false is
		// returned.
		if(d_pthFilePath == null) return false;
		final ScenarioRoot.ScenarioValue enabled = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE).get();
		if(enabled.customized() && (Boolean)enabled.value()) {
			final ScenarioRoot.ScenarioValue fileName = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME).get();
			if(fileName.customized() && fileName.value() != null && !new File((String)fileName.value()).exists()) {
				// Starts at the model path and walks up through each parent directory, resolving
				// the stored name against each one. The first existing file wins: it is stored for
				// the scenario and reported in a warning. Example: a model at a/b/c tries a/b/c,
				// then a/b, then a.
				for(File dir = new File(d_pthFilePath); dir != null; dir = dir.getParentFile()) {
					final File resolved = IOUtil.resolvePath((String)fileName.value(), dir, true);
					if(resolved != null && resolved.exists()) {
						md.scenarios.setScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME, resolved.getPath());
						addWarning(Intl.intl("Updated SMV Location"), resolved.getPath());
						return true;
					}
				}
				return false;
			}
			return false;
		}
		return false;
	}
}
