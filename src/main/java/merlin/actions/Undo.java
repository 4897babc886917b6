/*
 * Records undoable edits as composite steps and replays them on two bounded stacks. Code between
 * begin and end feeds entries through the insertUndoEntry methods into CURRENT_OP, and the
 * outermost end completes that composite and pushes it on STACK_UNDO, clearing STACK_REDO when the
 * step is major. Undo and redo pop a step and call perform, which applies it and returns its
 * inverse, then push that inverse on the opposite stack, all under the data write lock. Each stack
 * change fires an UndoStatus event. The nested actions, menus and drop-down buttons observe that
 * event to refresh their enabled state, labels and lists of earlier steps.
 */
package merlin.actions;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javafx.scene.input.KeyCode;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MajorMinorBoundedStack;

/**
 * Element-wise undo actions can be batched together using begin/end. The outermost
 * begin() starts a new {@code CompositeUndo}, consisting of a set of steps (via
 * {@code UndoOp}, which might be dels/restores/objmanip entries). begin() and end()
 * calls may be nested; end() must be called the same number of times. Entries are
 * only recorded while an operation is open, so begin/end must be done around
 * operations like add/remove/move.
 *
 * <P>
 * Every begin() call must be matched by an end() call. It is an ERROR not to do so. In
 * general, do something like:
 * 
 * <pre>
 * try (MerlinData.WriteLock lock = data.lockWrite()) {
 * 	Undo.begin(&quot;some name&quot;);
 * 	begin = true;
 * 	// operate
 * } finally {
 * 	Undo.end(data); // only called if begin == true
 * }
 * </pre>
 */
public class Undo {

	/**
	 * Holds completed steps. UndoOp::isMajor is passed so the stack can classify entries as major
	 * or minor. Its limits start at 1 and 1 and are replaced from the preference by
	 * StackSizePrefObserver.
	 */
	static final MajorMinorBoundedStack<CompositeUndo> STACK_UNDO = new MajorMinorBoundedStack<>( //
			1,
			1,
			UndoOp::isMajor);
	/**
	 * Holds the inverses of undone steps. Only undo and undoThrough push onto it, and it is
	 * emptied by pushNewOp when a major step arrives and by insertEntry_breakChain.
	 */
	static final MajorMinorBoundedStack<CompositeUndo> STACK_REDO = new MajorMinorBoundedStack<>( //
			1,
			1,
			UndoOp::isMajor);
	/**
	 * The composite being built between the outermost begin and end. It is null when no operation
	 * is open, or when that begin ran while ACCEPTING was false; accepting() is then false, so
	 * every entry is dropped.
	 */
	private static CompositeUndo CURRENT_OP = null;
	/**
	 * Holds one marker per open begin, taken from CURRENT_OP.marker() at that call, or 0 when
	 * there is no current op. Its size is the nesting depth, and end pops one per call, so an
	 * extra end throws EmptyStackException.
	 */
	private static final Stack<Integer> CURRENT_OP_MARKERS = new Stack<>();
	/**
	 * Cleared by insertEntry_breakChain inside an open operation, so nested begins cannot start a
	 * new composite; it is set back to true only when end pops the last marker.
	 */
	private static boolean ACCEPTING = true;

	public static boolean canUndo() {
		return STACK_UNDO.size() > 0;
	}

	/**
	 * With withPrefix, the top step's name goes into the localized "Undo %s" format. With an empty
	 * stack, the plain localized "Undo" is returned whatever withPrefix is.
	 */
	public static String getUndoName(boolean withPrefix) {
		if (!canUndo())
			return Intl.intl("Undo");
		final var name = STACK_UNDO.peek().getName();
		if (withPrefix)
			return String.format(Intl.intl("Undo %s"), name);
		return name;
	}

	public static boolean canRedo() {
		return STACK_REDO.size() > 0;
	}

	/**
	 * Mirrors getUndoName for the redo stack.
	 */
	public static String getRedoName(boolean withPrefix) {
		if (!canRedo())
			return Intl.intl("Redo");
		final var name = STACK_REDO.peek().getName();
		if (withPrefix)
			return String.format(Intl.intl("Redo %s"), name);
		return name;
	}

	// redo/undo status
	public static final Object UNDO_REDO = "Undo.UNDO_REDO";
	private static final ArrayList<UIHook> UNDO_ACTIONS = new ArrayList<>();
	private static final ArrayList<UIHook> REDO_ACTIONS = new ArrayList<>();

