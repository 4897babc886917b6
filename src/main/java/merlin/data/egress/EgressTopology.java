/*
 * Batches topology work for egress objects. add, changed and remove only mark objects in identity
 * sets that keep insertion order, and update does the work in one pass. First it disconnects
 * objects still out of the model and saves their links, so add can re-mark those neighbours after
 * an undo. Then it widens the marked set with nearby objects of each one's topology types, found
 * through the model's locator. Finally it runs updateTopo on each object still in the model and
 * mirrors gained or lost links on the other side.
 */
package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Keeps the connections between the egress objects of a model up to date. Objects that were
 * added or whose topology changed are collected and updated together by {@link #update()};
 * removed objects are disconnected there from everything they were connected to.
 */
public class EgressTopology
{
    private final MerlinData d_data;
    private final boolean d_enabled;
    /**
     * Marked objects in marking order; identity keeps objects with equal values apart.
     */
    private final Set<IEgressObj> d_dirty = new LinkedIdentityHashSet<>();
    /** The connections removed objects had, so that they are restored when an object comes back (undo). */
    private final Map<IEgressObj, List<IEgressObj>> d_formerConnections = new IdentityHashMap<>();
    /** Objects removed since the last update. */
    private final Set<IEgressObj> d_removed = new LinkedIdentityHashSet<>();

    /**
     * @param data the model
     * @param enabled if false, changes are not collected and update does nothing
     */
    public EgressTopology(MerlinData data, boolean enabled)
    {
        d_data = data;
        d_enabled = enabled;
    }

    /**
     * Marks an object newly added to the model for update, together with the objects it was
     * connected to if it was removed before.
     */
    public void add(IEgressObj obj)
    {
        if (!d_enabled) return;
        // Clearing the removed mark means an object put back before update keeps its links.
        d_removed.remove(obj);
        d_dirty.add(obj);
        // The saved links are used once and dropped; neighbours that are out of the model are not
        // marked.
        final List<IEgressObj> former = d_formerConnections.remove(obj);
        if (former != null)
        {
            for (IEgressObj other : former)
            {
                if (other.getDomain() == d_data) d_dirty.add(other);
            }
        }
    }

    /**
     * Marks an object whose topology changed for update, together with the objects it is
     * connected to (a room's doors find their rooms again when the room moves).
     */
    public void changed(IEgressObj obj)
    {
        if (!d_enabled) return;
        d_dirty.add(obj);
        final Collection<? extends IEgressObj> connected = obj.getConnections();
        // A null connection collection marks only the object itself.
        if (connected != null) d_dirty.addAll(connected);
    }

    /**
     * Marks an object removed from the model: the next update disconnects it from all its
     * connections, so that until then the objects removed together still see each other.
     */
    public void remove(IEgressObj obj)
    {
        // Unmarking happens even when disabled; only the removed record depends on d_enabled.
        d_dirty.remove(obj);
        if (d_enabled) d_removed.add(obj);
    }

    private void disconnect(IEgressObj obj)
    {
        final Collection<? extends IEgressObj> connected = obj.getConnections();
        if (connected == null) return;
        // The links are copied because disconnectFrom changes the live collection during the loop.
        final List<IEgressObj> connections = new ArrayList<>(connected);
        // An object with no links leaves no entry, so a later add finds nothing to re-mark.
        if (!connections.isEmpty()) d_formerConnections.put(obj, connections);
        for (IEgressObj other : connections)
        {
            other.disconnectFrom(obj);
            // Both sides are cut, so neither keeps a one-way link.
            obj.disconnectFrom(other);
            // the other side may need to find a new connection
            if (other.getDomain() == d_data) d_dirty.add(other);
        }
    }

    /**
     * Updates the topology of all objects marked since the last update. Objects marked while
     * updating wait for the next update. When an object's update reports a change, the objects it
     * connected to or left are told, so the connections stay two-way.
     */
    public void update()
    {
        if (!d_enabled) return;
        final List<IEgressObj> removed = new ArrayList<>(d_removed);
        // Copying and clearing first means removals made during this pass wait for the next
        // update.
        d_removed.clear();
        for (IEgressObj obj : removed)
        {
            // objects back in the model (undo) before the update keep their connections
            if (obj.getDomain() != d_data) disconnect(obj);
        }
        // Disconnects above may have marked neighbours, so this check comes after them.
        if (d_dirty.isEmpty()) return;
        final Set<IEgressObj> objs = new LinkedIdentityHashSet<>(d_dirty);
        // Marks made by updateTopo below go into the cleared set and wait for the next update.
        d_dirty.clear();
        // the objects at a changed object may have to find it (a door at the edge of a room put back)
        for (IEgressObj obj : new ArrayList<>(objs))
        {
            // The loop runs over a copy so find can add to objs. Objects found this way are not
            // searched around in turn.
            if (obj.getDomain() != d_data || obj.getBounds() == null) continue;
            final List<Class<? extends IEgressObj>> types = Arrays.asList(obj.getTopoTypes());
            // Objects overlapping this one's bounds that are instances of one of its topology
            // types, other than itself, join the set; the set drops repeats.
            d_data.geomLocation.getLocator().find(new AABoxTest(obj.getBounds(), 1e-06), IEgressObj.class,
                    near -> near != obj && types.stream().anyMatch(t -> t.isInstance(near)), 3, objs::add);
        }
        for (IEgressObj obj : objs)
        {
            // objects removed since they were marked are skipped
            if (obj.getDomain() != d_data) continue;
            final Collection<? extends IEgressObj> connected = obj.getConnections();
            // The old links are copied before updateTopo changes them.
            final List<IEgressObj> before = connected == null ? new ArrayList<>() : new ArrayList<>(connected);
            // An object reporting no change needs no mirroring.
            if (!obj.updateTopo()) continue;
            // the other sides learn of the connections the object lost or made
            final Collection<? extends IEgressObj> after = obj.getConnections() != null ? obj.getConnections() : new ArrayList<IEgressObj>();
            for (IEgressObj other : before)
            {
                // A neighbour is told to disconnect only if it still lists this object.
                if (!after.contains(other) && other.getConnections().contains(obj)) other.disconnectFrom(obj);
            }
            for (IEgressObj other : after)
            {
                // A neighbour links back only if it is in the model, does not already list the
                // object, and has an open spot for this object's class.
                if (other.getDomain() == d_data && !other.getConnections().contains(obj)
                        && other.hasOpenSpots(obj.getClass())) other.connectTo(obj);
            }
        }
    }
}
