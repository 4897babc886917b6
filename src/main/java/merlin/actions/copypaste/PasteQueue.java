/*
 * Holds the objects to paste, each with its handler, hints, copied root name and chosen paste
 * location. enqueue picks the first matching handler, asks it for a location using the selection
 * captured at construction, validates that location, and records the entry. During dependency
 * resolution, remove and removeNonPasteableFromComposites prune the queue. paste then asks for a
 * geometry offset at most once, applies every handler in insertion order, and selects the new
 * objects, so all pruning must happen before paste.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

/**
 * First use enqueue() to prepare the paste queue, then use paste() to apply all operations in queue.
 */
class PasteQueue {
	private final MerlinData data;
	private final Consumer<? super Warning> warnings;
	/**
	 * Same handler order as Paste.getPasteHandlers, which keeps the first-match rule in enqueue
	 * the same as in Paste.isUnsupported.
	 */
	private final PasteHandler[] handlers = Paste.getPasteHandlers();
	private final Collection<Composite<ICompElement>> selectedComposites;
	private final Collection<IMerlinObj> selectedLeaves;

	// The queue of all objects to be pasted.
	private final Map<IDomainObject,ObjPasteInfo> pasteQueue = new LinkedIdentityHashMap<IDomainObject, PasteQueue.ObjPasteInfo>();

	/**
	 * Create the paste queue.
	 * @param data the model to paste into
	 * @param warnings receives paste warnings
	 */
	public PasteQueue(MerlinData data, Consumer<? super Warning> warnings) {
		this.data=data;
		this.warnings=warnings;
		// Get the user selected objects to measure the relevance of possible paste locations.
		selectedComposites = (Collection) data.selection.getSelected(Composite.class);
		// The selection is read once here and reused for every enqueue, so the locations chosen
		// all depend on the selection at the time of construction.
		selectedLeaves = data.selection.getSelected(IMerlinObj.class);
	}

	/** Queue an object to have the specified paste operation applied to it.
	 * @param obj IDomainObject associated with the copy/paste operation.
	 * @param root The root graph location that was copied (for background context).
	 * @return True if obj was queued, otherwise false.
	 */
	public boolean enqueue(IDomainObject obj, String root) {
		// Ensure object's type is pasteable.
		if (Paste.isUnsupported(obj,root)) {
			// A rejected object is reported and left out of the queue.
			warnings.accept(CopyPasteUtil.getPasteSupportWarning(obj, false));
			return false;
		}
		// Get the paste handler to be used for this object.
		var h = Optional.<PasteHandler>empty();
		// The first handler that accepts the pair is used, even if a later one would also accept
		// it.
		for (var handler : handlers) {
			if (handler.isHandlerFor(obj,root)) {
				h = Optional.of(handler);
				break;
			}
		}
		// Queue object for paste and save the handler as well as the root that it was copied to.
		if(h.isPresent()) {
			var handler = h.get();
			// Get the default root.
			var currentRoot = CopyPasteUtil.getDefaultRoot(data, obj, root);
			// Ask handler for the location this object should be pasted to.
			var newRoot = handler.getPasteLocation(data, currentRoot, obj, selectedComposites, selectedLeaves);
			// Check if the new root is valid for paste.
			if(!CopyPasteUtil.validInsertRoot(handler.getClass(), obj, newRoot, warnings))
				return false;
			// Get any hints by inspecting the source data.
			var hints = handler.getPasteHints(data, obj);
			// Add info to queue.
			pasteQueue.put(obj, new ObjPasteInfo(handler,hints,root,newRoot));
			// The map is keyed by identity, so enqueueing the same object again replaces its
			// previous entry instead of adding a second one.
			return true;
		}
		else {
			warnings.accept(CopyPasteUtil.getPasteSupportWarning(obj, false));
			return false;
		}
	}

	/** Remove an object from the queue (assuming previous successful enqueue). */
	public void remove(IDomainObject o) {
		// Does nothing if the object is not queued.
		pasteQueue.remove(o);
	}

	/** Removes all unpasteable objects (as as specified by the predicate) from composites and their children. */
	public void removeNonPasteableFromComposites(Predicate<? super IDomainObject> isKeeper) {
		// Only queued objects and their descendants are scanned, not the whole model.
		pasteQueue.keySet().forEach(o->removeNonPasteableFromComposites(isKeeper,o));
	}
	/** Remove all unpasteable objects (as specified by isKeeper predicate) from composites and their children. */ 
	private static void removeNonPasteableFromComposites(Predicate<? super IDomainObject> isKeeper, IDomainObject o) {
		if(o instanceof Composite) {
			var c = (Composite)o;
			// toList runs the stream to the end before removeAll is called, so the composite's
			// members are not changed while they are being filtered.
			c.removeAll(c.getMembers().stream().filter(isKeeper.negate()).toList());
		}
		if(o instanceof IMerlinObj) {
			var mo = (IMerlinObj)o;
			// Recurses into the children, so nested composites are pruned at every depth.
			for(var child : mo.getChildren())
				removeNonPasteableFromComposites(isKeeper, child);
		}
	}

	/** Performs the queued paste. */
	public void paste(MerlinApp app) {
		/* Ask user what transform they want to apply to copied geometry. */
		
		// Only prompt user to transform geometry if geometry is to be added.
		if(pasteQueue.values().stream().anyMatch(i->i.hints.geomTransformShouldPrompt)) {
			// Asked once for the whole queue, and every entry's hints get the same transform,
			// including entries that did not ask for the prompt.
			var vec = Paste.promptForTransformParameter(app.getActiveFrame(), data);
			// Give each geometry instance the created transform matrix.
			pasteQueue.values().forEach(i->i.hints.geomTransform=vec);
		}

		// Select pasted objects.
		var pastedSelected = new LinkedIdentityHashSet<IDomainObject>();
		for (var entry : pasteQueue.entrySet()) {
			var i = entry.getValue();
			// New objects are collected through pastedSelected::add, in the same order as the
			// queue.
			i.handler.pasteApply(data, app, pasteQueue::containsKey, entry.getKey(), i.rootName, i.hints, pastedSelected::add, i.pasteLoc, warnings);
		}

		/* Create an undo entry for pasted objects and then select them. */
		Undo.insertUndoEntry_restoreSelection(data);
		// The selection is replaced only after the undo entry for restoring it has been inserted.
		data.selection.set(pastedSelected);
	}

	/**
	 * The choices made at enqueue time. Its fields are final, but the hints object can still be
	 * changed by paste.
	 */
	private static class ObjPasteInfo {
		public final PasteHandler handler;
		public final PasteHints hints;
		public final String rootName;
		public final IDomainObject pasteLoc;
		public ObjPasteInfo(PasteHandler handler, PasteHints hints, String rootName, IDomainObject pasteLoc) {
			super();
			this.handler = handler;
			this.hints = hints;
			this.rootName = rootName;
			this.pasteLoc = pasteLoc;
		}
		
	}
}