	/**
	 * Every stack change ends here: a change on the shared UNDO_STATUS object is reported with
	 * UNDO_REDO, and observers react when events.isAffected(UndoStatus.class) is true.
	 */
	static void fireChangeEvt(MerlinData data) {
		UndoStatus status = Undo.UNDO_STATUS;
		data.getEvents().changed(status, UNDO_REDO);
	}

	/*
	 * USER ACTION
	 */
	public static void undo(MerlinData data) {
		// The top step is performed under the data write lock, and the inverse it returns goes on
		// STACK_REDO so redo can replay it. The cast requires perform on a CompositeUndo to return
		// a CompositeUndo.
		try (MerlinData.WriteLock lock = data.lockWrite()) {
			if (!canUndo())
				return;

			STACK_REDO.push((CompositeUndo) ((UndoOp) STACK_UNDO.pop()).perform());

			fireChangeEvt(data);
		}
	}

	/**
	 * Pops and performs steps until the one just performed is op, compared by identity, or the
	 * stack is empty, so op itself is undone too. Example: with A, B, C and C on top,
	 * undoThrough(B) undoes C, then B, and leaves A. If op is not on the stack, every step is
	 * undone. If op is null, the test top != op is false at once, so nothing is undone, though the
	 * change event still fires.
	 */
	public static void undoThrough(MerlinData data, UndoOp op) {
		try (MerlinData.WriteLock lock = data.lockWrite()) {
			UndoOp top = null;
			while (canUndo() && top != op) {
				top = STACK_UNDO.pop();
				final var undone = top.perform();
				STACK_REDO.push((CompositeUndo) undone);
			}
			fireChangeEvt(data);
		}
	}

	/*
	 * USER ACTION
	 */
	public static void redo(MerlinData data) {
		// Counterpart of undo: the top redo step is performed and its inverse goes back on
		// STACK_UNDO. Nothing is cleared, so the redo steps left below it stay available.
		try (MerlinData.WriteLock lock = data.lockWrite()) {
			if (!canRedo())
				return;

			final var redone = ((UndoOp) STACK_REDO.pop()).perform();
			STACK_UNDO.push((CompositeUndo) redone);

			fireChangeEvt(data);
		}
	}

	/**
	 * Runs the same loop as undoThrough over STACK_REDO. It stops after performing op, empties the
	 * stack if op is absent, and does nothing when op is null.
	 */
	public static void redoThrough(MerlinData data, UndoOp op) {
		try (MerlinData.WriteLock lock = data.lockWrite()) {
			UndoOp top = null;
			while (canRedo() && top != op) {
				top = STACK_REDO.pop();
				final var undone = top.perform();
				STACK_UNDO.push((CompositeUndo) undone);
			}
			fireChangeEvt(data);
		}
	}

	/*
	 * NON/USER ACTIONS
	 */
	private static void pushNewOp(CompositeUndo op) {
		// A major step forks the history, so the older redo steps no longer apply and are dropped;
		// a minor one leaves STACK_REDO as it is.
		STACK_UNDO.push(op);

		// changing the history?
		if (op.isMajor())
			STACK_REDO.clear();
	}

	/**
	 * Discards all history. If an operation is open, ACCEPTING is cleared, so the remaining nested
	 * begins do not start a new composite and later entries are dropped until the outermost end
	 * resets it. Otherwise ACCEPTING is left as it is.
	 */
	public static void insertEntry_breakChain(MerlinData data) {
		if (accepting())
			ACCEPTING = false;

		STACK_UNDO.clear();
		STACK_REDO.clear();
		CURRENT_OP = null;

		fireChangeEvt(data);
	}

	private static void print(String s) {
	}

	/**
	 * Entries are recorded only when both conditions hold: no chain break is in effect, and an
	 * outermost begin has created CURRENT_OP.
	 */
	public static boolean accepting() {
		return ACCEPTING && CURRENT_OP != null;
	}

	/**
	 * Entries arriving outside begin/end, or after insertEntry_breakChain, are ignored without
	 * notice; otherwise they are appended to the open composite.
	 */
	public static void insertEntry(MerlinData data, UndoOp op) {
		if (!accepting())
			return;
		print("insertEntry: " + op.toString());
		CURRENT_OP.insertEntry(op);
	}

	public static void clearCurrentOp() {
		if (!accepting())
			return;
		CURRENT_OP.clear();
	}

