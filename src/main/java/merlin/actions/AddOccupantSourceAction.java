/*
 * Adds an occupant source for each selected egress component that passes the occupants-allowed
 * filter, naming them with the model's occupant-source name generator. The action observes all
 * data events to keep its enabled state in step with the selection. run performs the insertion as
 * one undo step under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccSourceBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class AddOccupantSourceAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(), Intl.intl("Add Occupant Source"));

	public AddOccupantSourceAction()
	{
		// It listens to every model event, not only selection changes, so update runs on each
		// change.
		MerlinApp.getApp().getData().getEvents().addObserver(this);
		update(null);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		INameGenerator gen = data.occSourceNameGen;
		try (MerlinData.WriteLock lock = data.lockWrite())
		{
			Undo.begin(Intl.intl("New Occupants Source"));
			// The finally block closes the undo step even if creating a source throws.
			try
			{
				addOccSources(data, gen, getComps(data.selection));
			}
			finally
			{
				Undo.end(data);
			}
		}
	}

	@Override
	public void update(Events events)
	{
		this.setEnabled(!getComps(MerlinApp.getApp().getData().selection).isEmpty());
	}

	private Collection<IEgressComp> getComps(MerlinSelectionModel selection)
	{
		return selection.flatten(IEgressComp.class, OccSourceObj.occsAllowedFilter());
	}

	public static void addOccSources(MerlinData data, INameGenerator gen, Collection<? extends IEgressComp> comps)
	{
		List<OccSourceObj> sources = new ArrayList<>(comps.size());

		for (IEgressComp comp : comps)
		{
			OccSourceObj source = OccSourceBuilder.createOccSourceObj(data, null, comp, gen);
			sources.add(source);
			// The generator is advanced once per source after it is built, so consecutive sources
			// are not created from the same generator state.
			gen.nextName();
		}

		// Passing the current member count as the index appends the new sources after the existing
		// ones, in component order.
		AddObject.add(data, data.occSources, data.occSources.getMembers().size(), sources);
	}
}
