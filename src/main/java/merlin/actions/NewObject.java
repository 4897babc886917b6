/*
 * Provides a reusable action that creates a named object. A prompt loop asks for a name, and
 * optionally a base object, until the name is non-empty, passes the format predicate, and is
 * either unused in the root composite or equal to the generator's default. The prompt runs under a
 * read lock. newObj then runs under a write lock: it builds the object from the base object or
 * from scratch, names it, appends it to the target composite inside one undo group and runs a
 * post-create hook. The action finally hands the new object to EditObjects for editing. Static
 * instances set this up for profiles, vehicle shapes, assisted evacuation teams and movement group
 * templates.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects.CompositeManager;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.OccGroupTypeComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.INewDlg;
import merlin.gui.NewDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuintFunction;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.Tuple3;

/**
 * Each instance is set up entirely by constructor callbacks: where its objects live, how default
 * names are generated, which dialogs open, and how an object is built fresh or copied.
 */
public class NewObject<T extends ICompElement, TNewDlg extends INewDlg<T>> extends AMerlinOp implements IEventObserver {

	/**
	 * Passed in the options set; NO_UNDO makes newObj insert an undo chain break before the object
	 * is added.
	 */
	public enum Option {
		NO_UNDO,
	}

	/**
	 * Builds a fresh profile whose PROP_COLOR is a Point3f holding the float components of a
	 * random occupant color; the data argument is not read.
	 */
	public static OccProfile newProfile(MerlinData data) {
		OccProfile profile = new OccProfile();
		float[] v = new float[3];
		Color color = MerlinUtil.newRandomOccColor();
		color.getColorComponents(v);
		profile.setProperty(OccProfile.PROP_COLOR, new Point3f(v));
		return profile;
	}

