/*
 * Exposes the project's floors as a Swing list model and turns floor events into list-data events.
 * The floor list is cached and rebuilt only when a floor composite reports a child added, removed
 * or changed. update fires removals with indices from the cache before that rebuild, then
 * insertions and changes with indices from the rebuilt cache, each grouped into runs of
 * consecutive indices. Subclasses can add entries by overriding getFloors.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.SortCache;

public class FloorListModel extends AbstractListModel<Object> implements IEventObserver
{
	private static final long serialVersionUID = -6932102919775527155L;
	private SortCache<Object>  d_floorCache;
	private final MerlinData   d_data;

	public FloorListModel(MerlinData data)
	{
		d_data       = data;
		regenFloorCache();
	}

	public MerlinData getData()
	{
		return d_data;
	}

	private void regenFloorCache()
	{
		d_floorCache = new SortCache<>(getFloors(d_data));
	}

	private SortCache<Object> getFloorCache()
	{
		return d_floorCache;
	}

	/**
	 * Called from the constructor through regenFloorCache, so an override runs before the
	 * subclass's own field initialisers.
	 */
	protected Collection<?> getFloors(final MerlinData data)
	{
		return data.floors.getMembers(Floor.class);
	}

	public Object getFloor(int ix)
	{
		return getFloorCache().get(ix);
	}

	@Override
	public Object getElementAt(int index) {
		return getFloor(index);
	}

	@Override
	public int getSize() {
		return getFloorCache().size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Events updates)
	{
		// Removed floors are looked up before any cache rebuild, while they still have an index.
		TreeSet<Integer> deletions = new TreeSet<>();
		for(EventChannel chan : updates.getAffectedChannels(Floor.class))
			getIxes(deletions, chan.getRemovedObjs());
		/* Fire removals from last to first so earlier indices stay valid */
		List<int[]> removed = getIntervals(deletions);
		for(int i = removed.size() - 1; i >= 0; --i)
		{
			int[] ivl = removed.get(i);
			fireIntervalRemoved(this, ivl[0], ivl[1]);
		}
		for(EventChannel chan : updates.getAffectedChannels(FloorComposite.class))
		{
			if(chan.hasChangedObjs(MerlinData.CHILD_ADDED) || chan.hasChangedObjs(MerlinData.CHILD_REMOVED) || chan.hasChangedObjs(MerlinData.CHILDREN_CHANGED))
			{
				regenFloorCache();
				break;
			}
		}
		TreeSet<Integer> insertions = new TreeSet<>(), updations = new TreeSet<>();
		// Added and changed floors are looked up after the possible rebuild, so newly added floors
		// can be found.
		for(EventChannel chan : updates.getAffectedChannels(Floor.class))
		{
			getIxes(insertions, chan.getAddedObjs());
			getIxes(updations, chan.getChangedObjs());
		}
		for(int[] ivl : getIntervals(insertions))
		{
			fireIntervalAdded(this, ivl[0], ivl[1]);
		}
		for(int[] ivl : getIntervals(updations))
			fireContentsChanged(this, ivl[0], ivl[1]);
	}

	public int indexOf(Object o)
	{
		return getFloorCache().indexOf(o);
	}

	private void getIxes(Collection<Integer> intv, Collection<? extends Floor> objs)
	{
		SortCache<Object> cache = getFloorCache();
		for(Object o : objs)
			intv.add(cache.indexOf(o));
	}

	/**
	 * Groups sorted indices into inclusive runs of consecutive values; e.g. {2, 3, 4, 7, 9, 10}
	 * gives [2,4], [7,7] and [9,10], and an empty set gives no runs.
	 */
	private List<int[]> getIntervals(SortedSet<Integer> ixes)
	{
		if(ixes.isEmpty())
			return Collections.emptyList();
		List<int[]> l = new ArrayList<>();
		Iterator<Integer> ixit = ixes.iterator();
		int curStart = ixit.next(), prev = curStart;
		while(ixit.hasNext())
		{
			int cur = ixit.next();
			if(cur != prev + 1)
			{
				l.add(new int[] {curStart, prev});
				curStart = cur;
			}
			prev = cur;
		}
		l.add(new int[] {curStart, prev});
		return l;
	}
}
