/*
 * Queue action for path nodes: it runs its tool the same way as the base action, but it is enabled
 * only while a single queue path or queue path node is selected.
 */
package merlin.mv;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.mv.tools.queues.QueueElementTool;

import thunderheadeng.util.Events;

class ModelView$AddQueueNodeAction extends ModelView$AddQueueElementAction {

    public ModelView$AddQueueNodeAction(QueueElementTool tool) {
        super(tool);
    }

    /**
     * The base constructor calls update, so this override also decides the first enabled state.
     */
    @Override
    public void update(Events events) {
        final MerlinData data = MerlinApp.getApp().getData();
        setEnabled(data.selection.isSingleExclusive(QueuePath.class)
            || data.selection.isSingleExclusive(QueuePathNode.class));
    }
}
