/*
 * Pastes an occupant source into the target composite with default renaming, then pastes its
 * attached egress component through GeomPasteHandler unless neverPaste excludes it. Geometry hints
 * are computed only when a component is attached.
 */
package merlin.actions.copypaste;

import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/**
 * Pastes occupant sources, followed by the egress component they are attached to, if any.
 */
public class OccSourceObjPasteHandler implements PasteHandler {

    @Override
    public boolean isHandlerFor(final IDomainObject objToPaste, final String root) {
        return OccSourceObj.OccSourceComp.class.getName().equals(root);
    }

    @Override
    public PasteHints getPasteHints(final MerlinData data, final IDomainObject obj) {

        // Without an attached component, default hints are returned and no geometry search is run.
        if (getComponent(obj)!=null) {
            return CopyPasteUtil.getGeomPasteHints(data,obj);
        } else {
            return new PasteHints();
        }
    }

    /**
     * Returns null when obj is not an OccSourceObj or has no component attached.
     */
    private IEgressComp getComponent(final IDomainObject<MerlinData> obj) {
        IEgressComp rv=null;
        if (obj instanceof OccSourceObj) {
            final OccSourceObj src=(OccSourceObj)obj;
            rv=src.getComponent();

        }
        return rv;
    }
    @SuppressWarnings("unchecked")
    @Override
    public void pasteApply(final MerlinData data, final MerlinApp app, final Predicate<? super IDomainObject> neverPaste, final IDomainObject obj, final String defaultRoot, final PasteHints hints, final Consumer<? super IDomainObject> onDone, final IDomainObject target, final Consumer<? super Warning> onWarn) {
        // The source goes in first, before its component is handled.
        CopyPasteUtil.pasteIntoAndTransform(data,app,obj,hints,onDone,(Composite<ICompElement>)target,-1,CopyPasteUtil.DEFAULT_NAME_GEN);
        final IEgressComp ec=getComponent(obj);
        if (ec!=null && !neverPaste.test(ec)) {
            final GeomPasteHandler gph=new GeomPasteHandler();
            // The same hints carry the same transform to the component and the same target is
            // passed; GeomPasteHandler renames it only when that target is an agent composite, and
            // reports it through onDone as well.
            gph.pasteApply(data,app,neverPaste,ec,FloorComposite.class.getName(),hints,onDone,target,onWarn);
        }
    }

}
