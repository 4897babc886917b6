/*
 * Reads a clipboard payload of copied model objects, each mapped to its root string, and pastes
 * them into MerlinData. run fetches the payload and beeps when no handler supports any entry.
 * Otherwise performPaste enqueues each entry in a PasteQueue and snapshots the dependencies of the
 * enqueued objects. resolvePasteDependencies then decides, for each depended-on object, whether to
 * add it to the paste, relink its dependents to an existing conflicting object, or drop those
 * dependents. The queue is pasted under a write lock inside an undo group, and the warnings
 * collected along the way are shown in one modal report.
 */
package merlin.actions.copypaste;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj.OccGroupTypeComp;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.MaterialDB;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.io.MerlinIO;
import merlin.mv.gui.LocationPanel;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import merlin.io.MerlinIO$Version;

public class Paste extends AMerlinOp {

	public final static Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Paste16.gif");
	/**
	 * Static initializers run in textual order, so ICON is already loaded when this hook, which
	 * owns its own Paste instance, is built.
	 */
	public static final UIHook UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste...,V,Paste selected objects"),ICON);

	/** Check to see if there is any paste data. */
	public boolean canPaste(Map<IDomainObject,String> pasteObjs) {
		// One supported entry is enough to proceed; unsupported entries are not filtered here but
		// produce warnings later in PasteQueue.enqueue.
		return !pasteObjs.isEmpty() && !pasteObjs.entrySet().stream().allMatch(p -> isUnsupported(p.getKey(),p.getValue()));
	}

	/** @return true if the object and root are unsupported by all paste handlers. */
	public static boolean isUnsupported(IDomainObject obj, String root) {
		// Builds a fresh handler array on every call, and returns true only when not a single
		// handler claims the object and root pair.
		return Arrays.stream(getPasteHandlers()).noneMatch(h->h.isHandlerFor(obj, root));
	}
	
