/*
 * Operation that fires a queue element tool through the tool action registered for it. It listens
 * to selection events so it stays enabled only while a single queue object, queue service or queue
 * path is selected, as judged by isSingleExclusive.
 */
package merlin.mv;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.mv.tools.queues.QueueElementTool;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

class ModelView$AddQueueElementAction extends AMerlinOp implements IEventObserver {

    public ModelView$AddQueueElementAction(QueueElementTool tool) {
        d_tool = tool;
        // Registering for selection events and then calling update once sets the enabled state
        // before the first selection change arrives.
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data) {
        // look up the tool's action and invoke it
        app.getModelView().getTools().getToolAction(d_tool).actionPerformed(null);
    }

    @Override
    public void update(Events events) {
        final MerlinData data = MerlinApp.getApp().getData();
        // Each type is tested on its own, and a match on any one of them enables the action.
        setEnabled(data.selection.isSingleExclusive(QueueObject.class)
            || data.selection.isSingleExclusive(QueueService.class)
            || data.selection.isSingleExclusive(QueuePath.class));
    }

    private final QueueElementTool d_tool;
}
