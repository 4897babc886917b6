/*
 * Contract for one category of pasteable object. isHandlerFor claims an object and root pair, and
 * getPasteHints and getPasteLocation are consulted once when the object is enqueued. pasteApply
 * later creates the pasted objects, passing each new one to newObjDest and each problem to
 * warnings.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public interface PasteHandler {

	/** @return true if this handler can handle this object and root combination. */
	public boolean isHandlerFor(IDomainObject obj, String root);
	
	/**
	 * Called once per enqueued object. PasteQueue.paste may overwrite the returned hints'
	 * geomTransform before pasteApply runs.
	 */
	public PasteHints getPasteHints(MerlinData data, IDomainObject source);
	
	/** Get the relevant paste location for paste operations.
	 * 
	 * @param data MerlinData.
	 * @param root The default root of this object.
	 * @param source The object this handler can handle.
	 * @param lastSelectedComposites All composites the user selected.
	 * @param selectedLeaves All non-composites the user selected.
	 * @return The best paste target for the source object.
	 */
	public default IDomainObject getPasteLocation(MerlinData data, Composite<ICompElement> root,
			IDomainObject source, Collection<Composite<ICompElement>> lastSelectedComposites,
			Collection<IMerlinObj> selectedLeaves)
	{
		// By default the target is picked from the object's default root, the selected composites
		// and the selected leaves.
		return CopyPasteUtil.getBestPasteTarget(data, source, root, lastSelectedComposites, selectedLeaves);
	}

	/**
	 * PasteQueue passes its map's containsKey as isAlreadyQueued, so the test reflects the queue
	 * after dependency resolution has finished.
	 */
	public void pasteApply(MerlinData data, MerlinApp app, Predicate<? super IDomainObject> isAlreadyQueued,
			IDomainObject source, String root, PasteHints hints,
			Consumer<? super IDomainObject> newObjDest, IDomainObject pasteLocation,
			Consumer<? super Warning> warnings
	);
}
