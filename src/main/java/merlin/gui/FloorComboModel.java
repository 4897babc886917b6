/*
 * Turns the floor list model into a combo-box model whose first three entries are an add-new item,
 * a show-all item and a separator, followed by the floors. Choosing either of the first two runs
 * the matching UI action without changing the selection, and the separator is ignored. Choosing a
 * floor selects it and, unless told otherwise, makes it the active floor. When events report that
 * the active floor changed, the selection follows the data without running the action again.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.actions.NewFloor;
import merlin.actions.SetActiveFloor;
import merlin.actions.ShowAllFloors;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

public class FloorComboModel extends FloorListModel implements ComboBoxModel<Object>
{
	private static final long serialVersionUID = -3560225259569125957L;
	/**
	 * Held weakly, so getSelectedItem returns null once the floor is no longer strongly reachable.
	 */
	private WeakReference<Floor> d_selectedFloor;
	/**
	 * A single permit: while one floor selection is running, any nested selection is dropped.
	 */
	private Semaphore d_lock = new Semaphore(1);
	public static final Object NEW_FLOOR_ITEM = intl("<Add New...>");
	public static final Object SHOW_ALL_ITEM = intl("<Show All>");
	public static final Object SEPARATOR = new JSeparator(JSeparator.HORIZONTAL);

	public FloorComboModel(final MerlinData data)
	{
		super(data);
		updateSelectedFloor();
	}

	@Override
	protected Collection<?> getFloors(final MerlinData data)
	{
		Collection<?> floors = super.getFloors(data);
		ArrayList<Object> items = new ArrayList<>(floors.size()+2);
		items.add(NEW_FLOOR_ITEM);
		items.add(SHOW_ALL_ITEM);
		items.add(SEPARATOR);
		// Floors therefore start at index 3 in the list.
		items.addAll(floors);
		return items;
	}

	@Override
	public Object getSelectedItem()
	{
		return d_selectedFloor.get();
	}

	@Override
	public void setSelectedItem(Object anItem)
	{
		setSelectedItem(anItem, true);
	}

	public void setSelectedItem(Object anItem, boolean doAction)
	{
		if(anItem == NEW_FLOOR_ITEM)
		{
			NewFloor.UI_HOOK.run(null);
		}
		else if(anItem == SHOW_ALL_ITEM)
		{
			ShowAllFloors.UI_HOOK.run(null);
		}
		else if(anItem == SEPARATOR)
		{
			// do nothing
		}
		else
		{
			// Ignore re-entrant selection while a selection is in progress
			if(!d_lock.tryAcquire())
				return;
			d_selectedFloor = new WeakReference<Floor>((Floor)anItem);
			// The index comes from the cache, which includes the three leading items.
			int index = indexOf(d_selectedFloor.get());
			fireContentsChanged(this, index, index);
			if(doAction)
				SetActiveFloor.setActiveFloor(null, (Floor)anItem);
			d_lock.release();
		}
	}

	private void updateSelectedFloor()
	{
		// doAction is false because here the selection follows the data's active floor rather than
		// setting it.
		setSelectedItem(getData().activeFloor(), false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void
		update(Events updates)
	{
		// super.update runs first so the cache is current before updateSelectedFloor looks up the
		// floor's index.
		super.update(updates);
		for(EventChannel chan : updates.getAffectedChannels(FloorComposite.class))
		{
			if(chan.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
			{
				updateSelectedFloor();
				break;
			}
		}
	}
}