	/**
	 * A composite is created only by the first begin of a nest, and only while ACCEPTING is true.
	 * Nested begins reuse it and just record its current marker, which end(data, false) later
	 * passes to CompositeUndo.cancel for that nesting level.
	 */
	public static void begin(String name) {
		if (CURRENT_OP == null && ACCEPTING)
			CURRENT_OP = new CompositeUndo(name);

		final var marker = CURRENT_OP == null ? 0 : CURRENT_OP.marker();
		CURRENT_OP_MARKERS.push(marker);

		if (accepting())
			print("begin()");
	}

	public static void end(MerlinData data) {
		Undo.end(data, true);
	}

	/**
	 * Each call pops the marker of its matching begin. When the last marker is popped, ACCEPTING
	 * is reset, so a chain break lasts only until the nest closes. With commit false, cancel runs
	 * under the write lock.
	 */
	public static void end(MerlinData data, boolean commit) {
		final int marker = CURRENT_OP_MARKERS.pop();
		if (CURRENT_OP_MARKERS.isEmpty())
			ACCEPTING = true;

		if (!accepting())
			return;
		print("end()");

		if (!commit) {
			try (MerlinData.WriteLock lock = data.lockWrite()) {
				CURRENT_OP.cancel(marker);
			}
		}

		// Only the outermost end finishes the composite. CURRENT_OP is cleared before the push, so
		// a later begin starts a fresh one. An empty composite is dropped without touching the
		// stacks or firing an event. Even with commit false, the outermost end pushes whatever the
		// composite still holds.
		if (CURRENT_OP_MARKERS.isEmpty()) {
			// final undo
			final var undoOp = CURRENT_OP;
			CURRENT_OP = null;

			if (!undoOp.isEmpty()) {
				// do the operation on the undo stacks
				undoOp.complete();
				pushNewOp(undoOp);
				fireChangeEvt(data);
			}
		}
	}

	/*
	 * UNDO OPS
	 */
	public static void insertUndoEntry_delete(MerlinData data, Composite<?> parent, Collection<?> objs) {
		// Records a DelOp for objs under parent, so performing this entry on undo removes them
		// from parent; use it for objects the edit adds.
		if (!accepting())
			return;
		insertEntry(data, new DelOp(parent, objs));
	}

	/**
	 * The accepting check avoids building the list when nothing would be recorded.
	 */
	public static void insertUndoEntry_delete(MerlinData data, Composite<?> parent, Object... objs) {
		if (!accepting())
			return;
		insertUndoEntry_delete(data, parent, Arrays.asList(objs));
	}

	public static void insertUndoEntry_add(MerlinData data, Object... objs) {
		if (!accepting())
			return;
		insertUndoEntry_add(data, Arrays.asList(objs));
	}

	/**
	 * Each object gets its own AddOp with its current parent, so this must run while objs are
	 * still attached. Objects whose parent is not a Composite, including those with no parent, are
	 * skipped. Undoing re-adds each one with addAll.
	 */
	public static void insertUndoEntry_add(MerlinData data, Collection<?> objs) {
		if (!accepting())
			return;
		for (var obj : objs) {
			final var parent = data.hierarchy.getParent(obj);
			if (parent instanceof Composite<?> comp)
				insertEntry(data, new AddOp(comp, Arrays.asList(obj)));
		}
	}

	/**
	 * Records obj's parent and index now, so call it while obj is in place; InsertOp then toggles
	 * obj out of or back into that slot. Nothing is recorded if the parent is not a Composite, and
	 * the casts assume obj is an ICompElement.
	 */
	public static void insertUndoEntry_insert(MerlinData data, Object obj) {
		if (!accepting())
			return;
		final var parent = data.hierarchy.getParent(obj);
		if (parent instanceof Composite<?> comp) {
			final var castComp = (Composite<ICompElement>) comp;
			final var index = castComp.indexOf((ICompElement) obj);

			insertEntry(data, new InsertOp<ICompElement>(castComp, Arrays.asList((ICompElement) obj), index));
		}
	}

	public static void insertUndoEntry_restore(MerlinData data, Collection<? extends IRestorable> objs) {
		if (!accepting())
			return;
		for (var obj : objs)
			insertUndoEntry_restore(data, obj);
	}

	public static void insertUndoEntry_restore(MerlinData data, IRestorable obj) {
		if (!accepting())
			return;
		// The memento is taken now from getRestoreObj, so this must run before obj changes; undo
		// restores obj from it.
		insertEntry(data, new RestoreOp(obj, obj.getRestoreObj()));
	}

	/**
	 * Uses a memento supplied by the caller instead of capturing the current state.
	 */
	public static void insertUndoEntry_restore(MerlinData data, IRestorable obj, Object otherMom) {
		if (!accepting())
			return;
		insertEntry(data, new RestoreOp(obj, otherMom));
	}

