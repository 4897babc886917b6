/*
 * Opens a modal manager dialog for one kind of model object from a menu action. Each static hook
 * pairs an EditObjects instance with a menu label and, for most, an icon. The instance holds a
 * name property key, a function that picks the object container from the model data, a callback
 * that builds and shows the dialog, and the element class. run looks up the container and passes
 * everything to editObject. editObject wraps the container in a CompositeManager that flattens it
 * to elements of that class, filters them and sorts them, then hands the manager and an optional
 * focus element to the callback.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.animation.Animation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.AnimationsDlg;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.ManagerDlg$IManager;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.ScenariosDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.util.Predicates;

/**
 * Edit the specified object in its manager dialog.
 */
public class EditObjects<T extends ICompElement> extends AMerlinOp {
	// Objects
	public static final UIHook UI_HOOK_PROFILE = new UIHook(new EditObjects<>(OccProfile.PROP_NAME,
				data -> data.profiles, (it,obj) -> {
					// it is the manager built by editObject and obj is the focus element; through
					// run the focus is always null, so the dialog opens with nothing preselected.
					ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(),
								MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), it, obj);
					dlg.doModal();
				}, OccProfile.class),
			Intl.intl("Edit &Profiles..."), EntryPointFactory.occupantProfileIcon);
	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new EditObjects<>(VehicleShape.PROP_NAME,
				data -> data.vehicleShapes, (it,obj) -> {
					VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(),
								MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), it, obj);
					dlg.doModal();
				}, VehicleShape.class),
			Intl.intl("Edit Vehicle Shapes..."), EntryPointFactory.vehicleIcon);
	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new EditObjects<>(AssistedEvacTeam.PROP_NAME,
				data -> data.assistedEvacTeams, (it, obj) -> {
					AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(),
								MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), it, obj);
					dlg.doModal();
				}, AssistedEvacTeam.class),
			Intl.intl("Edit Assisted Evacuation Teams..."), EntryPointFactory.assistedEvacTeamIcon);
	public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(new EditObjects<>(OccGroupTypeObj.PROP_NAME,
				data -> data.occGroupTypes, (it, obj) -> {
					OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(),
								MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), it, obj);
					dlg.doModal();
				}, OccGroupTypeObj.class),
			Intl.intl("Edit Movement Group Templates..."), EntryPointFactory.occupantGroupIcon);
	/**
	 * Reuses the profile container, key and class only to satisfy editObject; the callback ignores
	 * both manager and focus and opens LibraryDlg on the whole model data.
	 */
	public static final UIHook UI_HOOK_LIBRARIES = new UIHook(new EditObjects<>(OccProfile.PROP_NAME,
				data -> data.profiles, (it,obj) -> new LibraryDlg(MerlinApp.getApp().getMainFrame(),
											MerlinApp.getApp().getData()).doModal(),
								OccProfile.class),
			Intl.intl("Edit Profile Libraries..."));

	public static final UIHook UI_HOOK_ANIMATIONS = new UIHook(new EditObjects<>(NamedMerlinObj.NAME,
				data -> data.animations, (it,obj) -> {
					AnimationsDlg dlg = new AnimationsDlg(MerlinApp.getApp().getMainFrame(),
								MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), it, obj);
					dlg.doModal();
				}, Animation.class),
			Intl.intl("Manage Animation Database..."));
	public static final UIHook UI_HOOK_SCENARIOS = new UIHook(new EditObjects<>(NamedMerlinObj.NAME,
				data -> data.scenarios, (it,obj) -> {
					ScenariosDlg dlg = new ScenariosDlg(MerlinApp.getApp().getMainFrame());
					MerlinData md = MerlinApp.getApp().getData();
					// Focuses the active scenario instead of the obj argument, so any focus passed
					// in is ignored here.
					dlg.init(md, it, md.scenarios.getActive());
					dlg.doModal();
				}, Scenario.class),
			Intl.intl("Edit Scenarios...,-,Edit the model's scenarios."), EntryPointFactory.scenariosIcon);

	/**
	 * Property key whose value is read as a String on each element to sort by name; it does not
	 * apply to scenarios, which use their own sorter.
	 */
	private Object d_propName;
	/**
	 * Evaluated on every run, so the container always comes from the data passed to that run
	 * rather than being captured once.
	 */
	private Function<MerlinData, Composite<? super T>> d_getRoot;
	private BiConsumer<CompositeManager<T>, T> d_createDlg;
	private Class<T> d_clazz;

	public EditObjects(Object propName, Function<MerlinData, Composite<? super T>> getRoot,
				BiConsumer<CompositeManager<T>, T> createDlg, Class<T> clazz) {
		d_propName = propName;
		d_getRoot = getRoot;
		d_createDlg = createDlg;
		d_clazz = clazz;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Composite<? super T> root = d_getRoot.apply(data);
		editObject(app, data, null, d_propName, root, d_createDlg, d_clazz);
	}

	/**
	 * Shared by the hooks and by EditProps, which passes a selected element as focus; the cast is
	 * needed because ScenarioManager is typed to Scenario, not T.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ICompElement, TDlg extends ManagerDlg<?, ?>> void editObject(MerlinApp app, MerlinData data,
			T focus, Object propName, Composite<? extends ICompElement> root, BiConsumer<CompositeManager<T>, T> createDlg,
			Class<T> clazz) {
		// True when clazz is Scenario or any supertype of it, so such classes get the scenario
		// ordering rather than name ordering.
		if (clazz.isAssignableFrom(Scenario.class)) {
			ScenarioManager mgr = new ScenarioManager(data, root);
			createDlg.accept((CompositeManager<T>) (CompositeManager<?>) mgr, focus);
		} else {
			// Compares the propName values ignoring case, so "alpha" sorts before "Beta" and
			// "beta" ties with "Beta".
			Comparator<T> cmp = (o1, o2) -> ((String)o1.getProperty(propName))
					.compareToIgnoreCase(((String)o2.getProperty(propName)));
			CompositeManager<T> mgr = new CompositeManager<>(data, root, cmp, clazz);
			createDlg.accept(mgr, focus);
		}
	}

	/**
	 * Adapts a Composite to the manager interface the dialogs use: it lists, counts and describes
	 * the elements of one class inside the container, under a replaceable filter.
	 */
	public static class CompositeManager<T extends ICompElement> implements ManagerDlg$IManager<T> {
		private Composite<?> d_objs;
		private Class<T> d_clazz;
		private Comparator<T> d_cmp;
		/**
		 * Starts accepting everything, so every element of the class is listed until filter is
		 * called.
		 */
		private Predicate<T> d_filter = Predicates.alwaysTrue();

		public CompositeManager(MerlinData data, Composite<?> objs, Comparator<T> cmp, Class<T> clazz) {
			d_objs = objs;
			d_clazz = clazz;
			d_cmp = cmp;
		}

		@Override
		public String describe(T obj) {
			return obj.getName();
		}

		@Override
		public Collection<T> getSorted() {
			// Copies the flattened result into a new list so it can be sorted in place with d_cmp.
			ArrayList<T> objs = new ArrayList<>(d_objs.flatten(d_clazz, d_filter));
			Collections.sort(objs, d_cmp);
			return objs;
		}

		@Override
		public int size() {
			// Flattens again on every call instead of caching, so the count follows the current
			// container contents and filter.
			return d_objs.flatten(d_clazz, d_filter).size();
		}

		@Override
		public void filter(Predicate<T> filter) {
			// Replaces the previous filter rather than combining with it.
			d_filter = filter;
		}

	}

	public static class ScenarioManager extends CompositeManager<Scenario> {

		public ScenarioManager(MerlinData data, Composite<?> objs) {
			// Fixes the class to Scenario and the order to ScenarioUtil.SCENARIO_SORTER.
			super(data, objs, ScenarioUtil.SCENARIO_SORTER, Scenario.class);
		}

	}

}
