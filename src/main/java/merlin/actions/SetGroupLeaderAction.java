/*
 * Makes selected egress agents the leaders of their movement groups as one undoable step. The
 * action registers for agent selection changes to enable itself. Its run method maps each group to
 * one selected agent, records both leader properties for undo, and then sets them.
 */
package merlin.actions;

import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class SetGroupLeaderAction extends AMerlinOp implements IEventObserver {
    public static final String actionName = Intl.intl("Set Group Leader");
    public static final UIHook UI_HOOK = new UIHook(new SetGroupLeaderAction(), actionName);
    
    public SetGroupLeaderAction(){
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }
    
    @Override
    public void run(MerlinApp app, MerlinData data){
        try(MerlinData.WriteLock wl = data.lockWrite()){
            Map<OccGroupObj,EgressAgent> groupAgentMap = new LinkedIdentityHashMap<>();

            // putIfAbsent keeps the first agent met for each group, so if agents A and then B from
            // the same group are selected, A becomes the leader. Agents without a group are
            // skipped.
            for(EgressAgent a : data.selection.flatten(EgressAgent.class)){
                OccGroupObj group = a.getMovementGroup();
                if(group!=null){
                    groupAgentMap.putIfAbsent(group, a);
                }
            }
            
            Undo.begin(Intl.intl("Set Group Leader"));
            
            // Both properties are recorded for exactly the groups about to change, before any
            // change is made, so one undo restores them together.
            Undo.insertUndoEntry_propRestore(data, groupAgentMap.keySet(), OccGroupObj.PROP_GROUP_LEADER);
            Undo.insertUndoEntry_propRestore(data, groupAgentMap.keySet(), OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
            
            for(Map.Entry<OccGroupObj,EgressAgent> e : groupAgentMap.entrySet()){
                OccGroupObj group = e.getKey();
                EgressAgent leader = e.getValue();
                group.setProperty(OccGroupObj.PROP_GROUP_LEADER, leader);
                group.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
            }
            
            Undo.end(data);
        }
    }

    @Override
    public void update(final Events events){
        // Enabled when at least one selected agent belongs to a movement group.
        this.setEnabled(!MerlinApp.getApp().getData().selection
                .flatten(EgressAgent.class, (x)->(x.getMovementGroup()!=null)).isEmpty());
    }
}
