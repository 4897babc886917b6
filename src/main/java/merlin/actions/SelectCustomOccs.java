/*
 * Menu action that narrows the selection to occupants whose profile has local customizations,
 * found by flattening the selected objects to EgressAgent. The enabled check and run use the same
 * filter.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectCustomOccs extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectCustomOccs(), intl("Select Customized Occupants"));

    public SelectCustomOccs() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    public void update(Events events) {
        // Re-evaluated on agent selection events; disabled when no selected object yields a
        // customized agent.
        setEnabled(!getCustomAgents(MerlinApp.getApp().getData().selection.getSelected(IMerlinObj.class)).isEmpty());
    }

    private static Collection<EgressAgent> getCustomAgents(Collection<? extends IMerlinObj> objs) {
        return MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>() {
            // An agent counts as customized when its profile's getNumLocal() is not zero.
            public boolean test(EgressAgent a) {return a.getProfile().getNumLocal() != 0;}
        });
    }

    public void run(MerlinApp app, MerlinData data) {
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(intl("Select Customized Occupants"));
            Undo.insertUndoEntry_restoreSelection(data);

            // Reads the direct selection rather than the deep one; the whole selection is then
            // replaced by these agents.
            List<EgressAgent> agents = new ArrayList<>(getCustomAgents(data.selection.getSelected(IMerlinObj.class)));

            //Select agents
            data.selection.set(agents);

            Undo.end(data);
        }
    }
}
