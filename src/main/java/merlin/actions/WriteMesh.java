/*
 * Exports the active scenario as one sectioned text input file for the simulator. run() checks the
 * scenario for errors, asks the user for a target file, then builds the knowledge base and calls
 * writeInputFile inside a cancellable long-running task. writeInputFile first builds ordered index
 * maps (behaviors, profiles, shapes, queues, functions, distributions, materials, counters, teams,
 * restrictions, attractor filters) so that every cross-reference in the file can be written as a
 * small integer. It then writes the sections in a fixed order, each as a bracketed heading, one
 * entry per line and a closing blank line. All maps must be filled before writing starts, because
 * later sections only look up indexes assigned during collection.
 */
package merlin.actions;

import common.data.IElevatorTimingModel;
import common.data.IElevatorTimingModel.AccelModel;
import common.data.IElevatorTimingModel.DistModel;
import common.data.IElevatorTimingModel.VelModel;
import common.data.SpeedInSmoke.Mode;
import common.geom.Trig;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.ANode.Capacity;
import inferno.data2.ANode.Count;
import inferno.data2.ANode.Density;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.AttractorSim.PlaceType;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Camera.PTZSpec;
import inferno.data2.Camera.Type;
import inferno.data2.Counter;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.IOccFilter.InputFileInfo;
import inferno.data2.Material;
import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.StairData;
import inferno.data2.Tag;
import inferno.data2.Tag$Options;
import inferno.data2.Tri;
import inferno.data2.Tri.Terrain;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.CreateAttractorGoal$LocationMode;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime.CycledEventTime;
import inferno.data2.ai.IEventTime.ListedEventTime;
import inferno.data2.ai.IEventTime.SimpleEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.JoinOccGroupGoal;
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
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.EngineOp;
import inferno.sim.EngineOp$AddBlockage;
import inferno.sim.EngineOp$MultiOp;
import inferno.sim.EngineOp$RemoveBlockage;
import inferno.sim.EngineOp$SetAttractorInfluence;
import inferno.sim.EngineOp$SetBlockageSpeedModifier;
import inferno.sim.EngineOp$SetDoorState;
import inferno.sim.EngineOp$SetSpeedModifier;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IDoorFlowrate$Fixed;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccGroupType.GroupCreationData;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$CompRestrictions;
import inferno.sim.OccProfileSim$ConstProfileFunction;
import inferno.sim.OccProfileSim$CylShapeGen;
import inferno.sim.OccProfileSim$FromLevelFundamental;
import inferno.sim.OccProfileSim$IProfileFunction;
import inferno.sim.OccProfileSim$IShapeGen;
import inferno.sim.OccProfileSim$NullableProp;
import inferno.sim.OccProfileSim$PolyShapeGen;
import inferno.sim.OccProfileSim$Spacing;
import inferno.sim.OccProfileSim$UnitDoubleOccProp;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.OccSource;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.InfernoUtil.KBInfo;
import merlin.data.Composite;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.scripting.ScriptObj;
import merlin.data.stat.AutoCurve;
import merlin.io.inferno.InfernoGeom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPrimProps.Face;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;
import inferno.sim.OccProfileSim$Prop;

/**
 * Stateless operation: every writer is static and receives the knowledge base and the index maps
 * it needs as arguments, so the same routines can be driven by writeInputFile(MerlinData, ...)
 * without going through the dialog in run().
 */
public class WriteMesh extends AMerlinOp {
	
	/**
	 * Static hook through which the UI reaches this operation; it holds one WriteMesh instance and
	 * the label text passed through Intl.intl.
	 */
	public static final UIHook UI_HOOK = new UIHook(new WriteMesh(),Intl.intl("Save Si&mulator Input...,-,Write simulator input"));
	
	// units of the data in the file
	public static final Unit LENGTH_UNIT=SI.METER;
	/**
	 * Velocities in the file are plain numbers in metres per second; writeOccs converts occupant
	 * max velocity into this unit before comparing it with the profile's value.
	 */
	public static final Unit VEL_UNIT=LENGTH_UNIT.divide(SI.SECOND);
	/**
	 * Times in the file are plain numbers in seconds, used when writeOccs compares reaction,
	 * acceleration, persistence and collision response times with profile values.
	 */
	public static final Unit TIME_UNIT=SI.SECOND;

	/**
	 * Marker returned by getProfileProp() for properties that are not defined by the profile
	 * or that equal the default value. Such properties are skipped when writing profiles.
	 */
	private static final Object DO_NOT_WRITE="DO_NOT_WRITE";
	
	/**
	 * Runs in four stages: a quick error check that can cancel everything, a save dialog,
	 * parameter collection for the chosen directory and run name, and a background task that
	 * builds the knowledge base and writes the file. Returning early at either of the first two
	 * stages leaves no file behind.
	 */
	@Override
	public void run(MerlinApp app, MerlinData data) {
		// The wait cursor is shown only during the error check; the finally block restores it on
		// success, on cancellation and on any other exception. A CancelledException from the check
		// ends the whole action.
		try {
			app.beginWaitCursor();
			RunInferno.quickCheckForErrors(app, data,List.of(data.scenarios.getActive()));
		} catch (CancelledException e) { return;}
		finally {app.endWaitCursor();}


		// || Step 1: give user a dialog for an output file
		Path guess=data.getNewFilePath(".txt");
		// The suggested name comes from the data's new-file path; when that path has no parent
		// directory the last directory stored in preferences is used instead.
		guiJFXFileChooser jd=new guiJFXFileChooser(guess.getFileName().toString(), guess.getParent() == null ? (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF) : guess.getParent().toString(), null, false, false, false, new ExtensionFilter[]{FileFilters.EXT_FILTER_INFERNO});
		File selectedFile = jd.showSaveDialog();
		// A null result means the user closed the dialog without choosing a file, so nothing is
		// built or written.
		if (selectedFile==null) return;
		// Remembers the chosen directory so the next file dialog starts there.
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, selectedFile.getParent());
		// The run name is rootFn's result for the chosen file name, not the raw name; the same
		// function is applied again in writeInputFile(MerlinApp, ...) so both stages derive the
		// same run name.
		final String fname=InfernoUtil.rootFn(selectedFile.getName());
		
		// || Step 2: Collect all the running parameters (e.g. output frame rate, log settings...)
		Param param=InfernoUtil.mkInfernoParam(app,data,selectedFile.getParentFile(),fname,false);
		
		// || Step 3: Build the knowledge base and write the file
		final List<merlin.data.egress.SimError> igeoms=new ArrayList<>();
		// One progress object is shared by the task runner and the split below, so cancelling in
		// the UI is seen by every progress.check() call made during building and writing.
		final TaskProgress t=new TaskProgress();
		