	/** Retrieves data copied to clip-board. */
	private Map<IDomainObject,String> getClipboardPayload(MerlinApp app, MerlinData data) {
		var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			// Only the binary flavor is read; any other clipboard content falls through to the
			// empty map.
			if(clipboard.isDataFlavorAvailable(PthCopyDataContainer.DATAFLAVOR_BINARY)) {
				try {
					var copyData = (PthCopyDataContainer)clipboard.getData(PthCopyDataContainer.DATAFLAVOR_BINARY);
					// A payload whose version number differs from the current format number is
					// ignored, so run sees an empty map and beeps.
					if (copyData.getVersion() == MerlinIO$Version.curr().num) {
						return copyData.getObjs();
					}
				} catch (UnsupportedFlavorException | IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IllegalStateException e) {
			// That exact message is swallowed silently, while other IllegalStateExceptions are
			// printed; both cases then return the empty map.
			if("cannot open system clipboard".equals(e.getMessage())) {
				// Ignored: the clipboard could not be opened.
			}
			else
				e.printStackTrace();
		}
		// An empty map makes canPaste return false.
		return Collections.<IDomainObject,String>emptyMap();
	}

	/** Creates list of all paste handlers. */
	public static PasteHandler[] getPasteHandlers() {
		// PasteQueue.enqueue uses the first handler whose isHandlerFor matches, so for any pair
		// accepted by several handlers the earlier entry in this array wins.
		return new PasteHandler[]{
				new OccSourceObjPasteHandler(),
				new GeomPasteHandler(),
				new FloorPasteHandler(),
				new BehaviorPasteHandler(),
				
				new AttractorPasteHandler(),
				new DefaultPasteHandler(OccProfileComp.class, Collections.singleton(OccProfile.class), CopyPasteUtil.DEFAULT_NAME_GEN),
				new DefaultPasteHandler(VehicleShapeComp.class),
				new DefaultPasteHandler(OccGroupTypeComp.class),
				new DefaultPasteHandler(AssistedEvacTeamComp.class),
				new DefaultPasteHandler(MeasurementRegions.class),
				new DefaultPasteHandler(QueueObjectComp.class),
				new DefaultPasteHandler(OccTargetComp.class),
				new DefaultPasteHandler(MaterialDB.class),
				new DefaultPasteHandler(EgressBlockageComp.class),
				new DefaultPasteHandler(TagsComp.class, Collections.singleton(Tag.class), new TagNameGen())
		};
	}

	/**
	 * Performs the Paste action.
	 * @param data MerlinData
	 * @param copiedObjs All copied objects.
	 * @return Warnings that occurred during the paste operation.
	 */
	public java.util.Collection<Warning> performPaste(MerlinData data, MerlinApp app, Map<IDomainObject,String> copiedObjs) {

		// Shared sink: the queue, dependency resolution and the handlers all append to this list,
		// in the order they report.
		var warnings = new ArrayList<Warning>();

		/* ----- Prepare for Paste ----- */

		var queue = new PasteQueue(data,warnings::add);

		/* Add objects to the paste queue. */

		// The pasteable subset of copied objects. See PasteQueue.enqueue().
		var enqueued = new LinkedIdentityHashSet<IDomainObject>();

		// The filter has a side effect: enqueue both queues the object and decides membership, and
		// rejected entries have already added their warning. Accepted objects keep the map's
		// iteration order in enqueued.
		copiedObjs.entrySet().stream()
			.filter(p->queue.enqueue(p.getKey(),p.getValue()))
			.map(Map.Entry::getKey).forEach(enqueued::add);

		/* Snapshot data to find dependencies. */

		// Snapshot the dependencies of enqueued objects only.
		var source = new MerlinDepSnapshot(data,MerlinDepSnapshot.ALL_SCENARIOS);
		// Take a snapshot of each enqueued object.
		enqueued.forEach(source::takeSnapshot);

		/* Resolve paste dependencies. */

		resolvePasteDependencies(data,app.getMainFrame(),enqueued,queue,source,warnings);
		
		/* ----- Paste Copied Objects ----- */

		try (var workflow = data.lockWrite()) {

			// Dependency resolution, and its geometry prompt, ran before the lock was taken. The
			// offset prompt inside queue.paste runs while the lock is held.
			Undo.begin(Intl.intl("Paste"));
			
			// Besides applying the handlers, paste inserts a selection-restoring undo entry and
			// selects the new objects.
			queue.paste(app); 
			
			// Closes the undo group opened by Undo.begin, so the whole paste is a single step.
			Undo.end(data);
		}
		
		// May be empty; showWarnings then shows nothing.
		return warnings;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Get java's clipboard.
		var copied = this.getClipboardPayload(app, data);
		// Check if there is anything pasteable so as to not waste resources.
		if(!this.canPaste(copied)) {
			// An audible signal is the only feedback when nothing on the clipboard can be pasted.
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		// Do paste operation.
		showWarnings(app,this.performPaste(data, app, copied));
	}
	
	/** Open warning report dialog with the given warnings reported inside.
	 * @param warnings Warnings to report.
	 */
	public static void showWarnings(MerlinApp app, Collection<Warning> warnings) {
		// No dialog is opened for a paste without warnings.
		if(warnings.isEmpty())
			return;
		// Format warnings for dialog display.
		WarningReport report = new WarningReport(Warning.class,Warning.getWarningInfoTypes(),Warning.getWarningInfoDescriptions(),0);
		// forEachOrdered keeps the report in the order the warnings were collected.
		warnings.stream().forEachOrdered(report::addWarning);
		// Open warning dialog.
		var dlg = WarningDlg.create(app.getMainFrame(), Intl.intl("Warnings"), "", report);
		// Blocks until the user closes the report.
		dlg.doModal();
	}

	/** Asks the user whether geometry referenced by pasted objects should be included in the paste.
	 * @param data MerlinData used to show the dialog.
	 * @param window The parent window.
	 * @return true if the user chose to include the geometry.
	 */
	private static boolean promptForPasteFloorDeps(MerlinData data, Window window) {
		// The dialog is shown through data.ui().
		return data.ui(()-> JOptionPane.showConfirmDialog(window,
			Intl.intl("Geometry is referenced by pasted objects. Include the geometry in the paste?\n " +
			"\"No\" will remove references of the geometry from paste objects."),
			Intl.intl("Paste Geometry"),
			JOptionPane.OK_OPTION
		) == JOptionPane.OK_OPTION);
	}
	
	/**
	 * For every copied object, for each one of its links to other objects,
	 * determine whether the object linked to is being pasted or not.
	 * If all direct links are to objects being pasted, then let paste proceed as expected.
	 * If a direct link is to a copied object that cannot be pasted then the object will not be pasted.
	 * @param coPostedObjs the enqueued copied objects.
	 * @param snapshot dependency snapshot from the paste objects
	 */
	private static void resolvePasteDependencies(
		MerlinData data, Window window, java.util.Collection<IDomainObject> coPostedObjs,
		PasteQueue queue, MerlinDepSnapshot snapshot, List<Warning> warnings
	) {
		// Objects excluded from the paste.
		var nonComposites = new LinkedIdentityHashSet<IDomainObject>();
		
		/* When pasting object A that depends on another pastable object B,
		 * order the paste dependencies such that object B is handled
		 * before any referencing object A is encountered.
		 */
		var h = snapshot.getHierarchy(IDomainObject.class, IDomainObject.class);
		// Every object that some snapshotted object depends on directly, including objects outside
		// the paste set.
		var deps = snapshot.getAllDirectDependedOn();
		var depList = new ArrayList<IDomainObject>(deps);
		// a sorts before b when h.isReferenced(a,b) holds and h.isReferenced(b,a) does not. Pairs
		// with neither or both relations compare equal, and List.sort is stable, so those pairs
		// keep the snapshot's order.
		depList.sort((a,b)->{
			if(a==b) return 0;
			var aRef = h.isReferenced(a, b);
			var bRef = h.isReferenced(b, a);
			if(aRef && bRef) return 0; // Mutually referencing objects keep their order.
			if(aRef) return -1;
			if(bRef) return 1;
			return 0;
		});
		
		// Keys on the (dependent, object) pair, so a dependent that references the same
		// unsupported object through several links is warned about only once.
		var promptedWarnings = new HashSet<Pair<IDirectDependent,IDomainObject>>();

		// Cache the user prompt, for repeated use below.
		var dirtyPromptFlag = new CachedValue<Boolean>();

		// The enqueued objects and everything they contain.
		var allOtherCoPastedObjs = MerlinUtil.flatten(coPostedObjs,IDomainObject.class).stream().collect(Collectors.toCollection(IdentityHashSet::new));
		
		// Objects outside the paste set that depend on pasted or special-cased objects.
		var specialCases = new IdentityHashSet<IDomainObject>();

		// Each pass either keeps sourceObj in the paste (it is already there or gets enqueued),
		// relinks its dependents, or excludes the dependents that cannot be relinked.
		for(var sourceObj : depList) {
			var deps2 = snapshot.getDependents(sourceObj);
			// The set is flattened, so a child of an enqueued composite counts as pasted even
			// though it was not enqueued itself.
			boolean sourceObjIsInPasteSet = allOtherCoPastedObjs.contains(sourceObj);
			
			// Find dependents that are special cases and add them to special cases list.
			if(sourceObjIsInPasteSet || specialCases.contains(sourceObj)) {
				Predicate<Dependency> hasSupport = dep -> dep.source instanceof IDomainObject;
				// Dependents outside the paste set become special cases. When such a dependent is
				// itself depended on later in depList, its own outside dependents are marked too,
				// so the marking spreads along chains of outside objects.
				deps2.stream().filter(hasSupport) // Get only IDomainObject dependents.
					.map(o->(IDomainObject)o.source)
					.filter(Filters.reject(allOtherCoPastedObjs)) // Don't add object if its in the paste set.
					.forEach(specialCases::add);
				// Stop here if the object is going to be part of the paste set.
				if(sourceObjIsInPasteSet)
					continue;
			}

			// Stays null unless a conflicting existing object is found below; null means the
			// dependents cannot be relinked to a substitute.
			Object replacement = null;
			// A replacement is looked up only for objects that are not special cases, with at
			// least one replaceable dependency and no dependency that is neither replaceable nor
			// CONTAINED_BY.
			if (!specialCases.contains(sourceObj) && deps2.stream().anyMatch(Dependency::supportsReplacement) && deps2.stream().allMatch(d->d.supportsReplacement()||d.link()==DLink.CONTAINED_BY)) {
				/* If the object can be replaced, try to find a replacement for it. */
				var h2 = EntryPointFactory.get(sourceObj);
				var conflict = h2.getConflict(data, sourceObj);
				if (conflict != null) {
					// The conflicting object already in data becomes the target that the
					// dependents are relinked to in the loop below.
					replacement = conflict;
				}
			}

			/* If there are still non-"contained by" dependents after trying replacements,
			 * try to paste the object as expected (even if there are still dependencies).
			 * This section handles attempting to add a missing object to the paste set
			 * such that its dependents can be properly fulfilled.
			 */
			if (replacement == null && deps2.stream().anyMatch(c->c.link()!=DLink.CONTAINED_BY)) {
				// The root is needed both to test handler support and to enqueue the object under
				// it.
				String root = CopyPasteUtil.getRootString(data, sourceObj);
				boolean include;
				// Ensure object's type is pasteable by some paste handler.
				if (isUnsupported(sourceObj,root)) {
					// No prompt is shown for an unsupported type; instead each IDirectDependent
					// that references it gets a warning.
					include = false;
					// Warn once for each dependent that references the unsupported object.
					deps2.stream().filter(d->d.source instanceof IDirectDependent).map(d->d.source)
						.filter(c->promptedWarnings.add(new Pair<>((IDirectDependent)c,sourceObj)))
						.forEach(c->warnings.add(CopyPasteUtil.getPasteDependencySupportWarning((IDirectDependent)c, sourceObj)));
				}
				// Ask the user what to do when pasting geometry.
				else if(root.equals(FloorComposite.class.getName())) {
					// The CachedValue asks at most once per call, so the first answer applies to
					// every geometry object met later in depList.
					include = dirtyPromptFlag.get(()->promptForPasteFloorDeps(data,window));
				}
				else {
					// Any other supported type is added to the paste without asking.
					include = true;
				}
					
				// Once the object is queued its dependents can keep their links.
				if(include && !nonComposites.contains(sourceObj) && queue.enqueue(sourceObj, root))
					continue;
				// Reached when the object was unsupported, declined, already excluded, or rejected
				// by enqueue. Its dependents are then handled by the loop below.
				nonComposites.add(sourceObj);
			}

			/* For each dependent check to see if it references a failed object. */
			for(Dependency dep : deps2) {
				// If the object is contained by some other object
				// just continue to the next one.
				if(dep.link()==DLink.CONTAINED_BY)
					continue;
				/* If we found a replacement or the dep was weak,
				 * the dep's links are reset using the replacement.
				 */
				if(dep.supportsReplacement() && (replacement!=null||dep.link()==DLink.WEAK))
					dep.replaceDependency(data, sourceObj, replacement);
				else if (dep.source instanceof IDomainObject) {
					/* The link can't be replaced,
					 * so let's remove the dep from the paste set.
					 */
					nonComposites.add(((IDomainObject)dep.source));
					// Because the dependent is also recorded in nonComposites, it can never be
					// re-enqueued if it appears later in depList as a sourceObj. Example: copied A
					// strongly references uncopied B of an unsupported type, so B is excluded, A
					// is removed here, and the closing loop warns that A was excluded.
					queue.remove((IDomainObject)dep.source);
				}
			}
		}
		// Remove all unpastable objects.
		if(!nonComposites.isEmpty())
			queue.removeNonPasteableFromComposites(o->!nonComposites.contains(o));
		// Add warnings about objects not pasted.
		coPostedObjs.stream().filter(nonComposites::contains).forEach(o->{
			// Only objects that were originally enqueued get this warning; excluded dependents
			// that were never enqueued are reported only through the dependency warnings above.
			String type = EntryPointFactory.get(o).getCategoryName(data, o);
			// Each warning carries two formatted messages, each built from the category name and
			// the object's name.
			warnings.add(new Warning(
				String.format(Intl.intl("%1$s, \"%2$s\", referenced an object that could not be pasted."),type,MerlinUtil.getName((Object)o)),
				String.format(Intl.intl("%1$s, \"%2$s\", excluded from paste."),type,MerlinUtil.getName((Object)o))
			));
		});

	}
	
	/**
	 * Asks whether to offset pasted geometry and, if so, opens a modal dialog for the translation vector.
	 * 
	 * @return The info for the user defined transform, if he wants to apply one.
	 */
	static TransformInfo promptForTransformParameter(Window window, MerlinData data) {
		/* The dialogs are shown through data.ui(). */
		var result = data.ui(()->{
			// Only OK_OPTION counts as agreement; any other answer, including closing the prompt,
			// falls through to the identity info.
			if (JOptionPane.showConfirmDialog(window,
				Intl.intl("Geometry intersection detected.\nOffset pasted geometry?"),
				Intl.intl("Paste Offset"),
				JOptionPane.OK_OPTION
			)==JOptionPane.OK_OPTION) {
				// A modal dialog that hosts the location panel for the offset vector.
				var paste = new guiDialog(window, Intl.intl("Offset"), 1);
				// Let user set distance along X, Y, and Z.
				var comp = new LocationPanel<>();
				paste.getDialogPane().add(comp, BorderLayout.CENTER);
				// If user clicked ok, apply transform.
				if (paste.doModal()==1) {
					// The entered vector is read in meters, so the translation is built in meters
					// whatever unit the panel shows.
					var loc = comp.getValue().getValue(SI.METER);
					var transform = TransformUtil.translate(loc.x, loc.y, loc.z);
					// Returned only when the offset dialog itself is confirmed with result 1.
					return transform.getInfo();
				}
			}
			// Declining the prompt or cancelling the offset dialog both give
			// TransformUtil.IDENTITY_INFO.
			return TransformUtil.IDENTITY_INFO;
		});
		// The value computed by the data.ui callback.
		return result;
	}

}
