/*
 * Moves every deeply selected agent into one new movement group. The action is enabled whenever
 * any agent is selected at any depth. Checks in CreateGroupsAction can abort the action before any
 * change is made. Under the write lock and a single undo step, it detaches the agents from their
 * old groups, resets those groups' leaders, appends the new group and then deletes any old group
 * that is left empty.
 */
package merlin.actions;

import java.util.HashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class CreateSingleGroupAction extends AMerlinOp
		implements IEventObserver
{
	public static final String actionName = Intl.intl("New Movement Group from Selection");
	public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(), actionName);

	public CreateSingleGroupAction()
	{
		super();
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{		
		Set<EgressAgent> leadersToDelete = new HashSet<>();
		Set<EgressAgent> allOccs = data.selection.getDeepSelected(EgressAgent.class);
	
		// Check if due to behavior incompatibilities this action is disallowed
		if (!CreateGroupsAction.verifySingleBehavior(allOccs, app)) 
			return;
		
		if (!CreateGroupsAction.verifyDeletingEmptyGroups(allOccs, app)) 
			return;
		
		try (MerlinData.WriteLock pcb = data.lockWrite())
		{
			Undo.begin(actionName);

			// Kept as an identity set so that an old group shared by several selected agents is
			// processed only once.
			Set<OccGroupObj> oldGroups = new LinkedIdentityHashSet<>();
			
			// Remove agents from old movement groups
			for (EgressAgent agent : allOccs)
			{
				if (agent.getMovementGroup() == null) continue;
				oldGroups.add(agent.getMovementGroup());
				CreateGroupsAction.removeAgentFromCurrentMovementGroup(agent, data);
			}
			
			// This runs once, after every agent has been detached, and receives the moved agents
			// rather than being called per agent.
			CreateGroupsAction.resetOldGroupLeaders(oldGroups, allOccs, data);
			
			// Now create the one single group
			OccGroupObj newGroup = OccGroupObj.newGroup(data.occGroupNameGen.nextName(), allOccs, null, null);
			
			// Now add new group to scene
			AddObject.add(data, data.occGroups, 
					data.occGroups.getChildren().size(), newGroup);

			// Delete the old movement groups (if empty)
			CreateGroupsAction.deleteOldGroupsIfEmpty(oldGroups, data);
			
			// End undo
			Undo.end(data);
		}
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressAgent.class));
	}
}