		// The NoThrow variant runs the lambda as a long task; the collected errors list is filled
		// by mkInfernoKB and is not read again here.
		execLongReadTaskNoThrow(
            app.getActiveFrame(),
            data,
            Intl.intl("Writing Input File"),
            t,
            () -> {
                // The progress is split into two equal parts, one for building the knowledge base
                // and one for writing; incrementParent after each moves the parent bar forward by
                // one part. The try-with-resources closes the split even when cancellation ends
                // the task early.
                try (SplitProgress sp=t.split(2)) {
                    sp.check();
                    KBInfo info=InfernoUtil.mkInfernoKB(data,param,igeoms,sp);
                    sp.incrementParent();
                    writeInputFile(app,data,selectedFile,info,param,sp);
                    sp.incrementParent();
                    return null;
                } catch (CancellationException e) {
                    return null;
                }
            });
    }

    /**
     * Double.toString is locale-independent, so a dot is always the decimal separator; it switches
     * to exponent notation outside [1e-3, 1e7), for example df(2.5) gives "2.5" while df(0.0001)
     * gives "1.0E-4".
     */
    private static String df(double d) {
        return Double.toString(d);
    }

    /**
     * Same as df for floats: Float.toString always uses a dot, for example ff(0.45f) gives "0.45".
     */
    private static String ff(float f) {
        return Float.toString(f);
    }

    /**
     * Writes the Inferno input file for the given building, reporting file errors to the user.
     */
    public static boolean writeInputFile(MerlinApp app, MerlinData data, File outfile, KBInfo info, Param param, ITaskProgress progress) {
        // Returns true on success; an IOException is printed and reported in an error dialog
        // naming the absolute output path, and false is returned. CancellationException is not
        // caught here, so it reaches run's task lambda, which ends quietly.
        try {
            writeInputFile(data,outfile.getParentFile(),InfernoUtil.rootFn(outfile.getName()),info,param,progress);
        } catch (IOException e) {
            e.printStackTrace();
            app.error(Intl.intl("File Error"),String.format(Intl.intl("Could not write file: %s"),outfile.getAbsolutePath()));
            return false;
        }
        return true;
    }

    /**
     * Writes the Inferno input file for the given building.
     */
    public static void writeInputFile(MerlinData data, File targetDir, String sirunName, KBInfo info, Param param, ITaskProgress progress) throws IOException, CancellationException {
        // The meta files are created before the main file because writeParam only references the
        // geometry and views files when they exist on disk at that moment.
        progress.setMessage(Intl.intl("Writing input file"));
        createMetaFiles(data,param);
        progress.check();
        // getInputFn derives the actual input file from the target directory and run name, so the
        // dialog's chosen file name is not necessarily the written one.
        File outfile=FileUtil.getInputFn(targetDir,sirunName);
        // The writer is UTF-8 and closed by try-with-resources even when a check() throws; the
        // text, not just numbers, may contain non-ASCII names.
        try (PrintWriter output=IOUtil.newPrintWriterUTF8(outfile.getAbsolutePath())) {
            // || Collect set-up data that we will want to write at the bottom of the file (e.g. profiles and behaviors)
            Map<BehaviorSim,Integer> behaviorMap=getBehaviors(info.kb);
            // Profiles reachable from occupants, sources and behaviors; the functions, filters and
            // distributions below iterate this map's keys, so it must be complete before they run.
            Map<OccProfileSim,Integer> profileMap=getProfiles(info.kb,behaviorMap);
            Map<OccProfileSim$IShapeGen,Integer> shapeMap=getShapes(info.kb);
            progress.check();
            Map<QMetaQueue,Integer> queueMap=getQueues(info.kb);
            // Functions are collected from occupants, sources, every collected profile and
            // behavior goals, so this call needs both key sets from above.
            Map<IFunction1d,Integer> functionMap=getFunctions(info.kb,profileMap.keySet(),behaviorMap.keySet());
            progress.check();
            Map<Predicate<AttractorSim>,Integer> attrFilterMap=buildAttractorFilterIxMap(info.kb,profileMap,behaviorMap);
            progress.check();
            // Distributions come last among the index maps because occupant-source and goal urns
            // are converted to index urns through the profile, behavior and queue maps.
            Map<IDistributedVal<?>,Integer> distMap=buildDistributionIxMap(info.kb,profileMap,behaviorMap,queueMap);
            progress.check();
            Map<Material,Integer> matMap=getMatMap(info.kb);
            Map<Counter,Integer> counterMap=getCounters(info.kb,behaviorMap.keySet());
            progress.check();
            Map<AssistedEvacTeam,Integer> assistedEvacTeamMap=getAETeams(info.kb);
            Map<OccProfileSim$CompRestrictions,Integer> compRestrictionsMap=getCompRestrictions(info.kb);
            progress.check();
            // || Write the file, in section order
            writeVersion(output);
            writeParam(output,param);
            progress.check();
            writeMaterials(outfile,output,info.kb,matMap);
            // Node indexes are positions in kb.getNodes(); nearly every later section refers to
            // nodes through this map.
            Map<ANode,Integer> nodeIxMap=writeNodes(output,info,matMap);
            progress.check();
            writeFloors(output,data,info,nodeIxMap);
            Map<Vertex,Integer> vertMap=writeVerts(output,info.kb);
            Map<Point2f,Integer> texCoordMap=writeTexCoords(output,info.kb);
            progress.check();
            writeStairs(output,info.kb,nodeIxMap);
            writeDoors(output,info.kb,nodeIxMap,distMap);
            progress.check();
            writeEdges(output,info.kb,nodeIxMap,vertMap);
            writeMesh(output,info.kb,nodeIxMap,vertMap,texCoordMap);
            progress.check();
            // Attractor indexes are positions in kb.getRootAttractors(); writeBehaviors and
            // writeAttractorFilters use this map, while writeEvents rebuilds the same numbering
            // from the list.
            Map<AttractorSim,Integer> attrMap=writeAttractors(output,info.kb,behaviorMap,nodeIxMap,distMap);
            writeCameras(output,info.kb);
            progress.check();
            writeBlockages(output,info.kb,matMap);
            writeAnimatedGeoms(output,info.kb);
            progress.check();
            writeElevators(output,info.kb,nodeIxMap);
            writeEvents(output,info.kb,nodeIxMap);
            progress.check();
            writeJson(output,data,info.kb);
            writeQueues(output, queueMap,distMap);
            progress.check();
            writeShapes(output,info.kb,shapeMap,distMap);
            writeAssistedEvacTeams(output,assistedEvacTeamMap);
            progress.check();
            Map<OccTarget,Integer> occTargetMap=writeOccTargets(output,info.kb);
            progress.check();
            // Behaviors are written after every map they reference exists, including occupant
            // targets and attractors, which are only known once their sections are written.
            writeBehaviors(output,info.kb,behaviorMap,profileMap,nodeIxMap,distMap,counterMap,shapeMap,assistedEvacTeamMap,functionMap,compRestrictionsMap,attrFilterMap,queueMap,occTargetMap,attrMap);
            progress.check();
            writeTags(output,info.kb);
            writeProfiles(output,profileMap.keySet(),shapeMap,functionMap,distMap,compRestrictionsMap,attrFilterMap);
            progress.check();
            writeFunctions(output,functionMap.keySet());
            writeDistributions(output,distMap.keySet());
            progress.check();
            writeCompRestrictions(output,compRestrictionsMap,nodeIxMap);
            writeAttractorFilters(output,info.kb,attrFilterMap.keySet(),attrMap);
            progress.check();
            writeOccs(output,info.kb,profileMap,behaviorMap,functionMap,shapeMap,compRestrictionsMap,attrFilterMap);
            progress.check();
            writeOccSources(output,info.kb,profileMap,behaviorMap,functionMap,nodeIxMap,distMap);
            progress.check();
            writeOccGroups(output, info.kb,profileMap,behaviorMap,distMap);
            progress.check();
            writeCounters(output,counterMap);
            progress.check();
            writeHierarchy(output,info);
            progress.check();
        }
    }

    /**
     * Writes the views file first; an IOException there propagates and stops the export. A failure
     * writing the geometry file is only printed, so export continues and writeParam then omits the
     * geometry reference if the file does not exist.
     */
    public static void createMetaFiles(MerlinData data, Param param) throws IOException {
		File geomFile=new File(param.imported_geom);
        File viewsFile=new File(param.views);
        WriteViews.writeInputFile(data,viewsFile.getAbsolutePath());

        try {
            WriteVis.writeVis(data,geomFile,false);
        } catch (IOException e) {
            System.err.println("[WriteMesh] Could not create geom file:");
            e.printStackTrace();
        }
	}

	/*
	 * Creates an index map of the counters referenced by the goals of the given behaviors
	 */
    private static Map<Counter, Integer> getCounters(KB kb, Collection<BehaviorSim> behaviorMap) {
        // Counters are keyed by identity, so two distinct Counter objects get separate indexes
        // even if they compare equal; each index is the map size at first reference, so the first
        // counter seen gets 0.
        LinkedIdentityHashMap<Counter,Integer> out=new LinkedIdentityHashMap<>();
        Consumer<Counter> c=(Counter j) -> out.putIfAbsent(j,out.size());

        // _|| Add all behaviors
        for (BehaviorSim b : behaviorMap) {
            // Only direct goals are scanned; behaviors reached through other behaviors are already
            // present because the key set comes from the recursive getBehaviors.
            for (IGoal g : b) {
                if (g instanceof ChangeCounterGoal) {
                    ChangeCounterGoal ccg=(ChangeCounterGoal)g;
                    c.accept(ccg.counter);
                } else if (g instanceof WaitForCounterGoal) {
                    WaitForCounterGoal wfcg=(WaitForCounterGoal)g;
                    c.accept(wfcg.counter);
                }
            }
        }
        return out;
    }

    /**
     * Creates an ordered index map of all profiles used by occupants, occupant sources and
     * the given behaviors.
     * 
     * @param behaviorIx 
     */
    private static Map<OccProfileSim, Integer> getProfiles(KB kb, Map<BehaviorSim, Integer> behaviorIx) {
        // Keyed by equals, unlike the identity maps used for behaviors and counters, so equal
        // profiles share one index. The order is occupants' profiles, then source profiles, then
        // profiles referenced by behaviors, and indexes follow that first-seen order.
        LinkedHashMap<OccProfileSim,Integer> profiles=new LinkedHashMap<>();
        for (Occupant oc : kb.getOccs()) {
            profiles.putIfAbsent(oc.parentProfile,profiles.size());
        }
        for (OccSource s : kb.getOccSources()) {
            for (OccProfileSim p : s.getProfiles(false)) {
                profiles.putIfAbsent(p,profiles.size());
            }
        }
        // One set is shared across all getReferencedProfiles calls rather than a fresh set per
        // behavior.
        IdentityHashSet<BehaviorSim> allBehs=new IdentityHashSet<BehaviorSim>();
        for (BehaviorSim bs : behaviorIx.keySet()) {
            bs.getReferencedProfiles(allBehs,(p) -> profiles.putIfAbsent(p,profiles.size()));
        }
        return profiles;
    }

    /**
     * Indexes follow the order of the recursive reference set, starting at 0; writeBehaviors
     * iterates the key set in the same order so line i describes behavior i.
     */
    private static Map<BehaviorSim, Integer> getBehaviors(KB kb) {
        Set<BehaviorSim> behs=getReferencedBehaviors(kb,true);
        LinkedIdentityHashMap<BehaviorSim,Integer> out=new LinkedIdentityHashMap<>();
        behs.forEach(b -> out.put(b,out.size()));
        return out;
    }

    /**
     * Indexes queue objects by first appearance among the flattened QueueObject members of the
     * data.
     */
    private static Map<QueueObject, Integer> getQueues(MerlinData domain) {
        LinkedHashMap<QueueObject,Integer> output=new LinkedHashMap<>();
        Collection<QueueObject> ql=domain.queues.flatten(QueueObject.class);
        ql.forEach(q -> output.putIfAbsent(q,output.size()));
        return output;
    }

    /**
     * Base queues are added before meta queues, so base queues always hold the lowest indexes;
     * putIfAbsent keeps the first index if an object appears in both lists. writeQueues splits
     * this map by type and writes meta queues with child references to these indexes.
     */
    private static Map<QMetaQueue, Integer> getQueues(KB kb) {
        LinkedHashMap<QMetaQueue,Integer> output=new LinkedHashMap<>();
        kb.getBaseQueues().forEach(q -> output.putIfAbsent(q,output.size()));
        kb.getMetaQueues().forEach(q -> output.putIfAbsent(q,output.size()));
        return output;
    }

    /**
     * Shapes are keyed by equals, so identical generators share one index; the order is
     * behavior-set shapes, then occupant shapes, then source profile shapes.
     */
    private static Map<OccProfileSim$IShapeGen, Integer> getShapes(KB kb) {
        LinkedHashMap<OccProfileSim$IShapeGen,Integer> shapes=new LinkedHashMap<>();
        Consumer<OccProfileSim$IShapeGen> accum=(shape) -> shapes.putIfAbsent(shape,shapes.size());

        /*
         * Collect the shapes set by behaviors, the polygon shapes of occupants (which may differ from
         * their profile's shape), the occupants' profile shapes and the shapes of source profiles.
         */
        Set<BehaviorSim> behavs=getReferencedBehaviors(kb,false);
        // Behaviors are collected non-recursively here, and this set is shared by every
        // getFutureProfileValues call below.
        IdentityHashSet<BehaviorSim> hrdan=new IdentityHashSet<>();
        behavs.forEach(b -> b.getFutureProfileValues(hrdan,OccProfileSim.PROP_SHAPE,accum));
        for (Occupant oc : kb.getOccs()) {
            // Only polygon occupant shapes are registered; cylinder occupant shapes that differ
            // from their profile are written inline by writeOccs when their generator has no index
            // here.
            if (oc.bodyShape instanceof PolygonShape) accum.accept(oc.bodyShape.toShapeGen());
            accum.accept(oc.parentProfile.getProp(OccProfileSim.PROP_SHAPE));
        }
        for (OccSource s : kb.getOccSources()) {
            s.getProfiles(false)
                    .stream()
                    .map((p) -> p.getProperty(OccProfileSim.PROP_SHAPE))
                    .forEach(accum);
        }
        return shapes;
    }

    /**
     * Indexes every one-dimensional function the file may reference, keyed by equals in first-seen
     * order: occupant speed functions, source flowrate functions, profile properties, then values
     * set by behavior goals. writeFunctions writes the keys in this order, so index i is line i.
     */
    private static Map<IFunction1d, Integer> getFunctions(KB kb, Collection<OccProfileSim> allProfiles, Collection<BehaviorSim> behaviorMap) {
        LinkedHashMap<IFunction1d,Integer> output=new LinkedHashMap<>();
        Consumer<IFunction1d> o=(f) -> output.putIfAbsent(f,output.size());
        // Profile functions are not indexed themselves; getAllReferenced feeds each plain function
        // they use into the same map.
        Consumer<OccProfileSim$IProfileFunction> pf=(f) -> f.getAllReferenced(o);

        // Speed-in-smoke settings contribute a function only in CUSTOM_VISIBILITY mode, so other
        // modes add nothing.
        Consumer<SpeedInSmokeSim> smoke=(sms) -> {
            if (sms.mode == Mode.CUSTOM_VISIBILITY) o.accept(sms.customFuncVis);
        };

        // functions from any anonymous occupant-defined functions
        for (Occupant oc : kb.getOccs()) {
            // Occupants' own values are registered even when they match the profile, because
            // writeOccs may look any of them up after comparing with the profile.
            o.accept(oc.fundamental);
            o.accept(oc.stairSpeed.upSpeed);
            o.accept(oc.stairSpeed.upFundamental);
            o.accept(oc.stairSpeed.downSpeed);
            o.accept(oc.stairSpeed.downFundamental);
            o.accept(oc.rampSpeed.upSpeed);
            o.accept(oc.rampSpeed.upFundamental);
            o.accept(oc.rampSpeed.downSpeed);
            o.accept(oc.rampSpeed.downFundamental);
            smoke.accept(oc.smokeSpeed);
        }
        for (OccSource c : kb.getOccSources()) {
            c.getFlowrate().getFunctions(o);
        }

        for (OccProfileSim p : allProfiles) {
            o.accept(p.getProperty(OccProfileSim.PROP_FUNDAMENTAL));
            o.accept(p.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP));
            pf.accept(p.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP));
            o.accept(p.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN));
            pf.accept(p.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN));
            o.accept(p.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP));
            pf.accept(p.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP));
            o.accept(p.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN));
            pf.accept(p.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN));
            smoke.accept(p.getProperty(OccProfileSim.PROP_SPEED_IN_SMOKE));
        }
        // functions set by behaviors
        for (BehaviorSim b : behaviorMap) {
            // Only SetOccPropGoal values are scanned; a value that is a function, a profile
            // function or a speed-in-smoke setting is registered by its matching consumer, other
            // value types add nothing.
            for (IGoal g : b) {
                if (g instanceof SetOccPropGoal) {
                    SetOccPropGoal<?> spg=(SetOccPropGoal<?>)g;
                    if (spg.value instanceof IFunction1d) o.accept((IFunction1d)spg.value);
                    else if (spg.value instanceof OccProfileSim$IProfileFunction) pf.accept((OccProfileSim$IProfileFunction)spg.value);
                    else if (spg.value instanceof SpeedInSmokeSim) smoke.accept((SpeedInSmokeSim)spg.value);
                }
            }
        }
        return output;
    }

    /**
     * Indexes attractor filters by equals in first-seen order: profile restrictions only when the
     * profile defines them, values behaviors will set, then every occupant's allowedAttractors,
     * which is always added.
     */
    private static Map<Predicate<AttractorSim>, Integer> buildAttractorFilterIxMap(KB kb, Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors) {
        LinkedHashMap<Predicate<AttractorSim>,Integer> output=new LinkedHashMap<>();
        Consumer<Predicate<AttractorSim>> get=(p) -> output.putIfAbsent(p,output.size());

        // Profiles specify predicates on what attractors to follow
        for (OccProfileSim profile : profiles.keySet()) {
            if (profile.isDefined(OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS)) {
                get.accept(profile.getProperty(OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS));
            }
        }
        // One set shared by all getFutureProfileValues calls for this scan.
        IdentityHashSet<BehaviorSim> hrdani=new IdentityHashSet<BehaviorSim>();
        for (BehaviorSim behavior : behaviors.keySet()) {
            behavior.getFutureProfileValues(hrdani,OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS,get::accept);
        }

        // also from occupant settings
        for (Occupant oc : kb.getOccs()) {
            get.accept(oc.allowedAttractors);
        }
        return output;
    }

    /**
     * Builds the distribution index map; index i is the insertion position and writeDistributions
     * writes the keys in the same order, so index i is line i of the distributions section. Every
     * distribution looked up later must have been added here; the scan order is attractors,
     * profiles, behavior goals, group types, door waits, occupant sources, change goals and base
     * queues.
     */
    private static Map<IDistributedVal<?>, Integer> buildDistributionIxMap(KB kb, Map<OccProfileSim, Integer> profileMap, Map<BehaviorSim, Integer> behaviorMap, Map<QMetaQueue, Integer> queueMap) {
        LinkedHashMap<IDistributedVal<?>,Integer> out=new LinkedHashMap<>();
        Consumer<IDistributedVal<?>> d=(IDistributedVal<?> cur) -> out.putIfAbsent(cur,out.size());

        // across all attractors
        for (AttractorSim a : kb.getRootAttractors()) {
            a.reactTime.getDistributions(d);
        }

        // Every profile property is checked, but getProfileProp drops undefined and default
        // values, so only distributions that will be written are indexed.
        Map<Object,Prop<?>> profileProps=OccProfileSim.PROFILE_PROPS_MAP;

        // across all profiles
        for (OccProfileSim p : profileMap.keySet()) {
            for (Prop prop : profileProps.values()) {
                Object propVal=getProfileProp(p,prop);
                if (propVal instanceof IDistributedVal<?>) {
                    d.accept((IDistributedVal<?>)propVal);
                } else if (propVal instanceof OccProfileSim$CylShapeGen) {
                    OccProfileSim$CylShapeGen cgen=(OccProfileSim$CylShapeGen)propVal;
                    // Constant cylinder dimensions are skipped because formatBodyShape writes
                    // constants inline and uses distribution indexes only for non-constant curves.
                    if (!(cgen.shoulderWidth instanceof ConstantCurve)) {
                        d.accept(cgen.shoulderWidth);
                    }
                    if (!(cgen.height instanceof ConstantCurve)) {
                        d.accept(cgen.height);
                    }
                }
            }
        }

        // behaviors can include distributions (e.g. wait times, randomizing OccProfile properties)
        for (BehaviorSim bs : behaviorMap.keySet()) {
            for (IGoal goal : bs) {
                if (goal instanceof WaitGoal) {
                    WaitGoal wait=(WaitGoal)goal;
                    d.accept(wait.time);
                } else if (goal instanceof WaitUntilGoal) {
                    WaitUntilGoal wait=(WaitUntilGoal)goal;
                    wait.waitSrc.getDistributions(d);
                } else if (goal instanceof SetOccPropGoal) {
                    SetOccPropGoal<?> set=(SetOccPropGoal<?>)goal;
                    if (set.value instanceof IDistributedVal<?>) d.accept(((IDistributedVal<?>)set.value));
                }
            }
        }

        // Groups can have distributions of the number they want
        for (OccGroupType group : kb.getOccupantGroupTypes()) {
            // The minimum member count is registered only when smaller groups are allowed,
            // matching writeOccGroups, which only looks it up in that case.
            if (group.allowSmallerGroups) d.accept(group.minNumberOfMembers);
            d.accept(group.prefNumberOfMembers);
            if (group.profileMap!=null) for (OccProfileSim k : group.profileMap.keySet()) {
                GroupCreationData data=group.profileMap.get(k);
                d.accept(data.prefNumberOfMembers);
                if (data.allowSmallerGroups) d.accept(data.minNumberOfMembers);
            }
        }
        // door wait times; a zero constant wait time means no distribution
        for (ANode n : kb.getDoorNodes()) {
            // A null wait time adds nothing, and so does a constant within 1e-6 of zero (so
            // 0.0000005 counts as zero); writeDoors writes "-" for both, so no index is needed.
            IDistributedVal<?> qd=n.doorQueue.getWaitTime();
            if (qd != null) {
                if (qd instanceof ConstantCurve) {
                    ConstantCurve cc=(ConstantCurve)qd;
                    if (theUtil.eq0(cc.getValue().getValueNoUnit(),1e-6)) continue;
                }
                d.accept(qd);
            }
        }
        // distributions for starting profiles and behaviors of occupant sources
        for (OccSource src : kb.getOccSources()) {
            // toIndexUrn builds a fresh urn of integer indexes each call; writeOccSources and
            // writeBehaviors later rebuild the same urns and find these entries only through the
            // urn's equals and hashCode, not by identity.
            d.accept(toIndexUrn(src.getProfileUrn(),profileMap::get));
            d.accept(toIndexUrn(src.getBehaviorUrn(),behaviorMap::get));
            // Group urns use each group type's own ID rather than a position in an index map.
            if (src.getGroupUrn()!=null) d.accept(toIndexUrn(src.getGroupUrn(),(gt) -> gt.getID()));
            if (src.getInitialOrient()!=null) d.accept(src.getInitialOrient());
        }

        // or if a change behavior/profile goal is present in any behaviors
        for (BehaviorSim b : behaviorMap.keySet()) {
            // This second pass over goals registers the index urns for change_behavior and
            // change_profile, which writeBehaviors rebuilds and looks up.
            for (IGoal g : b.goals) {
                if (g instanceof ChangeBehaviorGoal) {
                    ChangeBehaviorGoal cbg=(ChangeBehaviorGoal)g;
                    IUrn<Integer> bs=toIndexUrn(cbg.getBehaviorUrn(),behaviorMap::get);
                    d.accept(bs);
                } else if (g instanceof ChangeProfileGoal) {
                    ChangeProfileGoal cpg=(ChangeProfileGoal)g;
                    IUrn<Integer> ps=toIndexUrn(cpg.getProfileUrn(),profileMap::get);
                    d.accept(ps);
                }
            }
        }

        // also check base queues
        for (QBaseQueue bq : kb.getBaseQueues()) {
            // Service time and path spacing distributions of every base queue are registered
            // because QBaseQueue.toJSON receives this map when writing the queue.
            for (QServicePoint sp : bq.getServicePoints()) {
                d.accept(sp.getServiceTimeDistribution());
            }
            for (QPath p : bq.getPaths()) {
                d.accept(p.getPathSpacingDistribution());
            }
            // A base queue's distribution urn refers to other queues, so its objects are mapped to
            // queue indexes.
            if (bq.getDistributionUrn() != null) d.accept(toIndexUrn(bq.getDistributionUrn(),queueMap::get));
        }
        return out;
    }

    /**
     * gets the value of the given prop for the profile, returning
     * {@link #DO_NOT_WRITE} if the value is undefined or the default.
     * @param p
     * @param prop
     * @return
     */
    private static Object getProfileProp(OccProfileSim p, Prop<?> prop) {
        // Returns DO_NOT_WRITE for undefined properties and for values equal to the property's
        // default by Objects.equals; a defined value equal to defVal is therefore skipped both
        // here and in the profile JSON.
        if (!p.isDefined(prop)) return DO_NOT_WRITE;
        Object obj=p.getProperty(prop);
        if (Objects.equals(obj,prop.defVal)) return DO_NOT_WRITE;
        return obj;
    }

    /**
     * Writes the heading, then the number, then a blank line; every later section follows the same
     * heading, body, blank-line layout.
     */
    public static void writeVersion(PrintWriter output) {
        int version=18;
        output.println("[version]"); // heading
        output.println(version);//version
        output.println();
    }

	/*
	 * NOTE: when adding a new parameter here, be sure outputs work (results,etc) when consuming the new param or old results.
	 */
    public static void writeParam(PrintWriter output, Param param) {
        // The number before each key is the padding width for that group, so values line up in
        // columns. With width 12, "max_time" (8 characters) is padded to 12 and followed by one
        // space and the value.
        output.println("[param]");
        writeParam(output,param,8,"scenario");
        writeParam(output,param,8,"show_vis");
        output.println();

        writeParam(output,param,12,"dt_init");
        writeParam(output,param,12,"max_time");
        writeParam(output,param,12,"dt_csv_data");
        writeParam(output,param,12,"dt_vis");
        writeParam(output,param,12,"dt_wall_meta");
        writeParam(output,param,12,"dt_snapshot");
        output.println();

        writeParam(output,param,17,"reactive_steering");
        writeParam(output,param,17,"inertia");
        writeParam(output,param,17,"handle_collisions");
        writeParam(output,param,17,"vel_from_density");
        writeParam(output,param,17,"density_max");
        output.println();

        writeParam(output,param,31,"path_cleanup");
        writeParam(output,param,31,"specific_flowrate_max");
        writeParam(output,param,31,"attr_default_idle_time");
        writeParam(output,param,31,"occtarget_conflict_resolve_time");
        writeParam(output,param,31,"dynamictarget_search_dt");
        writeParam(output,param,31,"door_flow_from_density");
        writeParam(output,param,31,"door_flow_density_min");
        writeParam(output,param,31,"door_flow_density_max");
        writeParam(output,param,31,"boundary_layer");
        writeParam(output,param,31,"low_speed_threshold");
        writeParam(output,param,31,"low_speed_averaging_time");
        writeParam(output,param,31,"max_trim_error");
        writeParam(output,param,31,"min_flowrate_factor");
        writeParam(output,param,31,"occ_csv_file_as_one");
        writeParam(output,param,31,"write_occ_params_file");
        writeParam(output,param,31,"enable_json_output");
        writeParam(output,param,31,"measurement_region_seekspeed");
        writeParam(output,param,31,"force_separation");
        writeParam(output,param,31,"social_distance_csv_output");
        writeParam(output,param,31,"social_distance_value");

        //output what outputs to make
        writeParam(output,param,31,"out_occ_time_history",true);
        // Output selection keys pass flag true, so string values keep only the part after the last
        // separator.
        writeParam(output,param,31,"out_geom_time_history",true);
        writeParam(output,param,31,"out_room_usage",true);
        writeParam(output,param,31,"out_door_usage",true);
        writeParam(output,param,31,"out_summary",true);
        writeParam(output,param,31,"out_performance",true);
        writeParam(output,param,31,"out_snapshot_base",true);
        writeParam(output,param,31,"out_results",true);


        //only reference the meta files that exist
        File geomFn=new File(param.imported_geom);
        // The meta files are normally created by createMetaFiles just before this; only files that
        // exist on disk are referenced.
        File viewFn=new File(param.views);
        if(geomFn.exists())writeParam(output,param,27,"imported_geom",true);
        if(viewFn.exists())writeParam(output,param,27,"views",true);
        // SMV Data Options
        if(param.smvDataEnable) {
            // The four smv keys are written only when the enable flag is set, separated from the
            // block above by a blank line.
            output.println();
            writeParam(output,param,19,"smvDataEnable");
            writeParam(output,param,19,"smvDataFilePath");
            writeParam(output,param,19,"smvDataLastModified");
            writeParam(output,param,19,"smvHypoxiaLimit");
        }
        output.println();
    }

    /**
     * Shorthand for the full form with no separator stripping.
     */
    private static void writeParam(PrintWriter output, Param param, int nameWidth, String key) {
        writeParam(output,param,nameWidth,key,false);
    }

    /*
     * flag: write only the part of a string value after the last backslash
     */
    private static void writeParam(PrintWriter output, Param param, int nameWidth, String key, boolean flag) {
        // Booleans become 1 or 0, strings are quoted and escaped, and everything else uses
        // toString. For width 8, key "scenario" with value "Run 1" prints: scenario "Run 1".
        Object value=param.get(key);
        assert value != null;
        String ret;
        if (value instanceof Boolean) {
            Boolean b=(Boolean)value;
            ret=b ? "1" : "0";
        } else if (value instanceof String) {
            // A backslash or a slash counts as a separator, so "C:\runs\a.csv" and "/runs/a.csv"
            // become "a.csv". With neither, lastIndexOf gives -1 and the whole string is kept.
            if(flag) value=((String)value).substring(Math.max(((String)value).lastIndexOf("\\"), ((String)value).lastIndexOf("/"))+1);
            // escapeName always adds quotes, so a stripped value a.csv is written as "a.csv", and
            // a value containing a double quote has that quote backslash-escaped.
            ret=escapeName(value.toString());
        } else {
            ret=value.toString();
        }
        // The width is spliced into the format string: nameWidth 8 yields "%-8s %s%n".
        output.printf("%-"+nameWidth+"s %s%n",key,ret);
    }

	

    /**
     * The section is skipped entirely when no material is used. Each line is the material's index
     * followed by its attribute JSON plus world width and height.
     */
    public static void writeMaterials(File relative, PrintWriter output, KB kb, Map<Material,Integer> matMap) {
		if (matMap.isEmpty()) return;
		// The output file's absolute path is the base for the relative texture file names in the
		// attribute JSON.
		final String relPath = relative.getAbsolutePath(); // to make relative material textures

		Function<IImage, String> matTextureName=(img) -> {
			return FilenameManager.getRelativeFilename(relPath,img.getFilename(),true);
		};

		output.println("[materials]");
		for (Entry<Material, Integer> e : matMap.entrySet()) {
			Material mat=e.getKey();
			JSONObject matToJson=mat.attrs.toJson(matTextureName);
			matToJson.put("width",e.getKey().worldWidth);
			matToJson.put("height",e.getKey().worldHeight);
			output.printf(Locale.US,"%d: %s%n",e.getValue(),matToJson);
		}
		output.println();
    }

    private static Map<Material, Integer> getMatMap(KB kb) {
        // Materials are keyed by identity, with blockage materials indexed before node materials;
        // nulls are ignored so nodes and blockages without a material add nothing.
        LinkedIdentityHashMap<Material,Integer> out=new LinkedIdentityHashMap<Material,Integer>();
        Consumer<Material> m=(m2) -> {
            if (m2==null) return;
            out.putIfAbsent(m2,out.size());
        };
        kb.getBlockages().stream().map((b) -> b.material).forEach(m);
        kb.getNodes().stream().map((n) -> n.getMaterial()).forEach(m);
        return out;
    }

    /**
     * Floors are numbered by their position in the floor list, each with an escaped name and its
     * working elevation in the shared length unit.
     */
    public static void writeFloors(PrintWriter output, MerlinData domain, KBInfo info, Map<ANode,Integer> nodeIxMap) {
		output.println("[floors]");
		int ix=0;
		for (Floor fl: domain.floors.getMembers(Floor.class)) {
			String name=escapeName(fl.getName());
			output.printf(Locale.US,"%d: %s %s%n",ix,name,df(fl.getWorkingZ().getValue(InfernoUtil.LENGTH_UNIT)));
			ix++;
		}
		output.println();


    }

    /**
     * Node index i is node i's position in kb.getNodes(), and the returned identity map records
     * exactly that. The first pass writes the nodedisp section while computing each node's display
     * index, so the nodes section can refer to display indexes that already exist.
     */
    public static Map<ANode, Integer> writeNodes(PrintWriter output, KBInfo info, Map<Material,Integer> matMap) {
        Map<ANode,Integer> nodeMap=new IdentityHashMap<>();
        HashMap<IPrimProps,Integer> displayHashMap=new HashMap<>();
        // One display index per node, in node order; -1 means the node has neither color nor
        // material.
        int[] nodeDisplayIxs=new int[info.kb.getNodes().size()];

        output.println("[nodedisp]");
        for (int i=0; i < info.kb.getNodes().size(); i++) {
            ANode n=info.kb.getNodes().get(i);
            nodeMap.put(n,i);
            int dispIx=getNodeDisplay(n,displayHashMap,matMap,output);
            nodeDisplayIxs[i]=dispIx;
        }
        output.println();

        output.println("[nodes]");
        for (int i=0; i < info.kb.getNodes().size(); i++) {
            ANode n=info.kb.getNodes().get(i);
            String capacity="";

            // Count capacity prints an integer and density uses %f, so a density of 1.5 is written
            // as ", dens 1.500000" and a count of 10 as ", count 10"; a node without capacity adds
            // nothing.
            Capacity cap=n.getCapacity();
            if (cap != null) {
                if (cap instanceof Count) {
                    capacity+=String.format(Locale.US,", %s %d","count",cap.getMaxOccCount());
                } else if (cap instanceof Density) {
                    capacity+=String.format(Locale.US,", %s %f","dens",((Density)cap).getDensity()); //NOI18N
                } else {
                    assert false;
                }
            }
            // occ tags
            String tags="";
            // Tags are appended only when present, for example ", tags (Exit, \"Staff Only\")".
            if (!n.getOccTags().isEmpty()) {
                String strs=formatTags(new StringBuilder(),n.getOccTags()).toString();
                tags=String.format(Locale.US,", %s %s","tags",strs);
            }

            // Fields: index, name, display index, animation id, results id, annotated name, then
            // optional capacity and tags, for example: 3: "Lobby" 0, 5, 12, "Lobby", count 10.
            output.printf(Locale.US,"%d: %s %d, %d, %d, %s%s%s%n",i,escapeName(n.name),nodeDisplayIxs[i],n.getAnimationId(),n.getResultsID(),escapeName(n.annotatedName),capacity,tags);
        }
        output.println();
        return nodeMap;
    }

    /**
     * Writes the node's display entry (color and material index) if it was not written yet
     * and returns its index, or -1 if the node has neither color nor material.
     * 
     * @param n
     * @param output
     * @return
     */
    private static int getNodeDisplay(ANode n, Map<IPrimProps,Integer> dispMap, Map<Material,Integer> matMap, PrintWriter output) {
        // Display entries are keyed by Face in a HashMap, so nodes whose color and material
        // compare equal share one entry; a new entry gets the next index 0, 1, 2... and is written
        // immediately, interleaved in node order.
        Color col=n.getColor();
        Material mat=n.getMaterial();
        if (col==null && mat==null) return -1;
        // The third Face argument is a fixed 0 for every node, so only color and material
        // distinguish entries.
        Face f=new Face(col,mat,0);
        Integer dispIx=dispMap.get(f);
        if (dispIx==null) {
            dispIx=dispMap.size();
            dispMap.put(f,dispIx);
            output.print(dispIx);
            output.print(": ");
            float[] color=new float[4];
            // Color components come from java.awt.Color as RGBA floats in 0..1; with no color all
            // four stay 0. Opaque red without a material prints "0: 1.0 0.0 0.0 1.0  -1".
            if (col!=null) col.getComponents(color);
            for (float comp : color) {
                output.print(comp);
                output.print(" ");
            }
            // A material absent from the material map is written as -1, the same as no material.
            int matIx=mat!=null&&matMap.containsKey(mat) ? matMap.get(mat) : -1;
            output.printf(Locale.US," %d",matIx);
            output.println();
        }
        return dispIx;
    }

    /**
     * Vertex index is the vertex's position in the mesh's vertex iteration; the identity map lets
     * edges and triangles refer to vertices by that index.
     */
    public static Map<Vertex, Integer> writeVerts(PrintWriter output, KB kb) {
        output.println("[verts]");
        Map<Vertex,Integer> vertMap=new IdentityHashMap<>();
        int vertIx=0;
        for (Vertex v : kb.getMesh().getVerts()) {
            output.printf(Locale.US,"%d: %s %s %s%n",vertIx,df(v.p.x),df(v.p.y),df(v.p.z));
            vertMap.put(v,vertIx);
            vertIx++;
        }
        output.println();
        return vertMap;
    }

    public static Map<Point2f, Integer> writeTexCoords(PrintWriter output, KB kb) {
        output.println("[texcoords]");
        Map<Point2f,Integer> out=new LinkedHashMap<>();
        // Texture coordinates are deduplicated by value, since Point2f equality compares
        // components; triangles without uv data contribute nothing. Index order is first
        // appearance, and the loop below writes them in that same order so line i has index i.
        Stream.of(kb.getMesh().getTris())
                .filter(t -> t.uv != null)
                .flatMap(t -> Stream.of(t.uv))
                .forEach(f -> {
                    out.putIfAbsent(f,out.size());
                });
        int ix=0;
        for (Point2f uv : out.keySet()) {
            output.printf(Locale.US,"%d: %s %s%n",ix,ff(uv.x),ff(uv.y));
            ix++;
        }
        output.println();
        return out;
    }

    /**
     * Each stair line gives the stair's own counter, its node index, then rise and tread as
     * written by df.
     */
    public static void writeStairs(PrintWriter output, KB kb, Map<ANode, Integer> nodeMap) {
        output.println("[stairs]");
        int ix=0;
        for (ANode n : kb.getStairNodes()) {
            int nodeIx=nodeMap.get(n);
            StairData sd=n.stairData;
            output.printf(Locale.US,"%d: %d %s %s%n",ix++,nodeIx,df(sd.rise),df(sd.tread));
        }
        output.println();
    }

    /**
     * One line per door node: door index, node index, effective width, the node indexes on each
     * side ("-" for an absent side), flowrate, one-way direction and wait time distribution index.
     * Example: 0: 12 0.9 3 - 1.3 dir+ 2.
     */
    public static void writeDoors(PrintWriter output, KB kb, Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> distMap) {
        output.println("[doors]");
        int ix=0;
        for (ANode n : kb.getDoorNodes()) {
            DoorQueue dq=n.doorQueue;
            int nodeIx=nodeMap.get(n);
            double capacity=dq.getEffWidth();//meters
            String N1="-";
            String N2="-";
            if (dq.getR1()!=null) N1=nodeMap.get(dq.getR1()).toString();
            if (dq.getR2()!=null) N2=nodeMap.get(dq.getR2()).toString();
            IDoorFlowrate fr=dq.getFlowrate();
            DoorDir dir=n.getOnewayDir();
            String dc="";
            // a missing or zero constant wait time is written as "-"
            IDistributedVal<?> qd=n.doorQueue.getWaitTime();
            // No wait time, or a constant average within 1e-6 of zero, is written as "-", matching
            // the doors skipped by buildDistributionIxMap.
            if (qd==null) dc="-";
            else if (qd instanceof ConstantCurve && theUtil.eq0(((ConstantCurve)qd).getAvg().getValueNoUnit(),1e-6)) dc="-";
            else dc+=distMap.get(qd);
            output.printf(Locale.US,"%d: %d %s %s %s %s %s %s%n",ix++,nodeIx,df(capacity),N1,N2,format(fr),format(dir),dc);
        }
        output.println();
    }

    /**
     * Writes the item count first, then the items joined by the delimiter: ["walk", "run"] with ",
     * " gives "2, walk, run", and an empty collection gives "0, ".
     */
    private static String format(Collection<String> f, String delim) {
        StringBuilder sb=new StringBuilder();
        int items=f.size();
        sb.append(items).append(delim);
        sb.append(String.join(delim,f));
        return sb.toString();
    }

    /**
     * Only a fixed flowrate is written as a number; every other flowrate kind is written as "-".
     */
    private static String format(IDoorFlowrate f) {
        if (f instanceof IDoorFlowrate$Fixed) {
            return df(((IDoorFlowrate$Fixed)f).flowrate);
        } else return "-";
    }

    /**
     * No one-way direction gives "-", POSITIVE gives "dir+", and any other direction gives "dir-".
     */
    private static String format(DoorDir f) {
        if (f==null) return "-";
        if (f==DoorDir.POSITIVE) return "dir+";
        else return "dir-";
    }

    /**
     * One line per triangle: index, node index, terrain type, three vertex indexes, and three
     * texture coordinate indexes only when the triangle has uv data, so lines have either six or
     * nine fields after the colon, for example "0: 4 open 10 11 12".
     */
    public static void writeMesh(PrintWriter output, KB kb, Map<ANode, Integer> nodeMap, Map<Vertex, Integer> vertMap, Map<Point2f, Integer> texCoordMap) {
        output.println("[navmesh]");
        int ix=0;
        for (Tri t : kb.getMesh().getTris()) {
            int nodeIx=nodeMap.get(t.node);
            String typeStr=getTypeStr(t.terrain);
            output.printf(Locale.US,"%d: %d %s %d %d %d",ix++,nodeIx,typeStr,vertMap.get(t.v[0]),vertMap.get(t.v[1]),vertMap.get(t.v[2]));
            if (t.uv!=null) {
                output.printf(Locale.US," %d %d %d",texCoordMap.get(t.uv[0]),texCoordMap.get(t.uv[1]),texCoordMap.get(t.uv[2]));
            }
            output.println();
        }
        output.println();
    }

    /**
     * Each index is followed by a space, so the line always ends with a trailing space before the
     * caller's newline.
     */
    private static void writeIndexes(PrintWriter output, int... indexes) {
        for (int i : indexes) {
            output.print(i);
            output.print(' ');
        }
    }

    /**
     * Same as the varargs form for boxed indexes.
     */
    private static void writeIndexes(PrintWriter output, Collection<Integer> indexes) {
        for (int i : indexes) {
            output.print(i);
            output.print(' ');
        }
    }


    /**
     * Skipped when there are no blockages. Blockage index is the position in kb.getBlockages(),
     * the numbering writeEvents reuses. SIMPLE display adds a material index (-1 if unknown) and a
     * color, CAD_GEOM adds the CAD geometry id, other display types add nothing, and the triangle
     * indexes always follow.
     */
    public static void writeBlockages(PrintWriter output, KB kb, Map<Material, Integer> matMap) {
        if (kb.getBlockages().isEmpty()) return;
        output.println("[blockages]");
        int ix=0;
        for (Blockage b : kb.getBlockages()) {
            output.printf(Locale.US,"%d: %s %d %s ",ix++,escapeName(b.name),b.resultsId,b.displayType.name);
            switch (b.displayType) {
            case SIMPLE: {
                Integer matIx=matMap.get(b.material);
                if (matIx==null) matIx=-1;
                output.printf(Locale.US,"%d %s ",matIx,format(b.color));
            }
            break;
            case CAD_GEOM:
                output.printf(Locale.US,"%d ",b.cadGeomId);
                break;
            default:
                break;
            }
            // _|| collect tri indexes
            writeIndexes(output,b.tris);
            output.println();
        }
        output.println();
    }

  /**
   * One JSON line per animated geometry, numbered in the iteration order of the map's values.
   */
  public static void writeAnimatedGeoms(PrintWriter output, KB kb) {
        if (kb.getAnimatedGeoms().isEmpty()) return;
        output.println("[animated-geom]");
        int ix=0;
        for (AnimatedGeom ag : kb.getAnimatedGeoms().values()) {
            JSONObject json=toJson(ag);
            output.printf(Locale.US,"%d: %s%n",ix++,json.toJSONString());
        }
        output.println();
    }

    /**
     * Only the results id, name and annotated name are written.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject toJson(AnimatedGeom ag) {
        JSONObject json=new JSONObject();
        json.put("id",ag.resultsId);
        json.put("name",ag.name);
        json.put("annotatedName",ag.annotatedName);
        return json;
    }

    /**
     * Skipped when there are no cameras. The fixed layout is name, 2D for ORTHO or 3D otherwise,
     * field of view, location, reference point and up vector in parentheses, zoom, zoom location
     * and a 0/1 security flag. Security cameras append PTZ orientation and the min, max and
     * max-speed triples for pan, tilt and zoom.
     */
    public static void writeCameras(PrintWriter output, KB kb) {
        if (kb.getCameras().isEmpty()) return;
        output.println("[cameras]");
        int ix=0;
        for (Camera c : kb.getCameras()) {
            Point3d loc=c.get(Camera.PROP_LOC);
            Point3d ref=c.get(Camera.PROP_REF);
            Vector3d up=c.get(Camera.PROP_UP);
            Point2d zoomVec=c.get(Camera.PROP_ZOOM_LOC);
            //write this camera
            output.printf(Locale.US,"%d: %s %s %s (%s %s %s) (%s %s %s) (%s %s %s) %s (%s %s) %d",
                    ix++,
                    escapeName(c.get(Camera.PROP_NAME)),
                    c.get(Camera.PROP_TYPE) == Type.ORTHO ? "2D" : "3D",
                    df(c.get(Camera.PROP_FOV)),
                    df(loc.x),df(loc.y),df(loc.z),
                    df(ref.x),df(ref.y),df(ref.z),
                    df(up.x),df(up.y),df(up.z),
                    df(c.get(Camera.PROP_ZOOM)),
                    df(zoomVec.x),df(zoomVec.y),
                    c.get(Camera.PROP_SECURITY)?1:0);
            if (c.get(Camera.PROP_SECURITY)) {
                Vector3d ptzOri=c.get(Camera.PROP_PTZ_ORIENT);
                PTZSpec panInfo=c.get(Camera.PROP_PAN_INFO);
                PTZSpec tiltInfo=c.get(Camera.PROP_TILT_INFO);
                PTZSpec zoomInfo=c.get(Camera.PROP_ZOOM_INFO);
                output.printf(Locale.US," (%s %s %s) (%s %s %s) (%s %s %s) (%s %s %s)",
                        df(ptzOri.x),df(ptzOri.y),df(ptzOri.z),
                        df(panInfo.rangeMin),df(panInfo.rangeMax),df(panInfo.maxSpeed),
                        df(tiltInfo.rangeMin),df(tiltInfo.rangeMax),df(tiltInfo.maxSpeed),
                        df(zoomInfo.rangeMin),df(zoomInfo.rangeMax),df(zoomInfo.maxSpeed));
            }
            output.println();
        }
        output.println();
    }

    /**
     * Gathers generic JSON objects, enabled measurement regions and custom scripts; the section is
     * written only if any exist.
     */
    @SuppressWarnings("unchecked")
    public static void writeJson(PrintWriter output, MerlinData domain, KB kb) {
        Collection<IGetJson> l=new ArrayList<>();
        l.addAll(domain.json.flatten(JsonObj.class));
        l.addAll(domain.regions.flatten(MeasurementRegionObj.class,(r) -> r.isEnabled()));
        l.addAll(domain.customScripts.flatten(ScriptObj.class));
        if (l.isEmpty()) return;
        output.println("[json]");
        for (IGetJson ob : l) {
            // Newlines are replaced by spaces so each object's JSON occupies exactly one line.
            output.println(ob.getJson().replaceAll("\n", " "));
        }
        output.println();
    }

    /**
     * Events come from a sorted map keyed by time, so lines appear in ascending time order. Each
     * line starts with the event time, then the op name and its arguments.
     */
    public static void writeEvents(PrintWriter output, KB kb, Map<ANode, Integer> nodeMap) {
        SortedMap<Double,EngineOp> events=kb.getEvents();
        if (events.isEmpty()) return;

        output.println("[events]");
        Map<Blockage,Integer> blockMap=new IdentityHashMap<>();
        // Blockage and attractor indexes are rebuilt from list positions, which match the
        // numbering written by writeBlockages and writeAttractors.
        for (int i=0; i < kb.getBlockages().size(); i++) blockMap.put(kb.getBlockages().get(i),i);

        Map<AttractorSim,Integer> attrMap=new IdentityHashMap<>();
        for (int i=0; i < kb.getRootAttractors().size(); i++) attrMap.put(kb.getRootAttractors().get(i),i);

        List<EngineOp> ops=new ArrayList<>();
        for (Entry<Double, EngineOp> e : events.entrySet()) {
            ops.clear();
            // A multi-op becomes several lines with the same time, one per primitive op.
            flatten(e.getValue(),ops);
            for (EngineOp op : ops) {
                output.print(df(e.getKey()));
                output.print(' ');
                if (op instanceof EngineOp$AddBlockage) {
                    EngineOp$AddBlockage ev=(EngineOp$AddBlockage)op;
                    output.printf(Locale.US,"add_blockage %s",blockMap.get(ev.b));
                } else if (op instanceof EngineOp$RemoveBlockage) {
                    EngineOp$RemoveBlockage ev=(EngineOp$RemoveBlockage)op;
                    output.printf(Locale.US,"remove_blockage %s",blockMap.get(ev.b));
                } else if (op instanceof EngineOp$SetBlockageSpeedModifier) {
                    EngineOp$SetBlockageSpeedModifier ev=(EngineOp$SetBlockageSpeedModifier)op;
                    output.printf(Locale.US,"set_blockage_speed_mod %s %s %s",blockMap.get(ev.b),ev.smod.type,df(ev.smod.value));
                } else if (op instanceof EngineOp$SetDoorState) {
                    EngineOp$SetDoorState ev=(EngineOp$SetDoorState)op;
                    int doorId=nodeMap.get(ev.door);
                    // A door event with no event time, or one whose time is infinite, writes -1.0;
                    // otherwise the time is printed with one decimal, so 12.34 becomes "12.3".
                    double waitTimeSimSeconds=ev.est!=null&&ev.est.getTime(kb,null,null) != Double.POSITIVE_INFINITY ? ev.est.getTime(kb,null,null) : -1.0;
                    String eventType="";
                    // For open/close events, no event time means open_door and an event time means
                    // close_door; a direction change writes the one-way vector's x and y after the
                    // type.
                    if (ev.openOrClose) {
                        eventType=ev.est==null ? "open_door" : "close_door";
                    } else if (ev.setDirection) {
                        eventType="change_door_dir "+ev.onewayVec.x+" "+ev.onewayVec.y; // NOI18N
                    }
                    output.printf(Locale.US,"%s %d %.1f",eventType,doorId,waitTimeSimSeconds);
                } else if (op instanceof EngineOp$SetSpeedModifier) {
                    EngineOp$SetSpeedModifier ev=(EngineOp$SetSpeedModifier)op;
                    String type=ev.modifier.type.name();
                    output.printf(Locale.US,"set_speed_mod %s %s %d",type,df(ev.modifier.value),nodeMap.get(ev.node));
                } else if (op instanceof EngineOp$SetAttractorInfluence) {
                    EngineOp$SetAttractorInfluence ev=(EngineOp$SetAttractorInfluence)op;
                    output.printf(Locale.US,"set_attractor_influence %d %s",attrMap.get(ev.attr),df(ev.influence));
                }
                output.println();
            }
        }
        output.println();
    }

    /**
     * Expands nested multi-ops with an explicit stack, depth first. Children are pushed in list
     * order and popped last-in-first-out, so a multi-op of [A, B, C] yields C, B, A.
     */
    private static void flatten(EngineOp op, List<EngineOp> l) {
        Deque<EngineOp> deq=new ArrayDeque<>();
        deq.push(op);
        while (!deq.isEmpty()) {
            EngineOp o=deq.pop();
            if (o instanceof EngineOp$MultiOp) {
                EngineOp$MultiOp m=(EngineOp$MultiOp)o;
                for (EngineOp e : m.ops) deq.push(e);
            } else {
                l.add(o);
            }
        }
    }

    /**
     * Writes up to six sections: definitions, discharge, level data, links, priorities and timing
     * models. Elevator index is the position in the model's elevator list. Timing models are
     * deduplicated by equals and indexed on first use, so elevators sharing an equal model share
     * its index.
     */
    @SuppressWarnings("unchecked")
    public static void writeElevators(PrintWriter output, KB kb, Map<ANode, Integer> nodeMap) {
        ElevatorModel emodel=kb.getElevatorModel();
        List<Elevator> elevators=emodel.getElevators();
        if (elevators.isEmpty()) return;
        Map<IElevatorTimingModel,Integer> timeMaps=new LinkedHashMap<>();

        // Step 1: write elevator definitions and attributes
        output.println("[elevators]");
        for (int i=0; i < elevators.size(); i++) {
            Elevator e=elevators.get(i);
            timeMaps.putIfAbsent(e.getTimingModel(),timeMaps.size());

            JSONObject json=new JSONObject();
            json.put("id",i);
            json.put("name",e.getName());
            json.put("type",e.getType().name());
            json.put("call_distance",e.getCallDistance());
            json.put("double_deck",e.isDoubleDeck());
            json.put("initial_floor",nodeMap.get(e.getInitNode()));
            json.put("timing_model",timeMaps.get(e.getTimingModel()));

            // Double-deck elevators add the lower deck's traveling node and the pickup node of the
            // upper level paired with the lower deck's level.
            if (e.isDoubleDeck()) {
                ANode lowerDeck=e.getTravelingNode();
                ElevatorLevel upperDeck=e.getUpperLevelFor(lowerDeck.getElevatorLevel());
                json.put("lower_deck_discharge",nodeMap.get(lowerDeck));
                json.put("upper_deck_discharge",nodeMap.get(upperDeck.pickupNode));
            }
            output.println(json.toString());
        }
        output.println();

        // Step 2: write the discharge parameters of each elevator
        output.println("[elevator-discharge]");
        for (int i=0; i < elevators.size(); i++) {
            Elevator e=elevators.get(i);
            // One discharge line per elevator: node index, open time, close delay, size factor and
            // maximum density.
            int dischargeNode=nodeMap.get(e.getTravelingNode());
            double openTime=e.getOpenTime();
            double closeDelay=e.getCloseDelay();
            double sizeFactor=e.getSizeFactor();
            double maxDensity=e.getMaxDensity();
            output.printf(Locale.US,"%d: %d, %s, %s, %s, %s%n",i,dischargeNode,df(openTime),df(closeDelay),df(sizeFactor),df(maxDensity));
        }
        output.println();

        // Step 3: write each elevator's levels
        output.println("[elevator-level-data]");
        for (int i=0; i < elevators.size(); i++) {
            Elevator e=elevators.get(i);
            List<ElevatorLevel> elevLevels=e.getLevels();
            // Collections.sort reorders the list getLevels returned, ascending by level id, before
            // the rows are written.
            Collections.sort(elevLevels,new Comparator<ElevatorLevel>() {
                @Override
                public int compare(ElevatorLevel el1, ElevatorLevel el2) {
                    //sort based on level ID ascending.
                    return Integer.compare(el1.levelId,el2.levelId);
                }
            });
            // With the blank line after each elevator's rows, this makes two blank lines between
            // elevators and one after the last.
            if(i!=0)output.println();
            for (ElevatorLevel elevLevel : elevLevels) {
                // A disabled level is written with infinite first-available time, which df prints
                // as "Infinity".
                double tFirstAvail=elevLevel.isEnabled()?elevLevel.tFirstAvailable:Double.POSITIVE_INFINITY;
                output.printf(Locale.US,"%d, %d, %d, %s, %s, %s%n",i,nodeMap.get(elevLevel.pickupNode),elevLevel.levelId,df(elevLevel.openTime),df(elevLevel.closeTime),df(tFirstAvail));
            }
            output.println();
        }

        // Step 4: linked elevators, by elevator index
        Collection<Set<Elevator>> links=emodel.getLinkedElevators();
        // Each link group becomes one line of comma-separated elevator indexes; the section
        // appears only when at least one group exists.
        if (!links.isEmpty()) {
            output.println("[elevator-links]");
            for (Set<Elevator> theme : links) {
                Iterator<Elevator> iter=theme.iterator();
                while (iter.hasNext()) {
                    Elevator thisE=iter.next();
                    int elevId=elevators.indexOf(thisE);
                    assert elevId >= 0;
                    output.print(elevId);
                    if (iter.hasNext()) output.print(", ");
                }
                output.println();
            }
            output.println();
        }

        // Step 5: elevator priority floors, only for elevators that have any
        boolean wrotePriority=false;
        // The priority heading is written lazily on the first elevator that has priority floors,
        // so the section is absent when none has any. Lines look like "2,  1, 4".
        for (int i=0; i < elevators.size(); i++) {
            Elevator e=elevators.get(i);
            List<Integer> priority=e.getTopPriorityFloors();
            if (priority.isEmpty()) continue;
            if (!wrotePriority) {
                wrotePriority=true;
                output.println("[elevator-priority]");
            }
            output.printf(Locale.US,"%d,  ",i);
            for (int ix=0; ix < priority.size(); ix++) {
                if (ix != 0) output.print(", ");
                output.print(priority.get(ix));
            }
            output.println();
        }
        if (wrotePriority) output.println();

        // Step 6: elevator timing models
        boolean timedModelsHeaderWritten=false;
        // Each model line is its index followed by JSON: "acc" with acceleration and max velocity,
        // "vel" with one velocity, or "leg" with distance/time pairs and a default velocity. Every
        // model is followed by a blank line.
        for (Entry<IElevatorTimingModel,Integer> timeModel : timeMaps.entrySet()) {
            if (!timedModelsHeaderWritten) {
                output.println("[elevator-timing-models]");
                timedModelsHeaderWritten=true;
            }
            output.printf(Locale.US,"%d: ",timeModel.getValue());


            if (timeModel.getKey() instanceof AccelModel) {
                // accel and max velocity
                AccelModel mod=(AccelModel)timeModel.getKey();
                JSONObject jsonObj=new JSONObject();
                JSONArray values=new JSONArray();
                values.add(mod.accel);
                values.add(mod.maxVel);
                jsonObj.put("type","acc");
                jsonObj.put("values",values);
                output.println(jsonObj.toJSONString());

            } else if (timeModel.getKey() instanceof VelModel) {
                // avg vel 
                VelModel mod=(VelModel)timeModel.getKey();
                JSONObject jsonObj=new JSONObject();
                JSONArray values=new JSONArray();
                values.add(mod.vel);
                jsonObj.put("type","vel");
                jsonObj.put("values",values);
                output.println(jsonObj.toJSONString());
            } else if (timeModel.getKey() instanceof DistModel) {
                // timed model - distance,time pairs
                DistModel mod=(DistModel)timeModel.getKey();
                JSONObject jsonObj=new JSONObject();
                JSONArray values=new JSONArray();
                for (Entry<Double,Double> distTime : mod.timeMap.entrySet()) {
                    JSONArray entry=new JSONArray();
                    entry.add(distTime.getKey());
                    entry.add(distTime.getValue());
                    values.add(entry);
                }
                jsonObj.put("type","leg");
                jsonObj.put("def_vel",mod.defaultVel);
                jsonObj.put("values",values);
                output.println(jsonObj.toJSONString());
            }
            output.println();
        }
    }

    /**
     * Adds the ancestors of root, outermost first, by recursing before adding; it stops at a null
     * parent or at the domain itself. For A containing B containing R, addParents(R) adds A then
     * B.
     */
    private static void addParents(IMerlinObj root, Collection<IMerlinObj> findParents) {
        IMerlinObj parent=(IMerlinObj)root.getParent();
        if (parent==null || parent==root.getDomain()) return; // protect against domain as parent
        addParents(parent,findParents);
        findParents.add(parent);
    }

    /**
     * Collects every exported component, every geometry source, every queue and every attractor
     * together with their ancestors in a linked identity set. Since ancestors are added before the
     * object, each object's ancestors appear before it in first-seen order.
     */
    public static void writeHierarchy(PrintWriter output, KBInfo info) {
        // Collect the exported components, queues and attractors together with their parents

        Collection<IMerlinObj> found=new LinkedIdentityHashSet<>();
        // Records, for geometry sources with no parent, the component they were exported with.
        Map<IMerlinObj,IEgressComp> parent=new IdentityHashMap<>();
        for (Entry<IEgressComp, List<InfernoGeom>> e : info.igeoms.finalComps.entrySet()) {
            IEgressComp root=e.getKey();
            addParents(root,found);
            found.add(root);
            for (InfernoGeom igeom : e.getValue()) {
                // The component itself and sources that are not model objects are skipped.
                if (igeom.source==root) continue;
                if (!(igeom.source instanceof IMerlinObj)) continue;
                IMerlinObj source=(IMerlinObj)igeom.source;
                addParents(source,found);
                found.add(source);

                // objects without a parent are written below the parent of their component
                if (source.getParent()==null) {
                    // Such objects take their parent id from their component's parent when the
                    // hierarchy is written.
                    parent.put(source,root);
                }
            }
        }

        for (QueueObject q : info.queueList) {
            addParents(q,found);
            found.add(q);
        }

        for (Attractor a : info.attractorList) {
            addParents(a,found);
            found.add(a);
        }

        
        // only composites are written to the composites section
        Collection<Composite> comps=found.stream()
                .filter(new TypeFilter<>(Composite.class))
                .map((o) -> (Composite)o).collect(Collectors.toList());
        
        // Composite line: escaped name followed by its results id.
        output.println("[composites]");
        for (Composite c : comps) {
            output.printf(Locale.US,"%s %d%n",escapeName(c.getName()),c.getResultsId());
        }
        output.println();

        
        // Each line is the object's results id and its parent's results id, in the order objects
        // were collected.
        output.println("[hierarchy]");
        for (IMerlinObj obj : found) {
            long parentId=0; // 0 when there is no parent
            Object rawParent=obj.getParent();
            
            if(rawParent==null) {
                // A parentless object falls back to its component's parent; if that too is absent,
                // or the parent is not a model object, the parent id stays 0.
                IMerlinObj deafultParent=parent.get(obj);
                if(deafultParent!=null) {
                    rawParent=deafultParent.getParent();
                }
            }
            if (rawParent instanceof IMerlinObj) {
                IMerlinObj tPart=(IMerlinObj)rawParent;
                parentId=tPart.getResultsId();
            }
            output.printf(Locale.US,"%d %d%n",obj.getResultsId(),parentId);
        }
        output.println();
    }

	/**
	 * Deduplicates undirected edges by vertex pair before writing. A later edge replaces an
	 * earlier one on the same pair if it is odd-typed (door or exit door) or if it is a boundary
	 * over a type-0 entry. Example: pair 5-7 first seen as type 0, then as type 4, ends up a
	 * boundary; a later type 0 does not replace it.
	 */
	public static void writeEdges(PrintWriter output, KB kb, Map<ANode, Integer> nodeMap, Map<Vertex, Integer> vertMap) {
		output.println("[edges]");
		Map<UEdge,EdgeData> written=new LinkedHashMap<>();
		for (WingedEdge we : kb.getMesh().getEdges()) {
			EdgeData ed=we.data;
			// Vertex indexes come from writeVerts, so that section must be written first.
			int v1=vertMap.get(we.base.n1);
			int v2=vertMap.get(we.base.n2);
			UEdge ue=new UEdge(v1,v2);
			// The UEdge key ignores direction, so edges 5-7 and 7-5 collide here.
			EdgeData priorEd=written.get(ue);
			// type 1: door, 3: exit door, 4: boundary
			boolean write=priorEd==null ||
					(ed.type & 1)>0 ||
					(ed.type==4 && priorEd.type==0);

			// Replacing a value in a LinkedHashMap keeps the key's first insertion position and
			// the first-seen vertex order.
			if (write) {
				written.put(ue,ed);
			}
		}

		// Edge indexes count written lines only; types other than 1, 3 and 4 stay in the map but
		// are skipped, so they do not consume an index.
		int ix=0;
		for (Map.Entry<UEdge, EdgeData> e : written.entrySet()) {
			UEdge ue=e.getKey();
			EdgeData ed=e.getValue();
			switch (ed.type) {
			case 1: {
				int nodeIx=nodeMap.get(ed.node);
				output.printf(Locale.US,"%d: door      %d %d %d%n",ix++,nodeIx,ue.i1,ue.i2);
				break;
			}
			case 4:
				output.printf(Locale.US,"%d: boundary  %d %d%n",ix++,ue.i1,ue.i2);
				break;
			case 3: {
				int nodeIx=nodeMap.get(ed.node);
				output.printf(Locale.US,"%d: exit_door %d %d %d%n",ix++,nodeIx,ue.i1,ue.i2);
				break;
			}
			default:
				break;
			}
		}
		output.println();
	}

    /**
     * A null or empty collection is written as "any", otherwise comma-separated node indexes;
     * nodes 3 and 7 give "3, 7" once the final ", " is cut.
     */
    private static String strNodeList(Collection<ANode> l, Map<ANode, Integer> nodeMap) {
        StringBuilder sb=new StringBuilder();
        if (l==null || l.isEmpty()) {
            sb.append("any");
        } else {
            for (ANode node : l) {
                int ix=nodeMap.get(node);
                sb.append(String.format(Locale.US,"%d, ",ix));
            }
            // cut off last ,
            sb.replace(sb.length()-2,sb.length(),"");

        }
        return sb.toString();
    }

    /**
     * Leaves a name that has no match unchanged and unquoted. Otherwise the name is quoted; text
     * matched by group 1 is kept as is and other matches get a backslash. With GOAL_ESCAPE, My Tag
     * becomes "My Tag", a;b becomes "a\;b", and plain stays plain.
     */
    public static String escape(Pattern fn, String name) {
        if (name.isEmpty()) return name;
        Matcher m=fn.matcher(name);
        if (!m.find()) return name;
        int ix=0;
        StringBuffer sb=new StringBuffer("\"");
        do {
            sb.append(name,ix,m.start());
            String grp=m.group(1);
            if (grp != null) {
                sb.append(grp);
            } else {
                sb.append('\\').append(name,m.start(),m.end());
            }
            ix=m.end();
        } while (m.find());
        sb.append(name,ix,name.length());
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Unlike escape, always quotes, and backslash-escapes every match. With NAME_ESCAPE, Room "A"
     * becomes "Room \"A\"" and an empty name becomes "".
     */
    public static String quoteAndEscape(Pattern fn, String name) {
        Matcher m=fn.matcher(name);
        int ix=0;
        StringBuffer sb=new StringBuffer("\"");
        while (m.find()) {
            sb.append(name,ix,m.start());
            sb.append('\\').append(name,m.start(),m.end());
            ix=m.end();
        }
        sb.append(name,ix,name.length());
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Group 1 matches a single space, which only triggers quoting; group 2 matches a semicolon,
     * parenthesis, double quote or backslash, which is escaped.
     */
    public static final Pattern GOAL_ESCAPE=Pattern.compile("([ ])|([\\;\\(\\)\\\"\\\\])");
    /**
     * Double quote or backslash, the characters that would end or break a quoted name.
     */
    public static final Pattern NAME_ESCAPE=Pattern.compile("[\\\"\\\\]");

    /**
     * Used for every free-text name in positional sections, so names with spaces stay one quoted
     * field.
     */
    public static String escapeName(String name) {
        return quoteAndEscape(NAME_ESCAPE,name);
    }

    /**
     * Tag names are escaped with GOAL_ESCAPE and joined inside parentheses, for example tags Exit
     * and Staff Only give (Exit, "Staff Only").
     */
    private static StringBuilder formatTags(StringBuilder sb, Collection<Tag> tags) {
        List<String> ts=tags.stream()
                .map((t) -> {
                    return escape(GOAL_ESCAPE,t.name);
                }).collect(Collectors.toList());
        sb.append('(');
        sb.append(String.join(", ",ts));
        sb.append(')');
        return sb;
    }

    /**
     * One JSON line per behavior, numbered in behaviorMap order, with the behavior's name, color
     * and a script built by translating each goal into a command and joining them with "; ". Every
     * index looked up in the maps must have been registered during collection; a goal of an
     * unrecognised type is reported on standard error and left out of the script.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    public static void writeBehaviors(PrintWriter output, KB kb, Map<BehaviorSim, Integer> behaviorMap, Map<OccProfileSim, Integer> profileMap, Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> distMap, Map<Counter, Integer> counterIx, Map<OccProfileSim$IShapeGen, Integer> shapeMap, Map<AssistedEvacTeam, Integer> assistedEvacTeamIx, Map<IFunction1d, Integer> mapping, Map<OccProfileSim$CompRestrictions, Integer> compRestrictionsMap, Map<Predicate<AttractorSim>, Integer> attractorFilterMap, Map<QMetaQueue, Integer> queueMap, Map<OccTarget, Integer> occLocIx, Map<AttractorSim, Integer> attractorMap) {
        output.println("[behaviors]");
        int bix=0;
        for (BehaviorSim b : behaviorMap.keySet()) {
            output.printf(Locale.US,"%d: ",bix++);

            List<String> goalStrs=new ArrayList<>(b.size());
            for (IGoal goal : b) {
                if (goal instanceof ExitGoal) {
                    ExitGoal eg=(ExitGoal)goal;
                    goalStrs.add(String.format(Locale.US,"goto exit %s",strNodeList(eg.exits,nodeMap)));
                } else if (goal instanceof PointGoal) {
                    PointGoal pg=(PointGoal)goal;
                    // A point goal is written as its source's triangle point and a radius, for
                    // example "goto point (1.0, 2.0, 0.0) 0.5".
                    Point3d pt=pg.ptSrc.getTriPoint().p;
                    goalStrs.add(String.format(Locale.US,"goto point (%s, %s, %s) %s",df(pt.x),df(pt.y),df(pt.z),df(pg.radius)));
                } else if (goal instanceof WaitGoal) {
                    WaitGoal wg=(WaitGoal)goal;
                    // Wait times are referenced by distribution index, for example "wait mode NAME
                    // curve 4".
                    goalStrs.add(String.format(Locale.US,"wait mode %s curve %d",wg.mode.name(),distMap.get(wg.time)));
                } else if (goal instanceof WaitUntilGoal) {
                    WaitUntilGoal wug=(WaitUntilGoal)goal;
                    if (wug.waitSrc instanceof SimpleEventTime) {
                        SimpleEventTime tg=(SimpleEventTime)wug.waitSrc;
                        // Simple event times write their key, the mode and one distribution index;
                        // the cycled form writes initial and interval indexes, and the listed form
                        // one index per time.
                        goalStrs.add(String.format(Locale.US,"wait_until %s mode %s %d",tg.getInputFileInfo().key,wug.mode.name(),distMap.get(tg.d_waitTime)));
                    } else if (wug.waitSrc instanceof CycledEventTime) {
                        CycledEventTime tg=(CycledEventTime)wug.waitSrc; // start time, interval time
                        goalStrs.add(String.format(Locale.US,"wait_until %s mode %s %d %d",tg.getInputFileInfo(),wug.mode.name(),distMap.get(tg.d_initialTime),distMap.get(tg.d_intervalTime)));
                    } else if (wug.waitSrc instanceof ListedEventTime) {
                        ListedEventTime tg=(ListedEventTime)wug.waitSrc;
                        StringBuilder sb=new StringBuilder();
                        for (ICurve dist : tg.d_goTimes) {
                            sb.append(String.format(Locale.US,"%d ",distMap.get(dist)));
                        }
                        // cut off the trailing space
                        sb.replace(sb.length()-1,sb.length(),"");
                        goalStrs.add(String.format(Locale.US,"wait_until %s mode %s %s",tg.getInputFileInfo(),wug.mode.name(),sb.toString()));
                    }
                } else if (goal instanceof RoomGoal) {
                    RoomGoal rg=(RoomGoal)goal;
                    Collection<ANode> rooms=rg.getRooms();
                    goalStrs.add(String.format(Locale.US,"goto room %s",strNodeList(rooms,nodeMap)));
                } else if (goal instanceof QueueGoal) {
                    QueueGoal qg=(QueueGoal)goal;
                    goalStrs.add(String.format(Locale.US,"goto queue %d",queueMap.get(qg.qSrc)));
                } else if (goal instanceof OccTargetGoal) {
                    OccTargetGoal locs=(OccTargetGoal)goal;
                    // Preferences are written first, then the comma-separated target indexes
                    // assigned by writeOccTargets, for example "goto occtargets A B 0,2".
                    String str=String.format(Locale.US,"goto occtargets %s %s",locs.distPref,locs.priorityPref);
                    if (!locs.targets.isEmpty()) {
                        assert occLocIx.keySet().containsAll(locs.targets);
                        str=str+" "+locs.targets.stream().map((o) -> occLocIx.get(o).toString()).collect(Collectors.joining(","));
                    }
                    goalStrs.add(str);
                } else if (goal instanceof DynamicTargetGoal) {
                    DynamicTargetGoal locg=(DynamicTargetGoal)goal;
                    JSONObject filter=locg.toJson(kb);
                    // The goal's own JSON form is embedded inside double quotes.
                    goalStrs.add(String.format(Locale.US,"goto dynamic_target \"%s\"",filter.toJSONString()));
                } else if (goal instanceof WaitUntilInsideGoal) {
                    WaitUntilInsideGoal wuig=(WaitUntilInsideGoal)goal;
                    Collection goals=wuig.getGoals();
                    goalStrs.add(String.format(Locale.US,"wait_until_inside %s",strNodeList(goals,nodeMap)));
                } else if (goal instanceof ElevatorGoal) {
                    ElevatorGoal elevatorGoal=(ElevatorGoal)goal;
                    goalStrs.add(writeElevatorGoal(elevatorGoal,kb.getElevatorModel()));
                } else if (goal instanceof ChangeCounterGoal) {
                    ChangeCounterGoal counterGoal=(ChangeCounterGoal)goal;
                    assert counterGoal.operator instanceof BigDecimalOp;
                    if (counterGoal.operator instanceof BigDecimalOp) {
                        BigDecimalOp op=(BigDecimalOp)counterGoal.operator;
                        String opStr;
                        switch (op.type) {
                        case ADD:
                            opStr="+";
                            break;
                        case SUBTRACT:
                            opStr="-";
                            break;
                        case DIVIDE:
                            opStr="/";
                            break;
                        case MULTIPLY:
                            opStr="*";
                            break;
                        default:
                            assert false;
                            opStr="+";
                        }
                        // For example, an ADD of 2 on counter 0 gives "change_counter 0 + 2"; the
                        // right operand is BigDecimal.toString.
                        goalStrs.add(String.format("change_counter %d %s %s",counterIx.get(counterGoal.counter),opStr,op.rval.toString())); //NOI18N 
                    }
                } else if (goal instanceof WaitForCounterGoal) {
                    WaitForCounterGoal wfcg=(WaitForCounterGoal)goal;
                    assert wfcg.condition instanceof ComparePredicate;
                    if (wfcg.condition instanceof ComparePredicate) {
                        ComparePredicate cmp=(ComparePredicate)wfcg.condition;
                        String condStr;
                        switch (cmp.type) {
                        case EQUAL:
                            condStr="==";
                            break;
                        case GEQUAL:
                            condStr=">=";
                            break;
                        case GREATER:
                            condStr=">";
                            break;
                        case LEQUAL:
                            condStr="<=";
                            break;
                        case LESS:
                            condStr="<";
                            break;
                        default:
                            assert false;
                            condStr="==";
                        }
                        // For example, waiting until counter 1 is at least 5 gives "wait_counter
                        // mode NAME 1 >= 5".
                        goalStrs.add(String.format("wait_counter mode %s %d %s %s",wfcg.mode.name(),counterIx.get(wfcg.counter),condStr,((BigDecimal)cmp.rval).toString()));
                    }
                } else if (goal instanceof JoinOccGroupGoal) {
                    JoinOccGroupGoal jg=(JoinOccGroupGoal)goal;
                    String goalStr="";
                    // A concrete group and a group template are told apart by runtime type; both
                    // write the object's own ID, and any other group kind yields an empty command.
                    if (jg.group instanceof OccGroup) {
                        goalStr=String.format(Locale.US,"join_group %d",jg.group.getID());
                    } else if (jg.group instanceof OccGroupType) {
                        goalStr=String.format(Locale.US,"join_group_type %d",jg.group.getID());
                    }
                    goalStrs.add(goalStr);
                } else if (goal instanceof SetOccPropGoal) {
                    SetOccPropGoal<Object> sp=(SetOccPropGoal<Object>)goal;
                    Prop<Object> prop=(Prop<Object>)sp.prop;
                    // The value is converted the same way as a profile property, wrapped as
                    // {"val": ...} and put in quotes, for example set_prop KEY, "{"val":3}".
                    Object val=convertProfilePropToJson(prop,sp.value,shapeMap,mapping,distMap,compRestrictionsMap,attractorFilterMap);
                    assert val != null;
                    if (val != null) {
                        JSONObject filter=new JSONObject();
                        filter.put("val",val);
                        String filterStr=filter.toJSONString();
                        goalStrs.add(String.format("set_prop %s, \"%s\"",prop.key.toString(),filterStr));
                    }
                } else if (goal instanceof SetOccPropToProfileGoal) {
                    SetOccPropToProfileGoal<?> sp=(SetOccPropToProfileGoal<?>)goal;
                    Prop<Object> prop=(Prop<Object>)sp.prop;
                    // Writes only the property key; the value comes from the occupant's profile.
                    goalStrs.add(String.format("set_prop_to_profile %s",prop.key.toString()));
                } else if (goal instanceof WaitForAssistanceGoal) {
                    WaitForAssistanceGoal wfag=(WaitForAssistanceGoal)goal;
                    StringBuilder sb=new StringBuilder("get_assistance");
                    // Team indexes follow the mode, separated by ", ", for example "get_assistance
                    // mode NAME 0, 2".
                    sb.append(String.format(Locale.US," mode %s",wfag.waitMode.name()));
                    Iterator<AssistedEvacTeam> iter=wfag.teams.iterator();
                    if (iter.hasNext()) sb.append(' ');
                    while (iter.hasNext()) {
                        sb.append(assistedEvacTeamIx.get(iter.next()).intValue());
                        if (iter.hasNext()) sb.append(", ");
                    }
                    goalStrs.add(sb.toString());
                } else if (goal instanceof DetachGoal) {
                    goalStrs.add("detach_assistants");
                } else if (goal instanceof AssistOccupantsGoal) {
                    AssistOccupantsGoal aog=(AssistOccupantsGoal)goal;
                    StringBuilder sb=new StringBuilder("assist ");
                    sb.append(assistedEvacTeamIx.get(aog.team).intValue());
                    goalStrs.add(sb.toString());
                } else if (goal instanceof WaitUntilTaggedGoal
                        && Predicates.alwaysTrue(((WaitUntilTaggedGoal)goal).occFilter)
                        && Predicates.alwaysTrue(((WaitUntilTaggedGoal)goal).occSourceFilter)) {
                    // Only reached when both occupant filters always pass; such goals with other
                    // filters fall through to the last branch and are left out of the script.
                    WaitUntilTaggedGoal aog=(WaitUntilTaggedGoal)goal;
                    StringBuilder sb=new StringBuilder("wait_until_all_tagged ");
                    sb.append(String.format(Locale.US,"mode %s ",aog.mode.name()));
                    // The listed tags are those in the knowledge base that pass the goal's tag
                    // filter.
                    Collection<Tag> tags=theUtil.filter(kb.getTags(),aog.tagFilter);
                    formatTags(sb,tags);
                    goalStrs.add(sb.toString());
                } else if (goal instanceof WaitUntilEndGoal) {
                    WaitUntilEndGoal weg=(WaitUntilEndGoal)goal;
                    goalStrs.add(String.format(Locale.US,"wait_until_end mode %s",weg.mode.name()));
                } else if (goal instanceof ChangeTagGoal) {
                    ChangeTagGoal cTag=(ChangeTagGoal)goal;
                    String type;
                    switch (cTag.operator) {
                    case TAG:
                        type="tag";
                        break;
                    case UNTAG:
                        type="untag";
                        break;
                    default:
                        assert false;
                        type="";
                    }
                    StringBuilder sb=new StringBuilder(type);
                    sb.append(' ');
                    formatTags(sb,cTag.tags);
                    goalStrs.add(sb.toString());
                } else if (goal instanceof SetTagGoal) {
                    SetTagGoal stGoal=(SetTagGoal)goal;
                    StringBuilder sb=new StringBuilder("set_tag");
                    sb.append(' ');
                    formatTags(sb,stGoal.tags);
                    goalStrs.add(sb.toString());
                } else if (goal instanceof LookAtGoal) {
                    LookAtGoal lg=(LookAtGoal)goal;
                    JSONObject lgjson=lg.toJson();
                    goalStrs.add(String.format(Locale.US,"look_at \"%s\"",lgjson.toJSONString()));
                } else if (goal instanceof LookAheadGoal) {
                    goalStrs.add("look_ahead");
                } else if (goal instanceof FillRoomGoal) {
                    FillRoomGoal frag=(FillRoomGoal)goal;
                    if (frag.onlyIfNeeded) {
                        goalStrs.add("fill_room_if_necessary");
                    } else {
                        goalStrs.add("fill_room");
                    }
                } else if (goal instanceof ChangeBehaviorGoal) {
                    StringBuilder sb=new StringBuilder("change_behavior ");
                    // The urn is rebuilt from the goal and looked up by equality in the
                    // distribution map, where buildDistributionIxMap registered an equal urn.
                    IUrn<Integer> cbu=toIndexUrn(((ChangeBehaviorGoal)goal).getBehaviorUrn(),behaviorMap::get);
                    sb.append(distMap.get(cbu).intValue());
                    goalStrs.add(sb.toString());
                } else if (goal instanceof ChangeProfileGoal) {
                    assert ((ChangeProfileGoal)goal).getPropFilter()==ChangeProfileGoal.UI_PROP_FILTER : "We don't support other property filters yet for ChangeProfileGoal";
                    StringBuilder sb=new StringBuilder("change_profile ");
                    IUrn<Integer> profiles=toIndexUrn(((ChangeProfileGoal)goal).getProfileUrn(),profileMap::get);
                    sb.append(distMap.get(profiles).intValue());
                    goalStrs.add(sb.toString());
                } else if (goal instanceof CreateAttractorGoal) {
                    // The location mode comes first, then a fixed point only in FIXED_LOCATION
                    // mode, then comma-separated attractor indexes from writeAttractors.
                    StringBuilder sb=new StringBuilder("create_attractor ");
                    CreateAttractorGoal cag=(CreateAttractorGoal)goal;
                    sb.append(cag.locationMode.toString()).append(' ');
                    if (cag.locationMode==CreateAttractorGoal$LocationMode.FIXED_LOCATION) {
                        Point3d pt=cag.fixedLocation.p;
                        sb.append(String.format(Locale.US,"(%s, %s, %s) ",df(pt.x),df(pt.y),df(pt.z)));
                    }
                    if (!cag.attractors.isEmpty()) {
                        assert attractorMap.keySet().containsAll(cag.attractors);
                        sb.append(cag.attractors.stream().map((o) -> attractorMap.get(o).toString()).collect(Collectors.joining(",")));
                    }
                    goalStrs.add(sb.toString());
                } else if (goal instanceof DestroyAttractorGoal) {
                    StringBuilder sb=new StringBuilder("destroy_attractor ");
                    DestroyAttractorGoal ag=(DestroyAttractorGoal)goal;
                    if (!ag.attractors.isEmpty()) {
                        assert attractorMap.keySet().containsAll(ag.attractors);
                        sb.append(ag.attractors.stream().map((o) -> attractorMap.get(o).toString()).collect(Collectors.joining(",")));
                    }
                    goalStrs.add(sb.toString());
                } else if (goal instanceof RemoveSelfGoal) {
                    goalStrs.add("remove_self");
                } else if (goal instanceof AbandonOccTargetsGoal) {
                    AbandonOccTargetsGoal ag=(AbandonOccTargetsGoal)goal;
                    StringBuilder sb=new StringBuilder("abandon_occ_locs ");
                    sb.append(ag.which.name());
                    goalStrs.add(sb.toString());
                } else {
                    System.err.println("Simulator Input File Invalid, Unknown goal type: "+goal.getClass().getName());
                }
            }
            // The JSON object carries the script as one string, so goal text needs no escaping of
            // its own beyond what formatTags adds.
            JSONObject behObj=new JSONObject();
            behObj.put("name",b.name);
            behObj.put("color",convertColorToJSON(b.color));
            behObj.put("script",String.join("; ",goalStrs));
            output.println(behObj.toJSONString());
        }
        output.println();
    }

    /**
     * Predefined tags are skipped, so indexes count written tags only. Each line is JSON with
     * name, description and one lowercased true flag per option, for example option HIDDEN becomes
     * "hidden":true.
     */
    public static void writeTags(PrintWriter output, KB kb) {
        output.println("[tags]");
        int ix=0;
        for (Tag tag : kb.getTags()) {
            if (tag.isPredefined()) continue;
            output.printf(Locale.US,"%d: ",ix++);
            JSONObject CandC=new JSONObject();
            CandC.put("name",tag.name);
            CandC.put("desc",tag.desc);
            for (Tag$Options o : tag.options) {
                CandC.put(o.name().toLowerCase(),true);
            }
            output.println(CandC.toJSONString());
        }
        output.println();
    }

    /**
     * Lists "any" or the goal's elevators by position in the model's list, then the target level
     * id, for example "goto elevator 0, 2 3".
     */
    private static String writeElevatorGoal(ElevatorGoal g, ElevatorModel model) {
        StringBuilder sb=new StringBuilder();
        sb.append("goto elevator ");
        if (g.useAnyElevator()) sb.append("any");
        else {
            int i=0;
            for (Elevator e : g.getElevators()) {
                sb.append(model.getElevators().indexOf(e));
                if (i != g.getElevators().size()-1) sb.append(", ");
                i++;
            }
        }
        sb.append(String.format(Locale.US," %d",g.getTargetLevelID()));
        return sb.toString();
    }


    /**
     * Skipped when there are no profiles. Lines are numbered by iteration order, which matches the
     * map values since they were assigned in insertion order; each line ends with a space before
     * the newline.
     */
    private static void writeProfiles(PrintWriter output, Collection<OccProfileSim> profiles, Map<OccProfileSim$IShapeGen, Integer> shapeMap, Map<IFunction1d, Integer> mapping, Map<IDistributedVal<?>, Integer> distMap, Map<OccProfileSim$CompRestrictions, Integer> compRestrictionsIx, Map<Predicate<AttractorSim>, Integer> attrRestrictions) {
		if (profiles.isEmpty()) return;
		output.println("[profiles]");
		int ix=0;
		for (OccProfileSim p : profiles) {
			output.printf(Locale.US,"%d: %s %n",ix,convertOccProfileToJson(p,shapeMap,mapping,distMap,compRestrictionsIx,attrRestrictions).toJSONString());
			ix++;
		}
		output.println();
    }

    /**
     * Shapes are written with their stored index; the index map's insertion order means lines
     * appear as 0, 1, 2...
     */
    public static void writeShapes(PrintWriter output, KB kb, Map<OccProfileSim$IShapeGen, Integer> shapeMap, Map<IDistributedVal<?>, Integer> d) {
		if (shapeMap.isEmpty()) return;
		output.println("[occshapes]");
        Set<Entry<OccProfileSim$IShapeGen,Integer>> se=shapeMap.entrySet();
        for (Entry<OccProfileSim$IShapeGen,Integer> shape : se) {
            OccProfileSim$IShapeGen b=shape.getKey();
            output.print(shape.getValue());
            output.print(": ");
            output.println(formatBodyShape(b,d));
        }
        output.println();
    }

    public static void writeQueues(PrintWriter output, Map<QMetaQueue, Integer> queueIx, Map<IDistributedVal<?>, Integer> d) {
        // First, write all base queues.
        List<QBaseQueue> baseQueues=new ArrayList<>();
        // Base and meta queues are split by runtime type while keeping their indexes from
        // getQueues.
        List<QMetaQueue> metaQueues=new ArrayList<>();
        for (QMetaQueue q : queueIx.keySet()) {
            if (q instanceof QBaseQueue) baseQueues.add((QBaseQueue)q);
            else metaQueues.add(q);
        }
        if (!baseQueues.isEmpty()) {
            output.println("[basequeues]");
            for (QBaseQueue q : baseQueues) {
                output.print(queueIx.get(q));
                output.print(": ");
                JSONObject jobj=q.toJSON(d);
                output.println(jobj.toJSONString());
            }
            output.println();
        }
        // Then the meta queues, listing their children by index.
        if (!metaQueues.isEmpty()) {
            // Each meta queue lists its children by queue index and its balancing type.
            assert !baseQueues.isEmpty();
            output.println("[metaqueues]");
            for (QMetaQueue q : metaQueues) {
                output.print(queueIx.get(q));
                output.print(": ");
                JSONObject jobj=new JSONObject();
                JSONArray children=new JSONArray();
                for (QMetaQueue child : q.getChildren()) {
                    children.add(queueIx.get(child));
                }
                jobj.put("children",children);
                jobj.put("sorting",q.getBalancingType().type);
                output.println(jobj.toJSONString());
            }
        }
    }


    @SuppressWarnings("unchecked")
    private static JSONObject convertOccProfileToJson(OccProfileSim p, Map<OccProfileSim$IShapeGen, Integer> distMap, Map<IFunction1d, Integer> d, Map<IDistributedVal<?>, Integer> dd, Map<OccProfileSim$CompRestrictions, Integer> compRestrictionsMap, Map<Predicate<AttractorSim>, Integer> attrRestrictionsMap) {
        // Keys are those of the profile property map; undefined and default values are skipped,
        // and so is any value the converter cannot express.
        JSONObject o=new JSONObject();
        for (Entry<Object,Prop<?>> e : OccProfileSim.PROFILE_PROPS_MAP.entrySet()) {
            Prop<Object> prop=(Prop<Object>) e.getValue();
            Object val=getProfileProp(p,prop);
            if (val==DO_NOT_WRITE) continue; // not defined or default value
            val=convertProfilePropToJson(prop,val,distMap,d,dd,compRestrictionsMap,attrRestrictionsMap);
            if (val==null) continue;
            o.put(e.getKey(),val);
        }
        return o;
    }

    /**
     * Converts a profile property value to its JSON form, or null if it has none.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private static <T> Object convertProfilePropToJson(Prop<T> prop, T val, Map<OccProfileSim$IShapeGen, Integer> shapeMap, Map<IFunction1d, Integer> functionMap, Map<IDistributedVal<?>, Integer> distMap, Map<OccProfileSim$CompRestrictions, Integer> compRestrictionsMap, Map<Predicate<AttractorSim>, Integer> attrRestrictionsMap) {
        // The checks run in a fixed order, so the first match decides the form: strings as is,
        // functions and distributions by index, unit doubles in the property's default unit, plain
        // numbers and booleans as is. For example, a unit-double value of 1.2 m/s with a default
        // unit of m/s returns 1.2.
        if (val instanceof String) return val;
        if (val instanceof IFunction1d) return functionMap.get(val);
        if (val instanceof IDistributedVal) return distMap.get(val);
        if (prop instanceof OccProfileSim$UnitDoubleOccProp) return ((UnitDouble)val).getValue(((OccProfileSim$UnitDoubleOccProp)prop).defaultUnit);
        if (val instanceof Double) return val;
        if (val instanceof Boolean) return val;
        // The level-fundamental marker is written as a fixed string instead of a function index.
        if (val instanceof OccProfileSim$FromLevelFundamental) return "fromlevelfundamental";
        if (val instanceof OccProfileSim$ConstProfileFunction) return functionMap.get(((OccProfileSim$ConstProfileFunction)val).function);
        if (val instanceof OccProfileSim$Spacing) {
            OccProfileSim$Spacing spacing=(OccProfileSim$Spacing)val;
            JSONObject json=new JSONObject();
            json.put("type",spacing.type.toString());
            json.put("val",curveToJson(spacing.val));
            return json;
        }
        // The default speed-in-smoke setting fails this test and falls through, normally ending as
        // null, so it is not written.
        if (val instanceof SpeedInSmokeSim && !Objects.equals(val,SpeedInSmokeSim.DEFAULT)) {
            SpeedInSmokeSim sms=(SpeedInSmokeSim)val;
            JSONObject json=new JSONObject();
            json.put("mode",sms.mode.toString());
            json.put("customFuncVisType",sms.customFuncVisType.toString());
            json.put("customFuncVisThreshold",sms.customFuncVisThreshold.getValue(SI.METER));
            if (sms.customFuncVis!=null) json.put("customFuncVis",functionMap.get(sms.customFuncVis));
            return json;
        }
        if (val instanceof OccProfileSim$IShapeGen) return shapeMap.get(val);
        // The social-distance filter is converted with the converter registered for its predicate.
        if (prop==OccProfileSim.PROP_SOCIAL_DIST_FILTER) {
            Optional<InputFileInfo> oio=InputFileInfo.get((Predicate)val);
            assert oio.isPresent();
            return oio.get().toJson.get((Predicate)val);
        }
        if (prop==OccProfileSim.PROP_COLOR) return convertColorToJSON((Point3f)val);
        // Component restrictions are recognised by key equality rather than by property identity,
        // and written as an index from the restriction map.
        if (prop.key.equals(OccProfile.PROP_RESTRICTED_COMPONENTS.key)) return compRestrictionsMap.get(val);
        if (prop==OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS) return attrRestrictionsMap.get(val);
        // A nullable property with a null value becomes the string "null"; all other unhandled
        // values return null so callers skip them.
        if (val==null && prop instanceof OccProfileSim$NullableProp) return "null";
        return null;
    }

    /**
     * Returns RGBA as four doubles in 0..1, for example opaque blue gives [0.0,0.0,1.0,1.0]; null
     * stays null.
     */
    public static Object convertColorToJSON(Color c) {
        if (c==null) return null;
        float[] colorArr=new float[4];
        c.getComponents(colorArr);
        JSONArray jarr=new JSONArray();
        for (float f : colorArr)
            jarr.add(Double.valueOf(f));
        return jarr;
    }

    /**
     * The three components are copied as doubles and alpha is fixed at 1.0.
     */
    public static Object convertColorToJSON(Point3f c) {
        if (c==null) return null;
        JSONArray jarr=new JSONArray();
        jarr.add(Double.valueOf(c.x));
        jarr.add(Double.valueOf(c.y));
        jarr.add(Double.valueOf(c.z));
        jarr.add(1.0);
        return jarr;
    }

    /**
     * Three space-separated components printed with df.
     */
    private static String format(Tuple3d pt) {
        return String.format(Locale.US,"%s %s %s",df(pt.x),df(pt.y),df(pt.z));
    }

    /**
     * Four space-separated components printed with ff.
     */
    private static String format(Tuple4f c) {
        return String.format(Locale.US,"%s %s %s %s",ff(c.x),ff(c.y),ff(c.z),ff(c.w));
    }

    /**
     * Polygon shapes write a quoted name, the point count and points, height, attached positions,
     * animation tags, the lateral flag and optional model, avatar offset and origin. Cylinders
     * write diameter and height, for example "type=cylinder, diameter=0.45, height=1.7"; a
     * non-constant dimension becomes "diameterdist=3" with a distribution index.
     */
    private static String formatBodyShape(OccProfileSim$IShapeGen b, Map<IDistributedVal<?>, Integer> d) {
        StringBuilder out=new StringBuilder();
        if (b instanceof OccProfileSim$PolyShapeGen) {
            out.append("name=");
            String name=escapeName(((OccProfileSim$PolyShapeGen)b).shape.name);
            out.append(name).append(", ");
        }

        out.append("type=");
        if (b instanceof OccProfileSim$PolyShapeGen) {
            VehicleBody shape=((OccProfileSim$PolyShapeGen)b).shape;
            Point3d[] pts=shape.getStaticInnerPoints();
            out.append(String.format(Locale.US,"poly %d",pts.length));
            for (Point3d p : pts) out.append(' ').append(format(p));
            out.append(", height=").append(df(shape.height));
            out.append(", attachedAgentsPositions=").append(formatAttachedPositions(shape));
            out.append(", animTags=").append(format(shape.occAnimTags,", ")); //NOI18N 
            out.append(", lateral=").append(shape.allowLateral);
            // an empty avatar name is written as <shape>
            if(shape.avatar!=null) {
				out.append(", model=");
				// An empty avatar name is written as <shape>; a null avatar omits the model field.
				if (!shape.avatar.isEmpty()) 
					out.append(shape.avatar);
				else
					out.append("<shape>");
                }
            // Offsets and origins at the coordinate origin are omitted.
            if(!shape.occAvatarOffset.equals(GeomConstants.PNT3D_ORIGIN)){
                out.append(", occavataroffset=").append(format(shape.occAvatarOffset));
            }
            if(!shape.origin.equals(GeomConstants.PNT3D_ORIGIN)){
                out.append(", origin=").append(format(shape.origin));
            }
        } else if (b instanceof OccProfileSim$CylShapeGen) {
            OccProfileSim$CylShapeGen cyl=(OccProfileSim$CylShapeGen)b;
            out.append("cylinder");
            // Constant curves are written inline in metres from their minimum; others are looked
            // up in the distribution map, which is why buildDistributionIxMap skips constant
            // cylinder dimensions.
            TriConsumer<String,String,ICurve> printDim=(s,ds,c) -> {
                if (c instanceof ConstantCurve) {
                    out.append(String.format(Locale.US,", %s=%s",s,df(c.getMin().get(LENGTH_UNIT))));
                } else {
                    out.append(String.format(Locale.US,", %s=%d",ds,d.get(c)));
                }
            };

            printDim.accept("diameter","diameterdist",cyl.shoulderWidth);
            printDim.accept("height","heightdist",cyl.height);

            // The geometry diameter appears only when set.
            if (cyl.geomWidth!=null) {
                out.append(", geomdiameter=").append(df(cyl.geomWidth.get(LENGTH_UNIT)));
            }
        } else {
            assert false;
            out.append("unknown");
        }
        return out.toString();
    }

    /**
     * Count first, then each point as three numbers.
     */
    private static String formatAttachedPositions(VehicleBody shape) {
        List<Point3d> l=shape.getStaticAttachedAgentsPositions();
        StringBuilder sb=new StringBuilder();
        sb.append(l.size());
        for (Point3d s : l)
            sb.append(' ').append(format(s));
        return sb.toString();
    }
    
    /**
     * Skipped when there are no functions; index i is the i-th key, matching the indexes assigned
     * during collection.
     */
    public static void writeFunctions(PrintWriter output, Collection<? extends IFunction1d> functionList) {
		if (functionList.isEmpty()) return;
		output.println("[functions]");
        int ix=0;
        for (IFunction1d f : functionList) {
            output.println(ix+": "+f.toJson().toJSONString());
            ix++;
        }
        output.println();
    }

    /**
     * Skipped when there are no filters; each line is the filter's index and its JSON, built
     * against the written attractor indexes.
     */
    public static void writeAttractorFilters(PrintWriter output, KB kb, Collection<Predicate<AttractorSim>> filters, Map<AttractorSim, Integer> attractorMap) {
        if (filters.isEmpty()) return;
        output.println("[attractor-filters]");
        int i=0;
        for (Predicate<AttractorSim> p : filters) {
            output.printf(Locale.US,"%d: %s%n",i,toJsonObjsFilter(kb,p,attractorMap));
            i++;
        }
        output.println();
    }

    /**
     * Filters that are trivially true or false become accept_all or reject_all. Otherwise the
     * predicate is tested on every object and the shorter list is written. Example: 10 attractors
     * with 7 accepted gives 7 > 5, so the bits flip and "reject" lists the 3 others; with exactly
     * 5 accepted "accept" lists those 5. An empty object map yields reject_all.
     */
    private static <T> String toJsonObjsFilter(KB kb, Predicate<T> pred, Map<T, Integer> m) {
        JSONObject json=new JSONObject();
        String action;
        String accept="accept_all";
        String reject="reject_all";
        if (Predicates.alwaysTrue(pred)) action=accept;
        else if (Predicates.alwaysFalse(pred)) action=reject;
        else {
            // Object indexes are used as bit positions, so they must run from 0 to size minus one.
            BitSet objs=new BitSet(m.size());
            for (Entry<T,Integer> e : m.entrySet()) {
                if (pred.test(e.getKey())) objs.set(e.getValue());
            }
            int card=objs.cardinality();
            if (card==0) action=reject;
            else if (card==m.size()) action=accept;
            else {
                // write whichever of the accepted or rejected lists is shorter
                if (objs.cardinality()>m.size()/2) {
                    // flip over 0..size turns the accepted set into the rejected set.
                    action="reject";
                    objs.flip(0,m.size());
                } else {
                    action="accept";
                }
                JSONArray arr=new JSONArray();
                for (int i=objs.nextSetBit(0); i>=0; i=objs.nextSetBit(i+1)) {
                    arr.add(i);
                    // Stops before i+1 would overflow past the largest int.
                    if (i==Integer.MAX_VALUE) {
                        break;
                    }
                }
                json.put("objects",arr);
            }
        }
        json.put("action",action);
        return json.toJSONString();
    }

    /**
     * Returns an empty map and writes nothing when there are no root attractors; otherwise index i
     * is the attractor's list position, the numbering writeEvents also uses.
     */
    public static Map<AttractorSim, Integer> writeAttractors(PrintWriter output, KB kb, Map<BehaviorSim, Integer> behaviorMap, Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> distMap) {
		if (kb.getRootAttractors().isEmpty()) return Collections.emptyMap();
		output.println("[attractors]");
		LinkedIdentityHashMap<AttractorSim,Integer> out=new LinkedIdentityHashMap<>();
		int ix=0; // must match the index in kb.getRootAttractors()
		for (AttractorSim a : kb.getRootAttractors()) {
			out.put(a,ix);
			JSONObject attrAsJson=toJsonAttractor(a,behaviorMap,nodeMap,distMap);
			output.printf(Locale.US,"%d: %s%n",ix,attrAsJson.toJSONString());
			ix++;
		}
		output.println();
		return out;
	}

	/**
	 * Reaction time is converted with its own converter, mapping each distribution to its index.
	 * Location is added only for placed attractors that have one; line-of-sight awareness adds a
	 * radius, room awareness adds room node indexes, and the influence curve is written as
	 * time/influence pairs.
	 */
	@SuppressWarnings("unchecked")
    private static JSONObject toJsonAttractor(AttractorSim a, Map<BehaviorSim, Integer> behaviorMap, Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> dmap) {
        JSONObject json=new JSONObject();
        json.put("id",a.getId());
        json.put("resultsId",a.getResultsId());
        json.put("name",a.name);
        json.put("type",a.type.name());
        json.put("rank",a.rank);
        json.put("awareness",a.awareness.name());
        json.put("minAwarenessCount",a.minAwarenessCount);
        json.put("minAwarenessTime",a.minAwarenessTime);
        json.put("behavior",behaviorMap.get(a.behavior));
        json.put("influenceFrom",a.influenceFrom.name());
        json.put("influence",a.getInfluence());
        json.put("reactTime",a.reactTime.getInputFileInfo().toJson.get(a.reactTime,(d) -> dmap.get(d).intValue()));
        json.put("requiresCompletion",a.requiresCompletion);
        json.put("forceConsiderationIfUnaware",a.forceConsiderationIfOccBecomesUnaware);
        json.put("ignoreOccSusc",a.ignoreOccSuscp);
        Optional<InputFileInfo> oio=InputFileInfo.get(a.occFilter);
        assert oio.isPresent();
        if (oio.isPresent()) json.put("occFilter",oio.get().toJson.get(a.occFilter));
        if (a.type==PlaceType.PLACED&&a.getLocation()!=null) {
            json.put("location",toJsonTuple3d(a.getLocation().p));
        }
        switch (a.awareness) {
        case LINE_OF_SIGHT:
            json.put("radius",a.influenceRadius);
            break;
        case ROOMS:
            JSONArray roomJson=new JSONArray();
            for (ANode r : a.rooms) {
                roomJson.add(nodeMap.get(r));
            }
            json.put("rooms",roomJson);
            break;
        default:
            break;
        }
        JSONArray influenceCurveJson=new JSONArray();
        for (Pair<Double,Double> e: a.getInfluenceCurve()) {
            JSONObject pjson=new JSONObject();
            pjson.put("time",e.v1);
            pjson.put("influence",e.v2);
            influenceCurveJson.add(pjson);
        }
        json.put("influenceCurve",influenceCurveJson);
        return json;
    }

    /**
     * Converts a point or vector into a JSON array through JsonUtil.
     */
    private static JSONArray toJsonTuple3d(Tuple3d p) {
        return JsonUtil.toJson(p);
    }

    /**
     * Each distribution is written as a curve or an urn; the line index follows iteration order,
     * matching the indexes assigned during collection.
     */
    public static void writeDistributions(PrintWriter output, Collection<? extends IDistributedVal<?>> dd) {
		if (dd.isEmpty()) return;
		output.println("[distributions]");
		int ufIx=0;
		for (IDistributedVal<?> r : dd) {
			JSONObject json=null;
			if (r instanceof ICurve) {
				ICurve c=(ICurve)r;
				json=curveToJson(c);
			} else if (r instanceof IUrn) {
				IUrn<?> c=(IUrn<?>)r;
				json=urnToJson(c);
			} else {
				assert false;
			}
			output.println(ufIx+": "+json.toJSONString());
			ufIx++;
		}
		output.println();
	}

	/**
	 * Types written: auto (type only), cc with a value, logNorm and stdNorm with mean, deviation,
	 * min and max, and unif with min and max. Values are their toString forms; a curve of any
	 * other type yields an empty object.
	 */
	@SuppressWarnings("unchecked")
    private static JSONObject curveToJson(ICurve c) {
        JSONObject json=new JSONObject();
        if (c instanceof AutoCurve) {
            json.put("type","auto");
        } else if (c instanceof ConstantCurve) {
            json.put("type","cc");
            json.put("val",c.getValue(null).toString());
        } else if (c instanceof LogNormCurve) {
            LogNormCurve lnc=(LogNormCurve)c;
            json.put("type","logNorm");
            json.put("mean",lnc.getAvg().toString());
            json.put("stDev",lnc.getStdDev().toString());
            json.put("min",lnc.getMin().toString());
            json.put("max",lnc.getMax().toString());
        } else if (c instanceof StdNormCurve) {
            StdNormCurve snc=(StdNormCurve)c;
            json.put("type","stdNorm");
            json.put("mean",snc.getAvg().toString());
            json.put("stDev",snc.getStdDev().toString());
            json.put("min",snc.getMin().toString());
            json.put("max",snc.getMax().toString());
        } else if (c instanceof UniformCurve) {
            UniformCurve uc=(UniformCurve)c;
            json.put("type","unif");
            json.put("min",uc.getMin().toString());
            json.put("max",uc.getMax().toString());
        }
        return json;
    }

    /**
     * One JSON line per occupant in occupant order, always holding the profile index. Most other
     * fields pass through writeOccProp, which writes them only when they differ from the value the
     * profile would give this occupant, keeping lines short for occupants that follow their
     * profile.
     */
    public static void writeOccs(PrintWriter output, KB kb, Map<OccProfileSim, Integer> profileMap, Map<BehaviorSim, Integer> behaviorMap, Map<IFunction1d, Integer> mapping, Map<OccProfileSim$IShapeGen, Integer> shapeMap, Map<OccProfileSim$CompRestrictions, Integer> compRestrictionsIx, Map<Predicate<AttractorSim>, Integer> attrRestrictions) {
		output.println("[occupants]");
		int ix=0;
		for (Occupant oc : kb.getOccs()) {
			// Unboxing requires that every occupant's behavior was indexed, which getBehaviors
			// guarantees by starting from all occupants.
			int behaviorNum=behaviorMap.get(oc.behavior);
			Point3d loc=oc.loc;
			output.printf(Locale.US,"%d: ",ix);
			ix++;
			JSONObject jsonForO=new JSONObject();
			jsonForO.put("profile",profileMap.get(oc.parentProfile));
			// A new Random per occupant is passed along with the occupant's own seeds whenever
			// profile values are regenerated for comparison.
			Random r=new Random();
			writeOccProp(kb,jsonForO,r,null,oc,"name",() -> oc.name,oc.name);
			writeOccProp(kb,jsonForO,r,null,oc,"id",() -> oc.id,oc.id);
			// A null avatar is written as "<null>" when the profile has a model value, and omitted
			// when the profile's value is null too.
			if (oc.avatar==null) writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_OCCMODEL,oc,(String)OccProfileSim.PROP_OCCMODEL.key,() -> "<null>",oc.avatar);
			else writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_OCCMODEL,oc,(String)OccProfileSim.PROP_OCCMODEL.key,() -> oc.avatar,oc.avatar);
			writeOccProp(kb,jsonForO,r,null,oc,"behavior",() -> behaviorNum,behaviorNum);
			writeOccProp(kb,jsonForO,r,null,oc,"loc",() -> format(loc),loc);
			// Max velocity is compared in metres per second, the unit it is written in.
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_MAXVEL,oc,(String)OccProfileSim.PROP_MAXVEL.key,() -> ff(oc.maxVel),oc.maxVel,VEL_UNIT);
			OccProfileSim$IShapeGen props=oc.parentProfile.getProperty(OccProfileSim.PROP_SHAPE);
			// write the shape only if it differs from the one the profile would generate
			if (!props.generateShape(oc,r,oc.getSeed(OccProfileSim.PROP_SHAPE),kb).getStaticHash().equals(oc.bodyShape.getStaticHash())) {
				// The occupant's shape is looked up by its generator; polygon generators were
				// registered by getShapes. Otherwise a cylinder is written inline, diameter twice
				// the radius (radius 0.23 gives 0.46), with a geometry diameter only if it
				// differs.
				Integer shapeNum=shapeMap.get(oc.bodyShape.toShapeGen());
				if (shapeNum!=null) jsonForO.put(OccProfileSim.PROP_SHAPE.key,shapeNum);
				else if (oc.bodyShape instanceof CylinderShape) {
					CylinderShape bs=(CylinderShape)oc.bodyShape;
					jsonForO.put("OccProfile.DIAMETER",bs.getOccRadius()*2.0);
					jsonForO.put("OccProfile.HEIGHT",bs.getHeight());
					if (bs.getGeomRadius()!=bs.getOccRadius()) {
						jsonForO.put("OccProfile.GEOM_DIAMETER",bs.getGeomRadius()*2.0);
					}
				} else assert false;
			}
			// Acceleration time is the reciprocal of the acceleration factor, so a factor of 2.0
			// gives 0.5 s.
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ACCEL_TIME,oc,(String)OccProfileSim.PROP_ACCEL_TIME.key,() -> df(1.0/oc.accelFactor),1.0/oc.accelFactor,TIME_UNIT);
			// Colors are compared after the profile's float color is converted to bytes, so tiny
			// float differences do not force a write.
			if (!sameColor(oc)) {
				Color3f color=new Color3f(theUtil.toCCf(oc.visColor.x),theUtil.toCCf(oc.visColor.y),theUtil.toCCf(oc.visColor.z));
				writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_COLOR,oc,(String)OccProfileSim.PROP_COLOR.key,color::toString,color);
			}
			writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_REAC_TIME.key,() -> ff(oc.reacTime),oc.reacTime,TIME_UNIT);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_PRIORITY_LEVEL,oc,(String)OccProfileSim.PROP_PRIORITY_LEVEL.key,() -> df(oc.priority),oc.priority);
			writeOccProp(kb,jsonForO,r,null,oc,"rseed",() -> oc.rseed,oc.rseed);
			writeOccProp(kb,jsonForO,r,null,oc,"orientSeed",() -> oc.orientSeed,oc.orientSeed);
			// A factor of exactly 1 is passed as null, so it is written only if the profile has a
			// value; any other factor is compared in Unit.ONE.
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST,oc,(String)OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST.key,() -> ff(oc.minSqueezeFactor),oc.minSqueezeFactor==1d?null:oc.minSqueezeFactor,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_PERSIST_TIME,oc,(String)OccProfileSim.PROP_PERSIST_TIME.key,() -> ff(oc.persistTime),oc.persistTime,TIME_UNIT);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_COLLISION_RESPONSE_TIME,oc,(String)OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key,() -> ff(oc.collisionResponseTime),oc.collisionResponseTime,TIME_UNIT);
			// Comfort distance has its own check because the profile value depends on the
			// occupant's body radius and seed.
			writeComfortDist(jsonForO,r,oc);
			// A differing social-distance filter is converted with empty distribution and
			// attractor maps, since the filter's form needs neither.
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_SOCIAL_DIST_FILTER).equals(oc.socialDistFilter)) {
				JSONObject filter=(JSONObject)convertProfilePropToJson(OccProfileSim.PROP_SOCIAL_DIST_FILTER,oc.socialDistFilter,shapeMap,mapping,Collections.emptyMap(),compRestrictionsIx,Collections.emptyMap());
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_SOCIAL_DIST_FILTER.key,() -> filter,null);
			}
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_SOCIAL_DIST,oc,(String)OccProfileSim.PROP_SOCIAL_DIST.key,() -> ff(oc.socialDist),oc.socialDist,LENGTH_UNIT);

			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_SLOW_FACTOR,oc,(String)OccProfileSim.PROP_SLOW_FACTOR.key,() -> ff(oc.slowFactor),oc.slowFactor,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ASSIST,oc,(String)OccProfileSim.PROP_ASSIST.key,() -> ""+oc.reqAssistedBy,oc.reqAssistedBy);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_REQUIRES_ASSISTANCE,oc,(String)OccProfileSim.PROP_REQUIRES_ASSISTANCE.key,() -> ""+oc.requiresAssistance,oc.requiresAssistance);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_OBEY_ONEWAY_DOORS,oc,(String)OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key,() -> ""+oc.obeyOnewayDoors,oc.obeyOnewayDoors);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ESCALATOR_PREF,oc,(String)OccProfileSim.PROP_ESCALATOR_PREF.key,() -> ""+oc.movingTerrainPref,oc.movingTerrainPref);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR,oc,(String)OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key,() -> df(oc.localQueueTimeFactor),oc.localQueueTimeFactor,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR,oc,(String)OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key,() -> df(oc.localTravelTimeFactor),oc.localTravelTimeFactor,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_TAIL_TIME_FACTOR,oc,(String)OccProfileSim.PROP_TAIL_TIME_FACTOR.key,() -> df(oc.tailTimeFactor),oc.tailTimeFactor,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_CURR_DOOR_PREF,oc,(String)OccProfileSim.PROP_CURR_DOOR_PREF.key,() -> df(oc.currDoorFactor),oc.currDoorFactor,Unit.ONE);
			writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key,() -> df(oc.distTravelledFactor),oc.distTravelledFactor,LENGTH_UNIT);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_BOUNDARY_LAYER,oc,(String)OccProfileSim.PROP_BOUNDARY_LAYER.key,() -> ff(oc.boundaryLayer),oc.boundaryLayer,LENGTH_UNIT);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_PRINT_EXTRA_OUTPUT,oc,(String)OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key,() -> oc.outputTimeHistory,oc.outputTimeHistory,Unit.ONE);

			// speed functions are written only where they differ from the profile's
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_FUNDAMENTAL).equals(oc.fundamental)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_FUNDAMENTAL.key,() -> mapping.get(oc.fundamental),null);
			}
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP).equals(oc.stairSpeed.upSpeed)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_STAIR_SPEED_UP.key,() -> mapping.get(oc.stairSpeed.upSpeed),null);
			}
			// Stair and ramp fundamentals are profile functions, so they are evaluated for the
			// profile before being compared with the occupant's function.
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(oc.parentProfile).equals(oc.stairSpeed.upFundamental)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key,() -> mapping.get(oc.stairSpeed.upFundamental),null);
			}
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN).equals(oc.stairSpeed.downSpeed)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_STAIR_SPEED_DOWN.key,() -> mapping.get(oc.stairSpeed.downSpeed),null);
			}
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(oc.parentProfile).equals(oc.stairSpeed.downFundamental)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key,() -> mapping.get(oc.stairSpeed.downFundamental),null);
			}
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP).equals(oc.rampSpeed.upSpeed)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_RAMP_SPEED_UP.key,() -> mapping.get(oc.rampSpeed.upSpeed),null);
			}
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(oc.parentProfile).equals(oc.rampSpeed.upFundamental)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key,() -> mapping.get(oc.rampSpeed.upFundamental),null);
			}
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN).equals(oc.rampSpeed.downSpeed)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_RAMP_SPEED_DOWN.key,() -> mapping.get(oc.rampSpeed.downSpeed),null);
			}
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(oc.parentProfile).equals(oc.rampSpeed.downFundamental)) {
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key,() -> mapping.get(oc.rampSpeed.downFundamental),null);
			}
			// Speed in smoke is converted with empty distribution and attractor maps; its custom
			// function index comes from the function map.
			if (!oc.parentProfile.getProperty(OccProfileSim.PROP_SPEED_IN_SMOKE).equals(oc.smokeSpeed)) {
				JSONObject filter=(JSONObject)convertProfilePropToJson(OccProfileSim.PROP_SPEED_IN_SMOKE,oc.smokeSpeed,shapeMap,mapping,Collections.emptyMap(),compRestrictionsIx,Collections.emptyMap());
				writeOccProp(kb,jsonForO,r,null,oc,(String)OccProfileSim.PROP_SPEED_IN_SMOKE.key,() -> filter,null);
			}

			// The angle from +X is compared with the profile in radians; a negative angle is
			// shifted into [0, 2π), so -π/2 becomes 3π/2. What gets written is the orientation
			// vector itself.
			double angleToX=Trig.angle(new Vector3d(1,0,0),oc.orient);
			if (angleToX<0) angleToX+=2*Math.PI;
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_INIT_ORIENT,oc,(String)OccProfileSim.PROP_INIT_ORIENT.key,() -> format(oc.orient),angleToX,SI.RADIAN);

			// Restrictions and attractor filters are written as indexes into their maps.
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_RESTRICTED_COMPONENTS,oc,(String)OccProfileSim.PROP_RESTRICTED_COMPONENTS.key,() -> compRestrictionsIx.get(oc.compRestrictions),oc.compRestrictions,null);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ELEVATOR_WAIT_TIME,oc,(String)OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key,() -> df(oc.elevatorWaitTime.maxWaitTime),oc.elevatorWaitTime.maxWaitTime,SI.SECOND);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK,oc,(String)OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.key,() -> ff(oc.attractorSuscSeek),(double)oc.attractorSuscSeek,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE,oc,(String)OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.key,() -> ff(oc.attractorSuscIdle),(double)oc.attractorSuscIdle,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS,oc,(String)OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS.key,() -> attrRestrictions.get(oc.allowedAttractors),oc.allowedAttractors,null);
			// Tags are the knowledge base's current tags for this occupant, written as a JSON
			// array of names.
			Set<Tag> tags=kb.getTags(oc);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_TAGS,oc,(String)OccProfileSim.PROP_TAGS.key,() -> toJsonTags(tags),tags,Unit.ONE);

			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ANIMS_IDLE,oc,(String)OccProfileSim.PROP_ANIMS_IDLE.key,() -> toJsonArray(oc.animTagsIdling,(s) -> s),oc.animTagsIdling,Unit.ONE);
			writeOccProp(kb,jsonForO,r,OccProfileSim.PROP_ANIMS_MOVING,oc,(String)OccProfileSim.PROP_ANIMS_MOVING.key,() -> toJsonArray(oc.animTagsMoving,(s) -> s),oc.animTagsMoving,Unit.ONE);
			output.println(jsonForO.toJSONString());
		}
		output.println();
	}

	/**
	 * Maps each element through the function into a JSON array, keeping iteration order.
	 */
	@SuppressWarnings("unchecked")
    private static <T> Object toJsonArray(Collection<T> o, Function<T, Object> map) {
        JSONArray arr=new JSONArray();
        o.stream().map(map).forEach((s) -> arr.add(s));
        return arr;
    }

    /**
     * Tag names only, in set iteration order.
     */
    @SuppressWarnings("unchecked")
    private static Object toJsonTags(Set<Tag> tags) {
        return toJsonArray(tags,(tag) -> tag.name);
    }

    /**
     * Converts each profile color component to a byte before comparing with the occupant's byte
     * color.
     */
    private static boolean sameColor(Occupant oc) {
        Point3f c=oc.parentProfile.getProperty(OccProfileSim.PROP_COLOR);
        return new Color3b(theUtil.toCCb(c.x),theUtil.toCCb(c.y),theUtil.toCCb(c.z)).equals(oc.visColor);
    }

    /**
     * Shorthand for the full form with no unit conversion.
     */
    private static void writeOccProp(KB kb, JSONObject json, Random r, OccProfileSim$Prop<?> prop, Occupant oc, String key, Supplier<Object> val, Object preValIn) {
        writeOccProp(kb,json,r,prop,oc,key,val,preValIn,null);
    }

    /**
     * Regenerates the profile's comfort distance from the occupant's seed and body radius in
     * metres, converts it to float and writes the occupant's own value only when the two differ
     * exactly.
     */
    private static void writeComfortDist(JSONObject jsonForO, Random r, Occupant oc) {
        OccProfileSim p=oc.parentProfile;
        float profileVal=(float)p.getComfortDistance(r,oc.rseed,new UnitDouble(oc.bodyShape.getOccRadius(),SI.METER)).get(SI.METER);
        float occVal=oc.comfortDist;
        if (profileVal==occVal) return;
        jsonForO.put("comfortDist",ff(oc.comfortDist));
    }

    /*
     * Writes the value under the given key if the profile's value for prop differs from preValIn,
     * or always if prop is null.
     */
    private static <T> void writeOccProp(KB kb, JSONObject json, Random r, @SuppressWarnings("rawtypes") OccProfileSim$Prop prop, Occupant oc, String key, Supplier<Object> val, Object preValIn, Unit unitToStoreAs) {
        // Writes the key whenever prop is null. Otherwise it regenerates the profile value for
        // this occupant and compares: both null skips, one null writes, doubles within 1e-6 skip,
        // bodies and predicates use equals, and everything else compares toString forms. Example:
        // 1.0000004 against 1.0 is equal within tolerance and skipped.
        OccProfileSim p=oc.parentProfile;
        boolean writeKey=false;
        if (prop==null) writeKey=true;
        else {
            Object o;
            // Distributed properties are sampled with the occupant's seed for that property, so an
            // occupant generated from the profile reproduces the same value and is skipped.
            if (prop.isDistributed()) o=p.getDistVal(prop,r,oc.getSeed(prop));
            else o=p.getProperty(prop);
            // Spacing is resolved to a concrete value using the occupant's main seed.
            if (o instanceof OccProfileSim$Spacing) o=p.getSpacingVal(r,oc.rseed);
            // Unit doubles become plain numbers in the requested unit, or their raw stored value
            // when no unit is given.
            if (o instanceof UnitDouble) o=unitToStoreAs!=null ? ((UnitDouble)o).getValue(unitToStoreAs) : ((UnitDouble)o).getValueNoUnit();
            if (o==null&&preValIn==null) writeKey=false;
            else if (o==null&&preValIn!=null||o!=null&&preValIn==null) writeKey=true;
            else if (o==null) {
                writeKey=true;
            } else if (o instanceof Double&&preValIn instanceof Double) {
                double vp=(Double)o;
                double voc=(Double)preValIn;
                if (!theUtil.eq(vp,voc,1e-6)) writeKey=true;
			} else if (o instanceof VehicleBody && preValIn instanceof VehicleBody) {
                writeKey=!((VehicleBody)o).equals((((VehicleBody)preValIn)));
            } else if (o instanceof Predicate && preValIn instanceof Predicate) {
                writeKey=!o.equals(preValIn);
            } else if (!o.toString().equals(preValIn.toString())) {
                writeKey=true;
            }
        }
        // The value supplier runs only when writing, so map lookups and formatting happen only for
        // keys that are written.
        if (writeKey) json.put(key,val.get());
    }

    /**
     * A null name becomes "NA" and spaces become underscores, so "Team A" becomes "Team_A",
     * keeping the name one token in the positional line.
     */
    private static String writeAETeamName(String n) {
        if (n==null) return "NA";
        n=n.replace(" ","_"); //NOI18N
        return n;
    }

    private static Map<AssistedEvacTeam, Integer> getAETeams(KB kb) {
        // Teams are keyed by identity and indexed in first-reference order across the recursive
        // behavior set, scanning wait-for-assistance and assist goals.
        LinkedIdentityHashMap<AssistedEvacTeam,Integer> out=new LinkedIdentityHashMap<>();
        Consumer<AssistedEvacTeam> put=
                (aet) -> {
                    out.putIfAbsent(aet,out.size());
                };

        Consumer<Collection<IGoal>> goals=
                (c) -> {
                    for (IGoal g : c) {
                        if (g instanceof WaitForAssistanceGoal) {
                            WaitForAssistanceGoal wfa=(WaitForAssistanceGoal)g;
                            for (AssistedEvacTeam aet : wfa.teams) {
                                put.accept(aet);
                            }
                        } else if (g instanceof AssistOccupantsGoal) {
                            AssistOccupantsGoal aog=(AssistOccupantsGoal)g;
                            put.accept(aog.team);
                        }
                    }
                };

        getReferencedBehaviors(kb,true).forEach((b) -> {
            goals.accept(b.goals);
        });

        return out;
    }


    /**
     * Skipped when there are no teams; each line looks like "0: goals=4|12,name=Team_A".
     */
    public static void writeAssistedEvacTeams(PrintWriter output, Map<AssistedEvacTeam, Integer> aetMap) {
        if (aetMap.isEmpty()) return;
        output.println("[assisted-evac-teams]");
        for (Entry<AssistedEvacTeam,Integer> e : aetMap.entrySet()) {
            AssistedEvacTeam t=e.getKey();
            output.printf("%d: goals=%s,name=%s%n",e.getValue(),writeAEOccIDs(t),writeAETeamName(t.teamName));
        }
        output.println();
    }

    /**
     * Returns an empty map and writes nothing when there are no targets. Target index is the
     * iteration position; orientation is included only when set.
     */
    public static Map<OccTarget, Integer> writeOccTargets(PrintWriter output, KB kb) {
        OccTargets targs=kb.getOccTargets();
        if (targs.getAll().isEmpty()) return Collections.emptyMap();
        Map<OccTarget,Integer> out=new LinkedIdentityHashMap<>();
        int ix=0;
        output.println("[occupant-targets]");
        for (OccTarget sim : targs.getAll()) {
            out.put(sim,ix);
            JSONObject o=new JSONObject();
            o.put("id",sim.id);
            o.put("name",sim.name);
            if (sim.orient!=null) o.put("orient",toJsonTuple3d(sim.orient));
            o.put("loc",toJsonTuple3d(sim.location.p));
            o.put("priority",sim.priority);
            output.printf(Locale.US,"%d: %s%n",ix,o);
            ix++;
        }
        output.println();
        return out;
    }

    /**
     * Skipped when there are no sources. Profiles, behaviors and group templates are written as
     * distribution indexes of index urns rebuilt here and found by equality; the component and
     * initial orientation appear only when set.
     */
    private static void writeOccSources(PrintWriter output, KB kb, Map<OccProfileSim, Integer> profileMap,
            Map<BehaviorSim, Integer> behaviorMap, Map<IFunction1d, Integer> mapping, Map<ANode, Integer> nodeMap,
            Map<IDistributedVal<?>, Integer> dmap) {
        if (kb.getOccSources().isEmpty()) return;

        output.println("[occupant-sources]");
        int ix=0;
        for (OccSource src : kb.getOccSources()) {
            JSONObject o=new JSONObject();
            o.put("name",src.getName());
            o.put("seed",src.getSeed());
            o.put("occSourceFlowrate",src.getFlowrate().toJson(mapping::get));
            o.put("profiles",dmap.get(toIndexUrn(src.getProfileUrn(),profileMap::get)));
            o.put("behaviors",dmap.get(toIndexUrn(src.getBehaviorUrn(),behaviorMap::get)));
            JSONObject bounds=new JSONObject();
            bounds.put("min",src.getBounds().getMin().toString());
            bounds.put("max",src.getBounds().getMax().toString());
            o.put("bounds",bounds);
            o.put("enforceFlowrate",src.isEnforceFlowrate());
            if (src.getComponent() != null) o.put("component",nodeMap.get(src.getComponent()));
            if (src.getGroupUrn()!=null) o.put("groupTemplates",dmap.get(toIndexUrn(src.getGroupUrn(),(gt) -> gt.getID())));
            if (src.getInitialOrient() != null) o.put("initialOrient",dmap.get(src.getInitialOrient()));
            o.put("emitAtMaxVel",src.getEmitAtMaxVel());
            JSONArray locs=JsonUtil.toJson(src.getSpawnLocations(),(l) -> JsonUtil.toJson(l));
            o.put("locations",locs);
            output.printf(Locale.US,"%d: %s %n",ix++,o.toJSONString());
        }
        output.println();
    }

    /**
     * Writes concrete groups and group templates in separate sections, each numbered from 0. The
     * shared lambda adds characteristics common to both; the other two add group members and
     * leader, or template sizing and per-profile settings.
     */
    private static void writeOccGroups(PrintWriter output, KB kb,
            Map<OccProfileSim, Integer> profileMap, Map<BehaviorSim, Integer> behaviorMap,
            Map<IDistributedVal<?>, Integer> distMap) {
        // helper lambdas that can be used for an OccGroup or an OccGroupTemplate
        BiConsumer<JSONObject,IOccGroup> addCharacteristics=(json,iOccGrp) -> {
            json.put("maxDistance",iOccGrp.getMaxDistance());
            json.put("slowdownTime",iOccGrp.getSlowdownTime());
            json.put("requiresLeader",iOccGrp.requiresLeader());
            json.put("color",convertColorToJSON(iOccGrp.getColor()));
            json.put("respectSocialDist",iOccGrp.respectSocialDist());
        };
        BiConsumer<JSONObject,OccGroup> addFields=(json,grp) -> {
            json.put("name",grp.groupName);

            if (grp.templateColor!=null) json.put("templateColor",convertColorToJSON(grp.templateColor));
            if (grp.getInitOccs() != null) {
                JSONArray members=new JSONArray();
                for (Occupant oc : grp.getInitOccs()) members.add(oc.id);
                json.put("members",members);
            }
            if (grp.getInitLeader() != null) json.put("leader",grp.getInitLeader().id);
        };
        BiConsumer<JSONObject,OccGroupType> addTemplateFields=(json,template) -> {
            json.put("name",template.groupTypeName);
            // The minimum count is written only when smaller groups are allowed, the only case in
            // which it was indexed.
            if (template.allowSmallerGroups) json.put("minNumberOfMembers",distMap.get(template.minNumberOfMembers));
            json.put("prefNumberOfMembers",distMap.get(template.prefNumberOfMembers));
            json.put("allowSmallerGroups",template.allowSmallerGroups);
            boolean exactDist=template.useExactDistCalc;
            json.put("exactDistanceCalculation",exactDist);
            if (!exactDist) json.put("heightMultiplier",template.heightMultiplier);
            boolean specifyProfiles=template.profileMap!=null;
            json.put("specifyProfiles",specifyProfiles);
            OccProfileSim leaderProfile=template.leaderProfile;
            if (leaderProfile != null) {
                assert profileMap.containsKey(leaderProfile);
                json.put("leaderProfile",profileMap.get(leaderProfile));
            }
            json.put("restrictRoom",template.restrictRoom);
            json.put("ungrouped",template.isNoGroupType);

            if (specifyProfiles) {
                JSONArray profiles=new JSONArray();
                for (OccProfileSim occProfile : template.profileMap.keySet()) {
                    // Profiles not in the profile map are skipped, as are those with a constant
                    // zero preferred count.
                    if (!profileMap.containsKey(occProfile)) continue;
                    int profileIx=profileMap.get(occProfile);
                    ICurve dist=template.profileMap.get(occProfile).prefNumberOfMembers;
                    // profiles with a constant zero member count are skipped
                    if (dist instanceof ConstantCurve && dist.getAvg().get(Unit.ONE)==0) continue;
                    int distIx=distMap.get(dist);
                    boolean allowSmaller=template.profileMap.get(occProfile).allowSmallerGroups;
                    Integer minDist=allowSmaller ? distMap.get(template.profileMap.get(occProfile).minNumberOfMembers) : null;
                    JSONObject profileToDist=new JSONObject();
                    profileToDist.put("profile",profileIx);
                    profileToDist.put("prefNumberOfMembers",distIx);
                    profileToDist.put("allowSmallerGroups",allowSmaller);
                    if (minDist!=null) profileToDist.put("minNumberOfMembers",minDist); // optional
                    profiles.add(profileToDist);
                }
                json.put("profiles",profiles);
            }
        };


        // write all the OccGroups and all the OccGroupTemplates
        if (!kb.getOccupantGroups().isEmpty()) {
            // Group indexes are positions in the knowledge base's group list.
            output.println("[groups]");
            Integer ix=0;
            for (OccGroup grp : kb.getOccupantGroups()) {
                JSONObject json=new JSONObject();
                addCharacteristics.accept(json,grp);
                addFields.accept(json,grp);

                output.printf(Locale.US,"%d: %s %n",ix,json.toJSONString());
                ix++;
            }
            output.println();
        }

        if (!kb.getOccupantGroupTypes().isEmpty()) {
            output.println("[group-templates]");
            Integer ix=0;
            for (OccGroupType temp : kb.getOccupantGroupTypes()) {
                JSONObject json=new JSONObject();
                addCharacteristics.accept(json,temp);
                addTemplateFields.accept(json,temp);

                output.printf(Locale.US,"%d: %s %n",ix,json.toJSONString());
                ix++;
            }
            output.println();
        }

    }

    /**
     * Skipped when there are no counters; each line is the counter index and its value's string
     * form.
     */
    private static void writeCounters(PrintWriter output, Map<Counter, Integer> counterMap) {
        if (counterMap.isEmpty()) return;
        output.println("[counters]");
        for (Map.Entry<Counter,Integer> c : counterMap.entrySet()) output.printf(Locale.US,"%d: %s%n",c.getValue(),c.getKey().value.toString());
        output.println();

    }

    /**
     * Inverts the client order map (occupant id to position) into an array by position and joins
     * it with "|": {12 → 1, 4 → 0} gives "4|12". Positions must be exactly 0..n-1; an empty map
     * gives "NA".
     */
    private static String writeAEOccIDs(AssistedEvacTeam t) {
        StringBuilder sb=new StringBuilder();
        if (t.clientOrder.isEmpty()) {
            sb.append("NA");
            return sb.toString();
        } else {
            int[] aeClients=new int[t.clientOrder.size()];
            for (Map.Entry<Integer,Integer> e : t.clientOrder.entrySet()) {
                aeClients[e.getValue()]=e.getKey();
            }
            for (int i=0; i < aeClients.length; i++) {
                sb.append(aeClients[i]);
                if (i != aeClients.length-1) sb.append("|");
            }
            return sb.toString();
        }
    }

	private static Map<OccProfileSim$CompRestrictions,Integer> getCompRestrictions(KB kb) {
        // Keyed by identity, collecting values set by behaviors, then occupants' restrictions,
        // then source profiles' restrictions.
        LinkedIdentityHashMap<OccProfileSim$CompRestrictions,Integer> out=new LinkedIdentityHashMap<>();
        Consumer<OccProfileSim$CompRestrictions> m=(cr) -> {
            out.putIfAbsent(cr,out.size());
        };
        Set<BehaviorSim> behs=getReferencedBehaviors(kb,false);
        IdentityHashSet<BehaviorSim> hrdani=new IdentityHashSet<>();
        behs.forEach((b) -> b.getFutureProfileValues(hrdani,OccProfileSim.PROP_RESTRICTED_COMPONENTS,m));
        for (Occupant oc : kb.getOccs()) m.accept(oc.compRestrictions);
        for (OccSource src : kb.getOccSources()) {
            src.getProfiles(false).forEach((p) -> m.accept(p.getProperty(OccProfileSim.PROP_RESTRICTED_COMPONENTS)));
        }
        return out;
    }

    /**
     * In recursive mode a behavior's references are expanded only when it is newly added, so
     * cycles stop. Roots are taken from occupants, then sources, then root attractors.
     */
    private static Set<BehaviorSim> getReferencedBehaviors(KB kb, boolean recursive) {
        LinkedIdentityHashSet<BehaviorSim> out=new LinkedIdentityHashSet<>();
        Consumer<BehaviorSim> put=recursive ? (b) -> {
            if (out.add(b)) b.getReferencedBehaviors(out);
        } : out::add;
        for (Occupant oc : kb.getOccs()) put.accept(oc.behavior);
        for (OccSource src : kb.getOccSources()) src.getBehaviors().forEach(put);
        for (AttractorSim att : kb.getRootAttractors()) put.accept(att.behavior);
        return out;
    }
    
    /**
     * Each line lists component node indexes, accept or reject, and the elevators-from-behavior
     * flag, under the restriction's index.
     */
    private static void writeCompRestrictions(PrintWriter output, Map<OccProfileSim$CompRestrictions,Integer> m, Map<ANode,Integer> nodeMap) {
        if (m.isEmpty()) return;
        output.println("[component-restrictions]");
        for (OccProfileSim$CompRestrictions cr : m.keySet()) {
            JSONObject o=new JSONObject();
            JSONArray compIxs=new JSONArray();
            for (ANode n : cr.nodes) {
                compIxs.add(nodeMap.get(n));
            }
            o.put("components",compIxs);
            o.put("action",cr.reject ? "reject" : "accept");
            o.put("elevators-from-behavior",cr.elevatorsFromBehavior);
            output.printf(Locale.US,"%d: %s %n",m.get(cr),o.toJSONString());
        }
        output.println();
    }

    /**
     * Checks open, stair and ramp in that order; other terrains return null.
     */
    private static String getTypeStr(Terrain t) {
        if (t.isOpen()) return "open";
        else if (t.isStair()) return "stair";
        else if (t.isRamp()) return "ramp";
        else assert false;
        return null;
    }

    /**
     * Replaces the object in the original urn with an integer
     * 
     * @param original
     * @param f
     * @return
     */
    public static <T> IUrn<Integer> toIndexUrn(IUrn<T> original, Function<T, Integer> f) {
        // Replaces each urn object by its index while keeping weights: {A: 0.7, B: 0.3} with A → 0
        // and B → 1 becomes {0: 0.7, 1: 0.3}. The result is a new urn, equal to the one collected
        // only through equals.
        Map<T,Double> src=original.getWeights();
        LinkedIdentityHashMap<Integer,Double> dst=new LinkedIdentityHashMap<>();
        src.forEach((t,weight) -> {
            dst.put(f.apply(t),weight);
        });
        return UrnUtil.newUrn(dst);
    }


    /**
     * Converts an urn to a JSONObject with a list of value/weight pairs, the value type and,
     * for enums and sets, a sub type. All values of the urn are expected to have the same type.
     * 
     * @param input urn of value to weight
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> JSONObject urnToJson(IUrn<T> input) {
        // Writes each value with its weight and a shared type, plus a subtype for enums and sets:
        // {0: 0.7, 1: 0.3} gives
        // {"urn":[{"val":0,"weight":0.7},{"val":1,"weight":0.3}],"type":"int"}. Enums are written
        // by name with their class name as subtype.
        final Map<T,Double> fileMap=input.getWeights();
        String type="";
        String subTypeVal=null;
        JSONArray weights=new JSONArray();
        for (Entry<T,Double> e : fileMap.entrySet()) {
            String newType=null;
            String newSubType=null;
            Object val;
            T k=e.getKey();
            if (k==null) {
                newType=null;
                val=null;
            } else if (k instanceof Integer) {
                newType="int";
                val=k;
            } else if (k instanceof Boolean) {
                newType="bool";
                val=k;
            } else if (k instanceof String) {
                newType="string";
                val=k;
            } else if (k instanceof UnitDouble) {
                newType="ud";
                val=k;
            } else if (k instanceof Enum<?>) {
                newType="enum";
                val=((Enum<?>)k).name();
                newSubType=k.getClass().getName();
            } else if (k instanceof Set<?>) {
                newType="set";
                Set<?> set=(Set<?>)k;
                if (set.isEmpty()) {
                    // empty array
                    val=new JSONArray();
                } else {
                    Object o=set.iterator().next();
                    if (o instanceof Tag) {
                        // tags
                        newSubType="tag";
                        val=toArrayJson((Set<Tag>)set,(tag) -> tag.name);
                    } else if (o instanceof String) {
                        // a set of strings
                        newSubType="string";
                        val=toArrayJson((Set<String>)set,(s) -> s);
                    } else {
                        assert false : String.format(Locale.US,"Unhandled Set type in urnToJson: %s",set.iterator().next().getClass().getSimpleName()); //NOI18N
                        newSubType="string";
                        val=toArrayJson((Set<?>)set,(v) -> v.toString());
                    }
                }
            } else {
                assert false : String.format(Locale.US,"Unhandled Urn type in urnToJson: %s",k != null ? k.getClass().getSimpleName() : "null"); //NOI18N
                newType=null;
                val=(k==null ? null : k.toString());
            }

            JSONObject map=new JSONObject();
            map.put("val",val);
            map.put("weight",e.getValue());
            weights.add(map);
            if (newType != null) {
                assert (type.isEmpty() || Objects.equals(type,newType)) : String.format(Locale.US,"Urn value types are inconsistent. Previous was %s; current is %s.",type,newType); //NOI18N
                type=newType;
            }
            if (newSubType != null) {
                assert (subTypeVal==null || Objects.equals(subTypeVal,newSubType)) : String.format(Locale.US,"Urn Set types are inconsistent. Previous was %s; current is %s.",subTypeVal,newSubType); //NOI18N
                subTypeVal=newSubType;
            }
        }
        // When no value set a type, such as an empty urn or only null values, the type defaults to
        // string.
        if (type.isEmpty()) type="string";
        JSONObject json=new JSONObject();
        json.put("urn",weights);
        json.put("type",type);
        if (subTypeVal != null) json.put("subType",subTypeVal);
        return json;
    }

    /**
     * Maps each element through the function into a JSON array.
     */
    @SuppressWarnings("unchecked")
    private static <T> JSONArray toArrayJson(Collection<T> c, Function<T, Object> map) {
        JSONArray out=new JSONArray();
        c.stream().map(map).forEach((o) -> {
            out.add(o);
        });
        return out;
    }

    /**
     * Edge between two vertex indexes, equal regardless of direction.
     */
    private static class UEdge {
        /**
         * Vertex indexes as first seen; equality ignores their order.
         */
        final int i1;
        final int i2;

        /**
         * Stores indexes in the given order, which is the order writeEdges prints.
         */
        UEdge(int i1, int i2) {
            this.i1=i1;
            this.i2=i2;
        }

        /**
         * Equal when both indexes match in either order, so (3, 5) equals (5, 3).
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof UEdge)) return false;
            UEdge o=(UEdge)obj;
            return (i1==o.i1 && i2==o.i2) || (i1==o.i2 && i2==o.i1);
        }

        /**
         * Uses the smaller and larger index so both orders hash alike: (3, 5) and (5, 3) both give
         * 31·3 + 5 = 98.
         */
        @Override
        public int hashCode() {
            return 31*Math.min(i1,i2)+Math.max(i1,i2);
        }
    }
}