	/**
	 * Profile action: it adds into the selected profile composite, copies any base object chosen
	 * in the new-object dialog, and then opens ProfilesDlg on the new profile. UI_HOOK_PROFILE
	 * wraps this same instance.
	 */
	public static final NewObject<OccProfile, NewDlg<OccProfile>> NEW_PROFILE_OP = new NewObject<>(
		OccProfile.class,
		data->data.profiles,
		data->data.profNameGen,
		NewDlg::new,
		(manager,profile)->{
			ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), manager, profile);
			dlg.doModal();
		},
		Intl.intl("New Profile"),
		OccProfile.PROP_NAME,
		OccProfileComp.class,
		data->newProfile(data),
		(data,profile)->{ return profile.clone(); },
		true
	);

	public static final UIHook UI_HOOK_PROFILE = new UIHook(NEW_PROFILE_OP, Intl.intl("Add a Profile..."));

	/**
	 * The three hooks below follow the NEW_PROFILE_OP pattern, each with its own root list, name
	 * generator, edit dialog and composite class, but fresh objects are default-constructed
	 * instead of being given a random color.
	 */
	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new NewObject<>(
		VehicleShape.class,
		data->data.vehicleShapes,
		data->data.vehicleShapeNameGen,
		NewDlg::new,
		(manager,shape)->{
			VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), manager, shape);
			dlg.doModal();
		},
		Intl.intl("New Vehicle Shape"),
		VehicleShape.PROP_NAME,
		VehicleShapeComp.class,
		(data)->new VehicleShape(),
		(data,shape)->{ return shape.clone(); },
		true
	), Intl.intl("Add a Vehicle Shape..."));

	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new NewObject<>(
		AssistedEvacTeam.class,
		data->data.assistedEvacTeams,
		data->data.assistedEvacTeamNameGen,
		NewDlg::new,
				(manager,team)->{
			AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), manager, team);
			dlg.doModal();
		},
		Intl.intl("New Assisted Evacuation Team"),
		AssistedEvacTeam.PROP_NAME,
		AssistedEvacTeamComp.class,
		(data)->new AssistedEvacTeam(),
		(data,team)->{ return team.clone(); },
		true
	), Intl.intl("Add an Assisted Evacuation Team..."));

	public static final UIHook UI_HOOK_OCCGROUP_TYPE = new UIHook(new NewObject<>(
		OccGroupTypeObj.class,
		data->data.occGroupTypes,
		data->data.occGroupTypeNameGen,
		NewDlg::new,
		(manager,obj)->{
			OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), manager, obj);
			dlg.doModal();
		},
		Intl.intl("New Movement Group Template"),
		OccGroupTypeObj.PROP_NAME,
		OccGroupTypeComp.class,
		(data)->new OccGroupTypeObj(),
		(data,obj)->{ return obj.clone(); },
		true
	), Intl.intl("Add a Movement Group Template..."));

	private final String d_newMsg;
	private final EnumSet<Option> d_options;
	private final Object d_propName;
	private final Class<T> d_clazz;
	/**
	 * The selection type that enables the action when d_requireSelection is set; a single
	 * exclusive selection of this class is needed.
	 */
	private final Class<? extends Composite<? super T>> d_compClass;
	private final Function<MerlinData,Composite<? super T>> d_getRoot;
	private final Function<MerlinData,INameGenerator> d_getNameGenerator;
	/**
	 * Extra name check applied in the prompt loop after the non-empty test; the short constructor
	 * passes one that accepts every name.
	 */
	private final Predicate<String> d_nameFormat;
	private final BiConsumer<CompositeManager<T>,T> d_createEditDlg;
	private final QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg> d_createNewDlg;
	private final Function<MerlinData,T> d_getNewObject;
	private final BiFunction<MerlinData,T,T> d_fromExistingObject;
	/**
	 * Called after the object is added, with the dialog that chose its name, so the hook can read
	 * that dialog's settings.
	 */
	private final TriConsumer<MerlinData,T,TNewDlg> d_postCreate;
	/**
	 * When true, the action tracks the selection for its enabled state and, when editing, adds
	 * into the selected composite instead of the root.
	 */
	private final boolean d_requireSelection;

	/**
	 * Short form: it accepts any name format, does nothing after creation and uses no options.
	 */
	public NewObject(
		Class<T> clazz,
		Function<MerlinData,Composite<? super T>> getRoot,
		Function<MerlinData,INameGenerator> getNameGenerator,
		QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg> createNewDlg,
		BiConsumer<CompositeManager<T>,T> createEditDlg,
		String newMsg,
		Object propName,
		Class<? extends Composite<? super T>> compClass,
		Function<MerlinData,T> getNewObject,
		BiFunction<MerlinData,T,T> fromExistingObject,
		boolean requireSelection
	) {
		this(
			clazz,
			getRoot,
			getNameGenerator,
			Predicates.alwaysTrue(),
			createNewDlg,
			createEditDlg,
			newMsg,
			propName,
			compClass,
			getNewObject,
			fromExistingObject,
			(data,element,dialog)->{},
			requireSelection,
			EnumSet.noneOf(Option.class)
		);
	}

	public NewObject(
		Class<T> clazz,
		Function<MerlinData,Composite<? super T>> getRoot,
		Function<MerlinData,INameGenerator> getNameGenerator,
		Predicate<String> nameFormat,
		QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg> createNewDlg,
		BiConsumer<CompositeManager<T>,T> createEditDlg,
		String newMsg,
		Object propName,
		Class<? extends Composite<? super T>> compClass,
		Function<MerlinData,T> getNewObject,
		BiFunction<MerlinData,T,T> fromExistingObject,
		TriConsumer<MerlinData,T,TNewDlg> postCreate,
		boolean requireSelection,
		EnumSet<Option> options
	) {
		d_clazz = clazz;
		d_getRoot = getRoot;
		d_getNameGenerator = getNameGenerator;
		d_nameFormat = nameFormat;
		d_createNewDlg = createNewDlg;
		d_createEditDlg = createEditDlg;
		d_newMsg = newMsg;
		d_propName = propName;
		d_compClass = compClass;
		d_getNewObject = getNewObject;
		d_fromExistingObject = fromExistingObject;
		d_postCreate = postCreate;
		d_requireSelection = requireSelection;
		d_options = options;
		// Only selection-dependent actions register as observers; the immediate update sets the
		// initial enabled state without waiting for a selection event.
		if (d_requireSelection) {
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}

	@Override
	public void update(Events eventData) {
		setEnabled(MerlinApp.getApp().getData().selection.isSingleExclusive(d_compClass));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Running from the UI always creates the object and then opens the edit dialog.
		add(app, data, true);
	}

	/**
	 * Prompting happens under a read lock and creation under a separate write lock, so the data
	 * can change between the two. A cancelled prompt returns before the write lock is taken. When
	 * doEdit is false, the object is only created, always into the root.
	 */
	public void add(MerlinApp app, MerlinData data, boolean doEdit) {
		T selected;
		Tuple3<String,T,TNewDlg> dlg;
		try (ReadLock lock = data.lockRead()) {
			dlg = promptForNewObject(
				app.getActiveFrame(),
				data,
				d_getNameGenerator.apply(data).getCurrentName(),
				d_getRoot.apply(data),
				d_clazz,
				d_nameFormat,
				d_newMsg,
				d_propName,
				d_createNewDlg
			);
			if (dlg == null) {
				return;
			}
		}
		try (WriteLock lock = data.lockWrite()) {
			// Takes the first selected Composite; with d_requireSelection, update enables the
			// action only for a single exclusive selection of d_compClass.
			Composite<? super T> composite = doEdit && d_requireSelection
				? (Composite<? super T>)data.selection.getSelected(Composite.class).iterator().next()
				: d_getRoot.apply(data);
			assert composite != null;
			selected = newObj(
				data,
				dlg.v2,
				dlg.v1,
				dlg.v3,
				d_clazz,
				d_newMsg,
				composite,
				d_getNameGenerator,
				d_getNewObject,
				d_fromExistingObject,
				d_postCreate,
				!d_options.contains(Option.NO_UNDO)
			);
		}
		if (doEdit) {
			// The root composite, not the one the object was added to, is passed to the edit step.
			EditObjects.editObject(app, data, selected, d_propName, d_getRoot.apply(data), d_createEditDlg, d_clazz);
		}
	}

	/**
	 * Public entry for callers without a dialog: it passes a null dialog and a post-create hook
	 * that does nothing.
	 */
	public static <T extends ICompElement>
	T newObj(
		MerlinData data,
		T obj,
		String name,
		Class<T> clazz,
		String newMsg,
		Composite<? super T> composite,
		Function<MerlinData,INameGenerator> getNameGenerator,
		Function<MerlinData,T> getNewObject,
		BiFunction<MerlinData,T,T> fromExistingObject,
		boolean doNewUndoChain
	) {
		return newObj(
			data,
			obj,
			name,
			null,
			clazz,
			newMsg,
			composite,
			getNameGenerator,
			getNewObject,
			fromExistingObject,
			(mData,element,dialog)->{},
			doNewUndoChain
		);
	}

	/**
	 * Builds, names and appends the object inside one undo group; Undo.end sits in the finally
	 * block, so the group is closed even when a callback throws.
	 */
	private static <T extends ICompElement, TNewDlg extends INewDlg<T>>
	T newObj(
		MerlinData data,
		T obj,
		String name,
		TNewDlg dialog,
		Class<T> clazz,
		String newMsg,
		Composite<? super T> composite,
		Function<MerlinData,INameGenerator> getNameGenerator,
		Function<MerlinData,T> getNewObject,
		BiFunction<MerlinData,T,T> fromExistingObject,
		TriConsumer<MerlinData,T,TNewDlg> postCreate,
		boolean doNewUndoChain
	) {
		T newObject = null;
		Undo.begin(Intl.intl(newMsg));
		try {
			if (!doNewUndoChain) {
				Undo.insertEntry_breakChain(data);
			}
			// A base object picked in the dialog goes through fromExistingObject (the hooks above
			// clone it); otherwise getNewObject supplies a fresh one.
			if (obj != null) {
				newObject = fromExistingObject.apply(data, obj);
			}
			else {
				newObject = getNewObject.apply(data);
			}
			newObject.setName(name);
			INameGenerator nameGenerator = getNameGenerator.apply(data);
			// The generator advances only when its current default was accepted. For example, if
			// "Profile3" was offered and kept, the next prompt offers the generator's next name; a
			// typed name such as "Lobby" leaves "Profile3" on offer.
			if (name.equals(nameGenerator.getCurrentName())) {
				nameGenerator.nextName();
			}
			// Inserting at the current member count appends the object after all existing members.
			AddObject.add(data, composite, composite.getMembers().size(), newObject);
			postCreate.accept(data, newObject, dialog);
		}
		catch (Throwable e) {
			throw e;
		}
		finally {
			Undo.end(data);
		}
		return newObject;
	}

	public static <T extends ICompElement>
	String promptForName(
		Component component,
		MerlinData data,
		String defaultName,
		Composite<? extends ICompElement> composite,
		Class<T> clazz,
		Predicate<String> nameFormat,
		String newMsg,
		Object propName
	) {
		return promptForName(
			component,
			data,
			defaultName,
			composite,
			clazz,
			nameFormat,
			newMsg,
			propName,
			s->s
		);
	}

	public static <T extends ICompElement>
	String promptForName(
		Component component,
		MerlinData data,
		String defaultName,
		Composite<? extends ICompElement> composite,
		Class<T> clazz,
		Predicate<String> nameFormat,
		String newMsg,
		Object propName,
		Function<String,String> nameTransform
	) {
		// Each prompt opens a plain input box seeded with the previous entry. Cancel gives null,
		// which ends the loop. The transform is applied before validation, and no base object is
		// returned.
		Function<String,Pair<String,T>> getNewNameAndObject = prevName->{
			String name = JOptionPane.showInputDialog(component, Intl.intl("Name"), prevName);
			return name == null ? null : new Pair<>(nameTransform.apply(name), null);
		};
		// In-use names are collected once, before the first prompt, and the loop runs through
		// data.ui, whose result is returned.
		Pair<String,T> result = data.ui(()->
			promptForName(
				component,
				defaultName,
				getInUseNames(data, composite, clazz, propName),
				nameFormat,
				getNewNameAndObject
			)
		);
		return result != null ? result.v1 : null;
	}

	public static <T extends ICompElement, TNewDlg extends INewDlg<T>>
	Tuple3<String,T,TNewDlg> promptForNewObject(
		Component component,
		MerlinData data,
		String defaultName,
		Composite<? extends ICompElement> composite,
		Class<T> clazz,
		Predicate<String> nameFormat,
		String newMsg,
		Object propName,
		QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg> createDlg
	) {
		// Holds the dialog built on the first prompt, so a retry after a rejected name reopens
		// that same dialog; prevName therefore seeds only the first dialog.
		CachedValue<TNewDlg> cachedDlg = new CachedValue<>();
		Function<String,Pair<String,T>> getNewNameAndObject = (prevName)->{
			// The owner window is the component itself when it is a Window, and otherwise its
			// window ancestor.
			INewDlg<T> dlg = cachedDlg.get(()->
				createDlg.apply(
					component instanceof Window
						? (Window)component
						: SwingUtilities.getWindowAncestor(component),
					MerlinApp.getApp().getData(),
					newMsg,
					prevName,
					clazz
				)
			);
			// Any modal result other than 1 counts as cancel and ends the prompt loop with null.
			if (dlg.doModal() != 1) {
				return null;
			}
			return new Pair<>(dlg.getName(), dlg.getBaseObject());
		};
		return data.ui(()->{
				Pair<String,T> result = promptForName(
					component,
					defaultName,
					getInUseNames(data, composite, clazz, propName),
					nameFormat,
					getNewNameAndObject
				);
				// The dialog is returned as well so the post-create hook can read its settings; it
				// is taken from the cache, which already holds it whenever a result exists.
				return result != null ? new Tuple3<>(result.v1, result.v2, cachedDlg.get(()->null)) : null;
			}
		);
	}

	/**
	 * Loops until the callback returns null for cancel or a name passes the checks; after a
	 * rejection, the next prompt is seeded with the rejected name.
	 */
	private static <T extends IMerlinObj> Pair<String,T> promptForName(
		Component component,
		String defaultName,
		Collection<String> inUseNames,
		Predicate<String> nameFormat,
		Function<String,Pair<String,T>> getNewNameAndObject
	) {
		String name = null;
		T element = null;
		boolean validName = false;
		boolean defaultUsed = false;
		boolean nameInUse = false;
		Pair<String,T> nameAndElement;
		for (;;) {
			nameAndElement = getNewNameAndObject.apply(name != null ? name : defaultName);
			if (nameAndElement == null) {
				return null;
			}
			else {
				name = nameAndElement.v1;
				element = nameAndElement.v2;
			}
			// Accepted names are non-empty, pass nameFormat, and are either unused or equal to the
			// default. Example with default "Team2" and in-use {"Team1","Team2"}: "Team2" is
			// accepted; "Team1" shows the in-use error and reprompts with "Team1"; an empty entry
			// shows the invalid-name error.
			validName = name.length() > 0 && nameFormat.test(name);
			defaultUsed = defaultName.equals(name);
			nameInUse = inUseNames.contains(name);
			if (!validName) {
				JOptionPane.showMessageDialog(
					component,
					Intl.intl("Provided name is not valid."),
					Intl.intl("Invalid Entry"),
					JOptionPane.ERROR_MESSAGE
				);
			}
			else if (!defaultUsed && nameInUse) {
				JOptionPane.showMessageDialog(
					component,
					String.format(Intl.intl("The name \"%s\" is already in use."), name),
					Intl.intl("Invalid Entry"),
					JOptionPane.ERROR_MESSAGE
				);
			}
			if (validName && (defaultUsed || !nameInUse)) {
				return new Pair<>(name, element);
			}
		}
	}

	/**
	 * Reads the propName property of every clazz element found by flattening the composite; the
	 * set keeps first-seen order and drops duplicates.
	 */
	public static Set<String> getInUseNames(
		MerlinData data,
		Composite<? extends ICompElement> composite,
		Class<? extends ICompElement> clazz,
		Object propName
	) {
		Set<String> inUseNames = new LinkedHashSet<>();
		for (ICompElement element : composite.flatten(clazz)) {
			inUseNames.add((String)element.getProperty(propName));
		}
		return inUseNames;
	}

}
