/*
 * Pastes scene geometry, egress agents and occupant sources by appending them to the target
 * composite with the hints' transform, renaming only when the target is an agent composite.
 */
package merlin.actions.copypaste;

import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgentComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class GeomPasteHandler implements PasteHandler {
    @Override
    public boolean isHandlerFor(final IDomainObject objtoPaste, final String root) {
        return GeomComposite.class.getName().equals(root) || EgressAgentComp.class.getName().equals(root) || OccSourceObj.OccSourceComp.class.getName().equals(root);
    }

    /**
     * Compares a class name string exactly, so subclasses of EgressAgentComp do not match.
     */
    public boolean shouldRename(final String root) {
        return EgressAgentComp.class.getName().equals(root);
    }

    @Override
    public PasteHints getPasteHints(final MerlinData data, final IDomainObject obj) {
        return CopyPasteUtil.getGeomPasteHints(data,obj);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void pasteApply(final MerlinData data, final MerlinApp app, final Predicate<? super IDomainObject> neverPaste, final IDomainObject obj, final String defaultRoot, final PasteHints hints, final Consumer<? super IDomainObject> onPasted, final IDomainObject target, final Consumer<? super Warning> onWarn) {
        final Composite<ICompElement> comp=(Composite<ICompElement>)target;
        // The rename choice comes from the target's runtime class, not from defaultRoot; a null
        // generator leaves names unchanged, and -1 appends to the end.
        CopyPasteUtil.pasteIntoAndTransform(data,app,obj,hints,onPasted,comp,-1,shouldRename(comp.getClass().getName())?CopyPasteUtil.DEFAULT_NAME_GEN:null);
    }
}
