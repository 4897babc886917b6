/*
 * Builds and caches, for each model class, an EntryPoint: a bundle of small functions for tree
 * naming, icons and fonts, parent and child lookup, deletion, visibility, conflicts, type strings
 * and error generators. Static initializers fill s_defaults with a fallback for each FuncType and
 * s_funcs with registrations keyed by class and FuncType. get(Class) resolves every slot by
 * searching the class, then its superclass chain, then its interfaces, and falls back to the
 * default when nothing matches. Each EntryPoint is cached on first lookup and never rebuilt, so
 * the last static block creates them only after every registration has run. Most of the file
 * defines validation: generators that scan occupants, sources, behaviors, elevators and geometry
 * and push SimError entries into a sink, sharing costly precomputed tables through ErrorAnalysis
 * shared values.
 */
package merlin;

import inferno.sim.KnownFuncs;

import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.vecmath.Point3d;

import merlin.actions.RunInferno;
import merlin.data.AMerlinObj;
import merlin.data.ActionProps;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupObj.OccGroupComp;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.OccGroupTypeObj.OccGroupTypeComp;
import merlin.data.OccSourceObj;
import merlin.data.OccSourceObj.OccSourceComp;
import merlin.data.OccSourceObj.OccSourceType;
import merlin.data.Proxy;
import merlin.data.SequentialNameGen;
import merlin.data.SimParams;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.PredefOccArea.Token;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockage.DisplayType;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressComp.ConflictType;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.CreateAttractor.LocationMode;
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
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.JoinOccGroup;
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
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.value.DiscreteVariant.Entry;
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.value.VariantUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.treeview.TVEntryPoint;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory
{
   /**
    * Cache of resolved entry points, filled only by get(Class) and never cleared. Insertion order
    * is kept, so getAll lists entry points in creation order. For registered classes that is the
    * order of first registration, because the final static block walks s_funcs in its own
    * insertion order.
    */
   private static final Map<Class<?>,EntryPoint> s_entryPoints = new LinkedHashMap<>();
   /**
    * Explicit registrations keyed by (class, FuncType). A later register call with the same pair
    * replaces the earlier function. A registration on an interface or superclass applies to every
    * subtype that has no closer registration of its own, as resolved by findFuncHelper.
    */
   private static final Map<Pair<Class<?>, FuncType>, EntryPoint$Func<?>> s_funcs = new LinkedHashMap<>();
   /**
    * Getter that ignores both the data and the object and returns the value fixed at construction.
    * Most defaults and most per-class flags (auto-expand, movable, indexed, name generators) are
    * built from it.
    */
   private static class ConstantGetter<T,RetT> implements EntryPoint$Getter<T, RetT>
   {
      private final RetT m_constant;

      public ConstantGetter(RetT constant) {m_constant = constant;}

      @Override public RetT get(MerlinData data, T obj) {return m_constant;}
   }

   /**
    * Constant in asynchronous-getter form: the value is returned directly and the setter callback
    * is never invoked. registerIcon uses it for per-class fixed icons.
    */
   private static class ConstantAsyncGetter<T,RetT> implements EntryPoint$AsyncGetter<T,RetT>
   {
      private final RetT m_constant;

      public ConstantAsyncGetter(RetT constant) {m_constant = constant;}

      @Override public RetT get(MerlinData data, T obj, Consumer<RetT> setter) {return m_constant;}
   }

   /**
    * Supplier form of a constant, taking only the data. GetCompositeRoot functions have this shape
    * because the root does not depend on a particular object.
    */
   private static class ConstantSupplier<RetT> implements EntryPoint$Supplier<IMerlinObj, RetT>
   {
      private final RetT m_constant;

      public ConstantSupplier(RetT constant) {m_constant = constant;}

      @Override public RetT get(MerlinData data) {return m_constant;}
   }

   /**
    * Setter that discards the value it is given. It is the default for SetVisible and TV_SetName,
    * so for a class without a registration, setting either through its entry point changes
    * nothing.
    */
   private static class NullSetter<T,ArgT> implements EntryPoint$Setter<T,ArgT>
   {
      @Override public void set(MerlinData data, T obj, ArgT value) {}
   }

   /**
    * Action that does nothing and returns the value fixed at construction; the Delete default is
    * built with false.
    */
   private static class NullAction<T,RetT,ArgT> implements EntryPoint$Action<T,RetT,ArgT>
   {
      final RetT m_retVal;

      NullAction(RetT retVal) {m_retVal = retVal;}

      @Override public RetT perform(MerlinData data, T obj, ArgT param) { return m_retVal;}
   }

   /**
    * Badge that getManagerIcon overlays on group icons. Static fields initialize in textual order,
    * so this field must stay declared above every field built through getManagerIcon; otherwise it
    * would still be null when those icons are decorated.
    */
   public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");
   public static final Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
   public static final Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
   public static final Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
   public static final Icon changeOccProfilePropIcon = guiUtil.loadMerlinIcon("change_profile_prop16.png", 16);
   public static final Icon revertOccProfilePropIcon = guiUtil.loadMerlinIcon("reset_profile_prop16.png", 16);
   public static final Icon changeTagsIcon = guiUtil.loadMerlinIcon("tag16.png", 16);
   public static final Icon lookAtIcon = guiUtil.loadMerlinIcon("lookat16.png", 16);
   public static final Icon lookAheadIcon = guiUtil.loadMerlinIcon("lookahead16.png", 16);
   public static final Icon vehicleGroupIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
   public static final Icon assistedEvacTeamGroupIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
   public static final Icon vehicleIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
   public static final Icon assistedEvacTeamIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
   public static final Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
   public static final Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
   public static final Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
   public static final Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
   public static final Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
   public static final Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
   public static final Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
   public static final Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
   public static final Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
   public static final Icon removeOccIcon = guiUtil.loadMerlinIcon("remove_occ16.png", 16);
   public static final Icon resumePriorIcon = guiUtil.loadMerlinIcon("return16.png", 16);
   public static final Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);
   public static final Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
   public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
   public static final Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
   public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
   public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
   /**
    * A null icon: registering it gives a class no icon, and getManagerIcon passes null straight
    * through.
    */
   public static final Icon blankIcon = null;

   public static final Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
   public static final Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
   public static final Icon attractorIcon = guiUtil.loadMerlinIcon("attractor16.png", 16);
   /**
    * Group icons reuse the member icon with the manager badge added, so attractorIcon must already
    * be initialized above this line; the same holds for occTargetIcon and blockageIcon further
    * down.
    */
   public static final Icon attractorGroupIcon = getManagerIcon(attractorIcon);
   public static final Icon abandonOccTargetsIcon = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
   public static final Icon occTargetIcon = guiUtil.loadMerlinIcon("occloc16.png", 16);
   /**
    * These aliases share the target's Icon instance instead of loading the image a second time.
    */
   public static final Icon gotoOccTargetIcon = occTargetIcon;
   public static final Icon gotoOccIcon = occupantIcon;
   public static final Icon gotoCurrentAttractorIcon = attractorIcon;
   public static final Icon occTargetGroupIcon = getManagerIcon(occTargetIcon);
   public static final Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
   public static final Icon waitUntilEndIcon = waitIcon;
   public static final Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);
   public static final Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png", 16);
   public static final Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);
   public static final Icon occupantSourceGroupIcon = guiUtil.loadMerlinIcon("occ_source_group16.png", 16);
   public static final Icon occupantSourceIcon = guiUtil.loadMerlinIcon("occ_source16.png", 16);
   public static final Icon assistIcon = guiUtil.loadMerlinIcon("assist16.png", 16);
   public static final Icon waitForAssistanceIcon = guiUtil.loadMerlinIcon("waitForAssistance16.png", 16);
   public static final Icon detachIcon = guiUtil.loadMerlinIcon("detach16.png", 16);
   public static final Icon joinGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
   public static final Icon leaveGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
   public static final Icon queueIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
   public static final Icon queueGroupIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
   public static final Icon queuePathIcon = guiUtil.loadMerlinIcon("path16.png", 16);
   public static final Icon queueServiceIcon = guiUtil.loadMerlinIcon("service16.png", 16);
   public static final Icon queuePathNodeIcon = guiUtil.loadMerlinIcon("Node16.png", 16);
   public static final Icon blockageIcon = guiUtil.loadMerlinIcon("blockage.png");
   public static final Icon blockageGroupIcon = getManagerIcon(blockageIcon);
   public static final Icon createAttractorIcon = guiUtil.loadMerlinIcon("createattractor16.png", 16);
   public static final Icon destroyAtttractorIcon = guiUtil.loadMerlinIcon("destroyattractor16.png", 16);
   public static final Icon scenariosIcon = guiUtil.loadMerlinIcon("composite16_4.png", 16);

   /**
    * Default tree font for every class without a TV_GetBaseFont registration. It is declared above
    * the defaults block because that block reads it while the class initializes.
    */
   private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
   /**
    * Package-visible variants; the Scenario registration below uses s_bold to show the default
    * scenario in bold.
    */
   static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
   static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
   static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

   /**
    * Wraps the icon in a DecoratedIcon with mgrIcon layered on top. A null input returns null, so
    * a missing base image never turns into a badge-only icon.
    */
   private static Icon getManagerIcon(Icon icon)
   {
      if (icon==null) return null;
      else return new DecoratedIcon(icon, mgrIcon, 3);
   }

   /**
    * Each constant names one function slot of an EntryPoint, and get(Class) resolves every slot
    * through findFunc. Every constant except GetNameFormatRules has a default in the defaults
    * block. For GetNameFormatRules, a class with no registration on itself, a superclass or an
    * interface therefore gets null in that slot.
    */
   public static enum FuncType
   {
      GetDeletionErr,
      GetConflict,
      Delete,
      IsDelUndoable,
      GetCompositeRoot,
      IsVisible,
      SetVisible,
      IsIndexed,
      IsMovable,
      IsAutoDeleteGroup,
      GetNameFormatRules,
      TypeString,
      CategoryName,
      ShowBounds,
      DomainRequiredType, // for composite objects: namely Merlin object x is a member of composite object y only if x is an instance of DomainRequiredType(y).
      CanShowInReferencingLists,
      TV_GetName,
      TV_SetName,
      TV_CanRename,
      TV_GetIcon,
      TV_GetBaseFont,
      TV_GetForcedAutoexpand,
      TV_IsLeaf,
      TV_IsVisible,
      TV_IsEnabled,
      TV_GetChildren,
      TV_GetParent,
      GetNameGenerator,
      GetUniqueNameGroup,
      GetErrorGens
   }

   /**
    * Stores the fallback findFunc returns when no class in the hierarchy registered the slot; a
    * second call for the same FuncType replaces the first.
    */
   private static void registerDefault(FuncType ft, EntryPoint$Func<?> defaultFunc)
   {
      s_defaults.put(ft, defaultFunc);
   }
   /**
    * Declared after registerDefault but above the static block below. Static initializers run top
    * to bottom, so placing this field under that block would leave it null when the block calls
    * registerDefault.
    */
   private static final Map<FuncType, EntryPoint$Func> s_defaults = new HashMap<>();

   /**
    * Registers a fallback for each FuncType except GetNameFormatRules, plus the children of the
    * tree root. It appears before the per-class block, and both run before the final loop that
    * builds entry points from these tables.
    */
   static // setup defaults
   {
      // By default there is no deletion error and no conflicting object. Registrations further
      // down return an Exception or a conflicting object for particular classes.
      registerDefault(FuncType.GetDeletionErr, new ConstantGetter<IMerlinObj,Exception>(null));
      registerDefault(FuncType.GetConflict, new ConstantGetter<Object,IMerlinObj>(null));
      // The default Delete does nothing and reports false. ICompElement and Material register
      // their own deleters.
      registerDefault(FuncType.Delete, new NullAction<IMerlinObj,Boolean,Deque<IMerlinObj>>(false));
      registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<IMerlinObj,Boolean>(false));
      // always(...) simply builds a ConstantGetter, so these lines act like the explicit
      // constructions around them.
      registerDefault(FuncType.IsDelUndoable, always(true));
      registerDefault(FuncType.DomainRequiredType, always(null));
      registerDefault(FuncType.IsVisible, new ConstantGetter<IMerlinObj,Boolean>(true));
      registerDefault(FuncType.SetVisible, new NullSetter<IMerlinObj,Boolean>());
      // objSourceFromRoot flattens the resolved composite root. Any class given error generators
      // through registerErrors must therefore resolve GetCompositeRoot to a real composite
      // somewhere in its hierarchy, not to this null default.
      registerDefault(FuncType.GetCompositeRoot, new ConstantSupplier<>(null));
      registerDefault(FuncType.GetNameGenerator, new ConstantGetter<>(null));
      registerDefault(FuncType.GetUniqueNameGroup, new ConstantGetter<IMerlinObj,EntryPoint$INameGroup>(null));
      registerDefault(FuncType.IsIndexed, new ConstantGetter<IMerlinObj,Boolean>(false));
      registerDefault(FuncType.IsMovable, new ConstantGetter<IMerlinObj,Boolean>(true));
      registerDefault(FuncType.ShowBounds, new ConstantGetter<IMerlinObj,Boolean>(true));
      registerDefault(FuncType.TypeString, new TypeStringGetter());
      registerDefault(FuncType.CategoryName, new ConstantGetter<IMerlinObj,String>(""));
      registerDefault(FuncType.CanShowInReferencingLists, always(true));
      // An empty generator list is also what the merge in registerErrors collects from a listed
      // ancestor that has no generators anywhere up its own hierarchy.
      registerDefault(FuncType.GetErrorGens, new ConstantGetter<>(Collections.EMPTY_LIST));

      registerDefault(FuncType.TV_GetName, new ConstantGetter<IMerlinObj,String>(""));
      registerDefault(FuncType.TV_SetName, new NullSetter<IMerlinObj, String>());
      registerDefault(FuncType.TV_CanRename, new ConstantGetter<IMerlinObj,Boolean>(false));
      registerDefault(FuncType.TV_GetIcon, new ConstantAsyncGetter<IMerlinObj,Icon>(null));
      registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<IMerlinObj,Font>(s_plain));
      registerDefault(FuncType.TV_IsVisible, new ConstantGetter<IMerlinObj,Boolean>(true));
      registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<IMerlinObj,Boolean>(true));
      registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj,Boolean>(false));
      // Leaf by default. The registration on the base object interface below replaces this with a
      // check on getChildren, so only classes outside that interface fall back to it.
      registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<IMerlinObj,Boolean>(true));
      registerDefault(FuncType.TV_GetChildren, new ConstantGetter<MerlinData,Collection>(Collections.EMPTY_LIST));
      registerDefault(FuncType.TV_GetParent, new ConstantGetter<IMerlinObj,IMerlinObj>(null));

      // Top-level tree nodes in display order. This is an exact-class registration, so findFunc
      // picks it before the generic getChildren registration on the base object interface, in case
      // the data class implements that interface.
      register(MerlinData.class, FuncType.TV_GetChildren, (data, root) -> Arrays.asList(data.cameras, data.tags, data.sceneGeom, data.profiles,
            data.vehicleShapes, data.assistedEvacTeams, data.behaviors, data.queues, data.occSources, data.agents, data.occGroups,
            data.occGroupTypes, data.occTargets, data.attractorsRoot, data.elevators, data.regions, data.blockages, data.floors));
   }

   /** cache to avoid creating new identical objects over and over */
   private final static Map<Class, ErrorAnalysis$IObjectSource> s_objSources =
         Collections.synchronizedMap(new HashMap<>());

   /**
    * The typed overloads below all funnel into this one. They give lambdas at the call sites a
    * functional interface to target, while the map stores only the common EntryPoint$Func type.
    */
   private static <T> void register(Class<T> objClass, FuncType funcType, EntryPoint$Func<?> action)
   {
      s_funcs.put(new Pair(objClass, funcType), action);
   }
   private static <T,ReturnT> void register(Class<T> objClass, FuncType funcType, EntryPoint$Getter<T,ReturnT> action)
   {
      register(objClass, funcType, (EntryPoint$Func<?>) action);
   }
   private static <T,ReturnT> void register(Class<T> objClass, FuncType funcType, EntryPoint$Supplier<T,ReturnT> action)
   {
      register(objClass, funcType, (EntryPoint$Func<?>) action);
   }
   private static <T,ReturnT,ArgT> void register(Class<T> objClass, FuncType funcType, EntryPoint$Action<T,ReturnT,ArgT> action)
   {
      register(objClass, funcType, (EntryPoint$Func<?>) action);
   }
   private static <T,ArgT> void register(Class<T> objClass, FuncType funcType, EntryPoint$Setter<T,ArgT> action)
   {
     register(objClass, funcType, (EntryPoint$Func<?>) action);
   }

   /**
    * The icon is fixed for the class, so a constant asynchronous getter is enough. Classes whose
    * icon depends on state register a dedicated getter instead, such as GeomIconGetter or
    * ConnectorIconGetter.
    */
   private static void registerIcon(Class<?> objclass, Icon icon) {register(objclass,FuncType.TV_GetIcon,new ConstantAsyncGetter<>(icon));}

   /**
    * Derives the short type string from the full name passed in, which the call sites have already
    * run through Intl.intl; "Occupant Group" becomes "Occupant_Group".
    */
   private static void registerType(Class<?> objClass, String fullName) {registerType(objClass, fullName, makeValidType(fullName));}
   /**
    * TypeString gets the short form and CategoryName the full display name; both are constants for
    * the class and its subclasses that do not register their own.
    */
   private static void registerType(Class<?> objClass, String fullName, String shortName)
   {
      register(objClass,FuncType.TypeString,new ConstantGetter<>(shortName));
      register(objClass,FuncType.CategoryName,new ConstantGetter<>(fullName));
   }
   /**
    * @param obj Argument to determine the Class for which you want to find the EntryPoint.
    * */
   public static <T> EntryPoint<T> get(T obj)
   {
      // look up by the object's direct class so that entry points of subclasses are found
      return get((Class<T>) obj.getClass());
   }

   /**
    * Synchronized, so two threads cannot build and store different EntryPoint objects for one
    * class. The result is cached for good, so a register call made after a class's first lookup
    * has no effect on the entry point already in the cache.
    */
   public static synchronized <T> EntryPoint<T> get(Class<T> objClass)
   {
      EntryPoint<T> ep = s_entryPoints.get(objClass); // cache hit!
      if (ep != null) return ep;

      // Tree-view slots are resolved first and bundled separately. Each findFunc result is cast to
      // the interface its slot expects, so registering the wrong kind of function for a FuncType
      // shows up as a ClassCastException here.
      TVEntryPoint<T> tvEntryPoint = new TVEntryPoint<>(
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_GetName),
            (EntryPoint$Setter) findFunc(objClass, FuncType.TV_SetName),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_CanRename),
            (EntryPoint$AsyncGetter) findFunc(objClass, FuncType.TV_GetIcon),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_GetBaseFont),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_IsVisible),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_IsEnabled),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_GetForcedAutoexpand),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_IsLeaf),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_GetChildren),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TV_GetParent));
      // The argument order must match the EntryPoint constructor exactly. Many slots share the raw
      // Getter type, so swapping two of these lines would still compile but would connect the
      // wrong functions to the slots.
      EntryPoint<T> newEntryPoint = new EntryPoint<>(objClass,
            tvEntryPoint,
            (EntryPoint$Getter) findFunc(objClass, FuncType.GetDeletionErr),
            (EntryPoint$Getter) findFunc(objClass, FuncType.GetConflict),
            (EntryPoint$Action) findFunc(objClass, FuncType.Delete),
            (EntryPoint$Getter) findFunc(objClass, FuncType.IsAutoDeleteGroup),
            (EntryPoint$Getter) findFunc(objClass, FuncType.IsDelUndoable),
            (EntryPoint$Getter) findFunc(objClass, FuncType.IsVisible),
            (EntryPoint$Setter) findFunc(objClass, FuncType.SetVisible),
            (EntryPoint$Supplier) findFunc(objClass, FuncType.GetCompositeRoot),
            (EntryPoint$Getter) findFunc(objClass, FuncType.GetNameFormatRules),
            (EntryPoint$Getter) findFunc(objClass, FuncType.GetNameGenerator),
            (EntryPoint$Getter) findFunc(objClass, FuncType.GetUniqueNameGroup),
            (EntryPoint$Getter) findFunc(objClass, FuncType.IsIndexed),
            (EntryPoint$Getter) findFunc(objClass, FuncType.IsMovable),
            (EntryPoint$Getter) findFunc(objClass, FuncType.ShowBounds),
            (EntryPoint$Getter) findFunc(objClass, FuncType.TypeString),
            (EntryPoint$Getter) findFunc(objClass, FuncType.CategoryName),
            (EntryPoint$Getter) findFunc(objClass, FuncType.DomainRequiredType),
            (EntryPoint$Getter) findFunc(objClass, FuncType.CanShowInReferencingLists),
            (EntryPoint$Getter) findFunc(objClass, FuncType.GetErrorGens));
      // The entry point is stored only after both bundles are built, so a failed cast leaves
      // nothing cached and the next call tries again.
      s_entryPoints.put(objClass, newEntryPoint);
      return newEntryPoint;
   }

   /**
    * Callers start from an immutable empty collection (emptyList or EMPTY_SET), so the common
    * no-error case allocates nothing. On the first add, any empty collection is replaced by an
    * ArrayDeque, so callers must keep the returned reference. Example: emptyList plus one error
    * returns a new deque of size 1, and adding a second error returns that same deque.
    */
   private static Collection<SimError> lazyAdd(Collection<SimError> list, SimError error)
   {
      if (list.isEmpty()) list = new ArrayDeque<>();
      list.add(error);
      return list;
   }

   /**
    * Returns the closest registration for the class, or else the FuncType's default. It returns
    * null only for a slot that has no default.
    */
   static <T extends IMerlinObj> EntryPoint$Func<T> findFunc(Class<?> objClass, FuncType ft)
   {
      EntryPoint$Func<T> func = findFuncHelper(objClass,ft);
      if (func!=null) return func;
      return (EntryPoint$Func<T>) s_defaults.get(ft);
   }

   // recursively checks the class itself, then its superclasses, then its interfaces.
   private static <T extends IMerlinObj> EntryPoint$Func<T> findFuncHelper(Class<?> objClass, FuncType ft)
   {
      // A null class ends the recursion: getSuperclass returns null for Object, for interfaces and
      // for primitive types.
      if (objClass==null) return null;

      // check this class
      EntryPoint$Func<T> f = (EntryPoint$Func<T>) s_funcs.get(new Pair(objClass,ft));
      if (f!=null) return f;

      // The whole superclass chain, including each ancestor's interfaces, is searched before this
      // class's own interfaces. Example: for class C extends B implements I, where B implements J,
      // the order is C, B, B's superclasses and their interfaces, then J, then I. A registration
      // on J therefore wins over one on I.
      EntryPoint$Func<T> super_f = findFuncHelper(objClass.getSuperclass(), ft);
      if (super_f!=null) return super_f;

      // check interfaces
      for (Class<?> interf : objClass.getInterfaces())
      {
         // For an interface, getInterfaces returns its superinterfaces, so registrations on a
         // parent interface are reached too. Interfaces are tried in declaration order and the
         // first match wins.
         EntryPoint$Func<T> inter_f = findFuncHelper(interf, ft);
         if (inter_f!=null) return inter_f;
      }
      return null;
   }

   /**
    * Returns the map's live values view, not a copy. Only entry points already created appear;
    * after class initialization these include every class that has at least one registration.
    */
   public static synchronized Collection<EntryPoint> getAll() {return s_entryPoints.values();}

   /**
    * Builds a fresh StandardConflictGetter for the given class on every call.
    */
   static <T> EntryPoint$Getter<T,T> getStandardConflictGetter(Class<T> S)
   {
      return new StandardConflictGetter<>(S);
   }

   /**
    * Shorthand for a ConstantGetter whose types are inferred from the call site.
    */
   private static <T,RetT> EntryPoint$Getter<T,RetT> always(RetT constant) {return new ConstantGetter<>(constant);}

   /**
    * Predicate that returns false for every event set; registerBasicErrors pairs it with each
    * generator it builds.
    */
   private static <T> ErrorAnalysis$IIsDirtyPredicate<? super T> getBasicErrorsDirtyTest()
   {
      return e -> false;
   }

   /** object source that streams all objects of the given class found under its root composite */
   private static <T> ErrorAnalysis$IObjectSource<? extends T> objSourceFromRoot(Class<T> type)
   {
      // The entry point is looked up inside the lambda, when the source is evaluated, not at
      // registration, so the class's GetCompositeRoot comes from the entry point cached at that
      // time. For OccTarget, for example, the source yields every OccTarget found by flattening
      // data.occTargets. Because computeIfAbsent keeps the first source created, the two
      // OccSourceObj generators share one source, and so do the two calls to
      // getOccGroupObjErrorGenerator.
      return s_objSources.computeIfAbsent(type, (k) -> d -> get(k).getRootComposite(d).flatten(k).stream());
   }
   /**
    * Adapter for checks that return a Collection: each returned SimError is passed to the sink in
    * turn, and the generator gets the always-false dirty test from getBasicErrorsDirtyTest.
    */
   private static <T> void registerBasicErrors(Class<T> type, boolean inherit,
         Collection<Class<? super T>> additionalClasses, TriFunction<? super MerlinData,? super ErrorAnalysis,? super T, Collection<? extends SimError>> errFunc)
   {
      registerErrors(type, inherit, additionalClasses, getBasicErrorsDirtyTest(), (data, analysis, t, sink) -> errFunc.apply(data, analysis, t).forEach(sink));
   }
   /**
    * Wraps a single check and its dirty test in an ErrorGenerator over all instances under the
    * type's composite root, then hands it to the varargs form, which handles inheritance.
    */
   private static <T> void registerErrors(Class<T> type, boolean inherit,
         Collection<Class<? super T>> additionalClasses, ErrorAnalysis$IIsDirtyPredicate<? super T> errIsDirty,
         ErrorAnalysis$IGenerateErrors<? super T> errFunc)
   {
      // The object source comes from objSourceFromRoot, so repeated registrations for one type
      // share a single source instance.
      registerErrors(type, inherit, additionalClasses,
            new ErrorAnalysis$ErrorGenerator<>(objSourceFromRoot(type), errIsDirty, errFunc));
   }
   /**
    * Registers the class's GetErrorGens slot. findFunc stops at the closest registration, so a
    * class registering here hides every generator of its ancestors, except those of its direct
    * superclass when inherit is true and those of classes named in additionalClasses.
    */
   private static <T> void registerErrors(Class<T> type, boolean inherit,
         Collection<Class<? super T>> additionalClasses, ErrorAnalysis$IErrorGenerator<? super T>... gens)
   {
      // inherit has no effect for an interface, whose getSuperclass is null. Collecting into a Set
      // drops duplicates and leaves no fixed order among the merged ancestors.
      Set<Class<?>> superclasses = (inherit && (type.getSuperclass() != null) ?
            Stream.concat(Stream.of(type.getSuperclass()), additionalClasses.stream()) : additionalClasses.stream()).collect(Collectors.toSet());
      // With no ancestors to merge, a constant list is registered; Arrays.asList wraps the varargs
      // array itself.
      if (superclasses.isEmpty())
         register(type, FuncType.GetErrorGens, EntryPointFactory.always(Arrays.asList(gens)));
      else
         register(type, FuncType.GetErrorGens, (EntryPoint$Getter<T, Collection<ErrorAnalysis$IErrorGenerator<? super T>>>)
               (data, obj) -> {
                  // Otherwise the merge runs on every call: each listed class's generators come
                  // from its own entry point as resolved then, followed by this class's
                  // generators. Example: EgressCorridor (inherit false, IEgressComp listed) yields
                  // IEgressComp's conflict checker first, then the corridor's connection checker.
                  final List<ErrorAnalysis$IErrorGenerator<? super T>> list = new ArrayList<>(superclasses.size() + gens.length);
                  for (Class c : superclasses) list.addAll(get(c).getErrorGenerators(data, obj));
                  list.addAll(Arrays.asList(gens));
                  return list;
               });
   }

   /**
    * Upper bound on how many occupants the source's flow-rate function can emit with the source's
    * seed within the simulation's RUNTIME_MAX. Callers treat zero as a source that contributes
    * nothing and skip it.
    */
   private static int getTotNumOccs(MerlinData data, OccSourceObj occSource)
   {
      final IFunction1d f = occSource.get(OccSourceObj.PROP_FLOW_RATE);
      return f.getMaxNumOccs(occSource.getSeed(), data.simParams.get(SimParams.RUNTIME_MAX));
   }
   /**
    * Builds a memoized function under the key NOT_ENOUGH_ASSISTING. For a (vehicle shape,
    * behavior) pair it lists each WaitForAssistance action that may lack assisters, as {zero-based
    * action index, number missing}. The second lambda tests whether the change events touched
    * profiles, occupants, sources, behaviors, vehicle shapes or simulation parameters.
    */
   private static NotEnoughAssisting getNotEnoughAssisting(ErrorAnalysis analysis)
   {
      return analysis.getSharedValue("NOT_ENOUGH_ASSISTING",
         (data, key) ->
         {
            // From the occupant sources, count how many occupants with each behavior spawn.
            // From the behaviors, count how many available assisters there are.

            // Map from behavior to customers for that behavior.
            final Map<Behavior,int[]> behaviorToNumCustomers = new LinkedIdentityHashMap<>();
            // Map from number of waits to the number of available assisters for that stage of behavior.
            final Map<Integer, Map<AssistedEvacTeam, int[]>> totalAssisters = new HashMap<>();

            // Factories for computeIfAbsent. Counters are one-element int arrays so they can be
            // incremented in place inside the maps without boxing.
            final Function<Integer, Map<AssistedEvacTeam, int[]>> createStatefulMap = (k) -> new IdentityHashMap<>();
            final Function<AssistedEvacTeam, int[]> createInt = (k) -> new int[]{0};
            final Function<Behavior, int[]> behaviorInt = (k) -> new int[]{0};

            // Count pre-placed occupants.
            for (final EgressAgent ent : data.agents.flatten(EgressAgent.class))
               behaviorToNumCustomers.computeIfAbsent(ent.getBehavior(), behaviorInt)[0]++;

            // Count expected spawned occupants through sources.
            for (final OccSourceObj sourceEntry : data.occSources.flatten(OccSourceObj.class))
            {
               // The expected occupants for each behavior are the source's maximum count times
               // that behavior's urn weight, rounded: 40 occupants with weights 0.75 and 0.25 add
               // 30 and 10.
               final double numOccs = getTotNumOccs(data, sourceEntry);
               if (numOccs == 0) continue;
               for (final Map.Entry<Behavior, Double> entry : sourceEntry.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().entrySet())
               {
                  int num = (int) Math.round(entry.getValue() * numOccs);
                  behaviorToNumCustomers.computeIfAbsent(entry.getKey(), behaviorInt)[0] += num;
               }
            }

            // totalAssisters is keyed first by the ordinal of an AssistOccupants action within its
            // behavior (0 for the first such action, 1 for the second), then by team. Example: 12
            // occupants running a behavior with AssistOccupants for team A, then for team B, add
            // 12 to [0][A] and 12 to [1][B].
            for (final Map.Entry<Behavior, int[]> entry : behaviorToNumCustomers.entrySet())
            {
               final Behavior behavior = entry.getKey();
               final int numExpectedCustomers = entry.getValue()[0];
               int numActions = 0;
               for (final AssistOccupants assist : behavior.flatten(AssistOccupants.class))
               {
                  final AssistedEvacTeam team = assist.get(AssistOccupants.TEAM);
                  totalAssisters.computeIfAbsent(numActions++, createStatefulMap).computeIfAbsent(team, createInt)[0] += numExpectedCustomers; // Everyone who waits will ultimately get assistance.
               }
            }

            // Shared read-only default for teams with no assisters; getOrDefault only reads it.
            final int[] zeros = new int[]{0};
            // For each WaitForAssistance action, indexed over all actions from zero, starts from
            // the vehicle's attached-position count and subtracts the assisters of the needed
            // teams, or of every team at that ordinal when the action names none. Any ordinal that
            // covers all positions clears the shortfall and ends the search; otherwise the largest
            // remainder is reported. Example: 4 positions and ordinals offering 3 and 1 assisters
            // leave remainders 1 and 3, giving {index, 3}.
            final Function<Pair<VehicleShape, Behavior>, List<int[]>> getNotEnough = pair ->
            {
               final VehicleShape shape = pair.v1;
               final Behavior behavior = pair.v2;

               // Return the action index where there's not enough people and the number needed.
               List<int[]> errorsFound = Collections.<int[]>emptyList();
               int action = 0;
               for (final IBehaviorAction baseAction : behavior.flatten(IBehaviorAction.class))
               {
                  if (!(baseAction instanceof WaitForAssistance)) {
                     ++action;
                     continue;
                  }
                  final WaitForAssistance wait = (WaitForAssistance) baseAction;
                  int notEnough = 0;
                  // With no AssistOccupants actions anywhere in the counted behaviors, every
                  // attached position counts as missing.
                  if (!totalAssisters.isEmpty())
                  {
                     final Set<AssistedEvacTeam> neededTeams = wait.get(WaitForAssistance.TEAMS);
                     // The label lets a satisfied ordinal break out of both loops at once, with
                     // notEnough reset to zero even if an earlier ordinal had set it.
                     waitingTeams:
                     for (Map<AssistedEvacTeam, int[]> teamMap : totalAssisters.values())
                     {
                        // Each ordinal's count starts again from the full number of attached
                        // positions; ordinals are never added together.
                        int numberMissing = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                        for (AssistedEvacTeam team : (neededTeams.isEmpty()) ? teamMap.keySet() : neededTeams)
                        {
                           numberMissing -= teamMap.getOrDefault(team, zeros)[0];
                           if (numberMissing  <= 0)
                           {
                              notEnough = 0;
                              break waitingTeams;
                           }
                        }
                        if (numberMissing > notEnough) notEnough = numberMissing;
                     }
                  }
                  else
                     notEnough = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                  if (notEnough > 0)
                  {
                     if (errorsFound.isEmpty()) errorsFound = new ArrayList<>(1);
                     errorsFound.add(new int[]{action, notEnough});
                  }
                  ++action;
               }
               return errorsFound;
            };
            // Results are stored per (shape, behavior) pair in a synchronized map through
            // computeIfAbsent, so concurrent generators can share the wrapper.
            final Map<Pair<VehicleShape, Behavior>, List<int[]>> mapIt = Collections.synchronizedMap(new HashMap<>());
            return new NotEnoughAssisting((f, b) -> mapIt.computeIfAbsent(new Pair<>(f, b), getNotEnough));
         },
         (data, events) -> isModified(events, OccProfile.class) || isModified(events, EgressAgent.class) ||
               isModified(events, OccSourceObj.class) || isModified(events, Behavior.class) ||
               isModified(events, VehicleShape.class) || isModified(events, SimParams.class)
         );
   }
   /**
    * Occupants whose profile's vehicle shape is VehicleShape.NONE are skipped. Otherwise each
    * shortfall becomes one MODERATE error, with the stored zero-based index shown one-based (0 is
    * displayed as action 1).
    */
   private static void getNotEnoughAssistingErrors(Consumer<? super SimError> sink, MerlinData data,
         ErrorAnalysis analysis, EgressAgent e)
   {
      final VehicleShape vShape = e.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
      if (vShape == VehicleShape.NONE) return;
      final Behavior behavior = e.getBehavior();
      final List<int[]> errors = getNotEnoughAssisting(analysis).getOccHelpersNeeded.apply(vShape, behavior);
      if (errors.isEmpty()) return;

      for (int info[] : errors)
      {
         final String msg = String.format(Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."),
               guiUtil.escapeHTML(behavior.getName()), info[0] + 1);
         final String suggestion = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), info[1]);
         sink.accept(new SimError(Level.MODERATE, msg, suggestion, e));
      }
   }

   /**
    * Same check for generated occupants, split by profile and behavior weights. A pair's expected
    * count is total × profile weight × behavior weight, rounded, and pairs that round to zero are
    * skipped. Example: 10 occupants with weights 0.5 and 0.05 give 0.25, which rounds to 0, so
    * that pair reports nothing.
    */
   private static void getNotEnoughAssistingErrors(Consumer<? super SimError> sink, MerlinData data,
         ErrorAnalysis analysis, OccSourceObj source)
   {
      final double numOccs = getTotNumOccs(data, source);
      if (numOccs == 0) return;

      final IUrn<Behavior> behaviors = source.get(OccSourceObj.PROP_BEHAVIOR_DIST);
      final IUrn<OccProfile> profiles = source.get(OccSourceObj.PROP_PROFILE_DIST);

      for (Map.Entry<OccProfile, Double> profileEntry : profiles.getWeights().entrySet())
      {
         final VehicleShape vShape = profileEntry.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
         if (vShape == VehicleShape.NONE) continue;
         final OccProfile prof = profileEntry.getKey();

         for (Map.Entry<Behavior, Double> entry : behaviors.getWeights().entrySet())
         {
            int numOccs2 = (int) Math.round(numOccs * profileEntry.getValue() * entry.getValue());
            if (numOccs2 == 0) continue;
            final Behavior behavior = entry.getKey();

            final List<int[]> errors = getNotEnoughAssisting(analysis).getOccHelpersNeeded.apply(vShape, behavior);
            if (errors.isEmpty()) continue;

            for (int info[] : errors)
            {
               final String msg = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\","
                     + " might not be assisted by enough occupants in behavior action %3$d."),
                     guiUtil.escapeHTML(prof.getName()), guiUtil.escapeHTML(behavior.getName()), info[0] + 1);
               final String suggestion = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), info[1]);
               sink.accept(new SimError(Level.MODERATE, msg, suggestion, source, behavior, prof));
            }
         }
      }
   }

   /**
    * Shared memoized check, under the key FIT_IN_ELEVATOR, of whether an occupant with a vehicle
    * shape, plus any occupants attached to it, fits into at least one elevator at each
    * GotoElevators action of a behavior. Results are {one-based action number, load needed}. With
    * no elevators in the data the check reports nothing for any pair.
    */
   private static FitInElevator getFitInElevator(ErrorAnalysis analysis)
   {
      return analysis.getSharedValue("FIT_IN_ELEVATOR",
         (data, key) ->
         {
            final Collection<Elevator> elevators = data.elevators.flatten(Elevator.class);
            if (elevators.isEmpty()) return new FitInElevator((f, b) -> Collections.emptyList());

            final Function<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> getViolations = (pair) ->
            {
               final VehicleShape shape = pair.v1;
               final Behavior behavior = pair.v2;

               final Collection<GotoElevators> gotoElevs = behavior.flatten(GotoElevators.class);
               final Collection<IBehaviorAction> actions = behavior.flatten(IBehaviorAction.class);

               // Return the action numbers where the occupant fits in no elevator and the minimum nominal load needed.
               if (gotoElevs.isEmpty()) return Collections.emptyList();
               // Converts the body polygon's area into a number of circles of radius 0.24,
               // rounded. An area of 0.362 gives 0.362 / 0.181 ≈ 2.
               final int aid = (int) Math.round(Util3D.simplePolygonArea(Arrays.asList(shape.getBodyPoints())) / (Math.PI * Math.pow(0.24, 2)));

               // For a given elevator, whether the occupant and its assistants fit in it.
               Map<Elevator, Boolean> available = new HashMap<>();
               // actionNum counts every action from 1, so the number goes into the messages
               // without the +1 used by the assisting check.
               int actionNum = 1;
               int occsWaiting = 0;
               List<Pair<Integer, Integer>> errorActionNumsAndMinNominalLoads = new ArrayList<>();
               // Walks the actions in order, tracking how many attached occupants travel with the
               // vehicle. Each WaitForAssistance adds the shape's attach-position count, and
               // DetachAssistants resets it to zero. Both clear the per-elevator cache, because
               // its answers were computed for the previous head count.
               for(IBehaviorAction action : actions) {
                  if (action instanceof WaitForAssistance){
                     occsWaiting += shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                     available.clear();
                  } else if (action instanceof DetachAssistants) {
                     occsWaiting = 0;
                     available.clear();
                  } else if (action instanceof GotoElevators) {
                     boolean noneWillFit = true;
                     final GotoElevators gotoElev = (GotoElevators) action;
                     Set<Elevator> eligible = gotoElev.getElevators();
                     // An action with no elevators selected means every elevator in the data. If
                     // that set were also empty, noneWillFit would be cleared and nothing
                     // reported.
                     if (eligible.isEmpty()) eligible = new HashSet<>(elevators);
                     if (eligible.isEmpty()) noneWillFit = false;
                     final int waiting = occsWaiting;
                     for(Elevator elevator : eligible) {
                        // An elevator fits when the circle count plus the attached occupants is at
                        // most its nominal load, read as a plain number. Example: aid 2, 2
                        // attached, loads 3 then 5: the first elevator fails, the second fits and
                        // ends the search, so later elevators are never evaluated.
                        final boolean fits = available.computeIfAbsent(elevator, e -> aid + waiting <= e.getNominalLoad().get(Unit.ONE));
                        noneWillFit = noneWillFit && !fits;
                        if (fits) break;
                     }
                     if (noneWillFit) {
                        // The reported minimum is the same head count that was compared with each
                        // load: with aid 2, 2 attached and every load at 3, the error carries 4.
                        errorActionNumsAndMinNominalLoads.add(new Pair<>(actionNum,  aid+occsWaiting));
                     }
                  }
                  actionNum ++;
               }
               return errorActionNumsAndMinNominalLoads;
            };
            // Results are stored per (shape, behavior) pair through computeIfAbsent on a
            // synchronized map.
            final Map<Pair<VehicleShape, Behavior>, List<Pair<Integer,Integer>>> mapIt = Collections.synchronizedMap(new HashMap<>());
            return new FitInElevator((f, b) -> mapIt.computeIfAbsent(new Pair<>(f, b), getViolations));
         },
         (data, events) -> isModified(events, OccProfile.class) || isModified(events, EgressAgent.class) ||
               isModified(events, OccSourceObj.class) || isModified(events, Behavior.class) ||
               isModified(events, VehicleShape.class) || isModified(events, Elevator.class)
         );
   }

   /**
    * Uses the occupant's stored profile value for the vehicle shape; null means no vehicle and
    * nothing to check. Action numbers come already one-based from the shared check.
    */
   private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> sink, MerlinData data,
         ErrorAnalysis analysis, EgressAgent e)
   {
      final VehicleShape vShape = e.getStoredProfileVal(OccProfile.PROP_VEHICLE_SHAPE).value();
      if (vShape == null) return;
      final Behavior behavior = e.getBehavior();
      final List<Pair<Integer,Integer>> errors = getFitInElevator(analysis).getErrors.apply(vShape, behavior);
      if (errors.isEmpty()) return;
      
      for(Pair<Integer, Integer> info : errors) {
         final int indx = info.v1;
         final int minNominalLoad = info.v2;
         final String msg = String.format(Intl.intl("Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal "
               + "load required is %2$d."), indx, minNominalLoad);
         final String suggestion = String.format(Intl.intl("Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."), indx, minNominalLoad);
         sink.accept(new SimError(Level.MODERATE, msg, suggestion));
      }
   }

   /**
    * Checks every profile × behavior pair in the source's urns regardless of weight, skipping only
    * profiles whose vehicle shape is null.
    */
   private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> sink, MerlinData data,
         ErrorAnalysis analysis, OccSourceObj source)
   {
      final IUrn<OccProfile> profiles = source.get(OccSourceObj.PROP_PROFILE_DIST);
      final IUrn<Behavior> behaviors = source.get(OccSourceObj.PROP_BEHAVIOR_DIST);
      
      for(Map.Entry<OccProfile,Double> profWeight : profiles.getWeights().entrySet()) {
         final VehicleShape vShape = profWeight.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
         if (vShape == null) continue;
         final OccProfile prof = profWeight.getKey();
         
         for(Map.Entry<Behavior, Double> behaviorWeight : behaviors.getWeights().entrySet()) {
            final Behavior behavior = behaviorWeight.getKey();
            final List<Pair<Integer,Integer>> errors = getFitInElevator(analysis).getErrors.apply(vShape, behavior);
            for(Pair<Integer, Integer> info : errors) {
               final int indx = info.v1;
               final int minNominalLoad = info.v2;
               final String msg = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\","
                     + " cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."),
                     guiUtil.escapeHTML(prof.getName()), guiUtil.escapeHTML(behavior.getName()), indx, minNominalLoad);
               final String suggestion = String.format(Intl.intl("Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."), indx, minNominalLoad);
               sink.accept(new SimError(Level.MODERATE, msg, suggestion, prof, behavior));
            }
         }
      }
   }
   
   /**
    * Package-visible; the registration block below calls it once. Calling it after CameraTour's
    * entry point is cached would not change that entry point.
    */
   static void registerCameraTour()
   {
      registerIcon(CameraTour.class, cameraTourIcon);
      registerType(CameraTour.class, Intl.intl("Camera Tour"));
   }

   /**
    * Validates the level layout of an enabled double-deck elevator; ENABLED counts as true when it
    * is absent or not a Boolean. Levels are taken in getDeepMembers order, and the discharge
    * room's index i splits them: i levels below the lower discharge level, and size − i − 2 above
    * the upper one at index i + 1.
    */
   private static void getDoubleDeckElevatorWarnings(Consumer<? super SimError> sink, MerlinData data, Elevator elevator)
   {
      Object val = elevator.getProperty(MerlinData.ENABLED);
      if ((! (val instanceof Boolean)) || ((Boolean)val)) {
         if (elevator.isDoubleDeck()) {
            boolean hasError = false;
            ElevatorRoom dischargeRoom = elevator.getDischargeRoom();
            List<ElevatorRoom> levels = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
            int levelsBelowB = 0;
            // Identity comparison; the count stops at the discharge room, so levelsBelowB ends as
            // its index in the list.
            for (ElevatorRoom level : levels) {
               if (dischargeRoom == level) {
                  break;
               }
               levelsBelowB++;
            }
            assert levelsBelowB < levels.size();
            int levelsBelowA = levelsBelowB;
            // Example: 6 levels with the discharge room at index 2 give 2 levels below and 6 − 2 −
            // 2 = 2 above, both even, so every count check passes.
            int levelsAboveB = levels.size() - levelsBelowB - 2;

            if (levels.size() < 4) {
               sink.accept(new SimError(Level.CRITICAL,
                     Intl.intl("Double-deck elevator has to contain at least 4 levels."),
                     Intl.intl("Connect the double-deck elevator to additional levels."), elevator));
               hasError = true;
            }
            if (levelsBelowA % 2 != 0) {
               sink.accept(new SimError(Level.CRITICAL,
                     Intl.intl("Double-deck elevator has to contain an even number of levels under the discharge level."),
                     Intl.intl("Make sure the double-deck elevator contains even number of levels under the discharge level."), elevator));
               hasError = true;
            }
            // A negative count means the discharge room is the top level, so there is no upper
            // discharge level at index i + 1; only in that case is the evenness check for levels
            // above skipped.
            if (levelsAboveB < 0) {
               sink.accept(new SimError(Level.CRITICAL,
                     Intl.intl("Double-deck elevator has to contain at least one level above the discharge level."),
                     Intl.intl("Make sure the double-deck elevator contains at least one level above the discharge level."), elevator));
               hasError = true;
            }
            else {
               if (levelsAboveB % 2 != 0) {
                  sink.accept(new SimError(Level.CRITICAL,
                        Intl.intl("Double-deck elevator has to contain an even number of levels above the upper discharge level."),
                        Intl.intl("Make sure the double-deck elevator contains even number of levels above the upper discharge level."), elevator));
                  hasError = true;
               }
            }

            // The geometry checks run only when every count check passed. Then both counts are
            // even, and size = below + 2 + above is even too, so levels.get(i + 1) in the pair
            // loop stays in range.
            if (!hasError) {
               double elevDischargeLevelDist = dischargeRoom.getBounds().getMinZ();
               // The reference spacing is the height gap between the lower and upper discharge
               // levels. Every pair (0,1), (2,3), … must match it within 1e-6, and the first
               // mismatch is reported once.
               double elevLevelsDist = (levels.get(levelsBelowA + 1).getBounds().getMinZ()) - elevDischargeLevelDist;
               for (int i = 0; i < levels.size(); i += 2) {
                  ElevatorRoom levelA = levels.get(i);
                  ElevatorRoom levelB = levels.get(i + 1);
                  double aLevel = levelA.getBounds().getMinZ();
                  double bLevel = levelB.getBounds().getMinZ();
                  if (!theUtil.eq(bLevel - aLevel, elevLevelsDist, 1e-6)) {
                     sink.accept(new SimError(Level.CRITICAL,
                           Intl.intl("Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."),
                           Intl.intl("Change height of floors to match the requirement."), elevator));
                     break;
                  }
               }
               // The upper discharge level must also reach a floor through the elevator;
               // getConnectedFloor returning null is CRITICAL.
               ElevatorRoom B = levels.get(levelsBelowA + 1);
               if (elevator.getConnectedFloor(B) == null) {
                  sink.accept(new SimError(Level.CRITICAL,
                        Intl.intl("Elevator is not connected at its upper discharge floor."),
                        Intl.intl("Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."), elevator));
               }
            }
         }
      }
   }

   /**
    * Per-class registrations. A class's entries also apply to its subclasses and implementers
    * unless they register their own. The block ends by creating every entry point, so all register
    * calls must stay above that final loop.
    */
   static
   {
      // Naming support for every named object: tree name, renaming, whether renaming is allowed,
      // and name format rules.
      register(INamed.class, FuncType.TV_GetName, new NameGetter());
      register(INamed.class, FuncType.TV_SetName, new NameSetter());
      register(INamed.class, FuncType.TV_CanRename, new CanRenameGetter());
      register(INamed.class, FuncType.GetNameFormatRules, new NameFormatRulesGetter());

      // Generic tree structure: children come from the object itself, the parent from
      // data.hierarchy, and a node is a leaf when it has no children.
      register(IMerlinObj.class, FuncType.TV_GetChildren, (data, obj) -> obj.getChildren());
      register(IMerlinObj.class, FuncType.TV_GetParent, (data, obj) -> data.hierarchy.getParent(obj));
      register(IMerlinObj.class, FuncType.TV_IsLeaf, (data, obj) -> obj.getChildren().isEmpty());

      // Animations live under data.animations and share data.animNameGen; deleting one is
      // registered as not undoable.
      register(Animation.class, FuncType.GetCompositeRoot, data -> data.animations);
      register(Animation.class, FuncType.GetNameGenerator, (data, animation) -> data.animNameGen);
      register(Animation.class, FuncType.IsDelUndoable, always(false));
      registerType(Animation.class, Intl.intl("Animation"));
      // A null TV_GetParent replaces the hierarchy lookup inherited from the generic registration;
      // ActionProps and the databases below do the same.
      register(AnimationDB.class, FuncType.TV_GetParent, (data, db) -> null);
      registerType(AnimationDB.class, Intl.intl("Animation Database"));
      register(ActionProps.class, FuncType.TV_GetParent, always(null));

      register(OccProfile.class, FuncType.GetCompositeRoot, data -> data.profiles);
      register(OccProfile.class, FuncType.GetNameGenerator, (data, profile) -> data.profNameGen);
      // Profile names must be unique among all profiles flattened from data.profiles, whichever
      // group holds them.
      register(OccProfile.class, FuncType.GetUniqueNameGroup, nameGroup(data -> data.profiles.flatten(OccProfile.class)));
      registerIcon(OccProfile.class, occupantProfileIcon);
      // The short type string is given explicitly instead of being derived from the full name by
      // makeValidType.
      registerType(OccProfile.class, Intl.intl("Occupant Profile"), Intl.intl("Profile"));
      register(OccProfile.class, FuncType.DomainRequiredType, always(OccProfile.class));
      register(OccProfile.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj,Boolean>(true));
      register(OccProfile.class, FuncType.GetConflict, new OccProfileConflictGetter());

      register(OccProfileComp.class, FuncType.GetCompositeRoot, data -> data.profiles);
      registerIcon(OccProfileComp.class, occupantProfileIcon);
      registerType(OccProfileComp.class, Intl.intl("Occupant Profile Group"), Intl.intl("Profile_Group"));

      register(VehicleShape.class, FuncType.GetCompositeRoot, data -> data.vehicleShapes);
      register(VehicleShape.class, FuncType.GetNameGenerator, (data, shape) -> data.vehicleShapeNameGen);
      registerIcon(VehicleShape.class, vehicleIcon);
      registerType(VehicleShape.class, Intl.intl("Vehicle Shape"));
      register(VehicleShape.class, FuncType.DomainRequiredType, always(VehicleShape.class));
      register(VehicleShape.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj,Boolean>(true));
      register(VehicleShape.class, FuncType.GetConflict, getStandardConflictGetter(VehicleShape.class));

      register(VehicleShapeComp.class, FuncType.GetCompositeRoot, data -> data.vehicleShapes);
      registerIcon(VehicleShapeComp.class, vehicleGroupIcon);
      registerType(VehicleShapeComp.class, Intl.intl("Vehicle Shape Group"));

      register(QueueObject.class, FuncType.GetCompositeRoot, data -> data.queues);
      register(QueueObject.class, FuncType.GetNameGenerator, (data, queue) -> data.queueObjectNameGen);
      registerIcon(QueueObject.class, queueIcon);
      registerType(QueueObject.class, Intl.intl("Queue"));
      
      
      // Queues validate themselves: QueueObject::testValidateDirty is the dirty test, and validate
      // pushes MODERATE errors straight into the sink. inherit merges the superclass's generators
      // in front.
      registerErrors(QueueObject.class, true, Set.of()
            , QueueObject::testValidateDirty
            , (data, analysis, queue, sink) -> queue.validate(data, Level.MODERATE, sink)
            );

      register(QueueObject.class, FuncType.GetConflict, getStandardConflictGetter(QueueObject.class));

      register(IQueueElement.class, FuncType.GetCompositeRoot, data -> data.queues);
      register(IQueueElement.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
      registerType(IQueueElement.class, Intl.intl("Queue Element"));

      register(QueuePath.class, FuncType.GetCompositeRoot, data -> data.queues);
      register(QueuePath.class, FuncType.GetNameGenerator, (data, queuePath) -> data.queuePathNameGen);
      registerIcon(QueuePath.class, queuePathIcon);
      registerType(QueuePath.class, Intl.intl("Queue Path"), Intl.intl("Path"));

      registerIcon(QueuePathNode.class, queuePathNodeIcon);
      registerType(QueuePathNode.class, Intl.intl("Queue Path Node"), Intl.intl("Node"));
      register(QueuePathNode.class, FuncType.IsIndexed, new ConstantGetter<IMerlinObj,Boolean>(true));

      // Path nodes and services must lie in a room. A missing room is one CRITICAL error;
      // otherwise the shared immutable empty list is returned.
      registerBasicErrors(QueuePathNode.class, false, Set.of(), (data, errorAnalysis, queuePathNode)->{
         if(queuePathNode.getRoom()==null) {
            return Arrays.asList(new SimError(Level.CRITICAL, Intl.intl("Queue Path Node is not in a room.")
                  , Intl.intl("Move Queue Path Node to a room."), queuePathNode));
         }else {
            return Collections.emptyList();
         }
      });

      register(QueueService.class, FuncType.GetNameGenerator, (data, service) -> data.queueServiceNameGen);
      registerIcon(QueueService.class, queueServiceIcon);
      registerType(QueueService.class, Intl.intl("Queue Service"), Intl.intl("Service"));

      registerBasicErrors(QueueService.class, false, Set.of(), (data, errorAnalysis, serv)->{
         if(serv.getRoom()==null) {
            return Arrays.asList(new SimError(Level.CRITICAL, Intl.intl("Queue Service is not in a room.")
                  , Intl.intl("Move Queue Service to a room."), serv));
         }else {
            return Collections.emptyList();
         }
      });


      register(QueueObjectComp.class, FuncType.GetCompositeRoot, data -> data.queues);
      register(QueueObjectComp.class, FuncType.GetNameGenerator, (data, comp) -> data.queueObjectNameGen);
      registerIcon(QueueObjectComp.class, queueGroupIcon);
      registerType(QueueObjectComp.class, Intl.intl("Queue Group"));

      register(OccTargetComp.class, FuncType.GetCompositeRoot, data -> data.occTargets);
      register(OccTargetComp.class, FuncType.GetNameGenerator, (data, comp) -> data.occTargetsNameGen);
      registerIcon(OccTargetComp.class, occTargetGroupIcon);
      registerType(OccTargetComp.class, Intl.intl("Occupant Target Group"), Intl.intl("Occ_Target_Group"));

      register(OccTarget.class, FuncType.GetCompositeRoot, data -> data.occTargets);
      register(OccTarget.class, FuncType.GetNameGenerator, (data, occLoc) -> data.occTargetsNameGen);
      registerIcon(OccTarget.class, occTargetIcon);
      registerType(OccTarget.class, Intl.intl("Occupant Target"), Intl.intl("Occ_Target"));
      register(OccTarget.class, FuncType.GetConflict, getStandardConflictGetter(OccTarget.class));

      // Disabled targets are exempt from every check; an enabled target outside a room gets one
      // CRITICAL error.
      registerBasicErrors(OccTarget.class, false, Set.of(), (data, errorAnalysis, target)->{

         if(!target.isEnabled()) return Collections.emptyList();
         List<SimError> list = new ArrayList<>();

         if(target.getRoom()==null) {
            list.add(new SimError(Level.CRITICAL, Intl.intl("Occupant target is not in a room.")
                  , Intl.intl("Move occupant target to a room."), target));
         }
         return list;
      });

      // Triggers: AttractorRootComp and Attractor resolve to data.attractorsRoot, AttractorComp to
      // data.attractors and AttractorTemplateComp to data.attractorTemplates. All of them share
      // data.attractorsNameGen.
      register(AttractorRootComp.class, FuncType.GetCompositeRoot, data -> data.attractorsRoot);
      register(AttractorRootComp.class, FuncType.GetNameGenerator, (data, attractors) -> data.attractorsNameGen);
      registerIcon(AttractorRootComp.class, attractorGroupIcon);
      registerType(AttractorRootComp.class, Intl.intl("Triggers"));

      register(AttractorComp.class, FuncType.GetCompositeRoot, data -> data.attractors);
      register(AttractorComp.class, FuncType.GetNameGenerator, (data, attractors) -> data.attractorsNameGen);
      registerIcon(AttractorComp.class, attractorGroupIcon);
      registerType(AttractorComp.class, Intl.intl("Trigger Group"));
      register(AttractorComp.class, FuncType.GetDeletionErr, new AttractorDeletionErrGetter());

      register(AttractorTemplateComp.class, FuncType.GetCompositeRoot, data -> data.attractorTemplates);
      register(AttractorTemplateComp.class, FuncType.GetNameGenerator, (data, comp) -> data.attractorsNameGen);
      registerIcon(AttractorTemplateComp.class, attractorGroupIcon);
      registerType(AttractorTemplateComp.class, Intl.intl("Trigger Template Group"));
      register(AttractorTemplateComp.class, FuncType.GetDeletionErr, new AttractorTemplateDeletionErrGetter());

      register(Attractor.class, FuncType.GetCompositeRoot, data -> data.attractorsRoot);
      register(Attractor.class, FuncType.GetNameGenerator, (data, attractor) -> data.attractorsNameGen);
      registerIcon(Attractor.class, attractorIcon);
      registerType(Attractor.class, Intl.intl("Trigger"));
      register(Attractor.class, FuncType.GetConflict, getStandardConflictGetter(Attractor.class));
      // Triggers do not show bounds, unlike the default.
      register(Attractor.class, FuncType.ShowBounds, new ConstantGetter<IMerlinObj,Boolean>(false));

      // Error gen for attractors
      registerBasicErrors(Attractor.class, false, Set.of(), (data, errorAnalysis, attractor)->{
         if(!attractor.isEnabled()) return Collections.emptyList();
         List<SimError> list = new ArrayList<>();
         // A missing room is an error only for triggers whose requiresLocation is true. With ROOMS
         // awareness, an empty room list is a separate MODERATE warning, so one trigger can get
         // both.
         if(attractor.getRoom()==null && attractor.requiresLocation()) {
            list.add(new SimError(Level.CRITICAL, Intl.intl("Trigger is not in a room.")
                  , Intl.intl("Move trigger to a room."), attractor));
         }
         if(attractor.get(Attractor.AWARENESS)==Awareness.ROOMS) {
            if(attractor.get(Attractor.ROOMS).isEmpty()) {
               list.add(new SimError(Level.MODERATE, Intl.intl("No rooms are specified. Trigger will not be visible to any occupants.")
                     , Intl.intl("Specify rooms for the trigger."), attractor));
            }
         }
         return list;
      });

      register(AssistedEvacTeam.class, FuncType.GetCompositeRoot, data -> data.assistedEvacTeams);
      register(AssistedEvacTeam.class, FuncType.GetNameGenerator, (data, vehicleShapes) -> data.assistedEvacTeamNameGen);
      registerIcon(AssistedEvacTeam.class, assistedEvacTeamIcon);
      registerType(AssistedEvacTeam.class, Intl.intl("Assisted Evac Team"));
      register(AssistedEvacTeam.class, FuncType.DomainRequiredType, always(AssistedEvacTeam.class));
      register(AssistedEvacTeam.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj,Boolean>(true));
      register(AssistedEvacTeam.class, FuncType.GetConflict, getStandardConflictGetter(AssistedEvacTeam.class));

      register(AssistedEvacTeamComp.class, FuncType.GetCompositeRoot, data -> data.assistedEvacTeams);
      register(AssistedEvacTeamComp.class, FuncType.GetNameGenerator, (data, comp) -> data.assistedEvacTeamNameGen);
      registerIcon(AssistedEvacTeamComp.class, assistedEvacTeamGroupIcon);
      registerType(AssistedEvacTeamComp.class, Intl.intl("Assisted Evac Team Group"));

      // Every ICompElement shares the single SequentialNameGen instance held by this constant
      // getter, together with component-specific delete, visibility and enabled handling.
      register(ICompElement.class, FuncType.GetCompositeRoot, data -> data.floors);
      register(ICompElement.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Geom", 2)));
      register(ICompElement.class, FuncType.Delete, new ComponentDeleter());
      register(ICompElement.class, FuncType.IsVisible, new ComponentVisibleGetter());
      register(ICompElement.class, FuncType.TV_IsEnabled, new ComponentEnabledGetter());
      register(ICompElement.class, FuncType.SetVisible, new ComponentVisibleSetter());
      register(ICompElement.class, FuncType.TV_IsVisible, new ComponentTVVisibleGetter());

      // Composite deletion checks and forced auto-expansion apply to every Composite subtype
      // without closer registrations; GeomComposite adds a state-based font, icon and category.
      register(Composite.class, FuncType.GetDeletionErr, new CompositeDeletionErrGetter());
      register(Composite.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj, Boolean>(true));
      register(GeomComposite.class, FuncType.TV_GetBaseFont, new GeomBaseFontGetter());
      register(GeomComposite.class, FuncType.TV_GetIcon, new GeomIconGetter());
      register(GeomComposite.class, FuncType.CategoryName, new GeomCategoryGetter());

      register(EgressAgent.class, FuncType.GetCompositeRoot, data -> data.agents);
      register(EgressAgent.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Occupant", 2)));
      registerIcon(EgressAgent.class, occupantIcon);
      registerType(EgressAgent.class, Intl.intl("Occupant"));

      // The occupant checks rerun when any listed class changed; changes limited to selection or
      // visibility are excluded by isModified. They cover placement, profile, assisted evacuation,
      // assister count, elevator fit, queue access and directly referenced behaviors.
      registerErrors(EgressAgent.class, false, Set.of(),

            events -> isModified(events,EgressAgent.class) || isModified(events,AEgressComp.class)
                  || isModified(events,OccProfile.class) || isModified(events,Behavior.class) || isModified(events,ChangeBehavior.class)
                  || isModified(events,ChangeProfile.class) || isModified(events,ChangeProfileProp.class) || isModified(events,RevertProfileProp.class)
                  || isModified(events, OccSourceObj.class) || isModified(events,VehicleShape.class) || isModified(events,Elevator.class)
                  || isModified(events,GotoQueue.class) || isModified(events,QueueObject.class) || isModified(events,SimParams.class),

            (data, analysis, occ, sink)->
            {
               // Disabled occupants produce no errors at all.
               final OccLocation loc = occ.getLocation();
               if(!occ.isEnabled()) return;
               // An occupant counts as outside a room when its location has no room, or when the
               // room is a disabled AEgressComp.
               if(loc.room==null || (loc.room instanceof AEgressComp && !((AEgressComp)loc.room).isEnabled())) {
                  String msg = String.format(Intl.intl("%s is not in a room."), guiUtil.escapeHTML(occ.getName()));
                  String suggestion = Intl.intl("Delete or move to a room.");
                  sink.accept(new SimError(Level.CRITICAL, msg, suggestion, occ));
               }
               // Overlapping other occupants and failing the component filter are MODERATE;
               // overlapping a room boundary is CRITICAL. Each condition adds its own error, so
               // one occupant can collect several.
               if (loc.isOverlappingAgents()) {
                  String msg = String.format(Intl.intl("%s is overlapping other occupants."), guiUtil.escapeHTML(occ.getName()));
                  String suggestion = Intl.intl("Delete or move to avoid overlap.");
                  sink.accept(new SimError(Level.MODERATE, msg, suggestion, occ));
               }
               if (loc.overlapsWalls) {
                  String msg = String.format(Intl.intl("%s is overlapping a room boundary."), guiUtil.escapeHTML(occ.getName()));
                  String suggestion = Intl.intl("Delete or move to avoid overlap.");
                  sink.accept(new SimError(Level.CRITICAL, msg, suggestion, occ));
               }
               if (loc.failsFilter)
               {
                  String msg = String.format(Intl.intl("%s is placed in a rejected component."), guiUtil.escapeHTML(occ.getName()));
                  String suggestion = Intl.intl("Delete or move to another location, or change rejected components.");
                  sink.accept(new SimError(Level.MODERATE, msg, suggestion, occ));
               }
               // The suggestion text is supplied by the caller; sources and ChangeProfile actions
               // pass their own wording to the same check.
               getResolvedProfileErrors(
                  occ, occ.getProfile(), sink, Intl.intl("Change shape or change profile so the occupant can move without assistance."));
               // Assisted-evacuation ordering, assister count and elevator fit all use the
               // occupant's initial profile and behavior.
               getAssistedEvacErrors(analysis, occ, occ.getProfile(), occ.getBehavior(), sink);

               getNotEnoughAssistingErrors(sink, data, analysis, occ);
               getVehicleNotFitInElevatorErrors(sink, data, analysis, occ);

               // check for goto queue errors
               {
                  // For each GotoQueue action in the occupant's behavior, tests the occupant's
                  // base profile (getProfParent) with each queue's getRestrictedProfiles predicate
                  // in order. The first queue whose predicate returns true sets fits and stops the
                  // scan; queues returning false before it are collected. If none returns true,
                  // one MODERATE error lists the occupant, the action and every collected queue.
                  for (GotoQueue gotoQueue : occ.getBehavior().flatten(GotoQueue.class))
                  {
                     List<QueueObject> restrictedQueues = new ArrayList<>();
                     boolean fits=false;
                     for (QueueObject queueObject : gotoQueue.getQueues())
                     {
                        boolean profileRestricted = queueObject.getRestrictedProfiles().test(occ.getProfile().getProfParent());
                        // Equivalent to fits = fits || profileRestricted. Since fits is still
                        // false whenever this line runs, it becomes true exactly when the
                        // predicate does.
                        if (!fits && !profileRestricted) fits=false;
                        else fits = true;
                        
                        if(fits) break;
                        if(!profileRestricted) restrictedQueues.add(queueObject);
                     }
                     if (!fits)
                     {
                        // this profile may not enter the queue
                        String msg = String.format(Intl.intl("%s is being directed to a queue their Profile restricts them from."),
                              guiUtil.escapeHTML(occ.getName()));
                        String suggestion = Intl.intl(
                              "Allow this occupant's profile in the target queue, or uncheck the queue in the Behavior's GoToQueue action.");
                        ArrayList<AMerlinObj> objs = new ArrayList<>(Arrays.asList(occ, gotoQueue));
                        objs.addAll(restrictedQueues);
                        sink.accept(new SimError(Level.MODERATE, msg, suggestion, objs));
                     }
                  }
               }

               // The behavior the occupant starts with must not end in ResumePrior.
               getBadDirectBehaviorErrors(sink, occ, occ.getBehavior());
            });

      register(EgressAgent.class, FuncType.GetConflict, getStandardConflictGetter(EgressAgent.class));

      register(EgressAgentComp.class, FuncType.GetCompositeRoot, data -> data.agents);
      register(EgressAgentComp.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("OccupantGroup", 2)));
      registerIcon(EgressAgentComp.class, occupantGroupIcon);
      registerType(EgressAgentComp.class, Intl.intl("Occupant Group"));
      // Whether an occupant group deletes itself automatically is decided by
      // EgressAgentCompAutoDeleteGetter; view groups use their own getter below.
      register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new EgressAgentCompAutoDeleteGetter());

      register(CameraList.class, FuncType.GetCompositeRoot, data -> data.cameras);
      register(CameraList.class, FuncType.GetNameGenerator, (data, camera) -> data.cameraNameGen);
      registerIcon(CameraList.class, cameraListIcon);
      registerType(CameraList.class, Intl.intl("View Group"));
      register(CameraList.class, FuncType.IsAutoDeleteGroup, new CameraListAutoDeleteGetter());

      registerIcon(Camera.class, cameraIcon);
      registerType(Camera.class, Intl.intl("View"));

      // Camera-tour icon and type strings come from the shared helper.
      registerCameraTour();

      register(ICameraObj.class, FuncType.GetCompositeRoot, data -> data.cameras);
      register(ICameraObj.class, FuncType.GetNameGenerator, (data, cam) -> data.cameraNameGen);
      register(ICameraObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj, Boolean>(true));

      register(Floor.class, FuncType.GetCompositeRoot, data -> data.floors);
      register(Floor.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Floor", 2)));
      // Floors cannot be moved, unlike the default.
      register(Floor.class, FuncType.IsMovable, new ConstantGetter<Floor,Boolean>(false));
      register(Floor.class, FuncType.GetConflict, getStandardConflictGetter(Floor.class));
      registerIcon(Floor.class, floorIcon);
      registerType(Floor.class, Intl.intl("Floor"));
      register(Floor.class, FuncType.TV_GetBaseFont, new FloorBaseFontGetter());
      register(Floor.class, FuncType.GetDeletionErr, new FloorDeletionErrGetter());
      registerIcon(FloorComposite.class, floorIcon);
      registerType(FloorComposite.class, Intl.intl("Floor Group"));

      // Reports geometry conflicts of any egress component. Each EDGE conflict gives its own
      // overlap warning naming both components, while any number of NON_MANIFOLD conflicts
      // collapse into a single warning after the loop. Other conflict kinds add nothing.
      registerBasicErrors(IEgressComp.class, false, Set.of(), (data, analysis, iEgressComp) ->
      {
         Collection<SimError> list = Collections.emptyList();
         boolean nonmanifold=false;
         for (Pair<IEgressComp,ConflictType> conflict : iEgressComp.getConflicts())
         {
            String msg = "";
            String suggested = "";
            switch(conflict.v2)
            {
            case EDGE:
               msg = String.format(Intl.intl("%1$s overlaps %2$s."),
                     guiUtil.escapeHTML(iEgressComp.getName()),
                     guiUtil.escapeHTML(conflict.v1.getName()));
               suggested = Intl.intl("Adjust edges so components no longer overlap.");
               break;
            case NON_MANIFOLD:
               nonmanifold = true;
               break;
            default:
               break;
            }
            // Only the EDGE case sets a message, so this guard keeps every other conflict kind out
            // of the list inside the loop.
            if(!msg.isEmpty())
               list = lazyAdd(list, new SimError(SimError.Level.MODERATE, msg, suggested, iEgressComp));
         }

         if(nonmanifold)
         {
            String msg = "";
            String suggested = "";
            // The non-manifold wording depends on the component kind: a door must touch one or two
            // rooms, and each end of a corridor must meet an outer edge of exactly one room.
            if(iEgressComp instanceof EgressDoor)
            {
               msg = String.format(Intl.intl("%s must be connected to exactly one or two rooms."),
                     guiUtil.escapeHTML(iEgressComp.getName()));
            }
            else if(iEgressComp instanceof EgressCorridor)
            {
               msg = String.format(Intl.intl("Each end of %s must be connected to an outer edge of exactly one room."),
                     guiUtil.escapeHTML(iEgressComp.getName()));
            }
            list = lazyAdd(list, new SimError(SimError.Level.MODERATE, msg, suggested, iEgressComp));
         }
         return list;
      });

      registerIcon(IEgressOccupiable.class, roomIcon);
      register(IEgressOccupiable.class, FuncType.GetConflict, getStandardConflictGetter(IEgressOccupiable.class));

      register(IEgressConnector.class, FuncType.TV_GetIcon, new ConnectorIconGetter());
      register(IEgressConnector.class, FuncType.CategoryName, new ConnectorCategoryGetter());
      registerIcon(EgressStair.class, stairsIcon);
      registerType(EgressStair.class, Intl.intl("Stair"));
      register(EgressStair.class, FuncType.GetConflict, getStandardConflictGetter(EgressStair.class));

      registerIcon(EgressCorridor.class, rampIcon);
      registerType(EgressCorridor.class, Intl.intl("Ramp"));
      // Corridors, shown as ramps: listing IEgressComp keeps the conflict warnings above, which
      // the class's own GetErrorGens registration would otherwise hide. These checks rerun only
      // when an IEgressOccupiable changed.
      registerErrors(EgressCorridor.class, false, List.of(IEgressComp.class),

            events -> isModified(events, IEgressOccupiable.class)
            , (data, analysis, connector, sink) -> {
               // Disabled connectors are skipped. A connector with no room at either end is
               // reported; otherwise touching an elevator room at either end is reported.
               if(!connector.isEnabled()) return;
               IEgressOccupiable room1 = connector.getDoor1().getRoom();
               IEgressOccupiable room2 = connector.getDoor2().getRoom();
               if(room1==null && room2==null) {
                  sink.accept(new SimError(Level.MODERATE, String.format(Intl.intl("%s is not connected to any rooms.")
                        , guiUtil.escapeHTML(connector.getName()))
                        , Intl.intl("Delete or adjust handles to connect to a room."), connector));
               } else if(room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom) {
                     sink.accept(new SimError(Level.MODERATE, Intl.intl("Stairs and ramps may not be connected to elevators.")
                           , Intl.intl("Remove this object or reconnect to a non-elevator room."), connector));
               }
               // Independently, a missing room at either end adds a Disconnected warning, so a
               // connector with no rooms at all gets two warnings.
               if(room1==null || room2==null) {
                  String msg = connector instanceof EgressStair ? Intl.intl("Disconnected Stairway"): Intl.intl("Disconnected Ramp");
                  sink.accept(new SimError(Level.MODERATE,msg
                        , Intl.intl("Modify geometry or add a landing."), connector));
               }
            });
      register(EgressCorridor.class, FuncType.GetConflict, getStandardConflictGetter(EgressCorridor.class));

      registerType(EgressDoor.class, Intl.intl("Door"));

      // Door checks report at most one CRITICAL connection problem, in priority order: no rooms;
      // only one room on a non-exit door; a plain door touching an elevator room. An exit then
      // gets one MODERATE warning if any discrete state value other than open or closed appears,
      // and the method returns right after adding it.
      registerBasicErrors(EgressDoor.class, false, List.of(IEgressComp.class), (data, errorAnalysis, door) ->
      {
         // Starts from the immutable EMPTY_SET; lazyAdd swaps in a real collection only when an
         // error is added.
         Collection<SimError> list = Collections.EMPTY_SET;
         if(!door.isEnabled()) return list;
         String msg = null;
         String suggestion = null;
         IEgressOccupiable room1 = door.getRoom1();
         IEgressOccupiable room2 = door.getRoom2();
         if(room1==null && room2==null) {
            msg = String.format(Intl.intl("%s is not connected to any elements."), guiUtil.escapeHTML(door.getName()));
            suggestion = Intl.intl("Delete door.");
         } else if((room1==null || room2== null) && !door.isExit()) {
            msg = String.format(Intl.intl("Non-exit, %s, is only connected to one room."), guiUtil.escapeHTML(door.getName()));
            suggestion = Intl.intl("Delete or adjust handles to connect to another room.");
         } else if(!(door instanceof ElevatorDoor) && (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom)) {
            msg = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
            suggestion = Intl.intl("Remove this door or reconnect to a non-elevator room.");
         }
         if(msg!=null) list = lazyAdd(list, new SimError(Level.CRITICAL,msg,suggestion,door));
         if (door.isExit())
         {
            // Scans the door's raw state, which may be a variant, as a series of discrete entries;
            // the first entry that is neither open nor closed produces the warning.
            for (Entry<EgressConnectorState> entry : VariantUtil.getDiscreteValues(door.getRawState(), true))
            {
               if (entry.val != EgressConnectorState.CONNECTOR_OPEN && entry.val != EgressConnectorState.CONNECTOR_CLOSED)
               {
                  // they have set it to be one-way or otherwise but that is ignored for exits so notify them.
                  String err = Intl.intl("One-way markings on exits are ignored.");
                  String err_suggested = Intl.intl("Remove one-way marking on exit.");
                  list = lazyAdd(list, new SimError(SimError.Level.MODERATE, err, err_suggested, door));
                  return list;
               }
            }
         }
         return list;
      });
      register(EgressDoor.class, FuncType.GetConflict, getStandardConflictGetter(EgressDoor.class));

      registerType(EgressRoom.class, Intl.intl("Room"));
      register(EgressRoom.class, FuncType.GetConflict, getStandardConflictGetter(EgressRoom.class));

      registerType(Elevator.class, Intl.intl("Elevator"));
      register(Elevator.class, FuncType.GetCompositeRoot, data -> data.elevators);
      register(Elevator.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Elevator", 2)));
      register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<IMerlinObj,Boolean>(true));
      // A null deletion error registered directly on the class makes findFunc stop here, so no
      // GetDeletionErr registered higher in the hierarchy applies to elevators; ElevatorGroup does
      // the same below.
      register(Elevator.class, FuncType.GetDeletionErr, new ConstantGetter<>(null));

      // inherit merges the superclass's generators in front. These checks rerun when an elevator
      // or an elevator room changed.
      registerErrors(Elevator.class, true, Set.of(),
            events -> isModified(events, Elevator.class) || isModified(events, ElevatorRoom.class)
            , (data, analysis, elevator, sink) -> {
         
            // A missing discharge floor is CRITICAL only for enabled elevators; ENABLED counts as
            // true unless it is a Boolean false.
            if(elevator.getDischargeFloor() == null) {
               boolean isEnabled = true;
               Object val = elevator.getProperty(MerlinData.ENABLED);
               if ((val instanceof Boolean))
                  isEnabled = (Boolean) val;

               if(isEnabled)
                  sink.accept(new SimError(Level.CRITICAL, Intl.intl("Elevator is not connected at its discharge floor.")
                        , Intl.intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."), elevator));
            }
            
            // The open and close delays are compared as raw numbers without units: 0.4 + 0.5 = 0.9
            // is below 1 and warns.
            if(elevator.getCloseDelay().getValueNoUnit() + elevator.getOpenDelay().getValueNoUnit() < 1) {
               sink.accept(new SimError(Level.MODERATE, Intl.intl("Combined open delay and close delay is less than 1 second.")
                     , Intl.intl("Make sure either open delay or close delay are at least 1 second."), elevator));
            }
            
            getDoubleDeckElevatorWarnings(sink, data, elevator);
         });

      register(Elevator.class, FuncType.GetConflict, getStandardConflictGetter(Elevator.class));

      registerType(ElevatorGroup.class, Intl.intl("Elevator Group"));
      register(ElevatorGroup.class, FuncType.GetCompositeRoot, data -> data.elevators);
      register(ElevatorGroup.class, FuncType.GetDeletionErr, new ConstantGetter<>(null));

      // Every elevator in a group that has a discharge floor must share the same one, compared by
      // identity. Elevators without a discharge floor are ignored, and the first mismatch gives a
      // single warning for the group.
      registerErrors(ElevatorGroup.class, true, Set.of(),
            events -> isModified(events, Elevator.class)
            , (data, analysis, elevator, sink) ->
         {
            Optional<Floor> commonFloor = Optional.empty();
               for (final Elevator elev : elevator.flatten(Elevator.class))
               {
                  final Floor newFloor = elev.getDischargeFloor();
                  if (newFloor == null) continue;
                  if (!commonFloor.isPresent())
                     commonFloor = Optional.of(newFloor);
                  else if (commonFloor.get() != newFloor)
                  {
                     String msg = Intl.intl("Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior.");
                     String suggestion = Intl.intl("Set all elevators in the group to the same discharge floor.");
                     sink.accept(new SimError(Level.MODERATE, msg, suggestion, elevator));
                     break;
                  }
               }
         });

      // Builds a new Exception on each call for every IElevatorComp that has no closer
      // GetDeletionErr registration.
      register(IElevatorComp.class, FuncType.GetDeletionErr, (data, obj) -> new Exception(Intl.intl("Elevator rooms and doors cannot be individually deleted.")));
      registerType(ElevatorRoom.class, Intl.intl("Room"));
      register(ElevatorRoom.class, FuncType.GetCompositeRoot, data -> data.elevators);
      register(ElevatorRoom.class, FuncType.TV_GetBaseFont, new ElevatorRoomBaseFontGetter());

      // Each elevator level must reach exactly one floor through its doors, and no other level of
      // the same elevator may reach that floor. Floors are gathered in an identity set, so two
      // doors onto one floor count once. Example: levels L1 and L2 both resolving to floor F give
      // F a count of 2, so each level reports the shared-floor error.
      registerErrors(ElevatorRoom.class, true, Set.of(),
            events -> isModified(events, ElevatorDoor.class) || isModified(events, ElevatorRoom.class),
            (data, analysis, elevatorRoom, sink) -> {
               Set<Floor> floors = new LinkedIdentityHashSet<>();
               for(ElevatorDoor pte : elevatorRoom.getElevatorDoors()) {
                  Floor floor = ElevatorUtil.getFloor(data, elevatorRoom, pte);
                  if(floor!=null)
                     floors.add(floor);
               }

               // make sure only one floor connected
               if(floors.size() > 1) {
                  String msg = String.format(Intl.intl("Elevator level is connected to %d floors.  It must only be connected to one."), floors.size());
                  String suggestion = Intl.intl("Move all rooms connected to the elevator level to the same floor.");
                  sink.accept(new SimError(Level.CRITICAL,msg, suggestion, elevatorRoom));
               }
               // Only the first floor in the set is looked up in the counts; a level that reaches
               // several floors has already been reported above.
               if (floors.size() >= 1) // then check to make sure only one room connects to that floor.
               {
                  // The parent of an elevator room is cast to Elevator; a null parent is reported
                  // as an invalid state instead of being checked.
                  Elevator elevator = (Elevator) elevatorRoom.getParent();
                  if (elevator != null)
                  {
                     Map<Floor, Integer> floorCount = new IdentityHashMap<Floor, Integer>();
                     for (ElevatorRoom room : elevator.getMembers(ElevatorRoom.class))
                     {
                        Floor floor = ElevatorUtil.getFloor(data, room);
                        if (floor != null)
                        {
                           Integer count = floorCount.get(floor);
                           if (count == null) floorCount.put(floor, 1);
                           else floorCount.put(floor, ++count);
                        }
                     }
                     Integer count = floorCount.get(floors.iterator().next());
                     if (count != null && count > 1)
                     {
                        String msg = Intl.intl("Multiple elevator levels connected to one floor.");
                        String suggestion = Intl.intl("This elevator level must be connected to its own floor.");
                        sink.accept(new SimError(Level.CRITICAL, msg, suggestion, elevatorRoom));
                     }
                  }
                  else sink.accept(new SimError(Level.CRITICAL,Intl.intl("This elevator is in an invalid state."),Intl.intl("elevatorRoom.getParent() is returning null."),elevatorRoom));
               }
            });

      register(ElevatorRoom.class, FuncType.GetConflict, getStandardConflictGetter(ElevatorRoom.class));

      registerType(ElevatorDoor.class, Intl.intl("Door"));
      register(ElevatorRoom.class, FuncType.GetCompositeRoot, data -> data.elevators);

      // A door whose first room is an elevator room and whose second is a different elevator room
      // joins two elevators, which is CRITICAL.
      registerBasicErrors(ElevatorDoor.class, true, Set.of(), (data, analysis, elevatorDoor) ->
      {
         List<SimError> errors = new ArrayList<>();
         if (elevatorDoor.getRoom1() instanceof ElevatorRoom && elevatorDoor.getRoom2() != elevatorDoor.getRoom1())
         {
            if (elevatorDoor.getRoom2() instanceof ElevatorRoom)
               errors.add(new SimError(Level.CRITICAL, Intl.intl("Elevator doors can only be connected to one elevator."),
                     Intl.intl("Delete one of the elevators."), elevatorDoor));
         }
         return errors;
      });

      register(ElevatorDoor.class, FuncType.GetConflict, new ElevatorDoorConflictGetter());

      register(EgressBlockageComp.class, FuncType.GetCompositeRoot, data -> data.blockages);
      register(EgressBlockageComp.class, FuncType.GetNameGenerator, (data, comp) -> data.blkgNameGen);
      registerIcon(EgressBlockageComp.class, blockageGroupIcon);
      registerType(EgressBlockageComp.class, Intl.intl("Obstacle Group"));

      register(EgressBlockage.class, FuncType.GetCompositeRoot, data -> data.blockages);
      register(EgressBlockage.class, FuncType.GetNameGenerator, (data, blockage) -> data.blkgNameGen);
      registerIcon(EgressBlockage.class, blockageIcon);
      registerType(EgressBlockage.class, Intl.intl("Obstacle"));
      register(EgressBlockage.class, FuncType.GetConflict, getStandardConflictGetter(EgressBlockage.class));

      // Only obstacles displayed as CAD geometry and linked to it are checked; a geometry node
      // identical to EMPTY_NODE gives the nothing-picked warning.
      registerBasicErrors(EgressBlockage.class, false, Set.of(), (data, errorAnalysis, blockage)->{
         List<SimError> list = new ArrayList<>();
         if(blockage.getDisplayType()==DisplayType.CAD_GEOM) {
            if((Boolean) blockage.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get() && ((DisplayGeom) blockage.getProp(EgressBlockage.CAD_GEOM).get()).node==GeomNodeUtil.EMPTY_NODE) {
               list.add(new SimError(Level.MODERATE, Intl.intl("No imported geometry has been picked for the obstacle.")
                     , Intl.intl("Select the obstacle and click <b>Pick</b> to choose imported geometry or uncheck <b>Link shape to CAD geometry</b>"), blockage));
            }
         }
         return list;
      });
      registerType(ImportedGeom.class, Intl.intl("Imported Geometry"), Intl.intl("Imported"));
      register(ImportedGeom.class, FuncType.GetCompositeRoot, data -> data.sceneGeom);
      register(ImportedGeom.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Imported", 2)));
      register(ImportedGeom.class, FuncType.TV_GetIcon, new ImportedGeomIconGetter());

      registerIcon(RasterImage.class, backgroundImageIcon);
      registerType(RasterImage.class, Intl.intl("Background Image"));

      register(MeasurementRegionObj.class, FuncType.GetCompositeRoot, data -> data.regions);
      register(MeasurementRegionObj.class, FuncType.GetNameGenerator,(data, region) -> data.densityNameGen);
      registerIcon(MeasurementRegionObj.class, measurementRegionIcon);
      registerType(MeasurementRegionObj.class, Intl.intl("Measurement Region"));
      register(MeasurementRegions.class, FuncType.GetCompositeRoot, data -> data.regions);
      register(MeasurementRegions.class, FuncType.GetNameGenerator,(data, regions) -> data.densityNameGen);
      registerIcon(MeasurementRegions.class, measurementRegionGroupIcon);
      registerType(MeasurementRegions.class, Intl.intl("Measurement Region Group"));

      register(OccSourceObj.class, FuncType.GetCompositeRoot, data -> data.occSources);
      register(OccSourceObj.class, FuncType.GetNameGenerator, (data, source) -> data.occSourceNameGen);
      registerIcon(OccSourceObj.class, occupantSourceIcon);
      registerType(OccSourceObj.class, Intl.intl("Occupant Source"), Intl.intl("Occ_Source"));
      register(OccSourceObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj,Boolean>(true));

      // Sources get two generators over the same object source, each with its own dirty test, so
      // the exit-door check below reruns only when sources, behaviors, doors or GotoExits actions
      // change.
      registerErrors(OccSourceObj.class, false, Set.of(),
            new ErrorAnalysis$ErrorGenerator<>(objSourceFromRoot(OccSourceObj.class),
                  events -> isModified(events,OccSourceObj.class) || isModified(events,EgressAgent.class)
                  || isModified(events,Behavior.class) || isModified(events,OccProfile.class)
                  || isModified(events,OccGroupTypeObj.class) || isModified(events,ChangeBehavior.class)
                  || isModified(events,ChangeProfile.class) || isModified(events,ChangeProfileProp.class)
                  || isModified(events,RevertProfileProp.class) || isModified(events, VehicleShape.class)
                  || isModified(events, Elevator.class) || isModified(events,SimParams.class),
                  (data, analysis, source, sink) ->
                  {
                     // The keys of the weight maps are the distinct profiles and behaviors a
                     // source can emit; an empty profile list or behavior list is CRITICAL.
                     final Set<OccProfile> profiles = source.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet();
                     final Set<Behavior> behaviors = source.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet();
                     if(profiles.isEmpty()) sink.accept(new SimError(Level.CRITICAL, Intl.intl("Occupant Source doesn't list any occupant profiles.")
                           , Intl.intl("Add an occupant profile to the source."), source));
                     if(behaviors.isEmpty()) sink.accept(new SimError(Level.CRITICAL, Intl.intl("Occupant Source doesn't list any behaviors.")
                           , Intl.intl("Add a behavior to the source."), source));

                     // Every profile in the urn is checked for requiring assistance without a
                     // vehicle, whatever its weight.
                     profiles.forEach( profile -> getResolvedProfileErrors(source, profile,
                              sink, Intl.intl("Change profile or remove profile from occupant source.")));
                     // check for assisted evac errors
                     for (final OccProfile profile : profiles) for(final Behavior behavior : behaviors) {
                        // Assisted-evacuation ordering is traced for every profile × behavior
                        // pair, regardless of weight.
                        getAssistedEvacErrors(analysis, source, profile, behavior, sink);
                     }

                     getNotEnoughAssistingErrors(sink, data, analysis, source);
                     getVehicleNotFitInElevatorErrors(sink, data, analysis, source);
                     // An EGRESS_COMPONENT source whose component property is null gets a CRITICAL
                     // error; this error carries an empty object list.
                     if ((source.getType()==OccSourceType.EGRESS_COMPONENT) && Objects.equals(source.getProperty(OccSourceObj.PROP_COMPONENT), null))
                     {
                        sink.accept(new SimError(Level.CRITICAL, Intl.intl("Component of this occupant source was deleted."),
                              Intl.intl("Assign this occupant source to an existing component."), Collections.emptyList()));
                     }
                     // grouped is computed once per source, and getGotoOccTargetErrors reports
                     // only when it is true.
                     final boolean grouped = source.isGrouped(data);
                     source.get(OccSourceObj.PROP_BEHAVIOR_DIST).forEach(b->{
                        getBadDirectBehaviorErrors(sink, source, b);
                        getGotoOccTargetErrors(sink, analysis, source, grouped, b);
                     });
                     // Warns when no value in the enforce-flow-rate urn is true and the flow rate
                     // is an impulse function, randomized or not.
                     if((!source.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).stream().anyMatch(b->b))
                           && (source.get(OccSourceObj.PROP_FLOW_RATE) instanceof RandomizedImpulseFunction1d || source.get(OccSourceObj.PROP_FLOW_RATE) instanceof ImpulseFunction1d)) {
                        sink.accept(new SimError(Level.MODERATE, Intl.intl("The flowrate is not being enforced. The occupant source might not produce the desired number of occupants.")
                              , "<html>"+Intl.intl("Set <b>Enforce Flow Rate</b> to <b>Yes</b>."), source));
                     }
                  }
            ),
            new ErrorAnalysis$ErrorGenerator<>(objSourceFromRoot(OccSourceObj.class),
                  events -> { Predicate<Class> isModified = (Class c) -> EntryPointFactory.isModified(events, c);
                  // Wrapping isModified in a Predicate only shortens this dirty test; the check is
                  // the same as elsewhere.
                  return isModified.test(OccSourceObj.class) || isModified.test(Behavior.class)
                        || isModified.test(EgressDoor.class) || isModified.test(GotoExits.class);
                  },

                  (data, analysis, source, sink)-> {
                     // Occupants generated on an exit door leave at once when their behavior's
                     // first action is a GotoExits that allows any exit or lists that door.
                     // Disabled sources and sources not on an exit door are skipped, and each
                     // behavior that matches is reported with the source, the behavior and the
                     // door.
                     if(!source.isEnabled()) return;
                     final IEgressComp eComp = source.getComponent();
                     if(eComp==null || !(eComp instanceof EgressDoor) || !((EgressDoor)eComp).isExit()) return;

                     for(Behavior behavior : source.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet()){
                        final Iterator<IBehaviorAction> actions = behavior.flatten(IBehaviorAction.class).iterator();
                        IBehaviorAction ba = actions.hasNext() ? actions.next() : null;

                        if(ba==null || !(ba instanceof GotoExits)) continue;

                        GotoExits ge = (GotoExits) ba;

                        if(ge.isGotoAny() || ge.get(GotoExits.PROP_EXITS).contains(eComp)) {
                           String msg = String.format(Intl
                                 .intl("Occupants generated with behavior:\"%s\" will immediately exit through the door to which this occupant source is attached.")
                                 , guiUtil.escapeHTML(behavior.getName()));
                           String suggestion = String.format(Intl.intl("Change the first action in behavior:\"%s\" .")
                                 , guiUtil.escapeHTML(behavior.getName()));
                           sink.accept(new SimError(Level.MODERATE, msg, suggestion, source, behavior, eComp));
                        }
                     }
                  })

            );
      register(OccSourceComp.class, FuncType.GetCompositeRoot, data -> data.occSources);
      register(OccSourceComp.class, FuncType.GetNameGenerator, (data, comp) -> data.occSourceNameGen);
      registerIcon(OccSourceComp.class, occupantSourceGroupIcon);
      registerType(OccSourceComp.class, Intl.intl("Occupant Source Group"));

      // Movement groups auto-delete and merge their superclass's generators in front of the shared
      // group check; templates register the same check without inheritance.
      register(OccGroupObj.class, FuncType.GetCompositeRoot, data -> data.occGroups);
      register(OccGroupObj.class, FuncType.GetNameGenerator, (data, group) -> data.occGroupNameGen);
      registerIcon(OccGroupObj.class, occupantGroupIcon);
      registerType(OccGroupObj.class, Intl.intl("Movement Group"));
      register(OccGroupObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj, Boolean>(true));
      register(OccGroupObj.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
      registerErrors(OccGroupObj.class, true, Set.of(), getOccGroupObjErrorGenerator());

      register(OccGroupComp.class, FuncType.GetCompositeRoot, data -> data.occGroups);
      register(OccGroupComp.class, FuncType.GetNameGenerator, (data, comp) -> data.occGroupNameGen);
      registerIcon(OccGroupComp.class, occupantGroupIcon);
      registerType(OccGroupComp.class, Intl.intl("Movement Group Group"));

      register(OccGroupTypeObj.class, FuncType.GetCompositeRoot, data -> data.occGroupTypes);
      register(OccGroupTypeObj.class, FuncType.GetNameGenerator, (data, group) -> data.occGroupTypeNameGen);
      registerIcon(OccGroupTypeObj.class, occupantGroupIcon);
      registerType(OccGroupTypeObj.class, Intl.intl("Movement Group Template"));
      register(OccGroupTypeObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj, Boolean>(true));
      registerErrors(OccGroupTypeObj.class, false, Set.of(), getOccGroupObjErrorGenerator());
      register(OccGroupTypeObj.class, FuncType.GetConflict, new OccGroupTypeConflictGetter());

      registerIcon(OccGroupTypeComp.class, occupantGroupIcon);
      register(OccGroupTypeComp.class, FuncType.GetCompositeRoot, data -> data.occGroupTypes);
      register(OccGroupTypeComp.class, FuncType.GetNameGenerator, (data, comp) -> data.occGroupTypeNameGen);
      registerType(OccGroupTypeComp.class, Intl.intl("Movement Group Template Group"));

      // A proxy reports the type string of the object it references, through that object's own
      // entry point. CategoryName adds a translated Reference suffix, so "Occupant" becomes
      // "Occupant Reference".
      register(Proxy.class, FuncType.TypeString, (data, obj) ->
      {
         IMerlinObj proxied = obj.getObj();
         return get(proxied).getTypeString(data, proxied);
      });

      register(Proxy.class, FuncType.CategoryName, (data, obj) ->
      {
         IMerlinObj proxied = obj.getObj();
         String cat = get(proxied).getCategoryName(data, proxied);
         return String.format(Intl.intl("%s Reference"), cat);
      });

      // Proxies resolve their composite root to data.occGroups and take their icon and
      // auto-expansion from dedicated getters.
      register(Proxy.class, FuncType.GetCompositeRoot, data -> data.occGroups);
      register(Proxy.class, FuncType.TV_GetForcedAutoexpand, new ProxyAutoexpandGetter());
      register(Proxy.class, FuncType.TV_GetIcon, new ProxyIconGetter());

      // For proxies of occupants: finds every proxy of the same occupant, maps each to its nearest
      // OccGroupObj ancestor, and reports CRITICAL when more than one proxy has such an ancestor.
      // The Supplier rebuilds the stream because a Stream can be consumed only once, and it is
      // needed for both the count and the list of names. Example: proxies in groups G1 and G2 list
      // "G1, G2".
      registerErrors(Proxy.class, true, List.of(), events -> isModified(events, OccGroupObj.class),
            (data, analysis, proxy, sink) -> {
               if(!(proxy.getObj() instanceof EgressAgent))
                  return;
               EgressAgent occ = (EgressAgent) proxy.getObj();
               Set<Proxy> refPrxs = (Set) data.proxies.getProxies(occ);
               final Supplier<Stream<OccGroupObj>> stream = () -> refPrxs.stream().map( p -> (OccGroupObj) data.hierarchy.getAncestor(p, OccGroupObj.class)).filter(g -> g!=null );

               if(stream.get().count() > 1) {
                  String errorGroups = stream.get().map(g->g.getName()).collect(Collectors.joining(", "));
                  String msg = String.format(Intl.intl("Occupants can only participate in a single movement group. Occupant %s is a member of following movement groups: %s.")
                        , guiUtil.escapeHTML(occ.getName()),guiUtil.escapeHTML(errorGroups));
                  String suggestion = String.format(Intl.intl("Make sure occupant %s is a member of at most one movement group.")
                        , guiUtil.escapeHTML(occ.getName()));
                  sink.accept(new SimError(Level.CRITICAL, msg, suggestion, proxy));
               }
            });

      // Tags need names that are unique across all tags and that pass the tag-name predicate.
      registerType(TagsComp.class, Intl.intl("Tags Root"));
      registerIcon(TagsComp.class, changeTagsIcon);
      register(TagsComp.class, FuncType.GetCompositeRoot, data -> data.tags);
      registerType(Tag.class, Intl.intl("Tag"));
      register(Tag.class, FuncType.GetCompositeRoot, data -> data.tags);
      register(Tag.class, FuncType.GetNameGenerator, (data, obj) -> data.tagNameGen);
      register(Tag.class, FuncType.GetUniqueNameGroup, nameGroup(data -> data.tags.flatten(Tag.class)));
      registerIcon(Tag.class, changeTagsIcon);
      register(Tag.class, FuncType.GetConflict, getStandardConflictGetter(Tag.class));
      register(Tag.class, FuncType.GetNameFormatRules, (data, obj) -> StringTagsUtil.getValidTagNamePredicate());

      registerType(BehaviorRoot.class, Intl.intl("Behavior Root"));
      register(BehaviorRoot.class, FuncType.GetCompositeRoot, data -> data.behaviors);
      register(Behavior.class, FuncType.GetCompositeRoot, data -> data.behaviors);
      register(Behavior.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Behavior", 2)));
      registerIcon(Behavior.class, behaviorIcon);
      registerType(Behavior.class, Intl.intl("Behavior"));
      register(Behavior.class, FuncType.DomainRequiredType, always(Behavior.class));
      // A behavior needs an ending action: its last action must be one that must be last, or
      // isBehaviorTerminal must accept the behavior. An empty behavior always gets this warning.
      registerErrors(Behavior.class, true, Set.of(),
            events -> isModified(events, ChangeBehavior.class) || isModified(events, Behavior.class),
            (data, analysis, obj, sink) ->
         {
            final Optional<IBehaviorAction> last = obj.getLastAction();
            if(!last.isPresent() || (!last.get().mustBeLast() && !MerlinUtil.isBehaviorTerminal(obj)))
            {
               String msg = String.format(Intl.intl("Behavior, %s, does not have an ending action."), guiUtil.escapeHTML(obj.getName()));
               String suggestion = Intl.intl("Add an ending action to the behavior, such as Goto Exit.");
               sink.accept(new SimError(Level.MODERATE, msg, suggestion, obj));
            }
            else
            {
               // Otherwise warns when the behavior would end at once: a constant initial delay
               // whose raw value is 0, exactly one member, and that action both must be last and
               // is immediate.
               if(obj.getInitialDelay() instanceof ConstantCurve
                     && ((ConstantCurve)obj.getInitialDelay()).getValue().getRawValue()==0
                     && obj.getMembers().size()==1
                     && last.map(a -> a.mustBeLast() && a.isImmediate()).orElse(false))
               {
                  String msg = String.format(Intl.intl("Behavior, %s, will end immediately after being started."), guiUtil.escapeHTML(obj.getName()));
                  String suggestion = Intl.intl("Set an initial delay or add intermediate actions for the occupants to perform.");
                  sink.accept(new SimError(Level.MODERATE, msg,suggestion, obj));
               }
            }
         });
      register(Behavior.class, FuncType.GetConflict, new BehaviorConflictGetter());

      register(IBehaviorAction.class, FuncType.GetCompositeRoot, data -> data.behaviors);
      register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj, Boolean>(true));
      register(IBehaviorAction.class, FuncType.IsIndexed, new ConstantGetter<IMerlinObj,Boolean>(true));
      // Every action gets the ordering checks of getBehaviorActionErrors; subclasses with their
      // own generators keep them by listing IBehaviorAction in additionalClasses.
      registerErrors(IBehaviorAction.class, false, Set.of(),
            events -> isModified(events, Behavior.class) || isModified(events,ChangeBehavior.class),
            (data, analysis, action, sink) -> getBehaviorActionErrors(data, action, sink));
      registerIcon(Wait.class, waitIcon);
      registerType(Wait.class, Intl.intl("Wait"));
      registerIcon(WaitUntil.class, waitIcon);
      registerType(WaitUntil.class, Intl.intl("Wait Until"));
      registerIcon(GotoWaypoint.class, gotoIcon);
      registerType(GotoWaypoint.class, Intl.intl("Go To Waypoint"));

      registerBasicErrors(GotoWaypoint.class, true, List.of(IBehaviorAction.class), (data, analysis, action) ->
      {
         List<SimError> list = new ArrayList<SimError>();
         if(action.getRoom()==null)
         {
            String msg = Intl.intl("Waypoint is not in a room.");
            String suggestion = Intl.intl("Move waypoint to a room.");
            list.add(new SimError(Level.CRITICAL, msg, suggestion, action));
         }
         return list;
      });
      registerIcon(GotoExits.class, exitIcon);
      registerType(GotoExits.class, Intl.intl("Go To Exit"));
      // If any selected exit is not an exit door, one CRITICAL error is raised for the action.
      registerErrors(GotoExits.class, true, List.of(IBehaviorAction.class),
            events -> isModified(events, EgressDoor.class),
            (data, analysis, action, sink) ->
         {
            boolean error = false;
            for(EgressDoor exit : action.get(GotoExits.PROP_EXITS))
               if(!exit.isExit())
               {
                  error=true;
                  break;
               }
            if(error)
            {
               String msg = String.format(Intl.intl("%s is set to exit out non-exit doors."), guiUtil.escapeHTML(action.getName()));
               String suggested = Intl.intl("Edit exits.");
               sink.accept(new SimError(Level.CRITICAL, msg, suggested, action));
            }
         });
      registerIcon(RemoveOcc.class, removeOccIcon);
      registerType(RemoveOcc.class, Intl.intl("Remove Occupant"), Intl.intl("Remove_Occ"));
      registerIcon(WaitUntilEnd.class, waitUntilEndIcon);
      registerType(WaitUntilEnd.class, Intl.intl("Wait Until End"));
      registerIcon(ResumePrior.class, resumePriorIcon);
      registerType(ResumePrior.class, Intl.intl("Resume Prior"));

      registerIcon(GotoElevators.class, elevatorIcon);
      registerType(GotoElevators.class, Intl.intl("Goto Elevators"));

      registerIcon(GotoQueue.class, queueIcon);
      registerType(GotoQueue.class, Intl.intl("Goto Queues"));

      registerBasicErrors(GotoQueue.class, false, List.of(IBehaviorAction.class), (data, analysis, action)->{
         List<SimError> list = new ArrayList<>();
         if(action.getQueues().isEmpty()) {
            String msg = Intl.intl("No queues are selected.");
            String suggestion = Intl.intl("Specify queues to go to.");
            list.add(new SimError(Level.MODERATE, msg, suggestion, action));
         }
         return list;
      });

      registerType(GotoRooms.class, Intl.intl("Goto Rooms"));
      register(GotoRooms.class, FuncType.TV_GetIcon, new GotoRoomsIconGetter());
      // An empty room list is an error only when the filter does not allow any room. Each selected
      // room the filter rejects gets its own error, whose message is the filter's text.
      // Refuge-room size warnings follow.
      registerErrors(GotoRooms.class, true, List.of(IBehaviorAction.class),
            events -> isModified(events, IEgressOccupiable.class) || isModified(events, Behavior.class)
                  || isModified(events, GotoRooms.class) || isModified(events, EgressAgent.class),
            (data, analysis, g, sink) ->
         {
            if(g.getRooms().isEmpty() && !GotoRooms.getAnyAllowed(g.getFilter()) )
            {
               String msg = Intl.intl("No rooms are selected.");
               String suggestion = Intl.intl("Specify target rooms.");
               sink.accept(new SimError(Level.CRITICAL, msg, suggestion, g));
            }
            g.getRooms().stream().filter(g.getFilter().negate()).forEach(room ->
            {
               String msg = g.getFilter().toString();
               String suggestion = Intl.intl("Choose valid target rooms.");
               sink.accept(new SimError(Level.CRITICAL, msg, suggestion, g, room));
            });
            getRefugeRoomSizeWarnings(sink, data, analysis, g);
         });

      registerType(GotoOccTarget.class, Intl.intl("Goto Occupant Target"), Intl.intl("Goto_Occ_Target"));
      register(GotoOccTarget.class, FuncType.TV_GetIcon, new GotoOccTargetIconGetter());

      // This generator reports nothing; the class's list is IBehaviorAction's generators followed
      // by this empty one.
      registerBasicErrors(GotoOccTarget.class, false, List.of(IBehaviorAction.class),
            (data, analysis, g) -> Collections.emptyList());
      registerIcon(GotoOcc.class, gotoOccIcon);
      registerType(GotoOcc.class, Intl.intl("Goto Occupant"), Intl.intl("Goto_Occ"));
      registerIcon(GotoCurrentAttractor.class, gotoCurrentAttractorIcon);
      registerType(GotoCurrentAttractor.class, Intl.intl("Goto Current Trigger"));
      registerIcon(AssistOccupants.class, assistIcon);
      registerType(AssistOccupants.class, Intl.intl("Assist Occupants"));
      registerIcon(WaitForAssistance.class, waitForAssistanceIcon);
      registerType(WaitForAssistance.class, Intl.intl("Wait for Assistance"));
      registerIcon(DetachAssistants.class, detachIcon);
      registerType(DetachAssistants.class, Intl.intl("Detach from Assistants"));
      registerIcon(AbandonOccTargets.class, abandonOccTargetsIcon);
      registerType(AbandonOccTargets.class, Intl.intl("Abandon Occupant Targets"), Intl.intl("Abandon_Occ_Targets"));

      registerIcon(JoinOccGroup.class, joinGroupIcon);
      registerType(JoinOccGroup.class, Intl.intl("Join Occupant Group"), Intl.intl("Join_Occ_Group"));
      registerErrors(JoinOccGroup.class, true, List.of(IBehaviorAction.class),
            events -> isModified(events, OccGroupObj.class),
            (data, analysis, g, sink) ->
         {
            if(g.getGroup() == null) {
               String msg = Intl.intl("No movement group is selected.");
               String suggestion = Intl.intl("Specify a movement group to join.");
               sink.accept(new SimError(Level.CRITICAL, msg, suggestion, g));
            } else {
               // A LEAD_GROUP join needs a group whose requires-group-leader property is true; the
               // property is cast to Boolean.
               if(g.type.equals(JoinOccGroup.Type.LEAD_GROUP) && !(Boolean)g.getGroup().getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER) ) {
                     String msg = Intl.intl("This action must be used with a movement group or a movement group template that follows a leader.");
                     String suggestion = String.format(Intl.intl("Check the Follow Leader checkbox in the dialog for %s"), guiUtil.escapeHTML(g.getGroup().getName()));
                     sink.accept(new SimError(Level.CRITICAL, msg, suggestion, g));
               }
            }
         });
      registerIcon(ChangeBehavior.class, behaviorIcon);
      registerType(ChangeBehavior.class, Intl.intl("Change Behavior"));

      registerIcon(ChangeProfile.class, occupantProfileIcon);
      registerType(ChangeProfile.class, Intl.intl("Change Profile"));
      // Every target profile of a ChangeProfile must not require assistance without a vehicle.
      registerErrors(ChangeProfile.class, false, List.of(IBehaviorAction.class),
            events -> isModified(events, OccProfile.class) || isModified(events, ChangeProfile.class),
            (data, analysis, action, sink) ->
            {
               for (OccProfile target : action.getAllTargetProfiles())
                  getResolvedProfileErrors(action, target,
                        sink, Intl.intl("Change profile or remove profile from target profiles list."));
            });

      registerIcon(ChangeProfileProp.class, changeOccProfilePropIcon);
      registerType(ChangeProfileProp.class, Intl.intl("Change Profile Property"));
      registerBasicErrors(ChangeProfileProp.class, false, List.of(IBehaviorAction.class), (data, analysis, action) ->
      {
         // Without a domain the property is not resolved and nothing is checked; otherwise the
         // property's own getValueErrors checks the chosen value.
         final@SuppressWarnings("rawtypes")IProfileProp p = action.getDomain() == null ? null : (IProfileProp) action.getProfileProp().orElse(null);
         if (p == null) return List.of();
         final List<SimError> list = new ArrayList<>(2);
         getValueErrors(action, p, action.get(ChangeProfileProp.VALUE), list::add);
         return list;
      });
      registerIcon(RevertProfileProp.class, revertOccProfilePropIcon);
      registerType(RevertProfileProp.class, Intl.intl("Reset Profile Property"));
      registerBasicErrors(RevertProfileProp.class, false, List.of(IBehaviorAction.class), (data, analysis, action) ->
      {
         Collection<SimError> list = Collections.emptyList();
         if (action.get(RevertProfileProp.PROFILE_PROP)==null)
            list = lazyAdd(list, new SimError(SimError.Level.CRITICAL, Intl.intl("A property must be specified."), Intl.intl("Specify a property to change."), action));
         return list;
      });
      registerIcon(ChangeTags.class, changeTagsIcon);
      registerType(ChangeTags.class, Intl.intl("Change Tags"));
      registerBasicErrors(ChangeTags.class, false, List.of(IBehaviorAction.class), (data, analysis, action) ->
      {
         Collection<SimError> list = Collections.emptyList();
         // Operations whose tagsCanBeEmpty is false need at least one tag.
         if (!action.get(ChangeTags.OPERATION).tagsCanBeEmpty && action.get(ChangeTags.TAGS).isEmpty())
            list = lazyAdd(list, new SimError(SimError.Level.CRITICAL, "<html>"+Intl.intl("<i>Tags</i> must not be empty.")
                  , Intl.intl("Specify tags in the property panel."), action));
         return list;
      });

      registerIcon(LookAt.class, lookAtIcon);
      registerType(LookAt.class, Intl.intl("Look At"));
      registerIcon(LookAhead.class, lookAheadIcon);
      registerType(LookAhead.class, Intl.intl("Look Ahead"));

      registerIcon(CreateAttractor.class, createAttractorIcon);
      registerType(CreateAttractor.class, Intl.intl("Create Trigger"));
      // A FIXED_LOCATION trigger creation needs a room (CRITICAL), and every creation needs at
      // least one trigger template (MODERATE); both can be reported together.
      registerBasicErrors(CreateAttractor.class, true, List.of(IBehaviorAction.class),
            (data, analysis, ca) ->
         {
            List<SimError> list = new ArrayList<>();
            if(ca.getLocation()==LocationMode.FIXED_LOCATION && ca.getFixedRoom()==null)
            {
               String msg = Intl.intl("Trigger create location is not in a room.");
               String suggestion = Intl.intl("Move trigger create location to a room.");
               list.add(new SimError(Level.CRITICAL, msg, suggestion, ca));
            }
            if(ca.getAttractors().isEmpty())
            {
               String msg = Intl.intl("No triggers selected to create.");
               String suggestion = Intl.intl("Select a trigger template to create.");
               list.add(new SimError(Level.MODERATE, msg, suggestion, ca));
            }
            return list;
         });

      registerIcon(DestroyAttractor.class, destroyAtttractorIcon);
      registerType(DestroyAttractor.class, Intl.intl("Destroy Trigger"));
      registerBasicErrors(DestroyAttractor.class, true, List.of(IBehaviorAction.class),
            (data, analysis, da) ->
         {
            List<SimError> list = new ArrayList<>();

            if(da.getAttractors().isEmpty())
            {
               String msg = Intl.intl("No triggers selected to destroy.");
               String suggestion = Intl.intl("Select a trigger template to destroy.");
               list.add(new SimError(Level.MODERATE, msg, suggestion, da));
            }
            return list;
         });

      registerIcon(BehaviorRoot.class, behaviorIcon);
      registerType(BehaviorRoot.class, Intl.intl("Behavior Root"));

      registerType(MaterialDB.class, Intl.intl("Material Database"));
      register(MaterialDB.class, FuncType.TV_GetParent, (data, db) -> null);

      registerType(Material.class, Intl.intl("Material"));
      register(Material.class, FuncType.GetCompositeRoot, data -> data.materials);
      // Deleting a material can be undone only when the material database does not mark it
      // permanent.
      register(Material.class, FuncType.IsDelUndoable,
            (MerlinData data, Material mtl) -> !data.materials.isPermanent(mtl));
      register(Material.class, FuncType.Delete, new MaterialDeleter());
      register(Material.class, FuncType.TV_GetIcon, new MaterialIconGetter());
      register(Material.class, FuncType.GetConflict, getStandardConflictGetter(Material.class));

      registerType(ScenarioRoot.class, Intl.intl("Scenario_Root"));
      registerIcon(ScenarioRoot.class, scenariosIcon);
      register(ScenarioRoot.class, FuncType.TV_GetParent, (data, scenario) -> null);
      registerType(Scenario.class, Intl.intl("Scenario"));
      registerIcon(Scenario.class, scenariosIcon);
      register(Scenario.class, FuncType.GetCompositeRoot, data -> data.scenarios);
      // The default scenario is drawn bold; every other scenario uses the plain font.
      register(Scenario.class, FuncType.TV_GetBaseFont, (data, scenario) ->
            {return scenario.isDefault()?s_bold:s_plain;});
      register(Scenario.class, FuncType.TV_GetIcon, new ScenarioIconGetter());
      // The default scenario is hidden from referencing lists, and its deletion returns an
      // Exception carrying the reason.
      register(Scenario.class, FuncType.CanShowInReferencingLists, (data, scenario) -> !scenario.isDefault());
      register(Scenario.class, FuncType.GetUniqueNameGroup, nameGroup(data -> data.scenarios.flatten(Scenario.class)));
      register(Scenario.class, FuncType.GetNameFormatRules, (data, scenario) -> ScenarioUtil.getValidScenarioNamePredicate());
      register(Scenario.class, FuncType.GetDeletionErr, (data, scenario) ->
      {
         if(scenario.isDefault())
            return new Exception(Intl.intl("Cannot delete the default Scenario.")); // return error
         return null;
      });

      registerType(JsonObj.class, Intl.intl("JSON"));
      register(JsonObj.class, FuncType.GetCompositeRoot, data -> data.json);
      register(JsonObj.class,FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("JsonObj", 2)));

      registerType(ScriptObj.class, Intl.intl("Script"));
      register(ScriptObj.class, FuncType.GetCompositeRoot, data -> data.customScripts);
      register(ScriptObj.class, FuncType.GetNameGenerator, (data, type) -> data.customScriptNameGen);

      registerType(SimParams.class, Intl.intl("Simulation Parameters"));

      // These action properties never appear in referencing lists.
      register(RunInferno.ActionProps.class, FuncType.CanShowInReferencingLists, (data, model) -> false);

      // force creation of all entry points.
      for(Pair<Class<?>, FuncType> cf : s_funcs.keySet())
         get(cf.v1);
   }

   /**
    * Replaces spaces, forward slashes and backslashes with underscores and keeps every other
    * character: "Occupant Source Group" becomes "Occupant_Source_Group".
    */
   public static String makeValidType(String input)
   {
      return input.replace(' ', '_').replace('/','_').replace('\\', '_');
   }

   /**
    * Casts the object's domain to the data type, so obj must belong to such a domain; the property
    * then pushes any errors to addError.
    */
   private static <OccT, ProfT> void getValueErrors(IMerlinObj obj, IProfileProp<OccT, ProfT> prop, ProfT value, Consumer<? super SimError> addError)
   {
      MerlinData data = (MerlinData) obj.getDomain();
      prop.getValueErrors(data, obj, value, addError);
   }

   /**
    * Mutable summary of assistance-related profile state while a behavior is traced: vehicle flag
    * and attach-point count, whether assistance is required, and whether the occupant is currently
    * waiting for or receiving assistance.
    */
   private static class AssistState implements Cloneable
   {
      private int numVehicleAttachPoints;
      private boolean isVehicle;
      private boolean requiresAssistance;
      private boolean waitingForOrReceivingAssistance;

      private AssistState() {
         numVehicleAttachPoints = 0;
         isVehicle = false;
         requiresAssistance = false;
         waitingForOrReceivingAssistance = false;
      }
      /**
       * The initial state is read from the profile; the waiting flag starts false.
       */
      private AssistState(OccProfile start) { this(); update(start); }
      @Override public AssistState clone() {
         AssistState clone = new AssistState();
         clone.numVehicleAttachPoints = this.numVehicleAttachPoints;
         clone.isVehicle = this.isVehicle;
         clone.requiresAssistance = this.requiresAssistance;
         clone.waitingForOrReceivingAssistance = this.waitingForOrReceivingAssistance;
         return clone;
      }
      /**
       * Only vehicle-shape and requires-assistance changes matter. The value is cast to
       * VehicleShape or Boolean accordingly, and changes to other properties leave the state as it
       * is.
       */
      private void update(ChangeProfileProp change) {
         if(change.getProfileProp().orElse(null) == OccProfile.PROP_VEHICLE_SHAPE) {
            update((VehicleShape) change.get(ChangeProfileProp.VALUE));
         } else if(change.getProfileProp().orElse(null) == OccProfile.PROP_REQUIRES_ASSISTANCE) {
            requiresAssistance = (Boolean) change.get(ChangeProfileProp.VALUE);
         }
      }
      /**
       * Reverting the vehicle shape sets no vehicle and zero attach points; reverting
       * requires-assistance sets it to false.
       */
      private void update(RevertProfileProp revert) {
         if(revert.getProfileProp().orElse(null) == OccProfile.PROP_VEHICLE_SHAPE) {
            isVehicle = false;
            numVehicleAttachPoints = 0;
         } else if(revert.getProfileProp().orElse(null) == OccProfile.PROP_REQUIRES_ASSISTANCE) {
            requiresAssistance = false;
         }
      }
      /**
       * The attach-point count is the number of attached-agent positions defined in the shape.
       */
      private void update(VehicleShape shape) {
         isVehicle = true;
         numVehicleAttachPoints = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
      }
      /**
       * A null vehicle shape clears the vehicle fields; requiresAssistance is read from the
       * profile's urn, and the waiting flag is left unchanged.
       */
      private void update(OccProfile update) {
         final VehicleShape shape = update.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
         if(shape == null) {
            isVehicle = false;
            numVehicleAttachPoints = 0;
         } else {
            update(shape);
         }
         requiresAssistance = requiresAssistance(update);
      }
   }
   /**
    * Shared-value holder for the lists of error factories stored per (behavior, initial state);
    * each factory takes the object the error is raised against.
    */
   static class AssistedEvacWarnings
   {
      final Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> value;

      AssistedEvacWarnings(Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> value) {this.value = value;}
   }

   /**
    * Thrown from inside tracePath to abandon a trace whose path branches on a behavior or profile
    * change with several targets.
    */
   private static class CannotTraceException extends RuntimeException {};

   /**
    * True when the type has recorded modifications, unless every one of them is a plain change
    * limited to SELECTION_CHANGED and VISIBILITY. A modified record that is not changes-only
    * always counts.
    */
   public static boolean isModified(Events events, Class<?> type)
   {
      final IEventRecord record = events.getEvents(type);
      return record.isModified() && (!record.areChangesOnly() ||
            !record.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY));
   }

   /**
    * Builds a new generator used for both movement groups and templates, over the OccGroupObj
    * instances under the resolved OccGroupObj root. The membership and leader checks run only when
    * ENABLED is Boolean true; the template size checks at the end run for every template.
    */
   private static final ErrorAnalysis$ErrorGenerator<OccGroupObj> getOccGroupObjErrorGenerator()
   {
      return new ErrorAnalysis$ErrorGenerator<>(objSourceFromRoot(OccGroupObj.class),
         events -> EntryPointFactory.isModified(events, EgressAgent.class)
                  || EntryPointFactory.isModified(events, Behavior.class) || EntryPointFactory.isModified(events,ChangeBehavior.class)
                  || EntryPointFactory.isModified(events, GotoOccTarget.class) || EntryPointFactory.isModified(events, OccGroupTypeObj.class)
                  || EntryPointFactory.isModified(events, OccGroupObj.class),
         (data, analysis, proto, sink) ->
         {
            // This message is used both for a disabled leader found among the members and in the
            // later leader check.
            final String msg = Intl.intl("Movement group leader is disabled.");
            final String suggestion = Intl.intl("Enable the movement group leader.");
            Behavior behavior = null;
            boolean checkedBehaviors = false;
            // constraints are:
            // all active members must have same behavior
            // all *other* behaviors must have single option
            Object val = proto.getProperty(MerlinData.ENABLED);
            // Unlike the elevator checks, a missing or non-Boolean ENABLED counts as disabled
            // here.
            if ((val instanceof Boolean) && ((Boolean) val) == true)
            {

               // first, find the occupant behavior
               for (Proxy p : proto.flatten(Proxy.class))
               {
                  val = p.getProperty(MerlinData.ENABLED);
                  // Members whose ENABLED is not a Boolean, or whose proxy references something
                  // other than an occupant, are ignored.
                  if (!(val instanceof Boolean) || !(p.getObj() instanceof EgressAgent)) continue;
                  EgressAgent occ = (EgressAgent) p.getObj();
                  // The else binds to the inner if. For a disabled member, a template just skips
                  // it, while an instantiated group reports a disabled leader when it requires one
                  // and then skips the member. Only enabled members reach the behavior comparison.
                  if (((Boolean) val) == false)
                     if (proto instanceof OccGroupTypeObj) continue; // this error only applies to
                                                                     // instantiated groups not prototypes
                     else
                     {
                        if (((Boolean) proto.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
                              && proto.getProperty(OccGroupObj.PROP_GROUP_LEADER) == occ)
                        {
                           sink.accept(new SimError(Level.CRITICAL, msg, suggestion, proto));
                        }
                        continue; // it doesn't matter if disabled members have different behaviors
                     }
                  // The first enabled member fixes the behavior, compared by identity; the
                  // mismatch error is raised at most once.
                  if (behavior == null) behavior = occ.getBehavior();
                  else if (! checkedBehaviors && (occ.getBehavior() != behavior))
                  {
                     // they are not all the same
                     checkedBehaviors = true; // only raise the issue once
                     sink.accept(new SimError(Level.CRITICAL,
                           Intl.intl(
                                 "Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior."),
                           Intl.intl("Change the behavior of selected occupants."), proto));
                  }
               }

               // now if behavior is not null, validate the change behaviors of that behavior
               if (behavior != null)
               {
                  // Within that behavior, the first ChangeBehavior found by a deep search that can
                  // pick among several target behaviors is reported with its parent's name; the
                  // parent is cast to Behavior.
                  for (ChangeBehavior cb : behavior.deepFlatten(ChangeBehavior.class))
                  {
                     if (cb.getAllTargetBehaviors().size() > 1)
                     {
                        sink.accept(new SimError(Level.CRITICAL,
                              String.format(Intl
                                    .intl("Occupants in the movement group have behavior change with multiple options in behavior %s. Only a single-option behavior change is allowed for movement group members.")
                                    , guiUtil.escapeHTML(((Behavior)data.hierarchy.getParent(cb)).getName())),
                              Intl.intl("Change the behavior of movement group members.")
                              , proto));
                        break;
                     }
                  }

                  // Movement-group members may not use behaviors that can reach an occupant
                  // target; isOccGroup is passed as true.
                  getGotoOccTargetErrors(sink, analysis, proto, true, behavior);
               }

               // The leader checks apply only to instantiated groups that require a leader: an
               // unset leader, a disabled leader, or a leader referenced by no member proxy,
               // tested in that order.
               if (!(proto instanceof OccGroupTypeObj))
                  if (((Boolean) proto.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)))
                  {
                     EgressAgent leader = proto.getProperty(OccGroupObj.PROP_GROUP_LEADER);
                     if (leader == null)
                     {
                        sink.accept(new SimError(Level.CRITICAL, Intl.intl("Movement group leader is not set."),
                              Intl.intl("Set the movement group leader to one of the movement group members."), proto));
                     } else if (! leader.isEnabled())
                     {
                        sink.accept(new SimError(Level.CRITICAL, msg, suggestion, proto));
                     } else if (proto.flatten(Proxy.class).stream().filter(p -> p.getObj()==leader).findAny().isEmpty()) {
                        sink.accept(new SimError(Level.CRITICAL, Intl.intl("Movement group leader is not a member of the group.")
                              , Intl.intl("Select a group member as the leader.")));
                     }
                  }
            }

            // Template size check: with per-profile data, the minimum preferred member counts are
            // summed, stopping once the sum reaches 1, and a total below 1 is CRITICAL. Example:
            // minimums 0 and 0 give 0, an error; minimums 0 and 2 stop at 2, no error. Without
            // per-profile data, the minimum of the single preferred-number curve must be at least
            // 1.
            if (proto instanceof OccGroupTypeObj)
            {
               OccGroupTypeObj proto2 = (OccGroupTypeObj) proto;
               if ((boolean) proto2.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
               {
                  final Map<OccProfile, GroupCreationDataObj> profileData = proto2.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
                  double min=0;
                  for (Iterator<OccProfile> it = profileData.keySet().iterator(); it.hasNext();)
                  {
                     OccProfile p = it.next();
                     min += profileData.get(p).prefNumberOfMembers.getMin().get(Unit.ONE);
                     if (min >= 1) break; // we know the answer
                  }
                  if (min < 1)
                  {
                     String errormsg = OccGroupsPanel.MIN_WARNING;
                     String suggested = Intl.intl("Review movement group creation parameters.");
                     sink.accept(new SimError(Level.CRITICAL, errormsg, suggested, proto));
                  }
               }
               else
               {
                  final ICurve f = proto2.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
                  if (f.getMin().get(Unit.ONE) < 1)
                  {
                     String errormsg = OccGroupsPanel.MIN_WARNING;
                     String suggested = Intl.intl("Review group creation parameters.");
                     sink.accept(new SimError(Level.CRITICAL, errormsg, suggested, proto));
                  }
               }
            }
         });
   }

   /**
    * Turns a function from the data to a collection into an INameGroup by method reference and
    * wraps it in a constant getter, so f is called again each time the group is used.
    */
   private static <T> EntryPoint$Getter<T,EntryPoint$INameGroup> nameGroup(Function<MerlinData,? extends Collection<?>> f)
   {
      EntryPoint$INameGroup g = f::apply;
      return new ConstantGetter<T, EntryPoint$INameGroup>(g);
   }

   /**
    * Scans the actions before this one in its parent behavior. An earlier ChangeBehavior with a
    * target behavior that ends in something other than ResumePrior may keep this action from being
    * reached; only the first such target per ChangeBehavior is reported, and targets with no
    * actions are skipped. ix ends as this action's position and feeds the must-be-last test.
    */
   private static void getBehaviorActionErrors(MerlinData data, IBehaviorAction action, Consumer<? super SimError> sink)
   {
      final Behavior behavior = (Behavior) data.hierarchy.getParent(action);
      // An action with no parent gets no checks.
      if (behavior == null) return;
      int ix = 0;
      for (IBehaviorAction a : behavior.flatten(IBehaviorAction.class))
      {
         if (a == action) break;

         // check for ChangeBehavior in which all target behaviors must end with ResumePrior
         if (a instanceof ChangeBehavior)
         {
            final ChangeBehavior cb = (ChangeBehavior) a;
            for (Behavior b : cb.getAllTargetBehaviors())
            {
               final Optional<IBehaviorAction> last = b.getLastAction();
               if (!last.isPresent() || last.get() instanceof ResumePrior) continue;
               final String msg = String.format(Intl
                     .intl("Behavior action, %s, might not be reached because of a prior Change Behavior action."),
                     guiUtil.escapeHTML(action.getName()));
               final String suggestion = Intl.intl(
                     "Change the prior Change Behavior action so all its target behaviors end with a \"Resume Prior\" action.");
               sink.accept(new SimError(Level.MODERATE, msg, suggestion, action, b));
               break;
            }
         }
         ix++;
      }
      // Example: in a three-action behavior, a must-be-last action at index 1 fails because 1 ≠ 3
      // − 1; the comparison uses getMembers().size(), the count of direct members.
      if (action.mustBeLast() && ix != behavior.getMembers().size() - 1)
      {
         final String msg = String.format(Intl.intl("%s must be last in the behavior list."),
               guiUtil.escapeHTML(action.getName()));
         final String suggested = String.format(Intl
               .intl("Delete %s or drag it until it is the last action in the behavior list."),
               guiUtil.escapeHTML(action.getName()));
         sink.accept(new SimError(Level.CRITICAL, msg, suggested, action));
      }
   }

   /**
    * Shared list of behaviors whose last action is a GotoRooms with a RefugeFilter; it is rebuilt
    * when behaviors, occupants or occupiable components change.
    */
   private static Collection<Behavior> getRefugeRoomBehaviors(ErrorAnalysis analysis)
   {
      return analysis.getSharedValue("REFUGE_ROOM_BEHAVIORS",
         (data, key) ->
         {
            return data.behaviors.flatten(Behavior.class).stream().filter(b->{
               final Optional<IBehaviorAction> last = b.getLastAction();
               if (!last.isPresent()) return false;
               if (!(last.get() instanceof GotoRooms)) return false;
               return isGotoRefugeRoom((GotoRooms) last.get());
            }).collect(Collectors.toList());
         },
         (data, events) -> isModified(events, Behavior.class) || isModified(events, EgressAgent.class) || isModified(events, IEgressOccupiable.class)
      );
   }

   private static boolean isGotoRefugeRoom(GotoRooms g)
   {
      return g.getFilter() instanceof RefugeFilter;
   }

   /**
    * Estimates whether the refuge rooms this action targets can hold everyone heading there.
    * Capacity is summed over the occupiable exit components of the action's destination. Demand
    * counts pre-placed occupants running this behavior, plus those of other refuge behaviors whose
    * destination components are all among this action's. Occupants created by sources are not
    * counted.
    */
   private static void getRefugeRoomSizeWarnings(Consumer<? super SimError> sink, MerlinData data, ErrorAnalysis analysis, GotoRooms action)
   {
      if (!isGotoRefugeRoom(action)) return;
      final Behavior behavior = data.hierarchy.getAncestor(action, Behavior.class);
      if (behavior == null) return;

      final Collection<Behavior> refugeBehaviors = getRefugeRoomBehaviors(analysis);

      // gather all escape components
      Collection<?> escapeComponents = Collections.emptyList();
      try
      {
         // If the destination lookup fails, the stack trace is printed and the whole check stops
         // without a warning.
         escapeComponents = action.getDestination().getExitComponents();
      }
      catch (Exception e)
      { // print it and give up
         e.printStackTrace();
         return;
      }

      // calculate max occupancy of escape components
      int capacity = 0;
      for (Object o : escapeComponents)
      {
         if (!(o instanceof IEgressOccupiable)) continue;
         final IEgressOccupiable occ = (IEgressOccupiable) o;
         // sqrtDensity is the reciprocal of the waiting-space token area. It and the room area are
         // read in the units passed to getValue, and KnownFuncs.maxPersons turns them into the
         // count added to capacity.
         final double sqrtDensity = 1 / Token.WAITING_SPACES.area.getValue(SIUS.unit(2));
         capacity += KnownFuncs.maxPersons(occ.getArea().getValue(SIUS.unit(4)), sqrtDensity);
      }
      // Only occupants under data.agents whose behavior is this exact behavior (identity) are
      // counted.
      int seeking = data.agents.flatten(EgressAgent.class, e -> e.getBehavior() == behavior).size();
      for (Behavior b : refugeBehaviors)
      {
         if (b == behavior) continue;
         final GotoRooms otherGoto = (GotoRooms) b.getLastAction().get();

         // gather all escape components of the other behavior
         Collection<?> otherComponents = Collections.emptyList();
         try
         {
            otherComponents = otherGoto.getDestination().getExitComponents();
         }
         catch (Exception e)
         { // print it and skip this behavior
            e.printStackTrace();
            continue;
         }
         // Other refuge behaviors with no destination components, or with any component outside
         // this action's set, add no demand. Example: capacity 20, 15 own occupants and 8 from a
         // behavior whose rooms form a subset gives 23 > 20, so one MODERATE warning.
         if (otherComponents.isEmpty()) continue;
         if (!escapeComponents.containsAll(otherComponents)) continue;

         seeking += data.agents.flatten(EgressAgent.class, e -> e.getBehavior() == b).size();
      }
      if (seeking > capacity)
      {
         final String msg = String.format(Intl.intl("Refuge rooms are not large enough for all occupants seeking refuge."));
         sink.accept(new SimError(Level.MODERATE, msg, "", action));
      }
   }

   /**
    * Reports only for movement groups or grouped sources whose behavior is in the shared set of
    * behaviors that can reach an occupant target.
    */
   private static void getGotoOccTargetErrors(Consumer<? super SimError> sink, ErrorAnalysis analysis, IMerlinObj obj, boolean isOccGroup, Behavior behavior)
   {
      if (!isOccGroup) return;
      if (getBehaviorsGotoOccTargets(analysis).contains(behavior))
      {
         String msg = String.format(
               Intl.intl("Occupants in movement groups cannot use a behavior that goes to occupant targets. See behavior, %1$s."),
               MerlinUtil.getName(behavior));
         String suggestion = Intl.intl("Use a different behavior or change the referenced behavior.");
         sink.accept(new SimError(Level.MODERATE, msg, suggestion, obj, behavior));
      }
   }

   /**
    * The behavior an occupant or source references must not end in ResumePrior; the error is
    * CRITICAL and names the referencing object.
    */
   private static void getBadDirectBehaviorErrors(Consumer<? super SimError> sink, IMerlinObj obj, Behavior behavior) {
      final Optional<IBehaviorAction> last = behavior.getLastAction();
      if (last.isPresent() && last.get() instanceof ResumePrior) {
         String msg = String.format(Intl.intl("%1$s cannot directly reference a behavior that ends with a \"Resume Prior\" action."), guiUtil.escapeHTML(MerlinUtil.getName(obj)));
         String suggestion = Intl.intl("Use a different behavior or change the referenced behavior.");
         sink.accept(new SimError(Level.CRITICAL, msg, suggestion, obj, behavior));
      }
   }

   /**
    * A profile that requires assistance but has no vehicle shape is CRITICAL. An occupant gets a
    * generic message; sources and actions get one naming the profile.
    */
   private static void getResolvedProfileErrors(IMerlinObj obj, OccProfile profile
         , Consumer<? super SimError> sink, String suggestion)
   {
      if (requiresAssistanceWithNoVehicle(profile))
      {
         if (obj instanceof EgressAgent)
         {
            String msg =
                  Intl.intl("Only occupants with vehicle shapes can receive assistance.");
            sink.accept(
                  new SimError(SimError.Level.CRITICAL, msg, suggestion, obj));
         }
         else
         {
            String msg = String
                  .format(Intl.intl("Profile, \"%s\", requires assistance but has no vehicle shape."),
                        guiUtil.escapeHTML(profile.getName()));
            sink.accept(
                  new SimError(SimError.Level.CRITICAL, msg, suggestion, obj));
         }
      }
   }

   private static boolean requiresAssistance(OccProfile prof)
   {
      return requiresAssistance(prof.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE));
   }

   /**
    * Expects a constant urn, checked only when assertions are enabled; returns its first value, or
    * false when the urn is empty.
    */
   private static boolean requiresAssistance(IUrn<Boolean> requiresAssistance)
   {
      assert requiresAssistance.isConstant();
      return requiresAssistance.stream().findFirst().orElse(false);
   }

   private static boolean hasVehicle(OccProfile prof)
   {
      return prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE) != null;
   }

   private static boolean requiresAssistanceWithNoVehicle(OccProfile prof)
   {
      return !hasVehicle(prof) && requiresAssistance(prof);
   }

   /**
    * Trace results are kept in a shared synchronized map keyed by (behavior, initial AssistState)
    * and stored as functions of the object the error is raised against, so the same trace result
    * can be turned into errors for an occupant or a source. A null behavior yields no errors.
    */
   private static void getAssistedEvacErrors(ErrorAnalysis analysis, IMerlinObj obj, OccProfile profile, Behavior behavior, Consumer<? super SimError> sink)
   {
      final AssistedEvacWarnings result = analysis.getSharedValue("ASSISTED_EVAC_WARNINGS",
            (data, key) ->
            {
               return new AssistedEvacWarnings(Collections.synchronizedMap(new HashMap<>()));
            },
            (data, events) -> isModified(events, OccProfile.class) || isModified(events, EgressAgent.class)
            || isModified(events, OccSourceObj.class) || isModified(events, Behavior.class)
            || isModified(events, VehicleShape.class)
         );
      // The key's state is built from the profile alone, so it reflects the profile's vehicle and
      // assistance settings before any behavior action.
      final Pair<Behavior, AssistState> key = new Pair<>(behavior, new AssistState(profile));
      final List<Function<IMerlinObj, SimError>> genErrs = result.value.computeIfAbsent(key, (k) ->
      {
         final List<Function<IMerlinObj, SimError>> errors = new ArrayList<>();
         if (k.v1!=null)
            getAssistedEvacErrors(k.v2, k.v1, errors);
         return errors;
      });
      for (final Function<IMerlinObj, SimError> genErr : genErrs)
         sink.accept(genErr.apply(obj));
   }

   /**
    * Traces the behavior with a private copy of the state, applying profile changes as they occur
    * and checking the order of Wait for Assistance, Detach from Assistants and destination
    * actions. Example: a profile that requires assistance with a behavior of only Go To Exit gets
    * the does-not-request warning; Wait for Assistance, Go To Exit, Detach from Assistants passes.
    * An abandoned trace is caught silently and keeps the errors gathered so far.
    */
   private static void getAssistedEvacErrors(AssistState profileState, Behavior behavior, List<Function<IMerlinObj, SimError>> errors)
   {
      // trace through behavior and make sure no errors found.
      try
      {
         AssistState copy = profileState.clone();
         behavior.tracePath(node -> {
            // A path that may switch to one of several behaviors or profiles cannot be followed
            // with a single state, so the trace is abandoned at this node.
            if (node.action instanceof ChangeBehavior &&
                  ((ChangeBehavior) node.action).getAllTargetBehaviors().size() > 1
                  ||
                  node.action instanceof ChangeProfile &&
                        ((ChangeProfile) node.action).getAllTargetProfiles().size() > 1)
               throw new CannotTraceException();
            else if (node.action instanceof ChangeProfile)
            {
               final ChangeProfile cp = (ChangeProfile) node.action;
               if (cp.getAllTargetProfiles().isEmpty()) return null; // no profile change
               // A single-target change rebuilds the vehicle and assistance fields from the new
               // profile and keeps the waiting flag.
               copy.update(cp.getAllTargetProfiles().iterator().next());
            }
            else if (node.action instanceof ChangeProfileProp) copy.update((ChangeProfileProp) node.action);
            else if (node.action instanceof RevertProfileProp) copy.update((RevertProfileProp) node.action);
            else if (node.action instanceof DetachAssistants)
            {
               // Detaching without a preceding wait is CRITICAL; either way the state leaves
               // waiting afterward.
               if (!copy.waitingForOrReceivingAssistance)
               {
                  String msg =
                        Intl.intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
                  String suggestion = Intl.intl(
                        "Add a Wait for Assistance action before the Detach from Assistants action.");
                  errors.add(obj -> new SimError(Level.CRITICAL, msg, suggestion, obj));
               }
               copy.waitingForOrReceivingAssistance = false;
            }
            else if (node.action instanceof WaitForAssistance)
            {
               // A second wait while still waiting is CRITICAL. Otherwise a count of zero attach
               // points is a MODERATE warning worded for a source or an occupant. In every case
               // the state becomes waiting afterward.
               if (copy.waitingForOrReceivingAssistance)
               {
                  String msg = Intl.intl(
                        "Assistance doesn't end before another Wait for Assistance action starts.");
                  String suggestion = Intl.intl(
                        "Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
                  errors.add(obj -> new SimError(Level.CRITICAL, msg, suggestion, obj));
               }
               else if (copy.numVehicleAttachPoints == -1)
               {
                  String msg =
                        Intl.intl("Occupants must have a polygon shape when they request assistance.");
                  String suggestion = Intl.intl(
                        "Change shape to a polygon before requesting assistance or do not request assistance in the occupant's behavior.");
                  errors.add(obj -> new SimError(Level.CRITICAL, msg, suggestion, obj));
               }
               else if (copy.numVehicleAttachPoints == 0) errors.add(obj ->
               {
                  String msg = obj instanceof OccSourceObj ? Intl
                        .intl("Generated occupants do not have any positions defined for attached occupants.") : Intl
                        .intl("Occupant vehicle does not have any positions defined for attached occupants.");
                  String suggestion = Intl
                        .intl("In vehicle shape, define attached occupant positions.");
                  return new SimError(Level.MODERATE, msg, suggestion, obj);
               });
               copy.waitingForOrReceivingAssistance = true;
            }
            else if (node.action instanceof IDestinationAction && copy.requiresAssistance &&
                  !copy.waitingForOrReceivingAssistance)
            {
               // Any destination action reached while assistance is required but not yet requested
               // adds one MODERATE factory, so several such actions add several warnings.
               errors.add(obj ->
               {
                  String msg;
                  String suggestion;
                  if (obj instanceof OccSourceObj)
                  {
                     msg = Intl.intl(
                           "Generated occupants require assistance to move but do not request assistance through their behavior.");
                     suggestion = Intl.intl(
                           "Change behavior or change profile so occupants do not require assistance.");
                  }
                  else
                  {
                     msg = Intl.intl(
                           "Occupant requires assistance to move but does not request assistance through its behavior.");
                     suggestion = Intl.intl(
                           "Change behavior or change profile so occupant does not require assistance.");
                  }
                  return new SimError(Level.MODERATE, msg, suggestion, obj);
               });
            }
            return null;
         });
      }
      catch (CannotTraceException e) {}
   }

   /**
    * Shared identity set of behaviors for which somePathsContain(GotoOccTarget.class) is true; it
    * is rebuilt when behaviors or behavior changes are modified.
    */
   private static Set<Behavior> getBehaviorsGotoOccTargets(ErrorAnalysis analysis)
   {
      return analysis.getSharedValue("BEHAVIORS_GO_TO_OCC_TARGETS",
         (data, key) ->
         {
            return data.behaviors.flatten(Behavior.class).stream().filter(b -> b.somePathsContain(GotoOccTarget.class))
                  .collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));
         },
         (data, events) -> isModified(events, Behavior.class) || isModified(events, ChangeBehavior.class)
      );
   }
}
