/*
 * Each section is registered with a predicate over the selection. rebind tests every predicate
 * against a snapshot of the selected objects and releases and rebinds the sections, so only
 * matching sections are visible and bound. Model events arrive in update, which does its work on
 * the Swing thread and either rebinds after a selection change or forwards the events to the bound
 * sections. The static helpers build scenario-aware labels and controls and run writes inside
 * write locks, undo steps and application operations for the connections.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.OccGroupObj;
import merlin.data.OccSourceObj;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor$DoorInfo;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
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
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.ImportedGeom;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;

/**
 * The master editor of the selection. It holds one editor section per kind of object (rooms, doors,
 * stairs, behaviors, triggers, ...) after a common section of name, enabled state and visibility;
 * with nothing selected it shows where new components go and the model-wide settings. When
 * the selection changes, the sections that apply to every selected object are shown and bound to
 * the selection; the others are hidden and released. Model changes are passed to the shown
 * sections, and their edits go to the model through undoable operations.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** Tags a behavior-action creation action as ending the behavior (no action can follow it). */
	public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL =
		new IPropertySet.Prop<>("SelectionEditorPanel.BEHAVIOR_ACTION_TERMINAL", false);

	/** A section and the selections it applies to. */
	private static final class Sect {
		final SelectionEditorPanel$EditorPanel panel;
		final Predicate<Collection<ICompElement>> applies;
		/**
		 * True between bind and release, so release is only called on a section that was bound.
		 */
		boolean bound = false;

		Sect(SelectionEditorPanel$EditorPanel panel, Predicate<Collection<ICompElement>> applies) {
			this.panel = panel;
			this.applies = applies;
		}
	}

	private final MerlinData d_data;
	private final List<Sect> d_sects = new ArrayList<>();
	/**
	 * Unmodifiable snapshot taken by rebind. selectionChanged compares the live selection against
	 * it.
	 */
	private Collection<ICompElement> d_selection = Collections.emptyList();

	public SelectionEditorPanel(MerlinData data, guiAction[] creationActions, guiAction[] queueActions) {
		super();
		d_data = data;

		// Without a selection: where new components go, and the model-wide settings
		Predicate<Collection<ICompElement>> nothing = Collection::isEmpty;
		addSect(new SelectionEditorPanel$NewCompGroupPnl(data), nothing);
		addSect(new SelectionEditorPanel$FloorSortPnl(data), nothing);
		// This generate section gets true and shows without a selection. The one created with
		// false further down is for selected imported geometry.
		addSect(new SelectionEditorPanel$GenerateModelSect(true), nothing);

		// Common to every selection
		addSect(newCommonSect(), sel -> !sel.isEmpty());

		// Appearance and tags of the objects that have them (behaviors have their own)
		Predicate<Collection<ICompElement>> notBehavior = none(Behavior.class, IBehaviorAction.class);
		// props tests the property set shared by every selected object, so one object without
		// COLOR hides the colour section for the whole selection.
		addSect(newColorSect(), props(p -> p.contains(MerlinData.COLOR)).and(notBehavior));
		addSect(newOpacitySect(), props(p -> p.contains(MerlinData.OPACITY)).and(notBehavior));
		addSect(newTagsSect(), props(p -> p.contains(MerlinData.TAGS)).and(notBehavior));

		// Geometry
		addSect(new SelectionEditorPanel$FloorSect(), all(Floor.class));
		addSect(new SelectionEditorPanel$RoomInfoSect(), all(IEgressOccupiable.class));
		// Corridors are occupiable too, and the none term keeps these room settings away from
		// them.
		addSect(new SelectionEditorPanel$RoomPropSect(), all(IEgressOccupiable.class).and(none(EgressCorridor.class)));
		addSect(new SelectionEditorPanel$CorridorSect(), all(EgressCorridor.class));
		addSect(new SelectionEditorPanel$StairSect(), all(EgressStair.class));
		// none(EgressStair.class) keeps stairs out, so this section applies to corridors only when
		// none of them is a stair.
		addSect(new SelectionEditorPanel$RampSect(), all(EgressCorridor.class).and(none(EgressStair.class)));
		addSect(new SelectionEditorPanel$CorridorExtraPnl1(), all(EgressCorridor.class));
		addSect(new SelectionEditorPanel$CorridorExtraPnl2(), all(EgressCorridor.class));
		addSect(new SelectionEditorPanel$DoorSect1(), all(EgressDoor.class));
		addSect(new SelectionEditorPanel$DoorSect2(), all(EgressDoor.class));
		// The or joins two whole-selection tests: every object must be an IEgressComp, or every
		// object must be an EgressAgent.
		addSect(new SelectionEditorPanel$BoundsSect(), all(IEgressComp.class).or(all(EgressAgent.class)));
		addSect(new SelectionEditorPanel$BlockageSect(), all(EgressBlockage.class));
		addSect(new SelectionEditorPanel$BlockageVisSect(), all(EgressBlockage.class));
		addSect(new SelectionEditorPanel$SceneGeomPnl(), all(ImportedGeom.class));
		addSect(new SelectionEditorPanel$GenerateModelSect(false), all(ImportedGeom.class));
		addSect(new SelectionEditorPanel$RegionInfoSect(), all(MeasurementRegionObj.class));

		// Elevators
		Predicate<Collection<ICompElement>> elevators = sel -> !sel.isEmpty() && !getElevators(sel).isEmpty();
		addSect(new SelectionEditorPanel$ElevatorTypePnl(), elevators);
		addSect(new SelectionEditorPanel$ElevatorDataPnl(), elevators);
		addSect(new SelectionEditorPanel$ElevatorLevelPnl(), elevators);
		addSect(new SelectionEditorPanel$ElevatorExtraPnl(), elevators);

		// Occupants, their sources, groups and targets
		OccEditorPanel occEditor = new OccEditorPanel(data);
		// Each panel of the occupant editor becomes its own section with the same predicate, so
		// they all show and hide together.
		for (SelectionEditorPanel$EditorPanel p : occEditor.getPanels())
			addSect(p, all(EgressAgent.class));
		OccSourcePanel occSourceEditor = new OccSourcePanel(data);
		for (SelectionEditorPanel$EditorPanel p : occSourceEditor.getPanels())
			addSect(p, all(OccSourceObj.class));
		// Every object must be an agent, a source or a composite. For example, one agent together
		// with one composite still shows the count section.
		addSect(new SelectionEditorPanel$OccCountSect(data), sel -> !sel.isEmpty() && sel.stream()
			.allMatch(o -> o instanceof EgressAgent || o instanceof OccSourceObj || o.isComposite()));
		addSect(new SelectionEditorPanel$OccGroupPnl(data), all(OccGroupObj.class));
		// The section class supplies its own test on the shared property set.
		addSect(new SelectionEditorPanel$OccTargetsSect(data), props(SelectionEditorPanel$OccTargetsSect::testProps));

		// Cameras
		addSect(new SelectionEditorPanel$CameraControlSect(), all(Camera.class));
		addSect(new SelectionEditorPanel$CameraOrientSect(), all(Camera.class));
		addSect(new SelectionEditorPanel$CameraLimitsSect(), all(Camera.class));

		// Triggers
		addSect(new SelectionEditorPanel$AttractorGenSect(data), props(SelectionEditorPanel$AttractorGenSect::testProps));
		addSect(new SelectionEditorPanel$AttractorBehaviorSect(data), props(SelectionEditorPanel$AttractorBehaviorSect::testProps));
		addSect(new SelectionEditorPanel$AttractorWaitAtAttractorSect(data), props(SelectionEditorPanel$AttractorWaitAtAttractorSect::testProps));
		addSect(new SelectionEditorPanel$AttractorAwarenessSect(data), props(SelectionEditorPanel$AttractorAwarenessSect::testProps));
		addSect(new SelectionEditorPanel$AttractorInfluenceSect(data), props(SelectionEditorPanel$AttractorInfluenceSect::testProps));

		// Behaviors and their actions
		Predicate<Collection<ICompElement>> behaviorSel = sel -> !sel.isEmpty()
			&& sel.stream().allMatch(o -> o instanceof Behavior || o instanceof IBehaviorAction);
		addSect(new SelectionEditorPanel$BehaviorSect(data.scenarios), behaviorSel);
		addSect(new SelectionEditorPanel$BehaviorPropSect(), behaviorSel);
		addSect(new SelectionEditorPanel$BehaviorActionSect(creationActions), behaviorSel);
		addSect(new SelectionEditorPanel$WaitSect(), all(Wait.class));
		// Wait, WaitUntil and WaitForAssistance have their own sections, so the basic section
		// covers only the other wait actions.
		addSect(new SelectionEditorPanel$BasicWaitSect(), all(IWaitAction.class).and(none(Wait.class, WaitUntil.class, WaitForAssistance.class)));
		addSect(new SelectionEditorPanel$WaitUntilSect(), all(WaitUntil.class));
		addSect(new SelectionEditorPanel$WaitForAssistanceSect(), all(WaitForAssistance.class));
		addSect(new SelectionEditorPanel$AssistSect(), all(AssistOccupants.class));
		addSect(new SelectionEditorPanel$AbandonOccTargetsSect(), all(AbandonOccTargets.class));
		addSect(new SelectionEditorPanel$ChangeBehaviorSect(data), all(ChangeBehavior.class));
		addSect(new SelectionEditorPanel$ChangeProfileSect(data), all(ChangeProfile.class));
		addSect(new SelectionEditorPanel$ChangeProfilePropSect(data), all(ChangeProfileProp.class));
		addSect(new SelectionEditorPanel$RevertProfilePropSect(), all(RevertProfileProp.class));
		addSect(new SelectionEditorPanel$ChangeTagsSect(data), all(ChangeTags.class));
		addSect(new SelectionEditorPanel$CreateAttractorSect(data), all(CreateAttractor.class));
		addSect(new SelectionEditorPanel$DestroyAttractorSect(data), all(DestroyAttractor.class));
		addSect(new SelectionEditorPanel$GotoCurrentAttractorSect(), all(GotoCurrentAttractor.class));
		addSect(new SelectionEditorPanel$GotoElevatorsSect(), all(GotoElevators.class));
		addSect(new SelectionEditorPanel$GotoExitsSect(), all(GotoExits.class));
		addSect(new SelectionEditorPanel$GotoOccSect1(), all(GotoOcc.class));
		addSect(new SelectionEditorPanel$GotoOccSect2(), all(GotoOcc.class));
		addSect(new SelectionEditorPanel$GotoOccTargetsSect(), all(GotoOccTarget.class));
		addSect(new SelectionEditorPanel$GotoQueueSect(), all(GotoQueue.class));
		addSect(new SelectionEditorPanel$GotoRoomsSect(), all(GotoRooms.class));
		addSect(new SelectionEditorPanel$GotoWaypointSect(), all(GotoWaypoint.class));
		addSect(new SelectionEditorPanel$JoinOccGroupSect(), all(JoinOccGroup.class));
		addSect(new SelectionEditorPanel$LookAtSect(), all(LookAt.class));

		// Queues
		QueueObjectPanel queuePnl = new QueueObjectPanel(data, queueActions);
		addSect(queuePnl.getQueueInfoPnl(), all(QueueObject.class));
		addSect(queuePnl.getQueuePropPnl(), all(QueueObject.class));
		addSect(queuePnl.getAddQueueElemPnl(), all(QueueObject.class));
		addSect(queuePnl.getQueueServiceEditPnl(), all(QueueService.class));
		addSect(queuePnl.getQueuePathEditPnl(), all(QueuePath.class));

		// Observes the model for updates. The rebind that follows shows the sections of whatever
		// is selected at construction.
		data.getEvents().addObserver(this);
		rebind();
	}

	private void addSect(SelectionEditorPanel$EditorPanel panel, Predicate<Collection<ICompElement>> applies) {
		d_sects.add(new Sect(panel, applies));
		// Each section stays hidden until rebind finds a selection it applies to. It is placed
		// after its own separator, so registration order is display order.
		panel.setVisible(false);
		addSeparator();
		addSection(panel);
	}

	/** Name, enabled state and visibility, for any selection. */
	private SelectionEditorPanel$EditorPanel newCommonSect() {
		SelectionEditorPanel$EditorPanel sect = new SelectionEditorPanel$EditorPanel();
		guiTextField nameFld = new guiTextField();
		nameFld.setColumns(14);
		sect.addConnection(new SelectionEditorPanel$NamePropConnection(nameFld));
		guiMultiStateCheckBox enabled = new guiMultiStateCheckBox(Intl.intl("Enabled"));
		sect.addConnection(new SelectionEditorPanel$EnabledPropConnection(enabled));
		guiMultiStateCheckBox visible = new guiMultiStateCheckBox(Intl.intl("Visible"));
		sect.addConnection(new SelectionEditorPanel$VisPropConnection(visible));

		GridBagHelper h = newHelper(sect);
		// Only the name row has a separate label. The two check boxes carry their own text.
		h.addRow(newCommonLabel(Intl.intl("Name:"), null), nameFld, 1.0);
		h.addRow(enabled);
		h.addRow(visible);
		return sect;
	}

	private static SelectionEditorPanel$EditorPanel newColorSect() {
		SelectionEditorPanel$EditorPanel sect = new SelectionEditorPanel$EditorPanel();
		ColorButton btn = newColorButton();
		sect.addConnection(new SelectionEditorPanel$ColorConn(btn));
		// The label is marked while the active scenario overrides colour for the section's
		// objects.
		newHelper(sect).addRow(lblOverride(sect, MerlinData.COLOR), btn, 1.0);
		return sect;
	}

	private static SelectionEditorPanel$EditorPanel newOpacitySect() {
		SelectionEditorPanel$EditorPanel sect = new SelectionEditorPanel$EditorPanel();
		MerlinUDF fld = new MerlinUDF(UnitSystem.PERCENT);
		sect.addConnection(new SelectionEditorPanel$OpacityConn(fld));
		newHelper(sect).addRow(lblOverride(sect, MerlinData.OPACITY), fld, 1.0);
		return sect;
	}

	private static SelectionEditorPanel$EditorPanel newTagsSect() {
		SelectionEditorPanel$EditorPanel sect = new SelectionEditorPanel$EditorPanel();
		// The method references let the tag controls register their connection with this section
		// and read the section's objects at the time of a click.
		SelectionEditorPanel$TagControls tags = getTagControls(sect::addConnection, sect::getObjects);
		GridBagHelper h = newHelper(sect);
		h.add(lblOverride(sect, MerlinData.TAGS), tags.field, 1.0);
		h.add(tags.add);
		h.add(tags.remove);
		h.nextRow();
		return sect;
	}

	private static Predicate<Collection<ICompElement>> all(Class<?>... types) {
		// An empty selection never matches. Every object must be an instance of at least one of
		// the types.
		return sel -> !sel.isEmpty() && sel.stream().allMatch(o -> Arrays.stream(types).anyMatch(t -> t.isInstance(o)));
	}

	private static Predicate<Collection<ICompElement>> none(Class<?>... types) {
		// True for an empty selection, and false as soon as any object is an instance of one of
		// the types.
		return sel -> sel.stream().noneMatch(o -> Arrays.stream(types).anyMatch(t -> t.isInstance(o)));
	}

	/** Applies when the properties shared by all selected objects pass test. */
	private static Predicate<Collection<ICompElement>> props(Predicate<Set<Object>> test) {
		// An empty selection never matches, so test is only given the shared properties of real
		// objects.
		return sel -> !sel.isEmpty() && test.test(merlin.data.Composite.getPropTypes(ICompElement.OPT_INTERSECTION, sel));
	}

	/** Shows the sections of the current selection and binds them to it. */
	private void rebind() {
		// Copied into a new list, so later changes to the live selection do not alter the snapshot
		// the sections were bound to.
		Collection<ICompElement> sel = new ArrayList<>(d_data.selection.<ICompElement>getSelected(ICompElement.class));
		d_selection = Collections.unmodifiableCollection(sel);
		for (Sect s : d_sects) {
			boolean applies = s.applies.test(d_selection);
			// Every bound section is released first, even if it applies again, so each rebind
			// starts from a fresh bind.
			if (s.bound) {
				s.panel.release();
				s.bound = false;
			}
			if (applies) {
				s.panel.bind(d_selection);
				s.bound = true;
			}
			// Visibility follows applies for every section, bound or not.
			s.panel.setVisible(applies);
		}
		// Lays the panel out again after sections appeared or vanished.
		revalidate();
		repaint();
	}

	@Override
	public void update(Events events) {
		// The handling is wrapped so it can be run now or queued onto the Swing thread below.
		Runnable r = () -> {
			// && binds tighter than ||. A selection event, or a component change whose selected
			// set no longer matches the snapshot, leads to a rebind; any other event only
			// refreshes the bound sections.
			if (events.getEvents(MerlinData.class).containsChange(MerlinData.SELECTION_CHANGED)
				|| events.isAffected(ICompElement.class) && selectionChanged()) {
				rebind();
			} else {
				for (Sect s : d_sects)
					if (s.bound)
						s.panel.update(events);
			}
		};
		// On the Swing thread it runs at once. Otherwise it is queued with invokeLater, so the
		// sections are only touched on that thread.
		if (EventQueue.isDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** True when objects were added to or removed from the selection without a selection event. */
	private boolean selectionChanged() {
		Set<ICompElement> now = d_data.selection.<ICompElement>getSelected(ICompElement.class);
		// The sizes are compared first. With equal sizes and every snapshot object still selected,
		// the two hold the same objects.
		return now.size() != d_selection.size() || !now.containsAll(d_selection);
	}

	@Override
	public void commit() {
		// Only bound sections hold objects to write to.
		for (Sect s : d_sects)
			if (s.bound)
				s.panel.commit();
	}

	// ------------------------------------------------------------------------------------------
	// Model writes
	// ------------------------------------------------------------------------------------------

	/**
	 * Sets prop to val on objs (the property object flattens composites as it needs) as one undo
	 * step named undoName.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void setPropRecursive(String undoName, CompElementActions.IObjectProp<ICompElement, T> prop,
			Collection<? extends ICompElement> objs, Object val) {
		// Uses the application's data, not d_data, because this method is static.
		MerlinData data = MerlinApp.getAppData();
		// try-with-resources takes the write lock before the undo step opens and releases it after
		// the step closes.
		try (WriteLock lock = data.lockWrite()) {
			Undo.begin(undoName);
			try {
				prop.set(data, objs, (T) val);
			} finally {
				// finally closes the undo step even when set throws, so Undo.begin and Undo.end
				// stay paired.
				Undo.end(data);
			}
		}
	}

	/**
	 * Like setPropRecursive, but the value is made from the data under the write lock. An empty
	 * result leaves the property unchanged; a present one may hold null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void setComputedPropRecursive(String undoName, CompElementActions.IObjectProp<ICompElement, T> prop,
			Collection<? extends ICompElement> objs, Function<MerlinData, Optional<Nullable<?>>> value) {
		MerlinData data = MerlinApp.getAppData();
		try (WriteLock lock = data.lockWrite()) {
			// The value is computed under the same write lock as the set, so it comes from the
			// data the write applies to.
			Optional<Nullable<?>> v = value.apply(data);
			// Returns before Undo.begin, so an empty result records no undo step.
			if (!v.isPresent())
				return;
			Undo.begin(undoName);
			try {
				// v.get().val may be null, and then null is set as the value.
				prop.set(data, objs, (T) v.get().val);
			} finally {
				Undo.end(data);
			}
		}
	}

	/**
	 * Runs a write of the editor as an operation of the application, named after the class and op.
	 * Nothing runs when not enabled or while lock (when given) is held, so a write that triggers a
	 * reload cannot start another write.
	 */
	public static void runCommitOp(Class<?> cls, String opName, boolean enabled, Semaphore lock,
			BiConsumer<MerlinApp, MerlinData> op) {
		// A disabled commit returns before the lock is touched.
		if (!enabled)
			return;
		// A held lock means a load or another write is running. The commit is dropped, not queued.
		if (lock != null && !lock.tryAcquire())
			return;
		try {
			AMerlinOp mop = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData data) {
					op.accept(app, data);
				}
			};
			// The simple class name and the operation, for example SelectionEditorPanel.addTags
			// for the tag buttons.
			String name = cls.getSimpleName() + "." + opName;
			// The editor's own writes must not commit the tool panel again, nor end the tool.
			int flags = UIHook.SKIP_PROP_COMMIT | UIHook.RETAIN_MODELESS_OPS;
			// On the Swing thread the operation goes through UIHook with the flags above. On other
			// threads op runs directly with the application and its data, without those flags.
			if (EventQueue.isDispatchThread())
				UIHook.run(null, name, mop, flags);
			else
				mop.run(MerlinApp.getApp(), MerlinApp.getAppData());
		} finally {
			// Released only when given, which matches the tryAcquire above that succeeded.
			if (lock != null)
				lock.release();
		}
	}

	/** A restorable property of the selected objects: undo brings back the earlier values. */
	public static <T> CompElementActions.DefProp<T> newRestoreProp(IPropertySet.Prop<T> prop) {
		// saveState inserts a restore undo entry for the objects among objs that are IRestorable.
		// Other objects are left out of that entry.
		return new CompElementActions.DefProp<T>(prop) {
			@Override
			protected void saveState(MerlinData data, Object p, Collection<? extends ICompElement> objs, T value) {
				Undo.insertUndoEntry_restore(data, theRestorables(objs));
			}
		};
	}

	private static Collection<merlin.data.IRestorable> theRestorables(Collection<? extends ICompElement> objs) {
		List<merlin.data.IRestorable> r = new ArrayList<>();
		for (ICompElement o : objs)
			if (o instanceof merlin.data.IRestorable)
				r.add((merlin.data.IRestorable) o);
		return r;
	}

	// ------------------------------------------------------------------------------------------
	// Labels and controls
	// ------------------------------------------------------------------------------------------

	/** True when the active scenario overrides prop for one of the editor's objects. */
	public static boolean isActiveScenarioOverride(SelectionEditorPanel$EditorPanel editor, Object prop) {
		// A single prop is wrapped in a one-element list, so ScenarioUtil always receives a
		// collection.
		Collection<?> props = prop instanceof Collection ? (Collection<?>) prop : List.of(prop);
		return ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), editor.getObjects(), props);
	}

	/** Label of a property, marked while the active scenario overrides it for the editor's objects. */
	public static guiUtil.ScenarioComp<guiLabel> lblOverride(SelectionEditorPanel$EditorPanel editor, IDisplayProp<?> p) {
		// The check runs when guiUtil calls it, not now, so the mark follows the objects the
		// editor holds at that time.
		return guiUtil.lbl(p, p2 -> isActiveScenarioOverride(editor, p2));
	}

	/** Label with its own text, marked while the active scenario overrides prop (one or a collection). */
	public static guiUtil.ScenarioComp<guiLabel> lblOverride(SelectionEditorPanel$EditorPanel editor, String name,
			String description, Object prop) {
		return guiUtil.lbl(name, description, () -> isActiveScenarioOverride(editor, prop));
	}

	/** Check box of a property, marked while the active scenario overrides it. */
	public static guiUtil.ScenarioComp<guiMultiStateCheckBox> checkBoxOverride(SelectionEditorPanel$EditorPanel editor,
			IDisplayProp<?> p, boolean addColon) {
		return guiUtil.newCheckBox(p, p2 -> isActiveScenarioOverride(editor, p2), addColon);
	}

	public static guiUtil.ScenarioComp<guiMultiStateCheckBox> checkBoxOverride(SelectionEditorPanel$EditorPanel editor,
			String name, String description, Object prop) {
		return guiUtil.newCheckBox(prop, name, description, p2 -> isActiveScenarioOverride(editor, p2));
	}

	public static GridBagHelper newHelper(JComponent panel) {
		// rowSpace 1 gives every section the same row spacing.
		GridBagHelper h = new GridBagHelper(panel);
		h.rowSpace = 1;
		return h;
	}

	public static guiLabel newCommonLabel(String text, String toolTip) {
		guiLabel lbl = new guiLabel(text);
		// A null or empty tool tip leaves the label without one. Any other text is converted to an
		// HTML label.
		if (toolTip != null && !toolTip.isEmpty())
			lbl.setToolTipText(guiUtil.encodeToHtmlLabel(toolTip));
		return lbl;
	}

	/** Label of the scenario override chooser. */
	public static Component newScenarioSetupLabel() {
		return newCommonLabel(Intl.intl("Scenario Overrides:"),
			Intl.intl("The properties that the active scenario sets for the selected objects."));
	}

	public static ColorButton newColorButton() {
		return new ColorButton();
	}

	/** Gives c the height of a text field, so combo boxes line up with the fields beside them. */
	public static void adjustHeight(JComponent c) {
		Dimension pref = c.getPreferredSize();
		// Takes the height from a new text field's preferred size and keeps the preferred width of
		// c.
		pref.height = new guiTextField().getPreferredSize().height;
		c.setPreferredSize(pref);
	}

	/**
	 * Adds a row with the value editor of prop, connected to the editor's objects. addLabel puts
	 * the scenario-aware label in front of it.
	 */
	public static <T> void addValueEditor(SelectionEditorPanel$EditorPanel sect, MerlinData data, GridBagHelper h,
			IDisplayProp<T> prop, boolean addLabel) {
		// A prop without a value editor adds nothing, not even its label.
		Optional<IValEditor<T>> ed = prop.newValueEditor(data, false);
		if (!ed.isPresent())
			return;
		// The connection reads and writes the prop's key through a DefProp.
		sect.addConnection(new SelectionEditorPanel$ValEditorConn<T, JComponent>(
			new CompElementActions.DefProp<T>(prop.asProp()), ed.get()));
		if (addLabel)
			h.add(lblOverride(sect, prop));
		// The editor adds its components after the optional label, then the row ends.
		ed.get().add(h);
		h.nextRow();
	}

	/** Mode of a wait action (how the wait ends). */
	public static void addWaitActionMode(SelectionEditorPanel$EditorPanel sect, GridBagHelper h) {
		addValueEditor(sect, MerlinApp.getAppData(), h, IWaitAction.MODE, true);
	}

	/** Kind of speed modifier and its value, one value button per kind, the current kind shown. */
	public static void addSpeedModifier(SelectionEditorPanel$EditorPanel sect, GridBagHelper h) {
		guiComboBox<SpeedModifier.Type> typeBox = new guiComboBox<>(Arrays.asList(SpeedModifier.Type.values()));
		typeBox.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// super sets the colours and selection look. The text and tool tip are replaced
				// after it.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof SpeedModifier.Type) {
					setText(((SpeedModifier.Type) value).name);
					setToolTipText(((SpeedModifier.Type) value).shortDesc);
				} else {
					// Any other value, such as null, is shown as the mixed text.
					setText(Intl.intl("<mixed>"));
				}
				return this;
			}
		});
		sect.addConnection(new SelectionEditorPanel$ComboPropConn<>(Intl.intl("Set Speed Modifier"),
			new SelectionEditorPanel$SpeedModifierTypeProp(), typeBox));

		List<Component> valueBtns = new ArrayList<>();
		// One value button per type, each with its own connection. Only the button of the selected
		// type is visible.
		for (SpeedModifier.Type t : SpeedModifier.Type.values()) {
			VariantButton<UnitDouble> btn = new VariantButton<>(t.name,
				new UDVarEditor(ValueFields.udFld(UnitSystem.getType(t.valueUnitType, true))));
			sect.addConnection(new SelectionEditorPanel$VariantProp<>(new SelectionEditorPanel$SpeedModifierValProp(t), btn));
			// Sets the starting visibility from the current item. The listener below keeps it in
			// step when the type changes.
			btn.setVisible(t == typeBox.getSelectedItem());
			// Compared by identity with the selected item, so an item that is not a Type hides
			// every button.
			typeBox.addItemListener(e -> btn.setVisible(t == typeBox.getSelectedItem()));
			valueBtns.add(btn);
		}
		// The type box sits beside the label, and all value buttons follow in the same row, at
		// most one of them visible.
		h.add(lblOverride(sect, IEgressOccupiable.SPEED_MODIFIER), typeBox);
		for (Component b : valueBtns)
			h.add(b);
		h.nextRow();
	}

	/** Refuge check box: refuge components are safe places, tagged tagName for the occupants. */
	public static void addRefugeCheckbox(SelectionEditorPanel$EditorPanel sect, GridBagHelper h, IDisplayProp<Boolean> prop,
			String tagName) {
		guiUtil.ScenarioComp<guiMultiStateCheckBox> cb = checkBoxOverride(sect, prop.getDisplayName(),
			String.format(Intl.intl("%s\nOccupants see these components through the tag \"%s\"."), prop.getDisplayDesc(), tagName),
			prop);
		// The check box reads and writes the prop's key through a DefProp.
		sect.addConnection(new SelectionEditorPanel$BoolPropConnection(new CompElementActions.DefProp<Boolean>(prop.asProp()), cb.comp));
		h.addRow(cb);
	}

	/** Capacity (occupant count) of rooms, on a button that opens the capacity dialog. */
	public static void addCapacityEditor(SelectionEditorPanel$EditorPanel sect, GridBagHelper h) {
		SelectionEditorPanel$CapacityEditor ed = new SelectionEditorPanel$CapacityEditor();
		sect.addConnection(new SelectionEditorPanel$ValEditorConn<>(
			new CompElementActions.DefProp<>(IEgressOccupiable.PROP_CAPACITY), ed));
		h.addRow(lblOverride(sect, IEgressOccupiable.PROP_CAPACITY), ed);
	}

	/** Flow rate of a door: a check box to override the default, and the flow rate itself. */
	public static void addFlowrate(SelectionEditorPanel$EditorPanel sect, GridBagHelper h) {
		guiUtil.ScenarioComp<guiMultiStateCheckBox> override = checkBoxOverride(sect, Intl.intl("Flow Rate:"),
			IEgressConnector.FLOWRATE.getDisplayDesc(), IEgressConnector.FLOWRATE);
		sect.addConnection(new SelectionEditorPanel$BoolPropConnection(new SelectionEditorPanel$FlowrateOverrideProp(), override.comp));
		// Without a flow-rate editor neither the check box nor a field is laid out, although the
		// check box connection is already registered.
		IEgressConnector.FLOWRATE.newValueEditor(MerlinApp.getAppData(), false).ifPresent(ed -> {
			sect.addConnection(new SelectionEditorPanel$ValEditorConn<>(new SelectionEditorPanel$FlowrateProp(), ed));
			h.add(override);
			ed.add(h);
			h.nextRow();
		});
	}

	/** Open/closed state of a door over time, and the one-way direction. */
	public static void addConnectorState(SelectionEditorPanel$EditorPanel sect, GridBagHelper h) {
		addValueEditor(sect, MerlinApp.getAppData(), h, IEgressConnector.STATE, true);
		SelectionEditorPanel$OnewayComboBox dir = new SelectionEditorPanel$OnewayComboBox();
		// The direction box writes through OnewayProp as an undo step titled Set Direction.
		sect.addConnection(new SelectionEditorPanel$ComboPropConn<>(Intl.intl("Set Direction"),
			new SelectionEditorPanel$OnewayProp(), dir));
		h.addRow(lblOverride(sect, IEgressConnector.TRAVEL_DIR), dir);
	}

	/** Open/closed state of a corridor end door (bound to the door copies of the section). */
	public static void addCorridorDoorState(SelectionEditorPanel$EditorPanel sect, GridBagHelper h) {
		addValueEditor(sect, MerlinApp.getAppData(), h, IEgressConnector.STATE, true);
	}

	/** Tags field with add and remove buttons; the field shows the tags all objects share. */
	public static SelectionEditorPanel$TagControls getTagControls(Consumer<SelectionEditorPanel$IPropConnection> addConnection,
			Supplier<Collection<ICompElement>> objects) {
		StrTagsField field = new StrTagsField();
		addConnection.accept(new SelectionEditorPanel$TagsPropConnection(MerlinData.TAGS, field));
		JButton add = new JButton(Intl.intl("Add..."));
		add.setToolTipText(Intl.intl("Add tags to every selected object."));
		add.addActionListener(e -> modifyTags(add, Intl.intl("Add Tags"), objects.get(), true));
		JButton remove = new JButton(Intl.intl("Remove..."));
		remove.setToolTipText(Intl.intl("Remove tags from every selected object."));
		remove.addActionListener(e -> modifyTags(remove, Intl.intl("Remove Tags"), objects.get(), false));
		return new SelectionEditorPanel$TagControls(field, add, remove);
	}

	@SuppressWarnings("unchecked")
	private static void modifyTags(Component src, String title, Collection<ICompElement> objs, boolean add) {
		// An empty selection opens no dialog.
		if (objs.isEmpty())
			return;
		SelectionEditorPanel$ModifyTagsDlg dlg = new SelectionEditorPanel$ModifyTagsDlg(SwingUtilities.getWindowAncestor(src), title);
		// Only a result of 1 continues. Any other result closes without a change.
		if (dlg.doModal() != 1)
			return;
		Set<String> entered = (Set<String>) dlg.tags.getValue();
		// No tags entered means nothing to add or remove, so no operation or undo step is made.
		if (entered == null || entered.isEmpty())
			return;
		// Enabled and without a lock, so this write always runs once the dialog is confirmed.
		runCommitOp(SelectionEditorPanel.class, add ? "addTags" : "removeTags", true, null, (app, data) -> {
			try (WriteLock lock = data.lockWrite()) {
				Undo.begin(title);
				try {
					// Adding creates tags that do not exist yet. Removing only looks up existing
					// ones, and the empty consumer ignores names that match no tag.
					Set<merlin.data.tag.Tag> tags = add ? TagsUtil.getOrCreateTags(entered, data)
						: TagsUtil.getExistingTags(entered, data, s -> {});
					// The undo entry records the tags of the flattened objects before any of them
					// is changed.
					Undo.insertUndoEntry_propRestore(data, CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs), MerlinData.TAGS);
					for (ICompElement o : CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs)) {
						Object cur = o.getProperty(MerlinData.TAGS);
						// LinkedHashSet keeps the current order, puts new tags at the end and
						// never doubles a tag. For example, {a, b} plus {b, c} gives {a, b, c}.
						Set<merlin.data.tag.Tag> next = new LinkedHashSet<>();
						// A missing value, or one that is not a set, starts from no tags.
						if (cur instanceof Set)
							next.addAll((Set<merlin.data.tag.Tag>) cur);
						if (add)
							next.addAll(tags);
						else
							next.removeAll(tags);
						// A new set is stored, rather than the old one changed in place.
						o.setProperty(MerlinData.TAGS, next);
					}
				} finally {
					Undo.end(data);
				}
			}
		});
	}

	// ------------------------------------------------------------------------------------------
	// Queries
	// ------------------------------------------------------------------------------------------

	/** The elevators of the objects: those selected and those holding a selected part. */
	public static Set<Elevator> getElevators(Collection<? extends ICompElement> objs) {
		Set<Elevator> r = new LinkedHashSet<>();
		for (ICompElement o : objs) {
			Object cur = o;
			// Climbs the parents until it finds an elevator, a null parent or an object that is
			// not an IMerlinObj.
			while (cur != null && !(cur instanceof Elevator))
				cur = cur instanceof merlin.data.IMerlinObj ? ((merlin.data.IMerlinObj) cur).getParent() : null;
			// Objects outside any elevator add nothing. The set keeps each elevator once, in the
			// order first found.
			if (cur != null)
				r.add((Elevator) cur);
		}
		return r;
	}

	/** Width of a door, or of a corridor end door. */
	public static UnitDouble getDoorWidth(ICompElement elem) {
		// A real door returns its own width. Other elements are read as corridor end doors.
		if (elem instanceof IEgressConnector)
			return ((IEgressConnector) elem).getUDWidth();
		Object w = elem.getProperty(EgressCorridor$DoorInfo.WIDTH);
		if (w instanceof UnitDouble)
			return (UnitDouble) w;
		// Without a UnitDouble width, the default door width is returned.
		return EgressDoor.WIDTH.getDefaultVal();
	}

	/** The most occupants a source emits over the integration range of its flow rate. */
	public static int countOccupants(MerlinData data, OccSourceObj src) {
		Object f = src.getProperty(OccSourceObj.PROP_FLOW_RATE);
		// A source whose flow rate is not a function counts as zero occupants.
		if (!(f instanceof IFunction1d))
			return 0;
		// Upper end of the integration range, computed from the data. The count covers 0 up to
		// this value.
		UnitDouble maxX = OccSourceObj.PROP_FLOW_RATE.integration.getRange.apply(data);
		// Converts the flow-rate function to a randomized impulse and asks for its largest
		// occupant count over that range.
		return ((IFunction1d) f).toRandomizedImpulse(OccSourceObj.PROP_FLOW_RATE).getMaxNumOccs(0, maxX);
	}
}