	/**
	 * PropRestoreOp reads each element's current value of prop in its constructor, so call this
	 * before the property changes.
	 */
	public static void insertUndoEntry_propRestore(MerlinData data,
			Collection<? extends ICompElement> objs,
			Object prop) {
		if (!accepting())
			return;
		insertEntry(data, new PropRestoreOp(prop, objs));
	}

	/**
	 * Builds the one-element list every time; the accepting check happens in the overload it
	 * delegates to.
	 */
	public static void insertUndoEntry_propRestore(MerlinData data, ICompElement comp, Object prop) {
		insertUndoEntry_propRestore(data, List.of(comp), prop);
	}

	/**
	 * RestoreOp.isMajor returns false for the selection model, so this entry is minor.
	 */
	public static void insertUndoEntry_restoreSelection(MerlinData data) {
		if (!accepting())
			return;
		insertEntry(data, new RestoreOp(data.selection, data.selection.getRestoreObj()));
	}

	/*
	 * NATIVE / SERIALIZATION
	 */
	private static byte[] getBytesForObject(Serializable obj) {
		// Writes obj into memory with Java serialization. An IOException is printed rather than
		// thrown, and the bytes buffered so far are returned.
		final var baos = new ByteArrayOutputStream();
		var os = (ObjectOutputStream) null;
		try {
			os = new ObjectOutputStream(baos);
			os.writeObject(obj);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}

		return baos.toByteArray();
	}

