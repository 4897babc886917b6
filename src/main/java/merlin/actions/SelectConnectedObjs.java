/*
 * Generic menu action that replaces the selection with objects reached from the deep-selected
 * objects of one type, using a lookup function given at construction. The four hooks pair rooms or
 * obstacles with a lookup: occupants in rooms, targets placed in rooms, obstacles connected to
 * rooms, and rooms connected to obstacles. Both the enabled check and run go through the stored
 * type.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SelectConnectedObjs<SelT extends IMerlinObj, T extends IMerlinObj> extends AMerlinOp implements IEventObserver {
    public static final UIHook ROOM_OCCS = new UIHook(new SelectConnectedObjs<>(IEgressOccupiable.class, SelectConnectedObjs::getOccupantsInNodes), intl("Select Occupants"));
    public static final UIHook ROOM_TARGETS = new UIHook(new SelectConnectedObjs<>(IEgressOccupiable.class, SelectConnectedObjs::getTargetsInNodes), intl("Select Occupant Targets"));
    public static final UIHook ROOM_BLOCKAGES = new UIHook(new SelectConnectedObjs<>(IEgressOccupiable.class, (data, sel) -> getConnections(sel, EgressBlockage.class)), intl("Select Obstacles"));
    public static final UIHook BLOCKAGE_ROOMS = new UIHook(new SelectConnectedObjs<>(EgressBlockage.class, (data, sel) -> getConnections(sel, IEgressOccupiable.class)), intl("Select Rooms"));

    /**
     * Union of each room's occupants; the set keeps an agent once even if two rooms list it.
     */
    public static Set<EgressAgent> getOccupantsInNodes(MerlinData data, Set<? extends IEgressOccupiable> sel) {
        Set<EgressAgent> r = new LinkedIdentityHashSet<>();
        for (IEgressOccupiable n : sel) r.addAll(n.getOccupants());
        return r;
    }

    /**
     * Scans every occupant target in the data rather than the rooms, keeping those whose room is
     * in the selection; targets with no room are skipped.
     */
    public static List<OccTarget> getTargetsInNodes(MerlinData data, Set<? extends IEgressOccupiable> sel) {
        List<OccTarget> r = new ArrayList<>();
        for (OccTarget t : data.occTargets.flatten(OccTarget.class)) {
            IEgressOccupiable n = t.getRoom();
            if (n != null && sel.contains(n)) r.add(t);
        }
        return r;
    }

    /**
     * Union of each selected object's connections of the requested type.
     */
    public static <SelT extends IEgressObj, TopT extends IEgressObj> Set<TopT> getConnections(Set<? extends SelT> sel, Class<TopT> type) {
        Set<TopT> r = new LinkedIdentityHashSet<>();
        for (IEgressObj i : sel) r.addAll(i.getConnections(type));
        return r;
    }

    private final Class<SelT> d_selType;
    /**
     * Maps the data and the deep-selected objects of d_selType to the objects that run selects.
     */
    private final BiFunction<MerlinData, Set<? extends SelT>, Collection<T>> d_getObjs;

    public SelectConnectedObjs(Class<SelT> selType, BiFunction<MerlinData, Set<? extends SelT>, Collection<T>> getObjs) {
        d_selType = selType;
        d_getObjs = getObjs;
        SelectionObserver.add(this, selType);
        update(null);
    }

    public void run(MerlinApp app, MerlinData data) {
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(intl("Select Connected Objects"));

            Undo.insertUndoEntry_restoreSelection(data);

            //Select the referenced nodes
            Set<SelT> sel = data.selection.getDeepSelected(d_selType);
            Collection<T> found = d_getObjs.apply(data, sel);
            // Clearing before selectAll makes the found objects replace the selection; the
            // original selection is not kept.
            data.selection.clear();
            data.selection.selectAll(found);

            Undo.end(data);
        }
    }

    /**
     * Enabled only while something of d_selType is deep-selected.
     */
    public void update(Events e) {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(d_selType));
    }
}
