/*
 * Handles pastes of objects copied from under a BehaviorRoot by inserting them into the target
 * composite at a position that depends on the kind of action.
 */
package merlin.actions.copypaste;

import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class BehaviorPasteHandler implements PasteHandler {

	@Override
	public boolean isHandlerFor(IDomainObject copiedObject, String parentClassName) {
		return BehaviorRoot.class.getName().equals(parentClassName);
	}

	@Override
	public PasteHints getPasteHints(MerlinData data, IDomainObject copiedObject) {
		return new PasteHints();
	}

	@Override
	public void pasteApply(MerlinData data, MerlinApp app,
			Predicate<? super IDomainObject> shouldEnd, IDomainObject copiedObj,String parentClassName, PasteHints hints,Consumer<? super IDomainObject> postProcess,
			IDomainObject pasteLocation, Consumer<? super Warning> warningRaiser) {
		@SuppressWarnings("unchecked")
		Composite<IBehaviorAction> cont = (Composite<IBehaviorAction>)pasteLocation;

		int insHint = -1;
		if (copiedObj instanceof IBehaviorAction behav){
			// Actions that must be last go after every existing member, and others go before the
			// current last one, so with 3 members the hint is 3 or 2. An empty container gives -1,
			// the same hint a non-action gets.
			insHint = behav.mustBeLast() ? cont.getMembers().size() : cont.getMembers().size()-1;
		}
		CopyPasteUtil.pasteIntoAndTransform(data, app, copiedObj, hints, postProcess, (Composite) cont, insHint, CopyPasteUtil.DEFAULT_NAME_GEN);
		postProcess.accept(copiedObj);
	}

}
