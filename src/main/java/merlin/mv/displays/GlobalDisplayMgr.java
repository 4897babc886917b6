/*
 * Routes model objects to a fixed set of rendering scenes and builds the layered 2D and 3D render
 * passes over them. The constructor registers one SceneInfo per scene, each with a provider that
 * derives its draw options, and a list of per-type display managers, each tied to the scenes it
 * draws into. Bulk calls such as addDisplays or update are forwarded to every manager, with each
 * collection first narrowed to that manager's type and filter. Object-to-manager lookups go
 * through a type index that caches results for each concrete class. Callers refresh per-scene
 * options through updateDrawProps and share the view camera through setMainCamera.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.animation.Animation;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.CachedRenderOptions;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.LightModel;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptionsCopier;
import thunderheadeng.scene3d.nativebuffered.SceneRenderer;
import thunderheadeng.scene3d.transformpreview.CompositeTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class GlobalDisplayMgr implements IMerlinDispMgr<Object> {
	/**
	 * Per-scene flags: EXCLUDE_BOUNDS drops a scene from the bounds only when handles are not
	 * requested, EXCLUDE_BOUNDS_ALWAYS drops it in every case, and NO_CLIP keeps it out of the
	 * floor clipping list.
	 */
	public static enum SO {
		EXCLUDE_BOUNDS, EXCLUDE_BOUNDS_ALWAYS, NO_CLIP,
	}

	interface IScenePropsProvider extends TriFunction<Camera, SceneRenderOptions, ModelScene, ISceneRenderOptions> {
	}

	/**
	 * Polygon offset used by the behavior and blockage scenes.
	 */
	private static final float Z_RESOLVE_DIST = 1.0f;

	/**
	 * Pairs a scene with its option provider and flags; currProps keeps only the wireframe flag,
	 * which isWireframe reads without touching the scene.
	 */
	public static class SceneInfo {
		public final ModelScene scene = new ModelScene();
		public final EnumSet<SO> options;
		public final IScenePropsProvider createSceneProps;
		public CachedRenderOptions currProps;

		public SceneInfo(IScenePropsProvider createSceneProps, SO... options) {
			this.createSceneProps = createSceneProps;
			this.options = EnumSet.noneOf(SO.class);
			this.options.addAll(Arrays.asList(options));
			// Seeds the cache from the scene's own draw props so isWireframe works before the
			// first updateDrawProps call.
			currProps = initOptions(this.scene.getDrawProps());
		}

		public boolean isWireframe() {
			return currProps.get(ISceneRenderOptions.DRAW_WIREFRAME);
		}

		public boolean get(SO o) {
			return options.contains(o);
		}

		/**
		 * Pushes the native options to the scene and rebuilds the wireframe cache from the same
		 * props, so the two stay in step.
		 */
		public void setProps(ISceneRenderOptions props) {
			scene.setDrawProps(props.getNativeProps());
			this.currProps = initOptions(props);
		}

		private CachedRenderOptions initOptions(ISceneRenderOptions props) {
			return new CachedRenderOptions(props, Filters.accept(ISceneRenderOptions.DRAW_WIREFRAME));
		}
	}

	public static class ManagerEntry<T> {
		public final IMerlinDispMgr<T> mgr;

		public ManagerEntry(IMerlinDispMgr<T> obj, boolean dummy) {
			this.mgr = obj;
		}
	}

	private static ISceneRenderOptions mirrorProps(final SceneRenderOptions src,
			final Predicate<IPropertySet.Prop<?>> filter) {
		return new SceneRenderOptionsCopier(src, filter);
	}

	/**
	 * Builds a provider that starts from the base options with the listed properties filtered out,
	 * then sets each of them explicitly. params must hold (property, value) pairs; an odd length
	 * overruns the arrays. For MAIN_PROPS, params has 6 entries, so props has 1 + 3 = 4 slots:
	 * polygon offset, wireframe, outlines and selected-face outlines.
	 */
	private static <T> IScenePropsProvider overrideProps(final IPropertySet.Prop<T> prop, final T value,
			final Object... params) {
		return (c, options, s) -> {
			/* params holds (property, value) pairs */
			IPropertySet.Prop<?>[] props = new IPropertySet.Prop[1 + params.length / 2];
			props[0] = prop;
			for (int i = 0; i < params.length; i += 2) {
				props[1 + i / 2] = (IPropertySet.Prop<?>) params[i];
			}
			final ISceneRenderOptions temp = mirrorProps(options, Filters.reject(props));
			temp.set(prop, value);
			// Steps two at a time, so params[i] is a property and params[i + 1] its value.
			for (int i = 0; i < params.length; i++, i++) {
				temp.set((IPropertySet.Prop<Object>) params[i], params[i + 1]);
			}
			return temp;
		};
	}

	/* Scene behavior configuration: */
	private static final IScenePropsProvider MAIN_PROPS =
			overrideProps(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {2.0f, 2.0f},
					ISceneRenderOptions.DRAW_WIREFRAME, false, ISceneRenderOptions.DRAW_OUTLINES, false,
					ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);

	/**
	 * Orthographic cameras start from fresh options with lighting off; other cameras clone the
	 * base options, so the background follows the user's lighting settings.
	 */
	private static final IScenePropsProvider BG_PROPS = (c, options, s) -> {
		SceneRenderOptions background;
		if (c instanceof OrthoCamera) {
			/*
			 * In orthographic views, background images are drawn without
			 * lighting.
			 */
			background = new SceneRenderOptions();
			background.setLightModel(ISceneRenderOptions.LightModel.DISABLED);
		} else {
			background = options.clone();
		}
		background.setDrawWireframe(false);
		background.setDrawOutlines(false);
		background.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {3.0f, 3.0f});
		return background;
	};

	private static final IScenePropsProvider IMPORT_PROPS =
			overrideProps(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {3.0f, 3.0f});

	private static final IScenePropsProvider BEHAVIOR_PROPS =
			overrideProps(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {Z_RESOLVE_DIST, Z_RESOLVE_DIST},
					ISceneRenderOptions.DRAW_OUTLINES, false, ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
					ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);

	/* NOTE: for now, use exactly the same Z-resolve distance! */
	private static final IScenePropsProvider BLOCKAGE_PROPS =
			overrideProps(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {Z_RESOLVE_DIST, Z_RESOLVE_DIST},
					ISceneRenderOptions.DRAW_OUTLINES, true, ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, true,
					ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);

	/* Use whatever's set on the scene (for manually-managed scenes) */
	private static final IScenePropsProvider SELF_PROPS = (c, options, s) -> s.getDrawProps();

	/**
	 * Main scene shares the real camera and also hosts the agent renderer.
	 */
	public final SceneInfo mainScene = new SceneInfo(MAIN_PROPS, SO.NO_CLIP);
	public final AgentRenderer agentRenderer;

	public final SceneInfo bgimageScene = new SceneInfo(BG_PROPS);
	public final SceneInfo gridScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);
	public final SceneInfo originScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);

	public final SceneInfo importedGeomScene = new SceneInfo(IMPORT_PROPS);
	public final SceneInfo behaviorScene = new SceneInfo(BEHAVIOR_PROPS, SO.NO_CLIP);
	public final SceneInfo attractorScene = new SceneInfo(BEHAVIOR_PROPS);
	public final SceneInfo occTargetScene = new SceneInfo(BEHAVIOR_PROPS);
	public final SceneInfo blockagesScene = new SceneInfo(BLOCKAGE_PROPS);
	public final SceneInfo elevatorScene = new SceneInfo(MAIN_PROPS);

	public final SceneInfo handleScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);
	public final SceneInfo toolScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);

	public final SceneInfo cameraScene = new SceneInfo(IMPORT_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS);
	public final SceneInfo queueScene = new SceneInfo(BEHAVIOR_PROPS);

	/**
	 * Declared after every SceneInfo field because instance initializers run in textual order;
	 * above them, the lookup on this would see null fields.
	 */
	public final Collection<SceneInfo> allScenes =
			theUtil.getAllDeclaredMembers(GlobalDisplayMgr.class, this, GlobalDisplayMgr.SceneInfo.class, theUtil.PUBLIC_FINAL);

	private final List<ManagerEntry<?>> d_managers;
	private final Map<Class<?>, List<ManagerEntry<?>>> d_typeEntries;
	/**
	 * Lets a scene be mapped back to its flags and wireframe state; it is filled in allScenes
	 * order.
	 */
	private final Map<ModelScene, SceneInfo> d_sceneInfos = new LinkedIdentityHashMap<>();

	public GlobalDisplayMgr(final MerlinData data, final ModelView view) {

		// Indexes every scene before any manager is created, so the clipping list built at the end
		// of the constructor sees all of them.
		for (SceneInfo info : allScenes) {
			d_sceneInfos.put(info.scene, info);
		}

		/*
		 * The camera is supplied lazily so the renderer always follows the main
		 * scene's current camera.
		 */
		agentRenderer = new AgentRenderer(() -> mainScene.scene.getCamera());
		// Adding the renderer to the main scene makes it draw in whatever pass renders that scene.
		mainScene.scene.addRenderableObjects(agentRenderer);

		// Handle, tool, grid and origin scenes use SELF_PROPS, so the settings made here survive
		// every later updateDrawProps call.
		handleScene.scene.getDrawProps().setLightModel(LightModel.DISABLED);
		handleScene.scene.getDrawProps().setDepthTestEnabled(false);
		handleScene.scene.getDrawProps().setAutoClip(false);

		toolScene.scene.getDrawProps().setLightModel(LightModel.DISABLED);
		toolScene.scene.getDrawProps().setDrawOutlines(false);
		toolScene.scene.getDrawProps().setDepthTestEnabled(false);
		toolScene.scene.getDrawProps().setAutoClip(false);

		gridScene.scene.getDrawProps().setDepthTestEnabled(false);
		gridScene.scene.getDrawProps().setAutoClip(false);

		originScene.scene.getDrawProps().setDepthTestEnabled(false);
		originScene.scene.getDrawProps().setAutoClip(false);

		d_managers = new ArrayList<>();
		d_typeEntries = new HashMap<>();

		class InitHelper { /* for readability */
			/**
			 * Appends to the ordered manager list and to the exact-type index. The list order
			 * matters because getTransformPreview pairs managers of two instances by position.
			 */
			void add(IMerlinDispMgr<? extends Object> mgr) {
				ManagerEntry<?> obj = new ManagerEntry<>(mgr, true);
				d_managers.add(obj);
				d_typeEntries.computeIfAbsent(mgr.getType(), k -> new ArrayList<>()).add(obj);
			}
		}

		final InitHelper h = new InitHelper();

		h.add(new GeomDispMgr<>(data, view, ImportedGeom.class, new DefSceneFinder<>(importedGeomScene.scene)));
		h.add(new ImageDispMgr(data, view, bgimageScene.scene));

		/**
		 * NOTE: separate managers for human and vehicle agents.
		 */
		h.add(new AgentDispMgr(data, mainScene.scene, agentRenderer, AgentDisplayType.HUMAN));
		h.add(new AgentDispMgr(data, mainScene.scene, agentRenderer, AgentDisplayType.VEHICLE));

		h.add(new GotoWaypointActionDispMgr(data, view, new DefSceneFinder<>(behaviorScene.scene)));
		h.add(new GeomDispMgr<>(data, view, CreateAttractor.class, new DefSceneFinder<>(behaviorScene.scene)));
		h.add(new GeomDispMgr<>(data, view, Attractor.class, new DefSceneFinder<>(attractorScene.scene)));

		h.add(new GeomDispMgr<>(data, view, EgressBlockage.class, new DefSceneFinder<>(blockagesScene.scene)));

		/**
		 * Egress components go to the main scene, elevator components to the
		 * elevator scene.
		 */
		h.add(new GeomDispMgr<>(data, view, IEgressComp.class, getEgressSceneFinder(mainScene.scene, elevatorScene.scene)));

		h.add(new GeomDispMgr<>(data, view, Elevator.class, new DefSceneFinder<>(elevatorScene.scene)));
		h.add(new GeomDispMgr<>(data, view, MeasurementRegionObj.class, new DefSceneFinder<>(importedGeomScene.scene)));
		h.add(new GeomDispMgr<>(data, view, OccSourceObj.class, new DefSceneFinder<>(importedGeomScene.scene)));
		h.add(new GeomDispMgr<>(data, view, ICameraObj.class, new DefSceneFinder<>(cameraScene.scene)));
		h.add(new GeomDispMgr<>(data, view, IQueueElement.class, new DefSceneFinder<>(queueScene.scene)));
		h.add(new GeomDispMgr<>(data, view, OccTarget.class, new DefSceneFinder<>(occTargetScene.scene)));

		// Computed after all managers are registered, from the SceneInfo flags. For example,
		// behaviorScene is left out as NO_CLIP, while elevatorScene and blockagesScene are
		// included.
		final Collection<ModelScene> clippedScenes = d_sceneInfos.values().stream() //
				.filter(info -> !info.get(SO.NO_CLIP)) //
				.map(info -> info.scene) //
				.collect(Collectors.toList());

		/**
		 * Floors clip every scene not marked NO_CLIP.
		 */
		h.add(new FloorDispMgr(data, clippedScenes));
	}

	/**
	 * True as soon as any scene holding obj lacks NO_CLIP; scenes not in the index count as
	 * unclipped. A non-elevator egress part lands in the main scene and gives false, while an
	 * elevator part lands in elevatorScene and gives true.
	 */
	public boolean isClippedByFloor(Object obj) {
		// A one-element array lets the lambda accumulate a result.
		final boolean[] needClip = {false};
		getScenes(obj,
				s -> needClip[0] = needClip[0] || Optional.ofNullable(d_sceneInfos.get(s)).map(inf -> !inf.get(SO.NO_CLIP)).orElse(false));
		return needClip[0];
	}

	/**
	 * Reads each scene's cached wireframe flag when the test runs, so the tester follows the
	 * latest updateDrawProps call.
	 */
	public Predicate<Object> getWireframeTester() {
		return obj -> {
			boolean[] r = {false};
			getScenes(obj, s -> r[0] = r[0] || Optional.ofNullable(d_sceneInfos.get(s)).map(inf -> inf.isWireframe()).orElse(false));
			return r[0];
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getScenes(Object obj, Consumer<ModelScene> results) {
		// Uses obj's runtime class, so a null obj fails here. A manager adds scenes only if it
		// also claims the object through isManaged.
		for (ManagerEntry<?> m : getManagers(obj.getClass())) {
			if (((ManagerEntry<Object>) m).mgr.isManaged(obj)) {
				((ManagerEntry<Object>) m).mgr.getScenes(obj, results);
			}
		}
	}

	/**
	 * Registered types map to their own entry lists. Any other class is resolved once through the
	 * utility search into a de-duplicated, ordered set, and the result is stored, an empty list
	 * included, so repeat lookups skip the search.
	 */
	private Collection<ManagerEntry<?>> getManagers(final Class<?> cls) {
		/*
		 * Cached case first:
		 */
		synchronized (d_typeEntries) {
			final List<ManagerEntry<?>> result = d_typeEntries.get(cls);
			if (null != result) {
				return result;
			}

			/* Uncached case: */
			final Set<ManagerEntry<?>> set = new LinkedIdentityHashSet<>();
			theUtil.findObjectsForClass(d_typeEntries, cls, set::addAll);

			final List<ManagerEntry<?>> val = set.isEmpty() ? Collections.emptyList() : new ArrayList<>(set);
			d_typeEntries.put(cls, val);

			return val;
		}
	}

	/**
	 * Adds nothing for an empty collection, which also keeps the first-state camera lookup in
	 * getMultiSceneRenderer from failing on an empty iterator.
	 */
	public static void initLayout3D(final OverlayLayout layout, final Collection<GlobalDisplayMgr> states) {
		if (states.isEmpty()) {
			return;
		}

		layout.add(new ClearableBackground(false, true));

		/**
		 * All of these scenes are rendered with the main scene's camera.
		 */
		layout.add(getMultiSceneRenderer(states, s -> s.mainScene,
				s -> Stream.of(
				s.importedGeomScene,
				s.bgimageScene, s.elevatorScene, s.mainScene, s.behaviorScene, s.attractorScene,
				s.occTargetScene,
				s.blockagesScene,
				s.handleScene,
				s.cameraScene,
				s.queueScene
				)));

		/**
		 * Tool geometry is rendered in a separate pass.
		 */
		layout.add(getSceneRenderer(states, s -> s.toolScene));
	}

	/**
	 * Unlike the 3D layout, the background image gets its own pass ahead of the grid and is left
	 * out of the model pass below.
	 */
	public static void initLayout2D(final OverlayLayout layout, final Collection<GlobalDisplayMgr> states) {
		if (states.isEmpty()) {
			return;
		}

		layout.add(new ClearableBackground(false, true));

		layout.add(getSceneRenderer(states, s -> s.bgimageScene));

		/**
		 * Grid lines and origin.
		 */
		layout.add(getMultiSceneRenderer(states, s -> Stream.of(
				s.gridScene,
				s.originScene
				)));

		// A second clearable background separates the grid and origin pass from the model geometry
		// pass.
		layout.add(new ClearableBackground(false, true));

		/**
		 * All of these scenes are rendered with the main scene's camera.
		 */
		layout.add(getMultiSceneRenderer(states, s -> s.mainScene,
				s -> Stream.of(
				s.importedGeomScene,
				s.elevatorScene,
				s.mainScene,
				s.behaviorScene, s.attractorScene,
				s.occTargetScene,
				s.blockagesScene,
				s.handleScene,
				s.cameraScene,
				s.queueScene
				)));

		/**
		 * Tool geometry is rendered in a separate pass.
		 */
		layout.add(getSceneRenderer(states, s -> s.toolScene));
	}

	private static <T> List<T> toList(Stream<T> s) {
		return s.collect(Collectors.toList());
	}

	/**
	 * Collects the chosen scenes of every state into one renderer, in state order and then in
	 * stream order.
	 */
	private static SceneRenderer getMultiSceneRenderer(Collection<GlobalDisplayMgr> states,
			Function<GlobalDisplayMgr, Stream<SceneInfo>> scenes) {
		return new SceneRenderer(toList(states.stream().flatMap(scenes).map(s -> s.scene)));
	}

	/* Renders all scenes with the camera of the scene picked from the first state */
	private static SceneRenderer getMultiSceneRenderer(Collection<GlobalDisplayMgr> states,
			Function<GlobalDisplayMgr, SceneInfo> camera, Function<GlobalDisplayMgr, Stream<SceneInfo>> scenes) {
		// Takes the camera from the first state only; the other states' scenes are drawn through
		// it.
		return new SceneRenderer(camera.apply(states.iterator().next()).scene.getCamera(), //
				toList(states.stream().flatMap(scenes).map(s -> s.scene)));
	}

	private static SceneRenderer getSceneRenderer(Collection<GlobalDisplayMgr> states,
			Function<GlobalDisplayMgr, SceneInfo> scene) {
		return new SceneRenderer(toList(states.stream().map(s -> scene.apply(s).scene)));
	}

	/**
	 * Each provider receives the camera, the base options and its own scene, so orthographic views
	 * switch the background to unlit options while SELF_PROPS scenes keep their own props.
	 */
	public void updateDrawProps(Camera cam, SceneRenderOptions base) {

		for (SceneInfo info : d_sceneInfos.values()) {
			info.setProps(info.createSceneProps.apply(cam, base, info.scene));
		}
	}

	/**
	 * Only the main scene takes the given instance; every other scene gets its own copy from
	 * createCopyCam.
	 */
	public void setMainCamera(Camera cam) {
		/*
		 * NOTE: only the main scene uses the camera itself; all others get
		 * copies.
		 */
		for (ModelScene s : d_sceneInfos.keySet()) {
			if (s != this.mainScene.scene) {
				s.setCamera(cam.createCopyCam());
			} else {
				s.setCamera(cam);
			}
		}
	}

	/**
	 * Scenes flagged EXCLUDE_BOUNDS_ALWAYS (grid, origin, handles, tools) never count. The camera
	 * scene, flagged EXCLUDE_BOUNDS, counts only when bIncludeHandles is true.
	 */
	public AABox getModelSceneBounds(boolean bIncludeHandles) {
		BoundsCalculator calc = new BoundsCalculator();
		for (SceneInfo dm : d_sceneInfos.values()) {
			if (!dm.get(SO.EXCLUDE_BOUNDS_ALWAYS) && //
					(bIncludeHandles || !dm.get(SO.EXCLUDE_BOUNDS))) {
				calc.add(dm.scene);
			}
		}
		return calc.getBounds();
	}

	/**
	 * Sends IElevatorComp parts to the elevator scene and all other egress parts to the geometry
	 * scene. getFilter returns the elevator test for any scene other than geom.
	 */
	private static ISceneProvider<IEgressComp> getEgressSceneFinder(final ModelScene geom, final ModelScene elevators) {
		final Predicate<IEgressComp> elevatorCheck = el -> el instanceof IElevatorComp;
		final Predicate<IEgressComp> geomCheck = el -> !(el instanceof IElevatorComp);

		return new ISceneProvider<IEgressComp>() {
			@Override
			public Collection<? extends ModelScene> getPossibleScenes() {
				return Arrays.asList(geom, elevators);
			}

			@Override
			public Predicate<IEgressComp> getFilter(ModelScene scene) {
				return (scene == geom) ? geomCheck : elevatorCheck;
			}

			@Override
			public ModelScene getScene(IEgressComp object) {
				return elevatorCheck.test(object) ? elevators : geom;
			}
		};
	}

	public Collection<IMerlinDispMgr<?>> getManagers() {
		return theUtil.map(d_managers, m -> m.mgr);
	}

	/**
	 * Narrows objs to the manager's type and filter. The generic helpers below bind the wildcard
	 * type so each manager receives a typed collection.
	 */
	private static <T> Collection<T> filter(IMerlinDispMgr<T> mgr, Collection<?> objs) {
		return theUtil.filter(objs, mgr.getType(), mgr.getFilter());
	}

	private static <T> void filterAddDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
		mgr.addDisplays(filter(mgr, objs));
	}

	private static <T> void filterUpdateDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
		mgr.updateDisplays(filter(mgr, objs));
	}

	private static <T> void filterRemoveDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
		mgr.removeDisplays(filter(mgr, objs));
	}

	private static <T> void filterRemoveFromScene(IMerlinDispMgr<T> mgr, Collection<?> objs) {
		mgr.removeFromScene(filter(mgr, objs));
	}

	private static <T> void filterAddToScene(IMerlinDispMgr<T> mgr, Collection<?> objs) {
		mgr.addToScene(filter(mgr, objs));
	}

	private static <T> void filterUpdateVisibility(IMerlinDispMgr<T> mgr, Collection<?> objs) {
		mgr.updateVisibility(filter(mgr, objs));
	}

	/**
	 * Accepts every object and reports Object as its type, so the whole set can act as a single
	 * manager; the per-manager narrowing happens in the helpers above.
	 */
	@Override
	public Predicate<Object> getFilter() {
		return Filters.acceptAll();
	}

	@Override
	public Class<Object> getType() {
		return Object.class;
	}

	@Override
	public void removeAll() {
		for (ManagerEntry<?> m : d_managers) {
			m.mgr.removeAll();
		}
	}

	@Override
	public void addDisplays(Collection<? extends Object> objs) {
		for (ManagerEntry<?> m : d_managers) {
			filterAddDisplays(m.mgr, objs);
		}
	}

	@Override
	public void updateDisplays(Collection<? extends Object> objs) {
		for (ManagerEntry<?> m : d_managers) {
			filterUpdateDisplays(m.mgr, objs);
		}
	}

	@Override
	public void removeDisplays(Collection<? extends Object> objs) {
		for (ManagerEntry<?> m : d_managers) {
			filterRemoveDisplays(m.mgr, objs);
		}
	}

	@Override
	public void removeFromScene(Collection<? extends Object> objs) {
		for (ManagerEntry<?> m : d_managers) {
			filterRemoveFromScene(m.mgr, objs);
		}
	}

	@Override
	public void addToScene(Collection<? extends Object> objs) {
		for (ManagerEntry<?> m : d_managers) {
			filterAddToScene(m.mgr, objs);
		}
	}

	@Override
	public void updateVisibility(Collection<?> objs) {
		for (ManagerEntry<?> m : d_managers) {
			filterUpdateVisibility(m.mgr, objs);
		}
	}

	/**
	 * Forwards the events to all managers; Animation modifications are also
	 * passed on to the agent renderer.
	 */
	@Override
	public void update(Events events) {
		// Managers see the events first; an Animation change then tells the agent renderer its
		// animation data changed.
		for (ManagerEntry<?> m : d_managers) {
			m.mgr.update(events);
		}

		if (events.getEvents(Animation.class).isModified()) {
			agentRenderer.notifyAnimDatabaseModified();
		}
	}

	@Override
	public void updateAll() {
		for (ManagerEntry<?> m : d_managers) {
			m.mgr.updateAll();
		}
	}

	@Override
	public void getScenes(Consumer<ModelScene> scenes) {
		d_sceneInfos.keySet().forEach(scenes);
	}

	@SuppressWarnings("unchecked") // dependent generics
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super Object> m, Collection<? extends Object> objs,
			boolean center) {
		// Both instances come from the same constructor, so their manager lists line up by index,
		// and the pairing below depends on that.
		assert m instanceof GlobalDisplayMgr;
		if (!(m instanceof GlobalDisplayMgr)) {
			throw new UnsupportedOperationException();
		}

		// Pairs this instance's managers with the other instance's managers by index.
		final GlobalDisplayMgr that = (GlobalDisplayMgr) m;
		final List<ITransformPreview> previews = new ArrayList<>();

		assert d_managers.size() == that.d_managers.size();
		for (int i = 0; i < d_managers.size(); i++) {
			final IMerlinDispMgr<?> own = d_managers.get(i).mgr;
			@SuppressWarnings("cast")
			final Collection<?> cur = (Collection<?>) filter((IMerlinDispMgr<Object>) own, objs);
			// Managers with no matching objects add no preview.
			if (!cur.isEmpty()) {
				previews.add(((IMerlinDispMgr<Object>) own)
						.getTransformPreview((IMerlinDispMgr<Object>) that.d_managers.get(i).mgr, cur, center));
			}
		}
		// A single preview is returned as is; zero or several are wrapped in a composite.
		return (previews.size() == 1) ? previews.get(0) : new CompositeTransformPreview(previews);
	}
}
