/*
 * Pastes objects onto floor geometry by transforming the egress components, adding them to the
 * model, then subtracting the pasted rooms from overlapping geometry. Pasted rooms that the
 * subtraction splits are reported to the callback as their parts, and other components as
 * themselves. Hints come from CopyPasteUtil.getGeomPasteHints, so a transform prompt is suggested
 * when the pasted bounds meet existing egress components.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.TransformAction;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

public class FloorPasteHandler implements PasteHandler {

    @Override
    public boolean isHandlerFor(final IDomainObject objToPaste, final String root) {
        return FloorComposite.class.getName().equals(root);
    }

    @Override
    public PasteHints getPasteHints(final MerlinData data, final IDomainObject obj) {
        return CopyPasteUtil.getGeomPasteHints(data,obj);
    }

    private void transformPasteObjs(final MerlinApp app, final MerlinData data, final Collection<? extends IEgressComp> objs, final Consumer<? super IDomainObject> existing, final TransformInfo ti) {
        // An identity set that keeps insertion order and holds only the pasted rooms; the
        // subtraction is limited to these.
        final Set<EgressRoom> rooms=new LinkedIdentityHashSet<>();
        final Collection<IMerlinGeomSrc> geom=TransformAction.getGeom(data,objs);
        for (final IMerlinGeomSrc ms : geom) {
            // Geometry is moved before the components are added, so the later subtraction works on
            // their final positions.
            ms.transform(ti);
            if (ms instanceof EgressRoom) {
                rooms.add((EgressRoom)ms);
            }
        }
        NewCompUtil.addEgressComps(data,false,objs);
        // Subtract options are derived from the same transform info that moved the geometry.
        final int options=TransformAction.getSubtractOptions(ti);
        final Collection<EgressRoom> scrap=new ArrayList<>();
        // pasted rooms that were split by the subtraction, mapped to their parts
        final Map<EgressRoom,List<EgressRoom>> subtracted=new IdentityHashMap<>();
        SubtractAction.subtract(app,data,options,scrap::add,(final EgressRoom src, final EgressRoom part) -> {
            if (rooms.contains(src)) {
                subtracted.computeIfAbsent(src,(final EgressRoom r) -> new ArrayList<>()).add(part);
            }
        },rooms);
        // Leftover rooms collected by the subtraction are cleaned up before any results are
        // reported.
        EgressRoom.cleanup(data,scrap);
        for (final IEgressComp ro : objs) {
            // Identity lookup; e.g. a pasted room split into two parts reports both parts and not
            // the original room.
            final List<EgressRoom> split=subtracted.get(ro);
            if (split==null) {
                existing.accept(ro);
            } else {
                split.forEach(existing);
            }
        }
    }

    @Override
    public void pasteApply(final MerlinData data, final MerlinApp app, final Predicate<? super IDomainObject> neverPaste, final IDomainObject obj, final String defaultRoot, final PasteHints hints, final Consumer<? super IDomainObject> onPasted, final IDomainObject target, final Consumer<? super Warning> onWarn) {
        // Target, defaultRoot and neverPaste are not read; the egress components found by
        // flattening the pasted object are what gets handled.
        final Collection<IEgressComp> objs=MerlinUtil.flatten(Collections.singleton(obj),IEgressComp.class);
        transformPasteObjs(app,data,objs,onPasted,hints.geomTransform);
    }

}
