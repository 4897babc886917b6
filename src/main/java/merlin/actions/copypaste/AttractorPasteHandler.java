/*
 * Handles pastes of objects copied from under an AttractorRootComp. CopyPasteUtil chooses the
 * paste target after the attractor templates and attractors are added to the hidden roots.
 * pasteApply renames the copy against the names already in the target, inserts it, and passes it
 * to postProcess.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.AttractorRootComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class AttractorPasteHandler implements PasteHandler {

	@Override
	public boolean isHandlerFor(IDomainObject copiedObject, String parentClassName) {
		return AttractorRootComp.class.getName().equals(parentClassName);
	}

	@Override
	public PasteHints getPasteHints(MerlinData data, IDomainObject copiedObject) {
		return new PasteHints();
	}

	@Override
	public IDomainObject getPasteLocation(MerlinData data, Composite<ICompElement> compType,
			IDomainObject copiedObject, Collection<Composite<ICompElement>> alwaysAllowedRoots, Collection<IMerlinObj> hiddenRoots) {
		// The hidden roots are copied into a new list, so the caller's collection is not modified.
		final List<IMerlinObj> hidden = new ArrayList<>(hiddenRoots);
		hidden.add(data.attractorTemplates);
		hidden.add(data.attractors);
		return CopyPasteUtil.getBestPasteTarget(data, copiedObject, compType, alwaysAllowedRoots, hidden);
	}

	@Override
	public void pasteApply(MerlinData data, MerlinApp app,
			Predicate<? super IDomainObject> shouldEnd, IDomainObject copiedObj,String parentClassName, PasteHints hints,Consumer<? super IDomainObject> postProcess,
			IDomainObject pasteLocation, Consumer<? super Warning> warningRaiser) {
		@SuppressWarnings("unchecked")
		Composite<ICompElement> dest = (Composite<ICompElement>)pasteLocation;
		// Renaming runs before insertion and checks against the destination's INamed members with
		// the default name generator.
		CopyPasteUtil.renamePasteObj(dest.getMembers(INamed.class), copiedObj, CopyPasteUtil.DEFAULT_NAME_GEN);
		CopyPasteUtil.pasteIntoAndTransform(data, app, copiedObj, hints, postProcess, dest, -1, CopyPasteUtil.DEFAULT_NAME_GEN);
		postProcess.accept(copiedObj);
	}
}
