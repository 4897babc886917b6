package merlin.actions;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.SIUS;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Keeps the units actions' selected state in sync with the model's unit system */
class UnitsActionUpdater implements IEventObserver
{
	@SuppressWarnings("unchecked")
	@Override
	public void update(Events evt)
	{
		for (EventChannel eventhandler : (Set<EventChannel>) (Set<?>) evt.getAffectedChannels(MerlinData.class))
		{
			if (eventhandler.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED))
			{
				// Returns without waiting when a UnitsAction is already applying a change.
				if (! UnitsAction.d_lock.tryAcquire()) // prevent loop cycle from setSelected() calls below
					return;

				// Any unit system other than SI selects the English action.
				if (MerlinApp.getApp().getUnitSystem() == SIUS.getInstance())
				{
					UnitsAction.SI_ACTION.setSelected(true);
				}
				else
				{
					UnitsAction.ENGLISH_ACTION.setSelected(true);
				}

				UnitsAction.d_lock.release();

				// One sync per event is enough.
				break;
			}
		}
	}
}
