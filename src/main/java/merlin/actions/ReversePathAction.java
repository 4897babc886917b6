/*
 * Reverses the node order of every selected queue path as one undoable step. The action enables
 * itself only while the selection consists exclusively of queue paths, rechecked on each selection
 * change.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ReversePathAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook CONTEXT_HOOK = new UIHook(new ReversePathAction(),
                                                         Intl.intl("Reverse Path Direction"));

    public ReversePathAction()
    {
        // Registering for selection changes and calling update once sets the initial enabled
        // state.
        SelectionObserver.add(this, IMerlinObj.class);
        this.update(null);
    }

    @Override public void update(Events events)
    {
        this.setEnabled(MerlinApp.getApp().getData().selection.isExclusive(QueuePath.class));
    }

    @Override public void run(MerlinApp app, final MerlinData data)
    {
        Map<Composite, List<QueuePathNode>> diffs = Collections.emptyMap();
        // Node lists are copied per path before the write lock is taken, so the reorder loop below
        // works on its own copies.
        diffs = data.selection.getSelected(QueuePath.class).stream()
              .collect(Collectors.toMap(g -> (Composite) g, g -> new ArrayList<>(g.getMembers(QueuePathNode.class))));

        try(WriteLock l = data.lockWrite())
        {
            Undo.begin(Intl.intl("Reverse Queue Path(s)"));
            for(Map.Entry<Composite, List<QueuePathNode>> entry : diffs.entrySet())
            {
                // Each path gets one ReorderGroupOp from its old to its reversed order, e.g. nodes
                // [a, b, c] become [c, b, a], and the performed op is recorded inside the single
                // Undo group.
                ArrayList<QueuePathNode> oldOrder = new ArrayList<>(entry.getValue());
                ArrayList<QueuePathNode> newOrder = new ArrayList<>(entry.getValue());
                Collections.reverse(newOrder);
                Undo.insertEntry(data, new ReorderGroupOp(entry.getKey(), oldOrder, newOrder).perform());
            }
            Undo.end(data);
        }

    }

}
