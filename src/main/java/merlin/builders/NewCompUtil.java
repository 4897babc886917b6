/*
 * All three entry points end in addEgressComps. It sorts the components by the floor group chosen
 * for each one. For each group it records an undo entry that deletes them, then adds them.
 * Finally, if asked, it records the old selection and selects exactly the given components. Empty
 * input does nothing at all, not even a selection change.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Adds newly made egress components to the model. Call these within an Undo: each component goes
 * into the group of the floor it lies on (FloorSortActions.chooseGroup, which may create the
 * floor), with an undo entry that removes it again.
 */
public class NewCompUtil
{
    /** Adds the components and selects them. */
    public static void addEgressComp(MerlinData data, IEgressComp... comps)
    {
        // The varargs array becomes a fixed-size list view; selecting is on by default.
        addEgressComps(data, true, Arrays.asList(comps));
    }

    /** Adds the components; with select set, they become the selection. */
    public static void addEgressComp(MerlinData data, boolean select, IEgressComp... comps)
    {
        addEgressComps(data, select, Arrays.asList(comps));
    }

    /** Adds the components; with select set, they become the selection. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void addEgressComps(MerlinData data, boolean select, Collection<? extends IEgressComp> comps)
    {
        // Returning early also leaves the selection alone and writes no undo entries.
        if (comps.isEmpty()) return;

        // group by destination so each group gets one undo entry, in the order first met
        final Map<Composite<?>, List<IEgressComp>> groups = new LinkedIdentityHashMap<>();
        for (IEgressComp comp : comps)
        {
            // chooseGroup runs once per component, in input order. Components whose groups are the
            // same object are merged by identity, not by equals.
            groups.computeIfAbsent(FloorSortActions.chooseGroup(data, comp), g -> new ArrayList<>()).add(comp);
        }

        for (Map.Entry<Composite<?>, List<IEgressComp>> e : groups.entrySet())
        {
            // Each group gets one undo entry holding all its components, written before they are
            // added.
            Undo.insertUndoEntry_delete(data, e.getKey(), e.getValue());
            ((Composite) e.getKey()).addAll(e.getValue());
        }

        if (select)
        {
            // The current selection is recorded before it is replaced, so undo brings it back.
            Undo.insertUndoEntry_restoreSelection(data);
            // The new selection holds every component, across all groups, in input order.
            data.selection.set(new ArrayList<>(comps));
        }
    }
}