	/**
	 * Reverses the serialization. It returns null instead of throwing when the bytes cannot be
	 * read or name a class that cannot be loaded.
	 */
	public static Serializable getObjectFromBytes(byte[] bytes) {
		final var bais = new ByteArrayInputStream(bytes);
		var is = (ObjectInputStream) null;
		try {
			is = new ObjectInputStream(bais);
			return (Serializable) is.readObject();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Shared object that fireChangeEvt reports changes on; observers test for its class rather
	 * than for this instance.
	 */
	public static final UndoStatus UNDO_STATUS = new UndoStatus();

	// undo
	public static final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
	// undo through 1
	public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoAction(), //
			Intl.intl("&Undo,Z,Undo last action,Undo last action"), //
			ICON_UNDO,
			16);
	// undo through major/all
	public static final UIHook UI_HOOK_UNDO_MAJOR = new UIHook(new UndoThroughMajorAction(), //
			Intl.intl("&Undo Edit,-,Undo last edit,Undo last edit"), //
			ICON_UNDO,
			16);
	static {
		// KeyCode.Z.getCode() supplies the integer key code for Swing's KeyStroke, binding the
		// major undo to Ctrl+Shift+Z. Building the hooks above constructs UndoAction and
		// UndoThroughMajorAction, whose constructors call MerlinApp.getApp().getData(). This class
		// can therefore be initialized only once the application and its data exist.
		Undo.UI_HOOK_UNDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Z.getCode(),
				KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK));
	}

	// redo
	public static final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");
	// redo through 1
	public static final UIHook UI_HOOK_REDO = new UIHook(new RedoAction(), //
			Intl.intl("&Redo,Y,Redo last action,Redo last action"), //
			ICON_REDO,
			16);
	// redo through major/all
	public static final UIHook UI_HOOK_REDO_MAJOR = new UIHook(new RedoThroughMajorAction(), //
			Intl.intl("&Redo Edit,-,Redo last edit,Redo last edit"), //
			ICON_REDO,
			16);
	static {
		// Binds the major redo to Ctrl+Shift+Y in the same way.
		Undo.UI_HOOK_REDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Y.getCode(),
				KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK));
	}

	/**
	 * Inverse of DelOp: perform adds the objects back to the composite and returns a DelOp over
	 * the same composite and collection, so undo and redo alternate between the two.
	 */
	public static class AddOp implements UndoOp {
		private Composite<?> d_addTo;
		private Collection<?> d_objs;

		public AddOp(Composite<?> addTo, Collection<?> objs) {
			d_addTo = addTo;
			d_objs = objs;
		}

		@Override
		public UndoOp perform() {
			// The inverse is built before addAll, and both ops share the same collection object.
			final var del = new DelOp(d_addTo, d_objs);
			d_addTo.addAll((Collection) d_objs);
			return del;
		}

		@Override
		public boolean isMajor() {
			return true;
		}

		@Override
		public String toString() {
			return this.getClass().getName() + "[addTo=" + d_addTo.getName() + ",|objs|=" + d_objs.size() + "]";
		}
	}

	/**
	 * Wraps a pair of callbacks: perform runs the first and returns a CustomOp with the roles
	 * swapped. Example: CustomOp(apply, revert) runs apply and yields CustomOp(revert, apply),
	 * whose perform runs revert.
	 */
	public static class CustomOp implements UndoOp {
		private final Runnable perform;
		private final Runnable undo;

		public CustomOp(Runnable perform, Runnable undo) {
			this.perform = perform;
			this.undo = undo;
		}

		@Override
		public UndoOp perform() {
			perform.run();
			return new CustomOp(undo, perform);
		}

		@Override
		public boolean isMajor() {
			return true;
		}
	}

	/**
	 * perform removes the objects and returns an AddOp that puts them back.
	 */
	public static class DelOp implements UndoOp {
		private Composite<?> d_delFrom;
		private Collection<?> d_objs;

		public DelOp(Composite<?> delFrom, Collection<?> objs) {
			d_delFrom = delFrom;
			d_objs = objs;
		}

		@Override
		public UndoOp perform() {
			d_delFrom.removeAll((Collection) d_objs);
			return new AddOp(d_delFrom, d_objs);
		}

		@Override
		public boolean isMajor() {
			return true;
		}

		@Override
		public String toString() {
			return this.getClass().getName() + "[delFrom=" + d_delFrom.getName() + ",|objs|=" + d_objs.size() + "]";
		}
	}

	/**
	 * Acts as its own inverse. perform either removes the objects or inserts them at d_ix,
	 * depending on whether the parent holds the first of them, and returns a copy of itself so the
	 * next perform does the opposite.
	 */
	public static class InsertOp<T extends ICompElement> implements UndoOp {
		private final Composite<? super T> d_parent;
		// the single object if constructed from one element, otherwise the collection
		private final Object d_objects;
		private final int d_ix;

		/**
		 * The filter assertion runs only when assertions are enabled. A single object is stored
		 * unwrapped, and getObjs wraps it again in a one-element list.
		 */
		public InsertOp(Composite<? super T> parent, Collection<? extends ICompElement> objects, int ix) {
			// every object must pass the parent's filter
			assert objects.stream().allMatch(comp -> {
				final var filter = parent.getFilter();
				return filter.test(comp);
			});

			d_parent = parent;
			d_objects = objects.size() == 1 ? objects.iterator().next() : objects;
			d_ix = ix;
		}

		@SuppressWarnings("unchecked")
		protected Collection<? extends ICompElement> getObjs() {
			return d_objects instanceof Collection ? (Collection<? extends ICompElement>) d_objects
					: Collections.singletonList((ICompElement) d_objects);
		}

		@Override
		public UndoOp perform() {
			// The copy is taken first; with an empty list nothing changes and the copy is
			// returned.
			final var op = new InsertOp<T>(d_parent, getObjs(), d_ix);
			final var objs = getObjs();
			if (objs.isEmpty())
				return op;

			// Only the first object is checked, so all the objects are expected to share its
			// membership. Example: for X and Y recorded at index 2, undo finds X present and
			// removes both; redo then finds X absent and calls insert with index 2.
			final var example = objs.iterator().next();
			if (d_parent.contains(example))
				d_parent.removeAll(objs);
			else
				d_parent.insert(objs, d_ix);

			return op;
		}

		@Override
		public boolean isMajor() {
			return true;
		}
	}

	/**
	 * Sets one property on several elements back to the values they had when the op was built.
	 * d_postOp runs after every restore, and the two-argument constructor supplies an empty one.
	 */
	public static class PropRestoreOp implements UndoOp {
		private Object d_prop;
		private Collection<? extends ICompElement> d_objs;
		private Map<ICompElement, Object> d_vals;
		private final Runnable d_postOp;

		public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs) {
			this(prop, objs, () -> {
			});
		}

		/**
		 * The snapshot is taken here, so the op must be built before the property changes.
		 */
		public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs, Runnable postOp) {
			d_prop = prop;
			d_objs = objs;
			// current values of the prop, restored on perform()
			d_vals = new LinkedIdentityHashMap<>();
			d_postOp = postOp;

			for (var obj : d_objs)
				d_vals.put(obj, obj.getProperty(d_prop));
		}

		@Override
		public boolean isMajor() {
			return true;
		}

		@Override
		public UndoOp perform() {
			// The inverse is built before any setProperty, so it snapshots the values being
			// replaced. Built afterwards, it would capture the restored values, and redo would
			// change nothing.
			PropRestoreOp inv = new PropRestoreOp(d_prop, d_objs, d_postOp);
			for (var orig : d_objs)
				orig.setProperty(d_prop, d_vals.get(orig));
			d_postOp.run();
			return inv;
		}
	}

	/**
	 * Keeps a Redo menu rebuilt on every UndoStatus change: UI_HOOK_REDO for the top step, then
	 * one redo-through item per older step, disabled when the stack is empty.
	 */
	public static class RecentRedosAction implements IEventObserver {

		private final JMenu d_topMenu = new JMenu(Intl.intl("Redo"));

		public RecentRedosAction(MerlinData data) {
			data.getEvents().addObserver(this);
		}

		public JMenu getMenu() {
			return d_topMenu;
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class))
				updateMenu();
		}

		private void updateMenu() {
			d_topMenu.removeAll();

			final var redoOps = Undo.STACK_REDO.toList();
			if (!redoOps.isEmpty())
				d_topMenu.add(UI_HOOK_REDO);

			// Starts at size-2, skipping the last list element, which UI_HOOK_REDO already stands
			// for. Example: three redo steps give UI_HOOK_REDO, then items for indices 1 and 0.
			// Each item redoes every step down to and including its own.
			for (int r = redoOps.size() - 2; r >= 0; --r) {
				final var undo = (CompositeUndo) redoOps.get(r);
				final var hook = new UIHook(new RedoThroughOp(undo), undo.getName(), ICON_REDO, 16);
				final var desc = String.format(Intl.intl("Redo %s"), undo.getName());
				hook.setShortDesc(desc);
				hook.setLongDesc(desc);

				d_topMenu.add(hook);
			}

			d_topMenu.setEnabled(!redoOps.isEmpty());
		}
	}

	/**
	 * Undo counterpart of RecentRedosAction, built from STACK_UNDO.
	 */
	public static class RecentUndosAction implements IEventObserver {

		private final JMenu d_topMenu = new JMenu(Intl.intl("Undo"));

		public RecentUndosAction(MerlinData data) {
			data.getEvents().addObserver(this);
		}

		public JMenu getMenu() {
			return d_topMenu;
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class))
				updateMenu();
		}

		private void updateMenu() {
			d_topMenu.removeAll();
			
			final var undos = Undo.STACK_UNDO.toList();
			if (!undos.isEmpty())
				d_topMenu.add(UI_HOOK_UNDO);

			for (int l = undos.size() - 2; l >= 0; l--) {
				CompositeUndo undo = (CompositeUndo) undos.get(l);
				final var hook = new UIHook(new UndoThroughOp(undo), undo.getName(), ICON_UNDO, 16);
				final var desc = String.format(Intl.intl("Undo %s"), undo.getName());
				hook.setShortDesc(desc);
				hook.setLongDesc(desc);

				d_topMenu.add(hook);
			}

			d_topMenu.setEnabled(!undos.isEmpty());
		}
	}

	/**
	 * Runs a single redo and keeps UI_HOOK_REDO's name and descriptions in step with the top redo
	 * step, or with the plain localized label when there is none.
	 */
	static class RedoAction extends AMerlinOp implements IEventObserver {
		public RedoAction() {
			MerlinApp.getApp().getData().getEvents().addObserver(this);
			setEnabled(Undo.canRedo());
		}

		@Override
		public void run(MerlinApp app, MerlinData data) {
			Undo.redo(data);
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class)) {
				setEnabled(Undo.canRedo());
				UI_HOOK_REDO.setName(Undo.getRedoName(false));
				final var desc = Undo.getRedoName(true);
				UI_HOOK_REDO.setShortDesc(desc);
				UI_HOOK_REDO.setLongDesc(desc);
			}
		}
	}

	@SuppressWarnings("serial")
	public static class RedoDropdownButton extends DropDownButton implements IEventObserver {

		public RedoDropdownButton(MerlinData data) {
			super(Collections.singleton(UI_HOOK_REDO), 3);
			data.getEvents().addObserver(this);
		}

		/**
		 * Unlike the menus, this adds UI_HOOK_REDO even when the redo stack is empty; the list is
		 * rebuilt on each UndoStatus change.
		 */
		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class)) {
				List<CompositeUndo> redoStack = STACK_REDO.toList();

				final var actions = new ArrayList<UIHook>(redoStack.size());
				actions.add(UI_HOOK_REDO);
				for (int l = redoStack.size() - 2; l >= 0; l--) {
					CompositeUndo undo = redoStack.get(l);

					final var hook = new UIHook(new RedoThroughOp(undo), undo.getName(), ICON_REDO, 16);
					final var desc = String.format(Intl.intl("Redo %s"), undo.getName());
					hook.setShortDesc(desc);
					hook.setLongDesc(desc);
					actions.add(hook);
				}

				setAvailableActions(actions);
			}
		}
	}

	/**
	 * Redoes back to the latest major step in one action, so the minor steps above it are replayed
	 * with it. It is disabled and shows the generic label when the redo stack holds no major step.
	 */
	static class RedoThroughMajorAction extends AMerlinOp implements IEventObserver {
		public RedoThroughMajorAction() {
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void run(MerlinApp app, MerlinData data) {
			Undo.redoThrough(data, lastMajor());
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class)) {
				// latest major element
				final var majorRedo = lastMajor();
				setEnabled(majorRedo != null);

				if (majorRedo != null) {
					final var desc = String.format(Intl.intl("Redo %s"), majorRedo.getName());
					UI_HOOK_REDO_MAJOR.setName(desc);
					UI_HOOK_REDO_MAJOR.setShortDesc(desc);
					UI_HOOK_REDO_MAJOR.setLongDesc(desc);
				} else {
					UI_HOOK_REDO_MAJOR.setName(Intl.intl("Redo Edit"));
					UI_HOOK_REDO_MAJOR.setShortDesc(Intl.intl("Redo last edit"));
					UI_HOOK_REDO_MAJOR.setLongDesc(Intl.intl("Redo last edit"));
				}
			}
		}

		/**
		 * Scans from the end of the list, the element the menus treat as the top, downward and
		 * returns the first major step, or null. Example: with minor m1 at the end and major M
		 * below it, M is returned, and redoThrough replays m1 and then M.
		 */
		private static CompositeUndo lastMajor() {
			// latest major element
			final var redoStack = STACK_REDO.toList();
			for (int l = redoStack.size() - 1; l >= 0; l--) {
				CompositeUndo undo = (CompositeUndo) redoStack.get(l);
				if (undo.isMajor())
					return undo;
			}
			return null;
		}
	}

	/**
	 * Menu and drop-down item that redoes every step above d_op and d_op itself.
	 */
	static class RedoThroughOp extends AMerlinOp {
		private final UndoOp d_op;

		public RedoThroughOp(UndoOp op) {
			d_op = op;
		}

		@Override
		public void run(MerlinApp app, MerlinData data) {
			Undo.redoThrough(data, d_op);
		}
	}

	/**
	 * Restores an IRestorable from a memento. perform captures the object's current state as the
	 * inverse before restoring, so undo and redo swap mementos.
	 */
	public static class RestoreOp implements UndoOp {
		private IRestorable d_obj;
		private Object d_momento;

		public RestoreOp(IRestorable obj, Object momento) {
			d_obj = obj;
			d_momento = momento;
		}

		public IRestorable getObj() {
			return d_obj;
		}

		public Object getMomento() {
			return d_momento;
		}

		@Override
		public RestoreOp perform() {
			RestoreOp inv = new RestoreOp(d_obj, d_obj.getRestoreObj());
			d_obj.restoreFrom(d_momento);
			return inv;
		}

		@Override
		public boolean isMajor() {
			// selection-only changes are not major
			return !(d_obj instanceof MerlinSelectionModel);
		}

		@Override
		public String toString() {
			return this.getClass().getName() + "[obj=" + d_obj.getClass().getName() + ",momento="
					+ d_momento.getClass().getName()
					+ "]";
		}
	}

	/**
	 * Applies the undo-history size preference at construction and again whenever the data reports
	 * PREFS_CHANGED.
	 */
	public static class StackSizePrefObserver implements IEventObserver {

		private final MerlinApp d_app;

		public StackSizePrefObserver(MerlinApp app) {
			d_app = app;
			applyStackSize();
			d_app.getData().getEvents()
					.addObserverInDomain(this, MerlinData.class, false, false, new Object[] {MerlinData.PREFS_CHANGED});
		}

		@Override
		public void update(Events events) {
			final var data = d_app.getData();
			if (events.isChanged(data, MerlinData.PREFS_CHANGED))
				applyStackSize();
		}

		private void applyStackSize() {
			var stackSize = (Integer) d_app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE);
			// The first limit is the preference value and the second is twice that, so 50 gives 50
			// and 100; both stacks get the same limits.
			Undo.STACK_UNDO.setLimit(stackSize, stackSize * 2);
			Undo.STACK_REDO.setLimit(stackSize, stackSize * 2);
			// Fires a change so menus and actions refresh against the resized stacks.
			Undo.fireChangeEvt(d_app.getData());
		}

	}

	/**
	 * Runs a single undo and keeps UI_HOOK_UNDO's name and descriptions in step with the top undo
	 * step, or with the plain localized label when there is none.
	 */
	static class UndoAction extends AMerlinOp implements IEventObserver {
		public UndoAction() {
			MerlinApp.getApp().getData().getEvents().addObserver(this);
			setEnabled(Undo.canUndo());
		}

		@Override
		public void run(MerlinApp app, MerlinData data) {
			Undo.undo(data);
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class)) {
				setEnabled(Undo.canUndo());

				UI_HOOK_UNDO.setName(Undo.getUndoName(false));
				final var desc = Undo.getUndoName(true);
				UI_HOOK_UNDO.setShortDesc(desc);
				UI_HOOK_UNDO.setLongDesc(desc);
			}
		}

	}

	/**
	 * Drop-down counterpart of RecentUndosAction: UI_HOOK_UNDO first, then an undo-through hook
	 * for each older step.
	 */
	@SuppressWarnings("serial")
	public static class UndoDropdownButton extends DropDownButton implements IEventObserver {

		public UndoDropdownButton(MerlinData data) {
			super(Collections.singleton(UI_HOOK_UNDO), 3);
			data.getEvents().addObserver(this);
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class)) {
				List<CompositeUndo> undoStack = STACK_UNDO.toList();

				final var actions = new ArrayList<UIHook>(undoStack.size());
				actions.add(UI_HOOK_UNDO);
				for (int l = undoStack.size() - 2; l >= 0; l--) {
					CompositeUndo undo = undoStack.get(l);

					final var hook = new UIHook(new UndoThroughOp(undo), undo.getName(), ICON_UNDO, 16);
					final var desc = String.format(Intl.intl("Undo %s"), undo.getName());
					hook.setShortDesc(desc);
					hook.setLongDesc(desc);
					actions.add(hook);
				}

				setAvailableActions(actions);
			}
		}
	}

	/**
	 * perform applies the step to the model and returns the op that reverses it. isMajor is what
	 * the stacks and pushNewOp use to tell major steps from minor ones.
	 */
	public interface UndoOp {
		public UndoOp perform();
		public boolean isMajor();
	}

	/**
	 * A noop class. This will always be registered in a change event to reflect an update
	 * to the state of the Undo stacks.
	 */
	public static class UndoStatus {}

	/**
	 * Undoes down to and including the latest major step on STACK_UNDO, and is disabled when there
	 * is none.
	 */
	static class UndoThroughMajorAction extends AMerlinOp implements IEventObserver {
		public UndoThroughMajorAction() {
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void run(MerlinApp app, MerlinData data) {
			Undo.undoThrough(data, lastMajor());
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(UndoStatus.class)) {
				// latest major element
				final var majorUndo = lastMajor();
				setEnabled(majorUndo != null);

				if (majorUndo != null) {
					final var desc = String.format(Intl.intl("Undo %s"), majorUndo.getName());
					UI_HOOK_UNDO_MAJOR.setName(desc);
					UI_HOOK_UNDO_MAJOR.setShortDesc(desc);
					UI_HOOK_UNDO_MAJOR.setLongDesc(desc);
				} else {
					UI_HOOK_UNDO_MAJOR.setName(Intl.intl("Undo Edit"));
					UI_HOOK_UNDO_MAJOR.setShortDesc(Intl.intl("Undo last edit"));
					UI_HOOK_UNDO_MAJOR.setLongDesc(Intl.intl("Undo last edit"));

				}
			}
		}

		/**
		 * Same scan as RedoThroughMajorAction.lastMajor, over STACK_UNDO.
		 */
		private static CompositeUndo lastMajor() {
			// latest major element
			final var undoStack = STACK_UNDO.toList();
			for (int l = undoStack.size() - 1; l >= 0; l--) {
				CompositeUndo undo = (CompositeUndo) undoStack.get(l);
				if (undo.isMajor())
					return undo;			
			}
			return null;
		}
	}

	/**
	 * Menu and drop-down item that undoes every step above d_op and d_op itself.
	 */
	static class UndoThroughOp extends AMerlinOp {
		private final UndoOp d_op;

		public UndoThroughOp(UndoOp op) {
			d_op = op;
		}

		@Override
		public void run(MerlinApp app, MerlinData data) {
			Undo.undoThrough(data, d_op);
		}
	}
}
