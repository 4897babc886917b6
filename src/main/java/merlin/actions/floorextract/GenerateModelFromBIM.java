/*
 * Builds egress model components (rooms, stairs, doors, occupant profiles and occupants) from
 * imported BIM geometry whose import type marks it as floor, stair, room, door or building. run
 * asks for settings in a dialog and then runs extract as a long read task. extract gathers
 * near-horizontal faces into one non-manifold Model, tagging each face with a group id for its
 * source geometry, then subtracts overhead obstructions, closes gaps, removes small or enclosed
 * regions, links stair steps, carves door boxes and separates the model into rooms. applyResult
 * adds everything between one Undo.begin and Undo.end, names it, subtracts overlapping rooms and
 * can run a second long task that places occupants. ExtractInfo carries the settings, an id
 * counter and a face cache that every extraction step shares; group 1 on edges marks boundary and
 * door edges, and Integer.MAX_VALUE marks edges cut by obstructions.
 */
package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.OccGenerator;
import merlin.actions.SelectionObserver;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.INameGenerator;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.SimParams;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressFlowrate.Limited;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.value.ConstVariant;
import merlin.geom.Geometry;
import merlin.geom.StrutUtil;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements.Orient;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AEventRec;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadConsumer;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.mtproc.MTListProcessorPool;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.mtproc.MTProcessor.IProc;
import thunderheadeng.util.mtproc.MTProcessor.Schedule;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Observes data events (global hook) or ImportedGeom selection changes (context hook) so its
 * enabled state follows whether there is any imported geometry to work on.
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver  {
   /**
    * The context hook works on the current selection; the global hook below works on every
    * imported object in the scene.
    */
   public static final UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(true), Intl.intl("Generate Model from BIM Selection..."));
   public static final UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(false), Intl.intl("Generate Model from BIM..."));
   /**
    * True for the selection-based hook; chosen once in the constructor and used by sync, update
    * and run to choose between data.selection and data.sceneGeom.
    */
   private final boolean d_context;
   /**
    * Shared by both long tasks that run starts, the extraction and the occupant generation; each
    * task resets it first so its steps start from zero.
    */
   private final Progress d_progress;
   /**
    * Collects warnings from extract and generateOccupants; run shows them after applyResult and
    * then replaces the report in its finally block, so one run never carries another's warnings.
    */
   private WarningReport<Warning> d_warnings;

   /**
    * Orders obstacle footprint areas as TreeMap keys in subtractObstructions; it is set in the
    * static block near the end of the class, after the comparator wrapper is available.
    */
   private static final Comparator<Double> s_areaComp;

   static theTimer timer = new theTimer();
   static double time = 0;

   static {
      UI_HOOK_CONTEXT.setShortDesc(Intl.intl("Generates model elements from selected BIM objects (e.g. rooms, doors, stairs)"));
      UI_HOOK_GLOBAL.setShortDesc(Intl.intl("Generates model elements from all imported BIM objects (e.g. rooms, doors, stairs)"));
   }

   /**
    * The observer is registered before sync, so the first enabled state is computed from the data
    * at construction and every later change goes through update.
    */
   public GenerateModelFromBIM(boolean context) {
      d_progress = new Progress();
      d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
      d_context = context;
      if (!d_context)
         MerlinApp.getApp().getData().getEvents().addObserver(this);
      else
         SelectionObserver.add(this, ImportedGeom.class);
      sync();
   }

   @Override
   public void update(Events events) {
      // The context hook re-syncs on every notification it gets from SelectionObserver; the global
      // hook re-syncs only when some ImportedGeom channel record is marked modified, which skips
      // unrelated model edits.
      if (d_context)
         sync();
      else if (events.getAffectedChannels(ImportedGeom.class).stream().anyMatch(AEventRec::isModified))
         sync();
   }

   /**
    * Enables the action whenever any ImportedGeom exists in the chosen source, with no check of
    * import type; the floor-type check happens in run so the user sees a message listing the
    * needed types instead of a greyed-out menu item.
    */
   private void sync() {
      MerlinData data = MerlinApp.getApp().getData();
      if (!d_context)
         setEnabled(!data.sceneGeom.flatten(ImportedGeom.class).isEmpty());
      else
         setEnabled(!data.selection.flatten(ImportedGeom.class).isEmpty());
   }

   /**
    * Import types whose faces can become walkable floor; ROOM is included, so room volumes also
    * yield floor faces, while DOOR and BUILDING are added later only for their own roles.
    */
   private static Predicate<ImportType> getFloorTypeFilter() {
      return type -> {
         switch (type) {
         case STAIR:
         case ESCALATOR:
         case FLOOR:
         case RAMP:
         case MOVING_WALKWAY:
         case ROOM:
            return true;
         }
         return false;
      };
   }

   private static Predicate<ImportedGeom> getFloorFilter() {
      Predicate<ImportType> filter = getFloorTypeFilter();
      return g -> filter.test(g.getImportedType());
   }

   protected TaskProgress getProgress() {
      return d_progress.d_progress;
   }

   protected void checkCancelled() throws CancellationException {
      d_progress.d_progress.check();
   }

   /**
    * Works in two phases: settings and type checks on the UI thread, where cancelling just
    * returns, then the long extraction and applyResult, where a CancellationException also returns
    * quietly and an ExtractException becomes an error dialog.
    */
   @Override
   public void run(final MerlinApp app, final MerlinData data) {
      Collection<ImportedGeom> geomToProcess;
      RestorableProperties props;
      try {
         Predicate<ImportedGeom> floorFilter = getFloorFilter();

         // Only geometry of a floor type counts here; a selection of only doors or buildings
         // therefore ends in the warning dialog instead of an empty run.
         boolean anyFloor = d_context ? !data.selection.flatten(ImportedGeom.class, floorFilter).isEmpty() : !data.sceneGeom.flatten(ImportedGeom.class, floorFilter).isEmpty();
         if (!anyFloor) {
            // Lists every floor type name, sorted ignoring case and indented with non-breaking
            // spaces, one per HTML line, for the message dialog below.
            String types = String.join("<br>",
                  Stream.of(ImportType.values())
                  .filter(getFloorTypeFilter())
                  .sorted((a, b) -> a.name.compareToIgnoreCase(b.name))
                  .map(v -> "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + v.name)
                  .toArray(String[]::new));
            assert !types.isEmpty();
            final String msg = !d_context ? String.format("<html>" + Intl.intl("Cannot generate model elements. There must be imported objects with<br><b>Import Type</b> set to any of the following:<br>%s"), types)
                  : String.format("<html>" + Intl.intl("Cannot generate model elements. The selected objects must have<br><b>Import Type</b> set to any of the following:<br>%s"), types);
            data.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(),
                  msg, Intl.intl("Cannot Generate Model"), JOptionPane.WARNING_MESSAGE));
            return;
         }

         // Widens the floor filter so doors become EgressDoor candidates and buildings supply
         // occupant profiles and pre-evacuation time; rooms are named twice but that has no effect
         // in an or.
         Predicate<ImportedGeom> filter = Predicates.or(floorFilter,
               (final ImportedGeom g) -> g.isA(ImportType.DOOR) || g.isA(ImportType.ROOM) || g.isA(ImportType.BUILDING));
         if (!d_context)
            geomToProcess = data.sceneGeom.flatten(ImportedGeom.class, filter);
         else
            geomToProcess = new ArrayList<>(data.selection.flatten(ImportedGeom.class, filter));

         // Tells the dialog whether any ROOM or BUILDING geometry exists, so it can offer the
         // options that depend on them.
         boolean hasRooms = !theUtil.filter(geomToProcess, g -> g.isA(ImportType.ROOM) || g.isA(ImportType.BUILDING)).isEmpty();
         // Cancelling the dialog throws CancellationException from inside the UI call; the catch
         // below turns that into a plain return with nothing changed.
         props = data.ui(() -> {
            // Settings saved by the last successful run under this key (see applyResult), or
            // defaults on the first run, seed the dialog.
            GenerateModelFromBIMProps lastProps = (GenerateModelFromBIMProps) data.actionProperties.getActionProps("GenerateModelFromBIMProps");
            if (lastProps == null)
               lastProps = new GenerateModelFromBIMProps();

            GenerateModelPropsDlg dlg = new GenerateModelPropsDlg(app.getActiveFrame(), hasRooms);
            dlg.load(lastProps);
            if (dlg.doModal() != 1)
               throw new CancellationException();

            // The dialog writes into a clone, so the stored settings change only when applyResult
            // saves the new ones at the end of a completed run.
            RestorableProperties ret = lastProps.clone();
            dlg.save(ret);
            return ret;
         });
         if (geomToProcess.isEmpty())
            return;
      }
      catch (CancellationException e) {
         return;
      }

      theTimer timer = new theTimer();
      try {
         d_progress.reset();
         // extract runs off the UI thread under a read lock; its exceptions come back wrapped in
         // ExecutionException, handled below.
         ExtractResults extracted = execLongReadTask(app.getMainFrame(), data, Intl.intl("Generating Model"), d_progress.d_progress, () -> extract(data, geomToProcess, new ExtractProps(props)));
         applyResult(app, data, props, extracted);
         if (!d_warnings.isEmpty())
            data.ui(() -> new WarningDlg(app.getActiveFrame(), Intl.intl("Model Generation Warnings"), Intl.intl("Problem generating model."), d_warnings).doModal());
      }
      catch (CancellationException e) {
         return;
      }
      catch (ExecutionException e) {
         // ExtractException is an expected failure, such as no valid floor faces, and gets a user
         // message; any other cause is rethrown unchecked.
         if (e.getCause() instanceof ExtractException) {
            data.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), e.getCause().getLocalizedMessage(), Intl.intl("Error Generating Model"), JOptionPane.ERROR_MESSAGE));
            return;
         }
         throw new RuntimeException(e.getCause());
      }
      finally {
         // Runs on every exit path, including cancellation and errors, so stale warnings never
         // reach the next run.
         d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
         System.out.println("Elapsed: " + timer.curr());
      }
   }

   /**
    * Writes results in two locked phases with occupant generation between them, outside any write
    * lock; created tracks every object added so the final selection is exactly what this run
    * produced.
    */
   public void applyResult(final MerlinApp app, final MerlinData data, RestorableProperties props, ExtractResults extracted) {
      // Identity-based and insertion-ordered, so two objects that compare equal stay distinct and
      // the selection keeps creation order.
      final Set<Object> created = new LinkedIdentityHashSet<>(extracted.newObjs);
      try (final MerlinData.WriteLock l = data.lockWrite()) {
         Undo.begin(Intl.intl("Generate Model"));

         // Only components still unnamed get a generated name, so rooms that extract already named
         // from their source geometry keep that name; each generator moves on only after its
         // current name is used.
         BiConsumer<Class<? extends IEgressComp>, INameGenerator> setNames = (clazz, nameGen) -> {
            for (IEgressComp comp: MerlinUtil.flatten(extracted.newObjs, clazz))
               if (comp.getName().isEmpty()) {
                  comp.setName(nameGen.getCurrentName());
                  nameGen.nextName();
               }
         };
         setNames.accept(EgressRoom.class, data.roomNameGen);
         setNames.accept(EgressStair.class, data.stairNameGen);
         setNames.accept(EgressCorridor.class, data.rampNameGen);
         setNames.accept(EgressDoor.class, data.doorNameGen);

         List<Object> delObjs = new ArrayList<>();
         // SubtractAction may replace a generated room with a new one; roomReplacer swaps it in
         // created so the final selection points at the live room, and ignores rooms not made by
         // this run.
         Set<EgressRoom> rooms = new IdentityHashSet<>(MerlinUtil.flatten(extracted.newObjs, EgressRoom.class));
         BiConsumer<EgressRoom, EgressRoom> roomReplacer = (from, to) -> {
            if (rooms.contains(from)) {
               created.remove(from);
               created.add(to);
            }
         };
         // Components must be in the data before subtract runs, since subtract works on the data's
         // rooms; objects it removes are gathered in delObjs and handed to EgressRoom.cleanup at
         // the end of this lock.
         NewCompUtil.addEgressComps(data, false, (Collection) extracted.newObjs);
         SubtractAction.subtract(app, data, 0, delObjs::add, roomReplacer, MerlinUtil.flatten(extracted.newObjs, EgressRoom.class));
         // Profiles parsed from building properties are added only when the option is set; the
         // undo entry is recorded before the additions it will reverse.
         if (props.get(GenerateModelFromBIMProps.GENERATE_PROFILES)) {
            Undo.insertUndoEntry_delete(data, data.profiles, extracted.requestedProfiles);
            data.profiles.addAll(extracted.requestedProfiles);
            created.addAll(extracted.requestedProfiles);
         }

         EgressRoom.cleanup(data, (List) delObjs);
      }
      // Starts empty so the second write phase does nothing harmful when occupants are off or the
      // task returns no value.
      GenerateOccupantsResults occSet = new GenerateOccupantsResults();
      if (props.get(GenerateModelFromBIMProps.GENERATE_OCCUPANTS)) {
         d_progress.reset();
         // The NoThrowOpt variant returns an Optional; when it is empty occSet stays the empty
         // default above, and rooms, stairs and doors are still committed.
         Optional<Nullable<GenerateOccupantsResults>> ret = execLongReadTaskNoThrowOpt(app.getMainFrame(),
               data, Intl.intl("Generating Occupants"), d_progress.d_progress, () -> generateOccupants(extracted, data));
         if (ret.isPresent())
            occSet = ret.get().val;
      }

      try (final MerlinData.WriteLock l = data.lockWrite()) {
         if (props.get(GenerateModelFromBIMProps.GENERATE_OCCUPANTS)) {
            // generatedBehavior is null only when generateOccupants returned early with nothing
            // requested.
            if (occSet.generatedBehavior != null) {
               occSet.generatedBehavior.setName(data.behaviorNameGen.nextName());
               Undo.insertUndoEntry_delete(data, data.behaviors, occSet.generatedBehavior);
               data.behaviors.add(occSet.generatedBehavior);
               created.add(occSet.generatedBehavior);
            }

            // A fresh generator per run keeps occupant group names unique among themselves: two
            // groups from rooms both named Office get distinct names from generateValidName, and
            // registerName reserves each one.
            NameGenerator occNameGen = new NameGenerator("");
            for (Pair<OccGenerator, String> occGroup: occSet.generatedOccs) {
               var results = occGroup.v1.finalizeData();
               String name = occNameGen.generateValidName(occGroup.v2);
               occNameGen.registerName(name);

               OccGenerator.distributeAgents(data, results, name);
               created.addAll(results);
            }
         }

         // Recording the old selection first lets undo restore what was selected before the new
         // objects replaced it.
         Undo.insertUndoEntry_restoreSelection(data);
         data.selection.set(created);
         data.actionProperties.setActionProps("GenerateModelFromBIMProps", props);
         Undo.end(data);
      }
   }

   /**
    * Produces one OccGenerator per requested room group plus one behavior; a group whose rooms
    * cannot hold the count is skipped with a warning instead of failing the whole run.
    */
   private GenerateOccupantsResults generateOccupants(ExtractResults extracted, MerlinData data) {
      // With no occupant requests and no pre-evacuation time there is nothing to build, and the
      // empty result leaves generatedBehavior null so applyResult adds no behavior.
      if (extracted.requestedOccs.isEmpty() && extracted.preEvacTime == null)
         return new GenerateOccupantsResults();

      // Profile source: the profiles parsed from buildings when any exist, else the data's DEFAULT
      // profile if it is still present, else the first profile found in the data.
      IUrn<OccProfile> profiles;
      if (!extracted.requestedProfiles.isEmpty())
         profiles = new Urn<>(extracted.requestedProfiles);
      else {
         Collection<OccProfile> curProfiles = data.profiles.flatten(OccProfile.class);
         if (curProfiles.stream().anyMatch(v -> v == data.profiles.DEFAULT))
            profiles = new Urn<>(data.profiles.DEFAULT);
         else
            profiles = new Urn<>(curProfiles.iterator().next());
      }

      // A temporary root supplies a default behavior whose initial delay carries the building's
      // pre-evacuation time; applyResult later names it and adds it to the data.
      BehaviorRoot tempBehaviors = new BehaviorRoot();
      tempBehaviors.addDefault();
      Behavior behavior = tempBehaviors.DEFAULT;
      if (extracted.preEvacTime != null)
         behavior.setInitialDelay(extracted.preEvacTime);
      IUrn<Behavior> behaviors = new Urn<>(behavior);

      List<Pair<OccGenerator, String>> tempOccs = new ArrayList<>();
      // A fixed seed gives the same occupant placement every time the same model is generated.
      Random r = new Random(0);
      for (Pair<Collection<EgressRoom>, ? extends IOccCount> req: extracted.requestedOccs) {
         Collection<EgressRoom> c = req.v1;
         final EgressRoom first = c.stream().findFirst().get();
         IOccCount count = req.v2;

         List<Model> models = c.stream().map(EgressRoom::getModel).collect(Collectors.toList());

         OccGenerator gen = new OccGenerator(data, r, models,
               OccGenerator.getMaxDiam(profiles), new UnitDouble(0.125, SI.SECOND), 400, profiles, behaviors);

         // The area supplier is only called if the count type needs it; the result is capped at
         // Integer.MAX_VALUE before the int cast so a very large request cannot wrap to a negative
         // count.
         int numOccs = (int) Math.min(count.getNumOccs(() -> new UnitDouble(gen.getTotalArea(), Geometry.AREA_UNIT)), Integer.MAX_VALUE);
         boolean valid = gen.generate(numOccs, 1, 0);
         if (valid)
            tempOccs.add(new Pair<>(gen, first.getName()));
         else
            d_warnings.addWarning(new Warning(String.format(Intl.intl("%s cannot support the requested occupant density."), first.getName()), String.format(Intl.intl("Did not add occupants to %s."), first.getName())));
      }

      GenerateOccupantsResults ret = new GenerateOccupantsResults();
      ret.generatedOccs = tempOccs;
      ret.generatedBehavior = behavior;
      return ret;
   }

   /**
    * Edges cut by an obstruction carry Integer.MAX_VALUE and count as boundary while they touch
    * any face; any other edge counts only when exactly one face uses it, for example the outer rim
    * of a slab.
    */
   private static boolean isBoundaryEdge(Edge e) {
      return e.partOfGroup(Integer.MAX_VALUE) && !e.faces.isEmpty() ||
            !e.partOfGroup(Integer.MAX_VALUE) && e.faces.size() == 1;
   }

   /**
    * Collects, per source geometry, the faces whose slope is within the limit, optionally skipping
    * stairs; for solids (when only tops are wanted) and for rooms, each face is also tested
    * against that geometry's own closed surface.
    */
   private static Collection<GeomFace> findFloorFaces(ExtractInfo e, Collection<? extends ImportedGeom> geomToProcess) {
      if (!e.getProp(GenerateModelFromBIMProps.EXTRACT_STAIRS))
         geomToProcess = theUtil.filter(geomToProcess, g -> !isAStair(g));

      // When set, solid geometry contributes only faces that polyTouchingTopOfSolid reports as
      // positive; non-solid geometry is never filtered this way.
      boolean restrictTops = e.getProp(GenerateModelFromBIMProps.EXTRACT_ONLY_TOPS_OF_SOLIDS);
      List<GeomFace> allFaces = new ArrayList<>();
      for (ImportedGeom g: geomToProcess) {
         Collection<Pair<IPolygon, Orient>> faces = e.faceCache.getFaces(g);
         RTree<IPolygon> solids = null;
         // The RTree holds every face of this one geometry, so the in-solid test below is against
         // the object's own surface, not the whole scene.
         if ((restrictTops && isSolid(g)) || g.isA(ImportType.ROOM)) {
            solids = new RTree<>();
            for (Pair<IPolygon, Orient> face: faces)
               solids.insert(face.v1.getBoundingBox(new AABox()), face.v1);
         }

         int i = 0;
         for (Pair<IPolygon, Orient> p: faces) {
            // The normal uses the face's orientation; getSlopeRad gives its angle from straight
            // up.
            double slope = getSlopeRad(p.v1.getPlane(p.v2 == Orient.CCW).getNormal());
            // Keeps faces facing up or down within the limit. With maxSlopeRad 0.17: a level face
            // (slope 0) passes, an upside-down one (slope π, π − π = 0) passes, a wall (π/2)
            // fails.
            if (slope < e.eprops.maxSlopeRad || Math.PI - slope < e.eprops.maxSlopeRad) {
               if (solids != null) {
                  // A ROOM skips faces the test reports positive and keeps the rest, a non-room
                  // solid keeps only positive faces, and a null result (no usable sample point or
                  // ray) keeps the face either way.
                  Boolean inSolid = polyTouchingTopOfSolid(p.v1, solids);
                  if (inSolid != null && inSolid == g.isA(ImportType.ROOM))
                     continue;
               }
               // The index counts only faces kept for this geometry, so it is a position among
               // accepted faces, not among all of the object's faces.
               allFaces.add(new GeomFace(g, p.v1, p.v2, i));
               ++i;
            }
         }
      }
      System.out.println("Floor face count: " + allFaces.size());
      return allFaces;
   }

   /**
    * Runs the pipeline in a fixed order: floor model, group tagging, gap closing and small-room
    * removal, stairs, doors, separation into rooms, naming and capacities, and finally occupant
    * and profile requests read from the source properties.
    */
   private ExtractResults extract(MerlinData data, Collection<? extends ImportedGeom> geomToProcess, GenerateModelFromBIM.ExtractProps eprops) throws ExtractException, CancellationException {
      GenerateModelFromBIM.ExtractInfo e = new GenerateModelFromBIM.ExtractInfo(data, eprops);
      // Only floor-type geometry builds the surface; doors and buildings are handled later from
      // the full geomToProcess.
      Pair<Model, LinkedHashMap<Integer, ImportedGeom>> m = generateFloor(e, theUtil.filter(geomToProcess, getFloorFilter()));

      NameGenerator nameGen = new NameGenerator("");
      NameGenerator facNameGen = new NameGenerator("");
      // One shared array: faces add group 0, edges get 1 when isBoundaryEdge holds and 0
      // otherwise, and every vertex's groups field refers to this same array object.
      int[] baseGroup = new int[] { 0 };

      Model model = m.v1;
      for (Face f: model.getFaces())
         f.addGroup(baseGroup[0]);
      for (Edge edge: model.getEdges())
         edge.addGroup(isBoundaryEdge(edge) ? 1 : 0);
      for (Vertex v: model.getVerts())
         v.groups = baseGroup;
      // Gap closing can return a different Model, so the result replaces model before stairs are
      // added.
      model = removeInvalidRooms(e, model);

      List<Object> newObjs = new ArrayList<>();
      // No-op hooks: stairs and doors call edgeSplitter and stair cleanup passes edgeFilter, but
      // here no edge is split and cleanup fixes no edge.
      Consumer<Edge> edgeSplitterDoors = edge -> {};
      Predicate<Edge> edgeFilterStairs = g -> false;

      // Stairs run first and doors then work on the stair result, so door boxes cut the model that
      // already has its stair faces chosen and unused stair faces removed.
      Model stairModel = generateStairs(e, facNameGen, model, m.v2, newObjs, edgeSplitterDoors, edgeFilterStairs);
      model = generateDoors(e, facNameGen, geomToProcess, stairModel, newObjs, edgeSplitterDoors, edgeFilterStairs);
      d_progress.nextStep(Intl.intl("Finishing up"), -1);
      // Collapses edge groups to exactly {1} for door and boundary edges and {0} for all others,
      // dropping source and temporary ids before the model becomes rooms.
      int[] doorGroup = new int[] { 1 };
      for (Edge edge: model.getEdges())
         if (edge.partOfGroup(1))
            edge.groups = doorGroup;
         else
            edge.groups = baseGroup;

      // A single temporary room wraps the whole model; separate() yields the rooms that are named,
      // coloured and returned.
      EgressRoom tempRoom = new EgressRoom("", model);
      checkCancelled();
      Set<EgressRoom> rooms =  new LinkedIdentityHashSet<>(tempRoom.separate());
      Map<ImportedGeom, Collection<EgressRoom>> geomRooms = new LinkedIdentityHashMap<>();
      for (EgressRoom r: rooms) {
         checkCancelled();
         // Faces still carry their source geometry ids here, before the reset further down;
         // summing area per id shows which imported object covers most of each room, and ids with
         // no entry in the map, such as 0, are ignored.
         Map<ImportedGeom, Double> areas = new IdentityHashMap<>();
         for (Face f: r.getModel().getFaces())
            for (int g: f.groups) {
               ImportedGeom faceG = m.v2.get(g);
               if (faceG != null)
                  areas.merge(faceG, f.getArea(), (i, j) -> i + j);
            }

         // A ROOM geometry always beats a non-room one, whatever the areas; between two of the
         // same kind the larger area wins. For 40 m² from a FLOOR slab and 12 m² from a ROOM, the
         // ROOM is chosen.
         Optional<ImportedGeom> topGeom = areas.entrySet().stream()
               .max((a, b) -> {
                  if (a.getKey().isA(ImportType.ROOM) != b.getKey().isA(ImportType.ROOM))
                     return a.getKey().isA(ImportType.ROOM) ? 1 : -1;
                  return Double.compare(a.getValue(), b.getValue());
               })
               .map(Entry::getKey);
         // Only rooms whose top geometry is a ROOM are grouped, because capacity and occupant
         // properties are read only from ROOM geometry.
         if (topGeom.isPresent() && topGeom.get().isA(ImportType.ROOM)) {
            ImportedGeom g = topGeom.get();
            if (!geomRooms.containsKey(g))
               geomRooms.put(g, new ArrayList<>());
            geomRooms.get(g).add(r);
         }

         // Left empty when naming from geometry is off or no source id was found, so applyResult's
         // room name generator fills it in.
         String roomName = "";
         if (topGeom.isPresent() && e.eprops.nameFromImportedGeom) {
            roomName = nameGen.generateValidName(topGeom.get().getName());
            nameGen.registerName(roomName);
         }

         // Resets every face to the shared {0} array, so no source id stays on faces of the
         // finished rooms.
         for (Face f: r.getModel().getFaces())
            f.groups = baseGroup;
         r.setName(roomName);
         r.setColor(theUtil.newRandomColor());
      }

      checkCancelled();
      // Each room is cleaned separately after separation, with the same no-op edge filter used
      // during extraction.
      for (EgressRoom r: rooms)
         r.setModel(cleanup(r.getModel(), edgeFilterStairs));
      checkCancelled();

      // A peak of zero or more sets capacity. Split rooms share it by area: peak 30 over 20 m² and
      // 40 m² gives round(10) and round(20); rounding each share can make the parts sum to
      // slightly more or less than the peak.
      for (Entry<ImportedGeom, Collection<EgressRoom>> i: geomRooms.entrySet()) {
         Integer peakOcc = i.getKey().get(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER_PEAK);
         if (peakOcc != null && peakOcc >= 0)
            if (i.getValue().size() > 1) {
               UnitDouble totalArea = new UnitDouble(0, SIUS.unit(4));
               for (EgressRoom r: i.getValue())
                  totalArea = totalArea.add(r.getArea());
               // With a zero total area no share can be computed and these rooms get no capacity.
               if (totalArea.gt(new UnitDouble(0, SIUS.unit(4)), 0.0)) {
                  for (EgressRoom r: i.getValue()) {
                     double areaFactor = r.getArea().divide(totalArea).getValueNoUnit();
                     int itemPeak = (int) Math.round(peakOcc * areaFactor);
                     r.setCapacityEnabled(true);
                     r.setCapacity(new ConstOccCount(itemPeak));
                  }
               }
            }
            else
               for (EgressRoom r: i.getValue()) {
                  // A room that came from one geometry alone takes the full peak value.
                  r.setCapacityEnabled(true);
                  r.setCapacity(new ConstOccCount(peakOcc));
               }
      }

      checkCancelled();
      newObjs.addAll(rooms);
      checkCancelled();

      // occupants
      List<Pair<Collection<EgressRoom>, ? extends IOccCount>> requestedOccRooms = new ArrayList<>();
      // An explicit occupant number takes precedence over area per occupant; zero or negative
      // values of both mean no request for that geometry's rooms.
      for (Entry<ImportedGeom, Collection<EgressRoom>> i: geomRooms.entrySet()) {
         ImportedGeom g = i.getKey();
         Integer occ =
               g.get(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER);
         UnitDouble areaPerOcc =
               g.get(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT);

         if (occ != null && occ > 0)
            requestedOccRooms.add(new Pair<>(i.getValue(), new ConstOccCount(occ)));
         else if (areaPerOcc != null && areaPerOcc.getValueNoUnit() > 0)
            requestedOccRooms.add(new Pair<>(i.getValue(), new OccArea(areaPerOcc)));
      }

      checkCancelled();
      Collection<OccProfile> requestedProfiles = new ArrayList<>();
      // When several buildings give a valid pre-evacuation time, each later one overwrites the
      // earlier, so the last parsed value is used.
      IDistributedVal[] preEvacTime = { null };
      for (ImportedGeom b: theUtil.filter(geomToProcess, g -> g.isA(ImportType.BUILDING))) {
         if (eprops.get(GenerateModelFromBIMProps.GENERATE_PROFILES)) {
            try {
               // Profiles are parsed only when profile generation is on; a parse failure warns and
               // skips that building's profiles while other buildings are still read.
               requestedProfiles.addAll(Evac4BIMParseUtil.parseProfiles(
                     b.get(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST), data));
            }
            catch (IllegalArgumentException ex) {
               d_warnings.addWarning(new Warning(String.format(Intl.intl("Invalid occupant profile description from %s."), b.getName()), Intl.intl("Skipped generating profiles.")));
            }
         }
         String preEvacStr = b.get(ImportedGeom.PROP_BUILDING_PRE_EVACUATION_TIME);
         try {
            // The string "-1" means no time was given and leaves the value unset.
            if (preEvacStr != null && !preEvacStr.equals("-1"))
               preEvacTime[0] = Evac4BIMParseUtil.parseDist(preEvacStr, SIUS.unit(1), 0);
         }
         catch (IllegalArgumentException ex) {
            d_warnings.addWarning(new Warning(Intl.intl("Invalid specification of pre-evacuation time."), Intl.intl("Skipped setting initial delay.")));
         }
      }

      ExtractResults ret = new ExtractResults();
      ret.newObjs = newObjs;
      ret.requestedProfiles = requestedProfiles;
      ret.requestedOccs = requestedOccRooms;
      ret.preEvacTime = preEvacTime[0];
      return ret;
   }

   /**
    * Gap closing and then small-room removal; area is measured again on the closed model because
    * closing can change which faces connect.
    */
   private Model removeInvalidRooms(GenerateModelFromBIM.ExtractInfo e, Model model) {
      d_progress.nextStep(Intl.intl("Closing gaps and removing invalid rooms"), -1);
      ExtractProps props = e.eprops;
      if (props.get(GenerateModelFromBIMProps.CLOSE_GAPS)) {
         theTimer t2 = new theTimer();
         // The tolerance is closeGapSize from the settings; the step's progress is passed through
         // validateOnly.
         model = CloseGapsAction.closeGaps(d_progress.d_progress.validateOnly(), model, props.closeGapSize);
         System.out.printf("gaps closed: %g%n", t2.curr());
      }
      checkCancelled();
      if (props.get(GenerateModelFromBIMProps.DEL_SMALL_ROOMS))
         removeSmallRooms(e, model);
      return model;
   }

   /**
    * Each connected piece is found once by flood fill across edges not in group 1, and the whole
    * piece is deleted when its total area is at or below the minimum: pieces of 0.4 and 0.5 m²
    * against a 1 m² minimum give 0.9 and are removed.
    */
   private void removeSmallRooms(GenerateModelFromBIM.ExtractInfo e, Model model) {
      ExtractProps props = e.eprops;
      List<Face> facesToDelete = new ArrayList<>();
      Set<Face> completedFaces = new IdentityHashSet<>();
      // completedFaces makes each connected piece sum its area once, whichever of its faces is
      // reached first in the loop.
      for (Face f: model.getFaces()) {
         checkCancelled();
         if (completedFaces.contains(f))
            continue;
         List<Face> connected = new ArrayList<>();
         getConnectedFaces(f, connected::add);

         double area = 0;
         for (Face x: connected)
            area += x.getArea();
         if (area <= props.minRoomArea)
            facesToDelete.addAll(connected);
         completedFaces.addAll(connected);
      }
      for (Face f: facesToDelete) {
         checkCancelled();
         model.deleteFace(f, true, true);
      }
   }

   /**
    * A node with primitives that form an open shell is not solid; otherwise it counts as solid
    * only when every child does, checked recursively, so one shell child anywhere makes the tree
    * non-solid.
    */
   private static boolean isSolid(IGeomNode node) {
      IGeom localGeom = node.getLocalGeom();
      if (localGeom.getNumPrims(1) > 0 && localGeom.isShell())
         return false;
      return node.getChildren().stream().allMatch(c -> isSolid(c));
   }

   /**
    * Also requires at least one primitive overall, so an empty node is never treated as solid.
    */
   private static boolean isSolid(ImportedGeom g) {
      IGeomNode node = g.getGeom();
      return node.getNumPrims(1) > 0 && isSolid(node);
   }

   /**
    * Deletes floor faces lying inside solid obstacles: obstacles are gathered, faces are paired
    * with nearby obstacles, each pair is tested in parallel, and deletions happen only after all
    * tests so the model is not changed while threads read it.
    */
   private void removeFacesInSolids(GenerateModelFromBIM.ExtractInfo e, Model model) throws CancellationException {
      checkCancelled();
      Set<ImportedGeom> obstacles = new LinkedIdentityHashSet<>();
      Predicate<ImportedGeom> obstFilter = getObstFilter(e);
      // Obstacles use the same filter as overhead subtraction and must be solid; a box thinner
      // than 3e-06 on any axis is skipped because a flat object has no inside.
      for (ImportedGeom g: e.md.sceneGeom.flatten(ImportedGeom.class, obstFilter)) {
         IGeomNode node = g.getGeom();
         if (!isSolid(g))
            continue;

         AABox b = node.getBoundingBox(new AABox());
         boolean degenerate = b.getWidth() < 3e-06 || b.getDepth() < 3e-06 || b.getHeight() < 3e-06;
         if (!degenerate)
            obstacles.add(g);
      }
      if (obstacles.isEmpty())
         return;

      List<Pair<Face, ImportedGeom>> obstructedFaces = new ArrayList<>();
      final BiConsumer<Face, ImportedGeom> faceAdder = (face, geom) -> obstructedFaces.add(new Pair<>(face, geom));

      // Queries from the smaller side: with fewer obstacles than faces, each obstacle's bounds
      // search the model; otherwise each face's bounds search the scene locator.
      if (obstacles.size() < model.getFaces().size()) {
         for (ImportedGeom g: obstacles)
            for (Face f: model.findFaces(g.getBounds()))
               faceAdder.accept(f, g);
      }
      else {
         for (Face f: model.getFaces()) {
            AABox bounds = f.getBounds();
            IResult result = (id, containment) -> {
               // The locator can report objects that are not ImportedGeom or that the obstacle
               // filter rejects; both are skipped.
               if (!(id instanceof ImportedGeom ig))
                  return;
               if (!obstFilter.test(ig))
                  return;
               faceAdder.accept(f, ig);
            };

            e.md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-06), result, e.eprops.searchOptions);
         }
      }

      Set<ImportedGeom> allGeom = obstructedFaces.stream()
            .map(p -> p.v2)
            .collect(Collectors.toCollection(LinkedIdentityHashSet::new));
      List<ImportedGeom> orderedGeom = new ArrayList<>(allGeom);
      // The RTrees are built in parallel, one per obstacle, so the map must accept concurrent
      // puts.
      Map<ImportedGeom, RTree<IPolygon>> solidFaces = Collections.synchronizedMap(new IdentityHashMap<>());
      MTProcessor mtProc = new MTProcessor(Runtime.getRuntime().availableProcessors(), Schedule.GUIDED, new MTListProcessorPool());

      mtproc(mtProc, orderedGeom, (item, id, tot) -> {
         ImportedGeom g = item;
         RTree<IPolygon> minSolidFaces = new RTree<>();
         for (Pair<IPolygon, Orient> p: e.faceCache.getFaces(g))
            minSolidFaces.insert(p.v1.getBoundingBox(new AABox()), p.v1);
         solidFaces.put(g, minSolidFaces);
      });
      // Written from several threads, hence synchronized; insertion order fixes the deletion order
      // afterwards.
      Set<Face> facesToDelete = Collections.synchronizedSet(new LinkedIdentityHashSet<>());

      // randomize the order of the faces before processing them in parallel
      Collections.shuffle(obstructedFaces, new Random(11512195));

      mtproc(mtProc, obstructedFaces, (item, id, tot) -> {
         checkCancelled();
         Pair<Face, ImportedGeom> p = item;
         Face f = p.v1;
         // A face paired with several obstacles needs to be found inside only one of them.
         if (facesToDelete.contains(f))
            return;
         if (faceInSolidNotTouchingTop(model, f, solidFaces.get(p.v2)))
            facesToDelete.add(f);
      });
      for (Face f: facesToDelete)
         model.deleteFace(f, true, true);
   }

   /**
    * Tri-state test: false as soon as a sample point falls outside the solid's bounding box, the
    * ray result when a downward ray from a sample gives a decision, and null when no point can be
    * sampled or ten attempts give no decision.
    */
   private static Boolean polyTouchingTopOfSolid(IPolygon poly, RTree<IPolygon> solidFaces) {
      Random rand = new Random(11512195);
      Supplier<Point3d> randP = poly.getPointGenerator(rand, false, 1e-06);
      final int maxAttempts = 10;

      for (int i = 0; i < maxAttempts; ++i) {
         Point3d p = randP.get();
         if (p == null) {
            System.err.printf("%s.polyInSolidNotTouchingTop failed to find a point in face%n", GenerateModelFromBIM.class.getSimpleName());
            return null;
         }

         // A point outside the solid's bounds cannot be inside it, so no ray is needed.
         if (!solidFaces.getBoundingBox().contains(p, 1e-06))
            return false;
         Inter3D.PointClassify r = Inter3D.testPointInSolid(solidFaces, true, p, GeomConstants.VEC3D_ZNEG, 1e-06);
         if (r != null)
            return r.positive;
      }

      System.err.printf("%s.polyInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n", GenerateModelFromBIM.class.getSimpleName(), maxAttempts);
      return null;
   }

   /**
    * Same sampling scheme as polyTouchingTopOfSolid, but sampling the model face and casting
    * upward; every failure path returns false, so a face whose state cannot be decided is kept.
    */
   private static boolean faceInSolidNotTouchingTop(Model model, Face face, RTree<IPolygon> solidFaces) {
      Random rand = new Random(11512195);
      final int maxAttempts = 10;

      for (int i = 0; i < maxAttempts; ++i) {
         Point3d p = model.findRandomPointInFace(face, rand);
         if (p == null) {
            System.err.printf("%s.faceInSolidNotTouchingTop failed to find a point in face%n", GenerateModelFromBIM.class.getSimpleName());
            return false;
         }

         if (!solidFaces.getBoundingBox().contains(p, 1e-06))
            return false;
         Inter3D.PointClassify r = Inter3D.testPointInSolid(solidFaces, true, p, GeomConstants.VEC3D_ZPOS, 1e-06);
         if (r != null)
            return r.positive;
      }

      System.err.printf("%s.faceInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n", GenerateModelFromBIM.class.getSimpleName(), maxAttempts);
      return false;
   }

   /**
    * Horizontal unit normal of an edge use from the cross product of its tangent and its face
    * normal. With tangent (1,0,0) and face normal (0,0,1), internal gives (0,−1,0) and external
    * (0,1,0); z is dropped and a near-vertical edge returns null.
    */
   private static Vector3d getEdgeNormal(EdgeUse use, boolean internal) {
      Vector3d s = use.getTangent(0);
      Vector3d faceS = use.edge.faces.get(0).plane.getNormal();
      Vector3d normal;
      if (internal)
         normal = Util3D.cross(s, faceS);
      else
         normal = Util3D.cross(faceS, s);
      normal.z = 0;
      if (Util3D.safeNormalize(normal, 1e-09) == 0)
         return null;
      return normal;
   }

   /**
    * Defined only for an edge on exactly one face that the face uses exactly once; shared or
    * doubly used edges return null.
    */
   private static Vector3d getEdgeNormal(Edge edge, boolean internal) {
      if (edge.faces.size() != 1)
         return null;
      List<EdgeUse> uses = edge.faces.get(0).getUses(edge);
      if (uses.size() != 1)
         return null;
      return getEdgeNormal(uses.get(0), internal);
   }

   /**
    * Overlap is measured in e1's parameter, a fraction of e1's length, not a distance: if e2's
    * ends project to 0.25 and 0.75 on e1, the result is 0.5.
    */
   private static double getOverlapAmount2d(Edge e1, Edge e2) {
      double[] overlap = GenerateModelFromBIM.getOverlap2dE1(e1, 0.0, 1.0, e2, 0.0, 1.0);
      return Math.abs(overlap[0] - overlap[1]);
   }

   /**
    * The first row is e1's overlap parameters; the second comes from projecting the points at
    * those e1 parameters back onto e2 within e2's range, giving matching spans on both edges.
    */
   private static double[][] getOverlap2d(Edge e1, double e1U1, double e1U2, Edge e2, double e2U1, double e2U2) {
      double[] overlapi = GenerateModelFromBIM.getOverlap2dE1(e1, e1U1, e1U2, e2, e2U1, e2U2);
      double[] overlapj = GenerateModelFromBIM.getOverlap2dE1(e2, e2U1, e2U2, e1, overlapi[0], overlapi[1]);
      return new double[][] { overlapi, overlapj };
   }

   /**
    * Projects e2's points at e2U1 and e2U2 onto the line through e1 in plan view, ignoring z, and
    * clamps them to e1's range; results keep e2's direction, so they may decrease and callers take
    * abs or rectify them.
    */
   static double[] getOverlap2dE1(Edge e1, double e1U1, double e1U2, Edge e2, double e2U1, double e2U2) {
      double[] t = Util.rectify(new double[] { e1U1, e1U2 });
      Point3d j1 = e2.curve.get(e2U1);
      Point3d j2 = e2.curve.get(e2U2);

      double i1 = Inter2D.nearestTOnLineSeg(j1.x, j1.y, e1.v1.loc.x, e1.v1.loc.y, e1.v2.loc.x, e1.v2.loc.y);
      i1 = Util.clampT(i1, t[0], t[1]);
      double i2 = Inter2D.nearestTOnLineSeg(j2.x, j2.y, e1.v1.loc.x, e1.v1.loc.y, e1.v2.loc.x, e1.v2.loc.y);
      i2 = Util.clampT(i2, t[0], t[1]);
      return new double[] { i1, i2 };
   }

   /**
    * Depth-first search across shared edges that stops at group 1 edges, so door and boundary
    * edges separate faces that otherwise touch.
    */
   private static boolean isConnected(Face src, final Face dest) {
      if (src == dest)
         return true;
      Deque<Face> d = new ArrayDeque<>();
      d.push(src);
      Set<Face> visited = new IdentityHashSet<>();
      visited.add(src);

      while (!d.isEmpty()) {
         Face f = d.pop();
         for (FaceLoop loop: f.edgeLoops)
            for (EdgeUse u: loop.edges) {
               Edge e = u.edge;
               if (e.partOfGroup(1))
                  continue;
               for (Face other: e.faces) {
                  if (other == f)
                     continue;
                  if (visited.add(other)) {
                     if (other == dest)
                        return true;
                     d.push(other);
                  }
               }
            }
      }

      return false;
   }

   /**
    * Same traversal as isConnected, visiting every reachable face; the collector also receives
    * src.
    */
   private static void getConnectedFaces(Face src, Consumer<Face> collector) {
      Deque<Face> d = new ArrayDeque<>();
      d.push(src);
      Set<Face> visited = new IdentityHashSet<>();
      visited.add(src);

      while (!d.isEmpty()) {
         Face f = d.pop();
         collector.accept(f);
         for (FaceLoop loop: f.edgeLoops)
            for (EdgeUse u: loop.edges) {
               Edge e = u.edge;
               if (e.partOfGroup(1))
                  continue;
               for (Face other: e.faces) {
                  if (!visited.add(other))
                     continue;
                  d.push(other);
               }
            }
      }
   }

   /**
    * Greedy grouping by direction: each unvisited edge with a usable tangent starts a set and
    * takes every later unvisited edge parallel to it; zero-length edges belong to no set.
    */
   private static List<List<Edge>> getParallelSets(List<Edge> edges) {
      List<List<Edge>> ret = new ArrayList<>();
      BitSet visited = new BitSet();
      for (int i = 0; i < edges.size(); ++i) {
         if (visited.get(i))
            continue;
         visited.set(i);
         Edge src = edges.get(i);
         Vector3d srcDir = src.curve.getTangent(0);
         if (Util3D.safeNormalize(srcDir, 1e-09) == 0)
            continue;
         List<Edge> s = new ArrayList<>();
         s.add(src);
         for (int j = i + 1; j < edges.size(); ++j) {
            if (visited.get(j))
               continue;
            Edge other = edges.get(j);
            Vector3d otherDir = other.curve.getTangent(0);
            if (Util3D.safeNormalize(otherDir, 1e-09) == 0) {
               visited.set(j);
               continue;
            }

            // only compared against the first edge of the set, not transitively
            if (!Util3D.testParallel(srcDir, otherDir, 1e-06))
               continue;

            s.add(other);
            visited.set(j);
         }
         ret.add(s);
      }
      return ret;
   }

   /**
    * Height of an edge as the mean z of its two vertices.
    */
   static double getZ(Edge e) {
      return (e.v1.loc.z + e.v2.loc.z) * 0.5;
   }

   /**
    * Walks a stair run through edge levels along dir, alternating advance1 (next riser edge on a
    * connected face) and advance0 (the step edge at another height within the tread gap); edges
    * join a used set as they are taken so none is picked twice.
    */
   private static List<Edge> findNextStairEnd(ExtractProps props, List<List<Edge>> edgeLevels, final EdgeUse e, final Vector3d dir, boolean searchBack) {
      Optional<List<Edge>> matchSet = edgeLevels.stream().filter(x -> x.contains(e.edge)).findFirst();
      if (!matchSet.isPresent())
         return Collections.emptyList();

      Edge srcEdge = e.edge;

      // Edge position along dir, taken at its first vertex; edges are ordered and bucketed by it.
      ToDoubleFunction<Edge> edgePosF = x -> Util3D.dot(dir, x.v1.loc);
      // Keys within 0.001 compare equal, so edges at almost the same position share one level
      // list.
      NavigableMap<Double, List<Edge>> coplanarEdgeLevels = new TreeMap<>((a, b) -> theUtil.compare(a, b, 0.001));
      for (Edge o: matchSet.get()) {
         List<Edge> s = coplanarEdgeLevels.computeIfAbsent(edgePosF.applyAsDouble(o), k -> new ArrayList<>());
         s.add(o);
      }
      final List<Entry<Double, List<Edge>>> arrEdgeLevels = new ArrayList<>(coplanarEdgeLevels.entrySet());
      final Set<Edge> statefulUsedEdges = new IdentityHashSet<>();

      // find a step edge within the tread gap at a different height
      Function<Pair<Edge, Integer>, Pair<Edge, Integer>> advance0 = in -> {
         // On failure both advance functions return the very pair they were given; callers compare
         // by reference, so a new Pair always means progress.
         Edge edge = in.v1;
         double prevZ = getZ(edge);
         int curEdgeSet = in.v2;
         double curE = arrEdgeLevels.get(curEdgeSet).getKey();
         Face f0 = edge.faces.get(0);
         for (int j = curEdgeSet; j < arrEdgeLevels.size(); ++j) {
            Entry<Double, List<Edge>> set = arrEdgeLevels.get(j);
            double testDiff = Math.abs(set.getKey() - curE);
            // Levels are ordered by position, so once one lies farther than the tread gap from the
            // current level no later level can qualify.
            if (testDiff > props.maxStairTreadGap)
               return in;

            Edge bestStep = null;
            double bestOverlap = 0;
            for (Edge cand: set.getValue()) {
               if (cand == edge)
                  continue;
               if (statefulUsedEdges.contains(cand))
                  continue;
               Face f1 = cand.faces.get(0);
               if (f0 == f1)
                  continue;
               double z = getZ(cand);
               // A step edge must change height by more than 0.001 and by no more than
               // maxStairRiser.
               if (theUtil.eq(prevZ, z, 0.001))
                  continue;
               double zDiff = Math.abs(z - prevZ);
               if (zDiff > props.maxStairRiser)
                  continue;

               List<EdgeUse> flist = f1.getUses(cand);
               if (flist.size() != 1)
                  continue;
               Vector3d testNorm = getEdgeNormal(flist.get(0), false);
               if (testNorm == null || testNorm.dot(dir) <= 0)
                  continue;
               double overlap = GenerateModelFromBIM.getOverlapAmount2d(edge, cand);
               // Candidates need overlap above 1e-06 and strictly more than the best so far; on
               // equal overlap the first candidate found is kept.
               if (theUtil.le0(overlap, 1e-06) || (bestStep != null && !(overlap > bestOverlap)))
                  continue;
               bestStep = cand;
               bestOverlap = overlap;
            }

            if (bestStep != null)
               return new Pair<>(bestStep, j);
         }
         return in;
      };

      // Searches strictly later levels for an edge whose face connects to the current edge's face
      // without crossing group 1 edges, whose internal normal points along dir, and that overlaps
      // the current edge most.
      Function<Pair<Edge, Integer>, Pair<Edge, Integer>> advance1 = in -> {
         int curEdgeSet = in.v2;
         Edge edge = in.v1;
         Face f0 = edge.faces.get(0);
         for (int j = curEdgeSet + 1; j < arrEdgeLevels.size(); ++j) {
            Entry<Double, List<Edge>> set = arrEdgeLevels.get(j);
            Edge bestStep = null;
            double bestOverlap = 0;
            for (Edge cand: set.getValue()) {
               assert(cand != edge);
               if (statefulUsedEdges.contains(cand))
                  continue;

               Face f1 = cand.faces.get(0);
               // Connectivity runs a full search per candidate, which dominates the cost of this
               // step.
               if (!GenerateModelFromBIM.isConnected(f0, f1))
                  continue;
               List<EdgeUse> flist = f1.getUses(cand);
               if (flist.size() != 1)
                  continue;

               Vector3d testNorm = GenerateModelFromBIM.getEdgeNormal(flist.get(0), true);
               if (testNorm == null || testNorm.dot(dir) <= 0)
                  continue;
               double overlap = GenerateModelFromBIM.getOverlapAmount2d(edge, cand);
               if (theUtil.le0(overlap, 1e-06) || (bestStep != null && !(overlap > bestOverlap)))
                  continue;
               bestStep = cand;
               bestOverlap = overlap;
            }

            if (bestStep != null)
               return new Pair<>(bestStep, j);
         }
         return in;
      };

      // Every taken edge is also marked used, so later searches cannot pick it again.
      List<Edge> ret = new ArrayList<>();
      Consumer<Pair<Edge, Integer>> pushBestCand = p -> {
         ret.add(p.v1);
         statefulUsedEdges.add(p.v1);
      };

      // The source edge's level is located again after bucketing because it may share a bucket
      // with edges at almost the same position.
      int edgeIndex = -1;
      for (int i = 0; i < arrEdgeLevels.size(); ++i) {
         List<Edge> l = arrEdgeLevels.get(i).getValue();
         if (l.contains(srcEdge)) {
            edgeIndex = i;
            break;
         }
      }
      if (edgeIndex == -1)
         return Collections.emptyList();
      Pair<Edge, Integer> cur = new Pair<>(srcEdge, edgeIndex);

      // With searchBack the run must first find a step edge from the source; if none exists the
      // result is empty instead of the lone source edge.
      if (searchBack) {
         pushBestCand.accept(cur);
         Pair<Edge, Integer> advanced0 = advance0.apply(cur);
         if (advanced0 != cur) {
            cur = advanced0;
            pushBestCand.accept(cur);
         }
         else {
            ret.clear();
            return ret;
         }
      }

      // A riser without a following step ends the run, and that riser is removed, so the list
      // never ends on an unmatched riser.
      while (true) {
         Pair<Edge, Integer> advanced1 = advance1.apply(cur);
         if (advanced1 == cur)
            break;
         cur = advanced1;
         pushBestCand.accept(cur);
         Pair<Edge, Integer> advanced0 = advance0.apply(cur);
         if (advanced0 == cur) {
            assert ret.size() > 0;
            ret.remove(ret.size() - 1);
            break;
         }
         cur = advanced0;
         pushBestCand.accept(cur);
      }
      return ret;
   }

   /**
    * The gap passed on is the distance between the two edges measured along e1's internal normal,
    * using each edge's first vertex.
    */
   private boolean canReach(GenerateModelFromBIM.ExtractInfo e, final Edge e1, final Edge e2, Predicate<? super ImportedGeom> filter) {
      Vector3d dir = getEdgeNormal(e1, true);
      ToDoubleFunction<Edge> edgePosF = x -> Util3D.dot(dir, x.v1.loc);
      double e1DotInit = edgePosF.applyAsDouble(e1);
      double e2DotInit = edgePosF.applyAsDouble(e2);
      double dotDiff = Math.abs(e2DotInit - e1DotInit);

      return canReach(e, e1, e2, dotDiff, filter);
   }

   /**
    * Checks that the space above the overlapping parts of two edges, from testHeight up to head
    * height, hits no obstacle; edges at the same plan position test only the band above the higher
    * one.
    */
   private boolean canReach(GenerateModelFromBIM.ExtractInfo e, final Edge e1, final Edge e2, double e1e2Gap, Predicate<? super ImportedGeom> filter) {
      ExtractProps eprops = e.eprops;
      // Starts from the mutual overlap spans, which are then shrunk so obstacles that only touch
      // the span ends are not hit.
      double[][] overlap = getOverlap2d(e1, 0, 1, e2, 0, 1);
      double dist = 0.1;

      // Removes 0.1 length units in total, half from each end: on a 2-unit edge with span [0,1],
      // shrinkT is 0.05 and the span becomes [0.025, 0.975]. A span that would fall below 0.001 is
      // set to 0.001, or kept as is when already shorter.
      BiFunction<Edge, double[], double[]> shrinkOverlap = (edge, uv) -> {
         double length = edge.curve.length();
         double initLength = Math.abs(uv[0] - uv[1]);
         double shrinkT = dist / length;
         double centerU = (uv[0] + uv[1]) * 0.5;
         double newLength = initLength - shrinkT;
         if (newLength < 0.001) {
            newLength = 0.001;
            if (newLength > initLength)
               return uv;
         }
         double halfNewLength = newLength * 0.5;
         return new double[] { centerU - halfNewLength, centerU + halfNewLength };
      };
      overlap[0] = shrinkOverlap.apply(e1, overlap[0]);
      overlap[1] = shrinkOverlap.apply(e2, overlap[1]);

      double z1 = getZ(e1);
      double z2 = getZ(e2);

      // The test band starts above the riser still available: riser limit 0.2 with a 0.15 height
      // difference gives 0.05, equal heights give 0.2, and any difference of 0.2 or more clamps to
      // 0.001; the top is headHeight.
      double testHeight = Util.clampT(eprops.maxStairRiser - Math.abs(z1 - z2), 0.001, eprops.headHeight);

      BiFunction<Point3d, Double, Point3d> advZ = (p, s) -> new Point3d(p.x, p.y, p.z + s);
      // Each quad runs along the segment from testHeight to headHeight above it, ordered bottom
      // start, bottom end, top end, top start.
      BiFunction<Point3d, Point3d, Point3d[]> getQuadPoints = (b, t) -> {
         Point3d b2 = advZ.apply(b, testHeight);
         Point3d t2 = advZ.apply(t, testHeight);
         Point3d t3 = advZ.apply(t, eprops.headHeight);
         Point3d b3 = advZ.apply(b, eprops.headHeight);
         return new Point3d[] { b2, t2, t3, b3 };
      };

      // edges at the same horizontal position: test the quad above the higher edge
      if (theUtil.eq0(e1e2Gap, 1e-06)) {
         // The edges overlap in plan, so only the vertical band over the higher edge needs
         // clearing.
         Edge top = z1 > z2 ? e1 : e2;
         double[] uv = z1 > z2 ? overlap[0] : overlap[1];

         Point3d[] topEdgeQuad = getQuadPoints.apply(top.curve.get(uv[0]), top.curve.get(uv[1]));

         Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(topEdgeQuad), true);
         // A degenerate quad has no area to block, so the edges count as reachable.
         if (plane == null)
            return true;

         AABox quadBox = new AABox(topEdgeQuad);

         // Broad search by the quad's bounding box, then an exact convex-polygon test against each
         // triangle of every obstacle found; one hit means blocked.
         CollResult result = new CollResult(ImportedGeom.class, filter);
         e.md.geomLocation.getLocator().find(quadBox, result, eprops.searchOptions);

         Point3d[] testPoly = new Point3d[3];
         List<Point3d> testPolyList = Arrays.asList(testPoly);
         for (ImportedGeom g: (Collection<ImportedGeom>) result.coll) {
            checkCancelled();
            for (Pair<Triangle, Orient> tri: e.faceCache.getTris(e.md, g)) {
               checkCancelled();
               testPoly[0] = tri.v1.p1;
               testPoly[1] = tri.v1.p2;
               testPoly[2] = tri.v1.p3;
               Plane3d plane2 = Util3D.simplePolygonPlane(testPolyList, true);
               if (plane2 == null)
                  continue;
               if (Inter3D.testConvexPolyConvexPoly(topEdgeQuad, plane, testPoly, plane2, 1e-06))
                  return false;
            }
         }
         return true;
      }

      // Endpoints of the shrunk overlap on each edge; they become the corners of the travel
      // volume.
      Point3d p11 = e1.curve.get(overlap[0][0]);
      Point3d p12 = e1.curve.get(overlap[0][1]);

      Point3d p21 = e2.curve.get(overlap[1][0]);
      Point3d p22 = e2.curve.get(overlap[1][1]);

      Vector3d e1edge = Util3D.vector(p11, p12);
      Vector3d p1Top = Util3D.vector(p11, p21);
      // Orders e1's ends so e2's start lies to the left in plan, and flips e2 to run opposite to
      // e1, so the two quads and the four joining quads enclose a consistent volume.
      if (Util3D.cross(e1edge, p1Top).z < 0) {
         Point3d t = p11;
         p11 = p12;
         p12 = t;

         e1edge.negate();
      }

      Vector3d e2edge = Util3D.vector(p21, p22);
      if (e2edge.dot(e1edge) > 0) {
         Point3d t = p21;
         p21 = p22;
         p22 = t;
      }

      // Two end quads plus four joining ones (sides, bottom, top) bound the space travelled
      // between the edges; degenerate quads contribute no plane.
      Point3d[] quad1Points = getQuadPoints.apply(p11, p12);
      Point3d[] quad2Points = getQuadPoints.apply(p21, p22);

      List<Point3d[]> quadPolygons = new ArrayList<>();
      quadPolygons.add(quad1Points);
      quadPolygons.add(quad2Points);

      QuadConsumer<Point3d, Point3d, Point3d, Point3d> addQuad = (a, b, c, d) -> {
         quadPolygons.add(new Point3d[] { a, b, c, d });
      };
      addQuad.accept(quad1Points[0], quad1Points[3], quad2Points[2], quad2Points[1]);
      addQuad.accept(quad1Points[1], quad2Points[0], quad2Points[3], quad1Points[2]);
      addQuad.accept(quad1Points[0], quad2Points[1], quad2Points[0], quad1Points[1]);
      addQuad.accept(quad1Points[3], quad1Points[2], quad2Points[3], quad2Points[2]);

      List<Plane3d> planes = new ArrayList<>(6);
      for (Point3d[] quad: quadPolygons) {
         Plane3d p = Util3D.simplePolygonPlane(Arrays.asList(quad), true);
         if (p == null)
            continue;
         planes.add(p);
      }
      // Points inside every plane are inside the travel volume; the box check in the test below is
      // a cheap rejection before the hull test.
      ConvexHull hull = new ConvexHull(planes);

      AABox travelBox = new AABox();
      travelBox.add(quad1Points);
      travelBox.add(quad2Points);

      CollResult result = new CollResult(ImportedGeom.class, filter);
      ITest test = x -> {
         Containment c = travelBox.test(x, 1e-06);
         if (c == Containment.OUTSIDE)
            return c;
         return hull.test(x, 1e-06);
      };

      e.md.geomLocation.getLocator().find(test, result, eprops.searchOptions);

      // Only faces of found obstacles are picked against the hull; IntersectionCollector sets
      // anyHit on the first hit.
      DefaultFilter faceFilter = new DefaultFilter(GeomType.FACE);
      boolean[] anyHit = new boolean[] { false };
      for (ImportedGeom i: (Collection<ImportedGeom>) result.coll) {
         checkCancelled();
         i.pickBox(new IntersectionCollector(this, anyHit), faceFilter, hull);
         if (anyHit[0])
            return false;
      }
      return true;
   }

   /**
    * Everything except ignored geometry, rooms and doors counts as an obstacle, so a door's own
    * geometry never blocks the passage it marks.
    */
   private static Predicate<ImportedGeom> getObstFilter(GenerateModelFromBIM.ExtractInfo e) {
      return g -> !g.isA(ImportType.IGNORED) && !g.isA(ImportType.ROOM) && !g.isA(ImportType.DOOR);
   }

   /**
    * Looks for edges reachable from a stair edge as the next step: parallel, overlapping enough,
    * at most one tread gap ahead along sNorm, at another height within the riser limit, facing the
    * same way, and reachable without obstruction.
    */
   private List<Edge> getExtraStairEdges(GenerateModelFromBIM.ExtractInfo e, Model import_model, final Edge src, final Predicate<Edge> candidateFilter) {
      if (src.faces.size() != 1)
         return Collections.emptyList();

      ExtractProps eprops = e.eprops;
      List<EdgeUse> fuses = src.faces.get(0).getUses(src);
      if (fuses.size() != 1)
         return Collections.emptyList();

      EdgeUse use = fuses.get(0);

      // Candidates are judged ahead of src along its internal normal; an edge with no usable
      // normal or length yields no candidates.
      Vector3d sNorm = getEdgeNormal(use, true);
      if (sNorm == null)
         return Collections.emptyList();
      Vector3d sTangent = src.curve.getTangent(0);
      double sLen = Util3D.safeNormalize(sTangent, 1e-09);
      if (sLen == 0)
         return Collections.emptyList();

      // The search box covers src and copies moved maxStairTreadGap along sNorm and up and down by
      // maxStairRiser.
      double riser = eprops.maxStairTreadGap;
      double rise = eprops.maxStairRiser;

      LineSeg middle = toLineSeg(src);
      LineSeg low = middle.transform(TransformUtil.translate(sNorm.x * riser, sNorm.y * riser, rise).getInfo(), 0);
      LineSeg high = middle.transform(TransformUtil.translate(sNorm.x * riser, sNorm.y * riser, -rise).getInfo(), 0);
      AABox box = new AABox();
      middle.getBoundingBox(box);
      low.getBoundingBox(box);
      high.getBoundingBox(box);

      List<Edge> others = import_model.findEdges(box);
      if (others.isEmpty())
         return Collections.emptyList();

      // Position of an edge ahead of src along sNorm, taken at its first vertex.
      ToDoubleFunction<Edge> edgePosF = o -> Util3D.dot(sNorm, o.v1.loc);
      double e0DotInit = edgePosF.applyAsDouble(src);
      double z0 = getZ(src);
      // Overlap is measured in src's parameter, so the minimum width becomes a fraction of src:
      // width 0.5 on a 2-unit src needs more than 0.25.
      double minTreadOverlap = eprops.minCompWidth / sLen;

      List<Edge> success = new ArrayList<>();
      Predicate<ImportedGeom> obstFilter = getObstFilter(e);

      // Among successes overlapping the same part of src, the nearest one along sNorm is kept: if
      // a stored edge lies at 0.3 and x at 0.25, x replaces it once it passes canReach; x at 0.35
      // is dropped at once.
      TriConsumer<Edge, Double, Double> processCand = (Edge x, Double xDotInit, Double dotDiff) -> {
         double[] x0 = null;

         List<Edge> successToRemove = new ArrayList<>();
         for (Edge s: success) {
            if (x0 == null)
               x0 = Util.rectify(GenerateModelFromBIM.getOverlap2dE1(src, 0, 1, x, 0, 1));
            double[] s0 = Util.rectify(GenerateModelFromBIM.getOverlap2dE1(src, 0, 1, s, 0, 1));

            if (theUtil.lt(x0[0], s0[1], 0.001) && theUtil.gt(x0[1], s0[0], 0.001)) {
               double sDotInit = edgePosF.applyAsDouble(s);
               if (theUtil.gt(xDotInit, sDotInit, 0.001))
                  return;
               successToRemove.add(s);
            }
         }

         // The reach test runs only after the cheaper overlap checks, and stored successes are
         // replaced only when x is reachable.
         if (!canReach(e, src, x, dotDiff, obstFilter))
            return;

         success.removeAll(successToRemove);
         success.add(x);
      };

      // Filters run cheapest first; canReach, the costly volume test, is reached only through
      // processCand.
      for (Edge candidate: others) {
         if (candidate == src)
            continue;
         if (!candidateFilter.test(candidate))
            continue;
         Vector3d cT = candidate.curve.getTangent(0);
         if (Util3D.safeNormalize(cT, 1e-09) == 0)
            continue;
         if (!Util3D.testParallel(sTangent, cT, 1e-06))
            continue;
         double overlap = GenerateModelFromBIM.getOverlapAmount2d(src, candidate);
         if (overlap <= minTreadOverlap)
            continue;

         double eDotInit = edgePosF.applyAsDouble(candidate);
         // Edges lying behind src along sNorm by more than the tolerance are skipped.
         if (theUtil.lt(eDotInit, e0DotInit, 0.001))
            continue;
         double dotDiff = Math.abs(eDotInit - e0DotInit);
         if (dotDiff > eprops.maxStairTreadGap)
            continue;

         double z1 = getZ(candidate);
         if (theUtil.eq(z1, z0, 1e-06) || Math.abs(z1 - z0) > eprops.maxStairRiser)
            continue;

         List<EdgeUse> suses = candidate.faces.get(0).getUses(candidate);
         if (suses.size() != 1)
            continue;
         EdgeUse cuse = suses.get(0);
         Vector3d cNorm = getEdgeNormal(cuse, false);
         // The candidate's external normal may not point against src's internal normal, which
         // rejects edges of the opposite side of a slab.
         if (cNorm == null || cNorm.dot(sNorm) < 0)
            continue;
         processCand.accept(candidate, eDotInit, dotDiff);
      }

      return success;
   }

   /**
    * Squared plan length, ignoring z; compared against squared limits so no square root is needed.
    */
   private static double getWidthSq(Edge e) {
      return Util2D.distanceSq(e.v1.loc.x, e.v1.loc.y, e.v2.loc.x, e.v2.loc.y);
   }

   static double getWidth(Edge e) {
      return Math.sqrt(getWidthSq(e));
   }

   /**
    * Uses a much tighter tolerance, 1e-09, than the 1e-06 used by the stair searches.
    */
   static boolean testParallel(Edge e1, Edge e2) {
      return Util3D.testParallel(e1.curve.getTangent(0), e2.curve.getTangent(0), 1e-09);
   }

   /**
    * Builds the graph of steps reachable from one face: each connected face set becomes one
    * StairStep, and links found by getExtraStairEdges join steps in both directions when both
    * sides accept.
    */
   private StairStep findStairStep(ExtractInfo e, Model edgeModel, int stairGroup, Face srcFace) {
      IdentityHashMap<Face, Set<Face>> connectedFaces = new IdentityHashMap<>();
      // Caches each connected set under all of its faces, so any face of a set yields the same set
      // object; steps are keyed by identity and depend on that.
      Function<Face, Set<Face>> connected = f -> {
         Set<Face> connF = connectedFaces.get(f);
         if (connF == null) {
            connF = new LinkedIdentityHashSet<>();
            getConnectedFaces(f, connF::add);
            for (Face i: connF)
               connectedFaces.put(i, connF);
         }
         return connF;
      };

      Deque<Set<Face>> d = new ArrayDeque<>();

      Set<Face> start = connected.apply(srcFace);
      d.push(start);

      Set<Set<Face>> visited = new IdentityHashSet<>();
      visited.add(start);

      double minWidthSq = e.eprops.minCompWidth * e.eprops.minCompWidth;
      Predicate<Edge> tooSmall = c -> getWidthSq(c) < minWidthSq;
      Predicate<Edge> horizontal = c -> theUtil.eq(c.v1.loc.z, c.v2.loc.z, 0.01);
      // Stair edges are group 1 edges on one face used once, at least minCompWidth long in plan
      // and level to within 0.01 height.
      Predicate<Edge> stairFilter = c -> c.partOfGroup(1) && c.faces.size() == 1 && c.faces.get(0).getUses(c).size() == 1 && !tooSmall.test(c) && horizontal.test(c);

      Map<Set<Face>, StairStep> steps = new IdentityHashMap<>();
      Function<Set<Face>, StairStep> stepEnsurer = s -> steps.computeIfAbsent(s, StairStep::new);

      while (!d.isEmpty()) {
         Set<Face> set = d.pop();
         StairStep step = stepEnsurer.apply(set);

         for (Face f: set) {
            // Only faces from this stair's geometry start new links; sets reached through other
            // geometry get steps but are not explored further.
            if (!f.partOfGroup(stairGroup))
               continue;
            for (FaceLoop loop: f.edgeLoops) {
               for (EdgeUse use: loop.edges) {
                  Edge ce = use.edge;
                  if (!stairFilter.test(ce))
                     continue;
                  List<Edge> extras = getExtraStairEdges(e, edgeModel, ce, stairFilter);
                  for (Edge otherEdge: extras) {
                     Set<Face> otherSet = connected.apply(otherEdge.faces.get(0));
                     StairStep otherStep = stepEnsurer.apply(otherSet);
                     StairStepConnection connTo = new StairStepConnection(step, otherStep, use.edge, otherEdge);
                     StairStepConnection connFrom = connTo.reverse();

                     // A link is added only when both steps accept it, and each side stores its
                     // own direction so the graph stays symmetric.
                     if (step.canConnect(connTo) && otherStep.canConnect(connFrom)) {
                        step.connect(connTo);
                        otherStep.connect(connFrom);
                        // A set is queued once, and only when the linked edge carries the stair's
                        // group id, so the search stays on this stair.
                        if (visited.add(otherSet))
                           if (otherEdge.partOfGroup(stairGroup))
                              d.push(otherSet);
                     }
                  }
               }
            }
         }
      }

      // The step for the starting set is always created first, so this never returns null.
      return steps.get(start);
   }

   private static boolean isAStair(ImportedGeom g) {
      switch (g.getImportedType()) {
      case STAIR:
      case ESCALATOR:
         return true;
      }
      return false;
   }

   /**
    * For each stair geometry, starts from its faces, finds step graphs and lets each create
    * EgressStair regions, then deletes faces that came only from stair geometry but ended up in no
    * stair.
    */
   private Model generateStairs(GenerateModelFromBIM.ExtractInfo e, NameGenerator nameGen, Model model,
         LinkedHashMap<Integer, ImportedGeom> geomIdMap,
         List<? super EgressStair> addRegions,
         Consumer<Edge> edgeSplitter, Predicate<Edge> edgeFilter) {
      d_progress.nextStep(Intl.intl("Adding stairs"), -1);
      // Both early exits still advance the progress step so later step names stay aligned.
      if (!e.getProp(GenerateModelFromBIMProps.EXTRACT_STAIRS)) {
         d_progress.skipStep();
         return model;
      }

      List<Entry<Integer, ImportedGeom>> stairs = geomIdMap.entrySet().stream()
            .filter(s -> isAStair(s.getValue())).collect(Collectors.toList());
      if (stairs.isEmpty()) {
         d_progress.skipStep();
         return model;
      }

      // Cleanup runs before the step search so it works on the cleaned model; the returned model
      // replaces the given one.
      model = cleanup(model, edgeFilter);
      d_progress.resetStep(stairs.size());
      Set<Face> stairFaces = new LinkedIdentityHashSet<>();

      for (Entry<Integer, ImportedGeom> stairGroup: stairs) {
         d_progress.increment();

         ImportedGeom g = stairGroup.getValue();
         int id = stairGroup.getKey();
         // Faces carrying this stair's group id are the starting points; the search also reaches
         // faces outside this list.
         List<Face> stairEdgeFaces = new ArrayList<>(model.getFaces(id).stream().collect(Collectors.toCollection(ArrayList::new)));
         Deque<Face> d = new ArrayDeque<>(stairEdgeFaces);
         Set<Face> visited = new IdentityHashSet<>();

         while (!d.isEmpty()) {
            Face f = d.pop();
            if (!visited.add(f))
               continue;

            // Faces marked visited by createStairs are skipped when popped, so faces already used
            // in one stair start no second search.
            StairStep step = findStairStep(e, model, id, f);

            if (step.connections.isEmpty())
               continue;

            Supplier<String> nameSupp = () -> {
               String sName = nameGen.generateValidName(g.getName());
               nameGen.registerName(sName);
               return sName;
            };

            step.createStairs(e.eprops, nameSupp, addRegions::add, stairFaces::add, visited::add, edgeSplitter);
         }
      }

      // remove faces that belong only to stair geometry but were not used for stairs
      Predicate<Face> tempFaceFilter = f -> {
         // A face whose ids all belong to stairs or to no known geometry, such as {0, 102} with
         // 102 a stair, is deleted if unused; {0, 102, 103} with 103 a floor is kept.
         if (!IntStream.of(f.groups).allMatch(x -> {
            ImportedGeom g = geomIdMap.get(x);
            return g == null || isAStair(g);
         }))
            return false;
         return !stairFaces.contains(f);
      };
      // The list is collected first so deletion does not change the face collection being
      // streamed.
      for (Face f: model.getFaces().stream().filter(tempFaceFilter).collect(Collectors.toList()))
         model.deleteFace(f, true, true);
      return model;
   }

   static LineSeg toLineSeg(Edge src) {
      return new LineSeg(src.v1.loc, src.v2.loc);
   }

   /**
    * For each door, cuts a rectangular box from the door's footprint through the floor, marks the
    * box's edges as door edges, then picks one edge or a facing pair of edges for the EgressDoor,
    * preferring pairs that canReach finds clear.
    */
   private Model generateDoors(ExtractInfo e, NameGenerator nameGen,
         Collection<? extends ImportedGeom> geomToProcess, Model m, List<? super EgressDoor> addRegions,
         Consumer<Edge> edgeSplitter, Predicate<Edge> edgeFilter) {
      d_progress.nextStep(Intl.intl("Adding doors"), -1);
      if (!e.getProp(GenerateModelFromBIMProps.EXTRACT_DOORS)) {
         d_progress.skipStep();
         return m;
      }

      Predicate<ImportedGeom> filter = g -> g.isA(ImportType.DOOR);
      MerlinData data = e.md;
      Collection<ImportedGeom> doorGeom = theUtil.filter(geomToProcess, filter);
      if (doorGeom.isEmpty()) {
         d_progress.skipStep();
         return m;
      }
      d_progress.resetStep(doorGeom.size());

      Map<ImportedGeom, DoorInfo> doorFaceGroups = new IdentityHashMap<>();
      // A door void with line-or-higher primitives is used when present, recorded by the Boolean;
      // otherwise the door's own geometry.
      Function<ImportedGeom, Pair<IGeom, Boolean>> selectDoorGeom = g -> {
         IGeomNode doorOpening = g.get(ImportedGeom.PROP_DOOR_VOID);
         if (doorOpening != null) {
            var flattened = doorOpening.flatten();
            IGeom opening = flattened.getLocalGeom();
            if (opening.getNumPrims(1) != 0)
               return new Pair<>(opening, true);
         }
         var flattened = g.getGeom().flatten();
         return new Pair<>(flattened.getLocalGeom(), false);
      };
      for (ImportedGeom g: doorGeom) {
         d_progress.increment();

         // Plan-view points of all triangulated faces, curve segments and points; the set drops
         // repeated coordinates.
         Set<Point2d> tempPoints = new LinkedHashSet<>();
         Consumer<Point3d> singleCollector = p -> tempPoints.add(new Point2d(p.x, p.y));
         Consumer<Point3d[]> collector = p -> {
            for (Point3d i: p)
               singleCollector.accept(i);
         };

         Pair<IGeom, Boolean> doorGeomPair = selectDoorGeom.apply(g);

         for (IPrimitive p: GeomUtil.explode(doorGeomPair.v1, IPrimitive.class)) {
            if (p instanceof IFace) {
               var tess = ((IFace) p).triangulate(data.simParams.get(SimParams.FACE_ERROR));
               collector.accept(tess.vertices);
            }
            else if (p instanceof ICurve) {
               var s = ((ICurve) p).getSegments(data.simParams.get(SimParams.EDGE_ERROR));
               collector.accept(s.vertices);
            }
            else if (p instanceof Point) {
               Point pp = (Point) p;
               singleCollector.accept(pp.loc);
            }
         }

         // With one point or none there is no footprint and the door is skipped.
         if (tempPoints.size() <= 1)
            continue;

         // The smallest rectangle around the points, which may be rotated, gives the door's
         // footprint corners.
         Point2d[] bbox = Util2D.getMinimumBoundingBox(tempPoints);
         assert(bbox.length == 4);
         if (bbox.length != 4)
            continue;

         AABox bounds = g.getBounds();
         // The box reaches 0.1 length units below the door's lowest point so it passes through
         // floor faces at the door's base, and 1e-06 above its top.
         double lowZ = bounds.getMinZ() - 0.100;
         double highZ = bounds.getMaxZ() + 1e-06;
         // Door ids come from the same counter as floor geometry ids, so they never collide.
         int groupId = e.nextId();

         List<Plane3d> planes = new ArrayList<>(6);
         // Faces with a zero normal are skipped both for the model and for the hull planes.
         BiConsumer<IPolygon, Boolean> addFaceLam = (poly, flip) -> {
            Vector3d norm = poly.getNormal(flip);
            if (norm.lengthSquared() == 0)
               return;
            addFaceToModel(data, poly, flip, m, groupId);
            Plane3d plane = new Plane3d(norm, poly.getPoint(0, 0));
            planes.add(plane);
         };

         // Starting from the last corner closes the loop, giving four side faces, each from one
         // corner pair.
         Point2d last = bbox[3];
         for (int i = 0; i < 4; ++i) {
            Point2d p = bbox[i];
            addFaceLam.accept(newPoly(last.x, last.y, lowZ, p.x, p.y, lowZ, p.x, p.y, highZ, last.x, last.y, highZ), true);
            last = p;
         }
         // Top and bottom use opposite flip flags, so the six planes face consistently for the
         // hull below.
         addFaceLam.accept(newPoly(bbox[0].x, bbox[0].y, highZ, bbox[1].x, bbox[1].y, highZ, bbox[2].x, bbox[2].y, highZ, bbox[3].x, bbox[3].y, highZ), true);
         addFaceLam.accept(newPoly(bbox[0].x, bbox[0].y, lowZ, bbox[1].x, bbox[1].y, lowZ, bbox[2].x, bbox[2].y, lowZ, bbox[3].x, bbox[3].y, lowZ), false);

         // Faces with only the door id belong to the box alone and are removed; faces also
         // carrying floor ids stay, now split along the box.
         List<Face> addedFaces = new ArrayList<>(m.getFaces(groupId));
         for (Face f: addedFaces)
            if (f.groups.length == 1)
               m.deleteFace(f, true, true);

         // Door edges are marked with group 1, which the face searches treat as a barrier, and the
         // door id is then stripped from faces; a door touching nothing is skipped.
         boolean valid = false;
         for (Iterator<Edge> it = m.getEdges(groupId).iterator(); it.hasNext();) {
            it.next().addGroup(1);
            valid = true;
         }
         int[] baseGroup = new int[] { groupId };
         for (Iterator<Face> it = m.getFaces(groupId).iterator(); it.hasNext();) {
            it.next().removeGroups(baseGroup);
            valid = true;
         }

         if (!valid)
            continue;

         // Floor faces strictly inside the box are deleted, opening the doorway; valid records
         // whether any were removed.
         ConvexHull hull = new ConvexHull(planes);
         List<Face> hullFaces = m.findFaces(b -> hull.test(b, 1e-06));
         checkCancelled();

         valid = false;
         // A face counts as inside only when an interior point of it classifies INSIDE; faces that
         // merely touch the hull stay.
         for (Face f: hullFaces) {
            Point3d p = m.findPointInFace(f);
            if (p != null && hull.classify(p, 1e-06) == ConvexHull.PointClassify.INSIDE) {
               valid = true;
               m.deleteFace(f, true, true);
            }
         }
         // The Boolean from selectDoorGeom tells later code whether the width property should be
         // applied.
         doorFaceGroups.put(g, new DoorInfo(groupId, valid, doorGeomPair.v2));
      }

      // Cleanup runs once after every door box is added, and door edges are read from the cleaned
      // model.
      Model doorModel = cleanup(m, edgeFilter);
      // Plan direction of an edge, or null when it is vertical, which drops vertical edges from
      // the candidates.
      Function<Edge, Vector3d> edgeToVecF = e2 -> {
         Vector3d ret = Util3D.vector(e2.v1.loc, e2.v2.loc);
         ret.z = 0;
         if (Util3D.safeNormalize(ret, 0) == 0)
            return null;
         return ret;
      };

      // A negative flowrate leaves the default flowrate; only an explicit false for accessibility
      // sets the door state to NONE.
      BiConsumer<EgressDoor, ImportedGeom> setAddDoorProps = (door, geom) -> {
         UnitDouble doorFlowrate = geom.get(ImportedGeom.PROP_DOOR_FLOWRATE);
         if (doorFlowrate != null && doorFlowrate.getRawValue() >= 0)
            door.setFlowrate(new Limited(doorFlowrate));

         Boolean doorAccessibleProp = geom.get(ImportedGeom.PROP_DOOR_IS_ACCESSIBLE);
         if (doorAccessibleProp != null && !doorAccessibleProp)
            door.setState(new ConstVariant<>(EgressDoorDir.NONE));
      };

      for (ImportedGeom g: doorGeom) {
         checkCancelled();
         DoorInfo doorSet = doorFaceGroups.get(g);
         if (doorSet == null)
            continue;

         int groupId = doorSet.edgeId;
         // Candidates are door edges with a plan direction; a door whose box left no such edge is
         // skipped.
         List<Edge> candidates = new ArrayList<>(theUtil.filter(doorModel.getEdges(groupId), x -> edgeToVecF.apply(x) != null));
         if (candidates.isEmpty())
            continue;

         // A single-edge door uses the same segment for both sides and the edge's two ends as its
         // outline.
         Consumer<Edge> addDoor = e2 -> {
            String doorName = nameGen.generateValidName(g.getName());
            nameGen.registerName(doorName);
            LineSeg3D line1 = new LineSeg3D(e2.v1.loc, e2.v2.loc);
            edgeSplitter.accept(e2);
            EgressDoor door = new EgressDoor(doorName, false, null, null, line1, line1, new Point3d[] { e2.v1.loc, e2.v2.loc });
            setAddDoorProps.accept(door, g);
            addRegions.add(door);
         };

         // Without a door direction every edge scores 0 and only length decides.
         Vector3d dir = g.get(ImportedGeom.PROP_DOOR_DIR);
         ToDoubleFunction<Edge> edgeScore;
         if (dir != null) {
            edgeScore = e2 -> {
               Vector3d edgeVec = edgeToVecF.apply(e2);
               return Math.abs(dir.dot(edgeVec));
            };
         }
         else
            edgeScore = e2 -> 0.0;

         // Lower score first, then longer edges: with direction (1,0,0), an edge along y scores 0
         // and sorts before one along x scoring 1.
         Collections.sort(candidates, (a, b) -> {
            int compareDots = theUtil.compare(edgeScore.applyAsDouble(a), edgeScore.applyAsDouble(b), 1e-06);
            if (compareDots != 0)
               return compareDots;
            return Double.compare(b.curve.length(), a.curve.length());
         });

         double testScore = edgeScore.applyAsDouble(candidates.get(0));
         // Aligned edges are on one face, not internal, have a normal and score within 0.001 of
         // the best.
         List<Edge> alignedEdges = candidates.stream()
               .filter(x -> x.faces.size() == 1 && !x.faces.get(0).isInternalEdge(x) && getEdgeNormal(x, true) != null && theUtil.le(edgeScore.applyAsDouble(x), testScore, 0.001))
               .collect(Collectors.toCollection(ArrayList::new));
         if (alignedEdges.isEmpty())
            continue;
         // A single aligned edge becomes the door directly, without pairing or reach tests.
         if (alignedEdges.size() == 1) {
            Edge edge = alignedEdges.get(0);
            addDoor.accept(edge);
            continue;
         }

         // Each edge is paired with the edge that faces it and overlaps it most; each edge joins
         // at most one pair, and one left unmatched stays alone.
         List<Edge[]> matchedEdges = new ArrayList<>();
         Set<Object> usedEdges = new IdentityHashSet<>();
         for (Edge edge: alignedEdges) {
            if (!usedEdges.add(edge))
               continue;
            Vector3d iNorm = getEdgeNormal(edge, true);
            assert(iNorm != null);

            Edge bestEdge = null;
            double bestOverlap = -Double.MAX_VALUE;
            for (int j = 1; j < alignedEdges.size(); ++j) {
               Edge iedge = alignedEdges.get(j);
               Vector3d jNorm = getEdgeNormal(iedge, false);
               assert(jNorm != null);
               // Facing means this edge's internal normal matches the other's external normal to
               // within 0.001.
               if (!theUtil.eq(iNorm.dot(jNorm), 1, 0.001))
                  continue;
               double overlap = getOverlapAmount2d(edge, iedge);
               if (theUtil.le0(overlap, 0.001))
                  continue;

               if (overlap > bestOverlap) {
                  bestEdge = iedge;
                  bestOverlap = overlap;
               }
            }
            if (bestEdge != null) {
               usedEdges.add(bestEdge);
               matchedEdges.add(new Edge[] { edge, bestEdge });
            }
            else
               matchedEdges.add(new Edge[] { edge });
         }

         // hasReach is true when canReach fails, so the comparator below puts blocked pairs last.
         Predicate<ImportedGeom> obstFilter = getObstFilter(e);
         Predicate<Edge[]> hasReach = s -> !canReach(e, s[0], s.length > 1 ? s[1] : s[0], obstFilter);
         // A pair's size is the overlap fraction times the first edge's length: a 2-unit edge with
         // 0.45 overlap gives 0.9; a single edge gives its full length.
         ToDoubleFunction<Edge[]> calcDoorDimension = s -> {
            double w = s[0].v1.loc.distance(s[0].v2.loc);
            if (s.length == 1)
               return w;
            double overlap = getOverlapAmount2d(s[0], s[1]);
            return overlap * w;
         };

         // A clear pair of size 0.8 beats a blocked one of size 1.2; among pairs equally clear,
         // the larger wins.
         Edge[] e1e2Pair = matchedEdges.stream()
               .min((a, b) -> {
                  boolean aReach = hasReach.test(a);
                  if (aReach != hasReach.test(b))
                     return aReach ? 1 : -1;
                  double aC = calcDoorDimension.applyAsDouble(a);
                  return Double.compare(calcDoorDimension.applyAsDouble(b), aC);
               })
               .get();

         if (e1e2Pair.length == 1) {
            Edge e1 = e1e2Pair[0];
            addDoor.accept(e1);
            continue;
         }

         Edge e1 = e1e2Pair[0];
         Edge e2 = e1e2Pair[1];

         double[][] overlap = getOverlap2d(e1, 0, 1, e2, 0, 1);

         // The width property is applied only when the geometry was not taken from a door void.
         if (!doorSet.geomFromOpening) {
            UnitDouble doorWidthProp = g.get(ImportedGeom.PROP_DOOR_WIDTH);
            if (doorWidthProp != null) {
               double w = doorWidthProp.get(results.nativebuffered.Geometry.LU);
               // Trims each span to the door width around its centre: a 3-unit edge with width 0.9
               // allows 0.3, so span [0.2, 0.9] becomes [0.4, 0.7]; a narrower span is left as it
               // is.
               BiConsumer<Edge, double[]> limitEdgeOverlap = (edge, uv) -> {
                  double length = edge.v1.loc.distance(edge.v2.loc);
                  double newSize = w / length;

                  if (Math.abs(uv[1] - uv[0]) > newSize) {
                     double center = (uv[1] + uv[0]) * 0.5;
                     uv[0] = center - newSize * 0.5;
                     uv[1] = center + newSize * 0.5;
                  }
               };
               limitEdgeOverlap.accept(e1, overlap[0]);
               limitEdgeOverlap.accept(e2, overlap[1]);
            }
         }

         LineSeg ls1 = new LineSeg(e1.v1.loc, e1.v2.loc);
         LineSeg ls2 = new LineSeg(e2.v1.loc, e2.v2.loc);

         // Builds the door outline between the two spans; when no outline results, no door is
         // added.
         Point3d[] boundaryPoly = StrutUtil.calcStrutBoundaryFull(ls1, ls2, overlap[0][0], overlap[0][1], overlap[1][0], overlap[1][1]);
         if (boundaryPoly != null) {
            String doorName = nameGen.generateValidName(g.getName());
            nameGen.registerName(doorName);
            edgeSplitter.accept(e1);
            edgeSplitter.accept(e2);

            EgressDoor door = new EgressDoor(doorName, false, null, null, new LineSeg3D(e1.v1.loc, e1.v2.loc), new LineSeg3D(e2.v1.loc, e2.v2.loc), boundaryPoly);
            setAddDoorProps.accept(door, g);
            addRegions.add(door);
         }
      }

      return doorModel;
   }

   /**
    * Passes the edge predicate to RoomUtil.cleanup and may return a new model, so callers must use
    * the returned one.
    */
   private static Model cleanup(Model m, Predicate<Edge> cleanupFixedSelector) {
      theTimer t2 = new theTimer();
      m = RoomUtil.cleanup(m, 63, cleanupFixedSelector, true);
      System.out.printf("room cleanup complete: %g s%n", t2.curr());
      return m;
   }

   /**
    * Takes coordinates in x, y, z triples: 12 values give four vertices in the given order.
    */
   private static IPolygon newPoly(double... v) {
      Point3d[] verts = new Point3d[v.length / 3];
      int i = 0;
      int j = 0;
      while (i < v.length) {
         double tx = v[i++];
         double ty = v[i++];
         double tz = v[i++];
         verts[j] = new Point3d(tx, ty, tz);
         ++j;
      }
      return PolyUtil.newPoly(verts);
   }

   /**
    * Adds each floor face to one Model under an id for its source geometry, then subtracts
    * overhead obstructions and removes small rooms and faces inside solids as the settings ask.
    */
   private Pair<Model, LinkedHashMap<Integer, ImportedGeom>> generateFloor(GenerateModelFromBIM.ExtractInfo e, Collection<? extends ImportedGeom> geomToProcess) throws ExtractException, CancellationException {
      // input
      ExtractProps eprops = e.eprops;

      // constants
      double reachHeight = eprops.headHeight;

      // Fails with an ExtractException when no face passes the slope and solid tests; run shows it
      // to the user.
      Collection<GeomFace> geomFaces = findFloorFaces(e, geomToProcess);
      if (geomFaces.isEmpty())
         throw new GenerateModelFromBIM.ExtractException(ExtractException.Type.NO_VALID_FACES);
      // height of the region above each floor face that is searched for obstructions
      Vector3d testUp = new Vector3d(0, 0, reachHeight);

      // Edges cut by obstructions get this id, which isBoundaryEdge reads later.
      final int baseGroup = Integer.MAX_VALUE;
      Map<ImportedGeom, Integer> geomIdMap = new IdentityHashMap<>();
      LinkedHashMap<Integer, ImportedGeom> idGeomMap = new LinkedHashMap<>();

      d_progress.nextStep(Intl.intl("Adding floor faces"), geomFaces.size());
      Model model = new Model();
      for (GeomFace f: geomFaces) {
         d_progress.increment();

         // Ids are assigned on a geometry's first face, so the map lists geometry in order of
         // first face and keeps one id per object.
         Integer id = geomIdMap.computeIfAbsent(f.geom, g -> {
            int i = e.nextId();
            idGeomMap.put(i, g);
            return i;
         });
         addFaceToModel(e.md, f.face, f.orient == Orient.CCW, model, id);
      }

      // Small rooms are removed right after obstruction subtraction, since cut-off slivers are
      // typical small pieces.
      subtractObstructions(e, model, testUp, baseGroup);
      if (eprops.get(GenerateModelFromBIMProps.DEL_SMALL_ROOMS))
         removeSmallRooms(e, model);
      if (eprops.get(GenerateModelFromBIMProps.DEL_ROOMS_IN_SOLIDS))
         removeFacesInSolids(e, model);
      return new Pair<>(model, idGeomMap);
   }

   /**
    * Angle between the normal and straight up: (0,0,1) gives 0, (0,0,−1) gives π, and any
    * horizontal normal gives π/2.
    */
   private static double getSlopeRad(Vector3d normal) {
      return Math.PI * 0.5 - Math.atan2(normal.z, Math.sqrt(normal.x * normal.x + normal.y * normal.y));
   }

   /**
    * Unwraps the worker's cause, so a cancellation in any thread reaches the caller as
    * CancellationException and other failures as RuntimeException.
    */
   private <T> void mtproc(MTProcessor mtProc, List<T> list, IProc<T> proc) throws CancellationException {
      try {
         mtProc.process(list, proc);
      }
      catch (ExecutionException e) {
         if (e.getCause() instanceof CancellationException)
            throw (CancellationException) e.getCause();
         throw new RuntimeException(e.getCause());
      }
   }

   /**
    * Two parallel passes: the first finds, per floor face, the obstacles in the space up to head
    * height above it, largest footprint first; the second projects their polygons onto the face
    * and subtracts them in a private model. The main model is edited only after both.
    */
   private void subtractObstructions(GenerateModelFromBIM.ExtractInfo e, Model model, Vector3d testUp, int baseGroup) throws CancellationException {
      d_progress.nextStep(Intl.intl("Finding overhead obstructions"), model.getFaces().size());

      MTProcessor mtProc = new MTProcessor(Runtime.getRuntime().availableProcessors(), Schedule.GUIDED, new MTListProcessorPool());

      MerlinData data = e.md;
      GenerateModelFromBIM.FaceCache faceCache = e.faceCache;
      int searchOptions = e.eprops.searchOptions;

      // The scene locator index is refreshed before threads query it concurrently.
      data.geomLocation.updateDirty();
      Predicate<ImportedGeom> obstFilter = getObstFilter(e);

      // Each thread gets its own Locator from the array below, indexed by thread id, so searches
      // never share a box or result collection.
      class Locator {
         ITest test;
         CollResult result;
         AABox box;

         Locator(Class<?> clazz, Predicate<?> filter) {
            this.box = new AABox();
            this.test = b -> this.box.test(b, 1e-06);
            this.result = new CollResult(clazz, filter);
         }

         void reset(AABox box) {
            this.box.set(box);
            this.result.clear();
         }

         Collection getResult() {
            return this.result.coll;
         }
      }

      Locator[] locators = new Locator[mtProc.getNumThreads()];
      for (int i = 0; i < mtProc.getNumThreads(); ++i)
         locators[i] = new Locator(ImportedGeom.class, obstFilter);

      // Filled from several threads under a lock; each entry holds a face, its overhead box and
      // its obstacles.
      final List<Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>>> allTasks = new ArrayList<>();
      mtproc(mtProc, new ArrayList<>(model.getFaces()), (pin, threadId, tot) -> {
         Face face = pin;
         d_progress.increment();
         AABox curFaceBox = face.getBounds();
         // The overhead box spans the face's bounds raised by head height.
         AABox overheadBox = new AABox(curFaceBox.getMin(), Util3D.add(curFaceBox.getMax(), testUp));

         Locator l = locators[threadId];
         l.reset(overheadBox);

         data.geomLocation.getLocator().find(l.test, l.result, searchOptions);
         if (l.getResult().isEmpty())
            return;

         // larger area first
         NavigableMap<Double, Pair<ImportedGeom, AABox>> orderedObst = new TreeMap<>(s_areaComp);
         // Obstacles are keyed by plan footprint, width times depth of their bounds, and read
         // largest first so big blockers can cover the face early and end its loop.
         for (Object obj: l.getResult()) {
            checkCancelled();
            ImportedGeom obstGeom = (ImportedGeom) obj;
            AABox obstBounds = obstGeom.getBounds();
            double area = obstBounds.getWidth() * obstBounds.getDepth();
            orderedObst.put(area, new Pair<>(obstGeom, obstBounds));
         }

         orderedObst = orderedObst.descendingMap();
         synchronized (allTasks) {
            allTasks.add(new Pair<>(new Pair<>(face, overheadBox), orderedObst.values()));
         }
      });

      // The total obstacle face count becomes the progress maximum for the subtraction pass.
      int numFaces = 0;
      for (Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>> v: allTasks)
         for (Pair<ImportedGeom, AABox> g: v.v2)
            numFaces += faceCache.getFaces(g.v1).size();
      d_progress.nextStep(Intl.intl("Subtractring obstructions"), numFaces);

      List<Face> facesToDelete = new ArrayList<>();
      List<Collection<Face>> facesToAdd = new ArrayList<>();

      mtproc(mtProc, allTasks, (pin, i, tot) -> {
         Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>> task = pin;
         Pair<Face, AABox> m = task.v1;
         checkCancelled();

         Face curFace = m.v1;
         AABox overheadBox = m.v2;
         Collection<Pair<ImportedGeom, AABox>> orderedObst = task.v2;

         Plane3d clipPlane = curFace.plane;
         // Normals are turned upward so above means over the floor; the overhead plane is the same
         // plane raised by head height.
         if (clipPlane.z < 0)
            clipPlane = clipPlane.negate();
         Plane3d overheadTest = clipPlane.transformBy(Util.translateMat(testUp.x, testUp.y, testUp.z));

         // The floor face is copied into a private model so threads never edit the shared model;
         // its result replaces the face later.
         Model m2 = new Model();
         m2.addFace(curFace);

         Plane3d clipPlaneInv = curFace.plane;
         double factor = 1 / clipPlaneInv.z;
         // Projects points vertically onto the face plane: z becomes −(a·x + b·y + w)/c, so plane
         // (0,0,1,−2) sends every point to z = 2. The face's own plane is used; its sign cancels
         // in the division, but c must not be zero.
         Matrix4d project = new Matrix4d(1, 0, 0, 0,
               0, 1, 0, 0,
               -clipPlaneInv.x * factor, -clipPlaneInv.y * factor, 0, -clipPlaneInv.w * factor,
               0, 0, 0, 1);

         boolean needsChange = false;

         AABox scratchBox = new AABox();
         for (Iterator<Pair<ImportedGeom, AABox>> it = orderedObst.iterator(); it.hasNext();) {
            Pair<ImportedGeom, AABox> obstGeomSet = it.next();
            checkCancelled();
            AABox obstBounds = obstGeomSet.v2;

            Point3d[] testObsVerts = obstBounds.getVerts();
            PlaneCat clipTest1 = categorizePointsForSubtract(clipPlane, testObsVerts);
            // Obstacle bounds entirely at or below the floor plane, or entirely at or above the
            // overhead plane, cannot block this face.
            if (clipTest1.equals(PlaneCat.PLANE_BELOW) || clipTest1.equals(PlaneCat.PLANE_ALIGNED))
               continue;
            PlaneCat clipTest2 = categorizePointsForSubtract(overheadTest, testObsVerts);
            if (clipTest2.equals(PlaneCat.PLANE_ABOVE) || clipTest2.equals(PlaneCat.PLANE_ALIGNED))
               continue;

            ImportedGeom obstGeomRef = obstGeomSet.v1;
            Collection<Pair<IPolygon, Orient>> geomFaces = faceCache.getFaces(obstGeomRef);

            // The whole obstacle box lies between the planes, so its polygons are projected
            // unclipped.
            if (clipTest1.equals(PlaneCat.PLANE_ABOVE) && clipTest2.equals(PlaneCat.PLANE_BELOW)) { // doesn't need to be clipped, just projected
               int faceProcessed = 0;
               for (Pair<IPolygon, Orient> obstGeomPair: geomFaces) {
                  d_progress.increment();
                  IPolygon obstPoly = obstGeomPair.v1;

                  scratchBox.reset();
                  obstPoly.getBoundingBox(scratchBox);

                  // Polygons outside the overhead box are skipped before any projection.
                  if (!overheadBox.intersects(scratchBox, 1e-06))
                     continue;

                  needsChange |= projectAndSubtract(m2, getVerts(obstPoly, false), obstPoly.getPlane(true), curFace.plane, project, baseGroup);

                  // Once no face is left there is nothing to subtract; the untested polygons still
                  // count toward progress.
                  if (m2.getFaces().isEmpty()) {
                     d_progress.increment(geomFaces.size() - faceProcessed - 1);
                     break;
                  }
                  ++faceProcessed;
               }
            }
            else {
               List<IPolygon> tempResults = new ArrayList<>(2);
               List<IPolygon> tempA = new ArrayList<>(2);
               int faceProcessed = 0;
               for (Pair<IPolygon, Orient> obstGeomPair: geomFaces) {
                  d_progress.increment();
                  IPolygon obstPoly = obstGeomPair.v1;

                  scratchBox.reset();
                  obstPoly.getBoundingBox(scratchBox);

                  if (!overheadBox.intersects(scratchBox, 1e-06))
                     continue;

                  Point3d[] obsPoly = getVerts(obstPoly, false);

                  PlaneCat clipTest = categorizePointsForSubtract(clipPlane, obsPoly);
                  if (clipTest.equals(PlaneCat.PLANE_BELOW) || clipTest.equals(PlaneCat.PLANE_ALIGNED))
                     continue;
                  PlaneCat clipTest3 = categorizePointsForSubtract(overheadTest, obsPoly);
                  if (clipTest3.equals(PlaneCat.PLANE_ABOVE) || clipTest3.equals(PlaneCat.PLANE_ALIGNED))
                     continue;

                  // Two lists swap roles at each clip, so each stage reads the last result and
                  // writes into the other buffer without new allocation.
                  tempResults.clear();
                  tempResults.add(obstPoly);

                  // Parts below the floor plane are cut off first, then parts above the overhead
                  // plane, and only the remainder is projected.
                  if (clipTest.equals(PlaneCat.PLANE_INTERSECTING)) {
                     List<IPolygon> polys = tempA;
                     polys.clear();
                     for (IPolygon poly: tempResults)
                        clipFace(poly, clipPlane, true, polys);
                     tempA = tempResults;
                     tempResults = polys;
                  }

                  if (clipTest3.equals(PlaneCat.PLANE_INTERSECTING)) {
                     List<IPolygon> polys = tempA;
                     polys.clear();
                     for (IPolygon poly: tempResults)
                        clipFace(poly, overheadTest, false, polys);
                     tempA = tempResults;
                     tempResults = polys;
                  }

                  Plane3d obstTestPlane = obstPoly.getPlane(true);
                  for (IPolygon poly: tempResults)
                     needsChange |= projectAndSubtract(m2, getVerts(poly, false), obstTestPlane, curFace.plane, project, baseGroup);

                  if (m2.getFaces().isEmpty()) {
                     d_progress.increment(geomFaces.size() - faceProcessed - 1);
                     break;
                  }
                  ++faceProcessed;
               }
            }

            // A face with something left tries the next obstacle; a fully covered face counts the
            // remaining obstacles' faces as done and stops.
            if (!m2.getFaces().isEmpty())
               continue;

            int remainingFaces = 0;
            while (it.hasNext()) {
               ImportedGeom subsequentObstGeom = it.next().v1;
               remainingFaces += faceCache.getFaces(subsequentObstGeom).size();
            }
            d_progress.increment(remainingFaces);
            break;
         }

         // Faces left unchanged are not replaced.
         if (!needsChange)
            return;

         synchronized (facesToDelete) {
            facesToDelete.add(curFace);
         }
         synchronized (facesToAdd) {
            facesToAdd.add(m2.getFaces());
         }
      });

      // Replacement runs serially after all threads finish, old faces out before new ones in.
      for (Face f: facesToDelete)
         model.deleteFace(f, true, true);
      for (Collection<Face> addFaces: facesToAdd)
         model.add(addFaces, Collections.emptyList(), Collections.emptyList());
   }

   /**
    * Vertex positions around the outer loop; empty when the face has no outer loop.
    */
   private static Point3d[] getOuterVerts(Face curFace) {
      FaceLoop loop = curFace.outerLoop();
      if (loop == null)
         return new Point3d[0];
      List<Point3d> points = new ArrayList<>(loop.edges.size());
      for (EdgeUse u: loop.edges)
         points.add(u.v1().loc);
      return points.toArray(new Point3d[points.size()]);
   }

   private static Point3d[] getVerts(IPolygon p, boolean flip) {
      return PolyUtil.getAllVerts(p, flip);
   }

   /**
    * Keeps one side of a convex single-loop polygon. Triangle (0,0,−1), (1,0,1), (0,1,1) against z
    * = 0, keeping the positive side, gives (0.5,0,0), (1,0,1), (0,1,1), (0,0.5,0); non-convex
    * polygons are split into triangles and each is clipped.
    */
   private static void clipFace(IPolygon poly, Plane3d clipPlane, boolean posIsKept, Collection<IPolygon> collector) {
      if (!isConvex(poly)) {
         for (Triangle t: GeomUtil.convertToTriangles(0, poly))
            clipFace(t, clipPlane, posIsKept, collector);
         return;
      }

      assert(poly.getNumLoops() == 1);
      int size = poly.getNumPoints(0);
      List<Point3d> points = new ArrayList<>(size);
      for (int i = 0; i < size; ++i) {
         Point3d p1 = poly.getPoint(0, i);
         Point3d p2 = poly.getPoint(0, (i + 1) % size);
         // Points within 1e-06 of the plane count as on the positive side.
         boolean b1 = theUtil.ge0(clipPlane.dot(p1), 1e-06);
         boolean b2 = theUtil.ge0(clipPlane.dot(p2), 1e-06);
         if (b1 == posIsKept)
            points.add(p1);
         // A crossing edge adds its intersection point after the kept start point, keeping loop
         // order.
         if (b1 != b2) {
            Point3d isect = Inter3D.lineSegPlaneIntersection(p1, p2, clipPlane, 0);
            if (isect != null)
               points.add(isect);
         }
      }

      // Fewer than three points means nothing remains on the kept side, and nothing is added.
      if (points.size() > 2)
         collector.add(PolyUtil.newPoly(points.toArray(new Point3d[points.size()])));
   }

   /**
    * Triangles always count as convex; polygons with holes never do.
    */
   private static boolean isConvex(IPolygon poly) {
      if (poly.getNumLoops() > 1)
         return false;
      Point3d[] points = PolyUtil.getAllVerts(poly, false);
      return points.length == 3 || Util3D.isConvex(1e-06, points);
   }

   /**
    * Any point on the positive side mixed with points on the plane gives INTERSECTING: dots {1, 1,
    * 0} are neither ABOVE nor BELOW. ALIGNED needs every point within 1e-06 of the plane.
    */
   private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... points) {
      int pCount = 0;
      int nCount = 0;
      int cCount = 0;
      for (Point3d p: points) {
         double dot = plane.dot(p);
         if (theUtil.eq0(dot, 1e-06))
            ++cCount;
         else if (dot > 0)
            ++pCount;
         else
            ++nCount;
      }
      // The order matters: ALIGNED is tested before BELOW, since all-on-plane points would also
      // satisfy the BELOW count.
      if (pCount == points.length)
         return PlaneCat.PLANE_ABOVE;
      if (cCount == points.length)
         return PlaneCat.PLANE_ALIGNED;
      if (nCount + cCount == points.length)
         return PlaneCat.PLANE_BELOW;
      return PlaneCat.PLANE_INTERSECTING;
   }

   /**
    * Projects the obstacle loop onto the floor plane. A non-vertical obstacle is added as a
    * temporary face and every temporary face is removed, cutting out the covered area; a vertical
    * one, or one that fails to add, is added as loose edges, keeping only those that touch faces.
    */
   private static boolean projectAndSubtract(Model dest, Point3d[] projectPoly, Plane3d projectPlane, Plane3d destPlane, Matrix4d project, int baseGroup) {
      List<LineSeg3D> edges = new ArrayList<>();
      for (int i = 0; i < projectPoly.length; ++i) {
         Point3d p1 = projectPoly[i];
         Point3d p2 = projectPoly[(i + 1) % projectPoly.length];
         edges.add(new LineSeg3D(Util3D.xform(project, p1), Util3D.xform(project, p2)));
      }

      // A vertical obstacle projects to a line with no area, so it can only split the face.
      if (!theUtil.eq0(projectPlane.z, 1e-06)) {
         int tempId = Integer.MAX_VALUE - 1;
         if (addFaceToModel(dest, tempId, destPlane, edges)) {
            double modArea = 0;
            List<Face> faces = new ArrayList<>(dest.getFaces(tempId));
            for (Face f: faces) {
               // Faces in more than one group overlap the floor, and their area shows whether
               // anything was removed; faces only in the temporary group lie outside the floor and
               // go too.
               if (f.groups.length > 1)
                  modArea += f.getArea();
               dest.deleteFace(f, true, true);
            }
            return theUtil.gt0(modArea, 1e-06);
         }
      }

      // A different temporary id than the face path; edges touching faces become permanent cuts
      // tagged with baseGroup, which isBoundaryEdge reads later.
      Integer tempId = Integer.MAX_VALUE - 2;
      addEdgesToModel(dest, tempId, edges);
      boolean modified = false;
      List<Edge> delete = new ArrayList<>();
      for (Iterator<Edge> it = dest.getEdges(tempId).iterator(); it.hasNext();) {
         Edge e = it.next();
         if (!e.faces.isEmpty()) {
            modified = true;
            e.removeGroup(tempId);
            e.addGroup(baseGroup);
         }
         else
            delete.add(e);
      }

      for (Edge e: delete)
         dest.deleteEdge(e, true);
      return modified;
   }

   /**
    * Adds an imported face to the model under the given group id, with the simulation's edge and
    * face tolerances.
    */
   private static boolean addFaceToModel(MerlinData data, IFace face, boolean reverseIfCW, Model model, int modelId) {
      return merlin.geom.GeomUtil.addFaceToModel(face, reverseIfCW, model, modelId,
            data.simParams.get(SimParams.EDGE_ERROR), data.simParams.get(SimParams.FACE_ERROR));
   }

   private static boolean addFaceToModel(Model dest, int groupId, Plane3d plane, Collection<? extends IParametric3D> segments) {
      return merlin.geom.GeomUtil.addFaceToModel(dest, groupId, plane, segments);
   }

   private static void addEdgesToModel(Model dest, int groupId, Collection<? extends IParametric3D> segments) {
      dest.addEdges(groupId, segments);
   }

   /**
    * Expected extraction failure; run shows its message in an error dialog instead of rethrowing.
    */
   private class ExtractException extends Exception {
      enum Type {
         NO_VALID_FACES("No valid faces found to add pick"),
         ;

         final String msg;

         Type(String msg) {
            this.msg = msg;
         }
      }

      private final Type d_type;

      ExtractException(Type type) {
         super(type.msg);
         d_type = type;
      }

      public Type getType() {
         return d_type;
      }
   }

   static {
      s_areaComp = new TieBreaker<>((i1, i2) -> Double.compare(i1, i2));
   }

   /**
    * Thin wrapper over one TaskProgress; a max of −1 is used for steps of unknown size, and the
    * max < 0 flag is passed along with it.
    */
   private static class Progress {
      private final TaskProgress d_progress;

      Progress() {
         d_progress = new TaskProgress();
      }

      void reset() {
         d_progress.setMax(1);
         d_progress.setProgress(0);
      }

      void nextStep(String stepName, int max) {
         d_progress.nextStep(stepName, max, 1, max < 0);
      }

      void resetStep(int max) {
         d_progress.setMax(max, max < 0);
         d_progress.setProgress(0);
      }

      /**
       * Skipped steps still increment once, so a run with stairs or doors turned off advances the
       * same way as a full run.
       */
      void skipStep() {
         d_progress.increment();
      }

      void increment() {
         d_progress.increment();
      }

      void increment(int i1) {
         d_progress.increment(i1);
      }
   }

   /**
    * Length, area and angle settings converted once to geometry length units and radians, so the
    * extraction code reads plain doubles.
    */
   public static class ExtractProps {
      final double maxStairTreadGap;
      final double maxStairRiser;
      final double maxSlopeRad;
      double maxRiserAngleRad;
      final double minRoomArea;
      final double headHeight;
      double minLedgeLength;
      boolean preScale;
      final double closeGapSize;
      double sliverThreshold;
      final double minCompWidth;
      final boolean nameFromImportedGeom;
      final int searchOptions;

      final RestorableProperties data;

      private ExtractProps(RestorableProperties data) {
         this.data = data;

         maxStairTreadGap = data.get(GenerateModelFromBIMProps.MAX_STAIR_TREAD_GAP).get(Geometry.LENGTH_UNIT);
         maxStairRiser = data.get(GenerateModelFromBIMProps.MAX_STAIR_RISER).get(Geometry.LENGTH_UNIT);
         maxSlopeRad = data.get(GenerateModelFromBIMProps.MAX_SLOPE).get(SI.RADIAN);
         minRoomArea = data.get(GenerateModelFromBIMProps.MIN_ROOM_AREA).get(Geometry.LENGTH_UNIT.pow(2));
         headHeight = data.get(GenerateModelFromBIMProps.HEAD_HEIGHT).get(Geometry.LENGTH_UNIT);

         closeGapSize = data.get(GenerateModelFromBIMProps.CLOSE_GAP_TOLERANCE).get(Geometry.LENGTH_UNIT);
         minCompWidth = data.get(GenerateModelFromBIMProps.MIN_COMP_WIDTH).get(Geometry.LENGTH_UNIT);
         nameFromImportedGeom = data.get(GenerateModelFromBIMProps.NAME_FROM_IMPORTED_GEOM);

         searchOptions = data.get(GenerateModelFromBIMProps.SEARCH_OPTIONS);
      }

      <T> T get(thunderheadeng.util.IPropertySet.Prop<T> prop) {
         return data.get(prop);
      }
   }

   /**
    * One counter serves both floor geometry and door boxes, so their group ids never clash. It
    * starts at 100, as in {@link merlin.actions.floorextract.ExtractInfo}, above the markers 0
    * (floor) and 1 (boundary) that faces and edges also carry.
    */
   private class ExtractInfo {
      final MerlinData md;
      final GenerateModelFromBIM.ExtractProps eprops;
      final GenerateModelFromBIM.FaceCache faceCache;

      private int lastId = 100;

      ExtractInfo(MerlinData md, GenerateModelFromBIM.ExtractProps eprops) {
         this.md = md;
         this.eprops = eprops;
         faceCache = new FaceCache();
      }

      <T> T getProp(thunderheadeng.util.IPropertySet.Prop<T> prop) {
         return eprops.data.get(prop);
      }

      /**
       * Each call returns a new id and moves the counter on; generateFloor and generateDoors both
       * draw from it.
       */
      int nextId() {
         return lastId++;
      }
   }

   /**
    * Computes each geometry's faces and triangles once and reuses them; the maps are synchronized
    * because parallel passes read them, and every lookup checks for cancellation.
    */
   private class FaceCache {
      private final Map<ImportedGeom, Collection<Pair<IPolygon, Orient>>> result;
      private final Map<ImportedGeom, Collection<Pair<Triangle, Orient>>> resultTris;

      FaceCache() {
         result = Collections.synchronizedMap(new IdentityHashMap<>());
         resultTris = Collections.synchronizedMap(new IdentityHashMap<>());
      }

      Collection<Pair<IPolygon, Orient>> getFaces(ImportedGeom geom) {
         checkCancelled();
         Collection<Pair<IPolygon, Orient>> r = result.get(geom);
         if (r == null) {
            r = GeomUtil.findFaces(Predicates.alwaysTrue(), geom.getGeom(), false);
            result.put(geom, r);
         }
         return r;
      }

      /**
       * Triangles are built from the cached faces with the face tolerance from the simulation
       * parameters.
       */
      Collection<Pair<Triangle, Orient>> getTris(MerlinData data, ImportedGeom geom) {
         checkCancelled();
         Collection<Pair<Triangle, Orient>> r = resultTris.get(geom);
         if (r == null) {
            r = GeomUtil.convertToTrianglesWithOrients(data.simParams.get(SimParams.FACE_ERROR), getFaces(geom));
            resultTris.put(geom, r);
         }
         return r;
      }
   }

   /**
    * Carries extract's output to applyResult: new components, parsed profiles, occupant requests
    * per room group and the optional pre-evacuation time.
    */
   public static class ExtractResults {
      Collection<Object> newObjs;
      Collection<OccProfile> requestedProfiles;
      List<Pair<Collection<EgressRoom>, ? extends IOccCount>> requestedOccs;
      IDistributedVal preEvacTime;
   }

   private static class GenerateOccupantsResults {
      List<Pair<OccGenerator, String>> generatedOccs = new ArrayList<>();
      Behavior generatedBehavior;
   }

   /**
    * Result of categorizePointsForSubtract for a point set against a plane, within 1e-06.
    */
   private static enum PlaneCat {
      PLANE_ABOVE,
      PLANE_BELOW,
      PLANE_INTERSECTING,
      PLANE_ALIGNED,
      ;
   }

   /**
    * multiFaceOpening is true when at least one floor face inside the door box was deleted;
    * geomFromOpening is true when a door void supplied the footprint, which skips the width limit.
    */
   private static class DoorInfo {
      final int edgeId;
      final boolean multiFaceOpening;
      final boolean geomFromOpening;
      DoorInfo(int edgeId, boolean multiFaceOpening, boolean geomFromOpening) {
         this.edgeId = edgeId;
         this.multiFaceOpening = multiFaceOpening;
         this.geomFromOpening = geomFromOpening;
      }
   }

   /**
    * A candidate floor face with its source geometry and orientation; index is its position among
    * the faces kept for that geometry.
    */
   private static class GeomFace {
      final ImportedGeom geom;
      final IPolygon face;
      final Orient orient;
      final int index;

      GeomFace(ImportedGeom geom, IPolygon face, Orient orient, int index) {
         this.geom = geom;
         this.face = face;
         this.orient = orient;
         this.index = index;
      }
   }
}
