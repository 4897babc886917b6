/*
 * Menu action that extends the selection of egress components along their connections, either one
 * step or through the whole connected graph. The user picks the mode in a dialog whose default is
 * the last mode confirmed. The two static helpers compute the result sets and can be called on
 * their own.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SelectConnectedComps extends AMerlinOp implements IEventObserver {
    private static final String ADJACENT = intl("Immediately adjacent");
    private static final String ALL = intl("Entire graph");

    public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(), intl("Select Connected Components"));
    /**
     * Remembers the last confirmed choice as the next dialog default.
     */
    private String d_defOption = ADJACENT;

    public SelectConnectedComps() {
        SelectionObserver.add(this, IEgressComp.class);
        update(null);
    }

    public void update(Events e) {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressComp.class));
    }

    public void run(MerlinApp app, MerlinData data) {
        Object optADJACENT = ADJACENT;
        Object optALL = ALL;
        Object[] opts = new Object[]{optADJACENT, optALL};

        // Returns one of the option objects, or null when cancelled; the choice is then compared
        // by reference against those same objects.
        Object choice = JOptionPane.showInputDialog(
                app.getActiveFrame(),
                intl("Which connected components should be selected?"),
                intl("Select Connected Components"),
                JOptionPane.QUESTION_MESSAGE,
                null,
                opts,
                d_defOption
        );

        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(intl("Select Connected Components"));
            Undo.insertUndoEntry_restoreSelection(data);

            Set<IEgressComp> comps = data.selection.getDeepSelected(IEgressComp.class);
            // A null or unrecognised choice ends the undo step with false and returns without
            // touching the selection or the remembered default.
            if (choice == optADJACENT) comps = getAdjacentComps(data, comps);
            else if (choice == optALL) comps = getConnectedComps(data, comps);
            else { Undo.end(data, false); return; }
            d_defOption = (String) choice;

            // The selection is not cleared first, so the found components join whatever was
            // already selected.
            data.selection.selectAll(comps);
            Undo.end(data);
        }
    }

    /**
     * Collects direct neighbours only, so an input component appears in the result only if another
     * input connects to it. Example: in chain A-B-C, giving B yields A and C.
     */
    public static Set<IEgressComp> getAdjacentComps(MerlinData data, Collection<? extends IEgressComp> comps) {
        Set<IEgressComp> rv = new LinkedIdentityHashSet<>();
        for (IEgressComp c : comps) {
            for (IEgressObj i : c.getConnections()) {
                if (i instanceof IEgressComp) rv.add((IEgressComp) i);
            }
        }
        return rv;
    }

    public static Set<IEgressComp> getConnectedComps(MerlinData data, Collection<? extends IEgressComp> comps) {
        // The result starts with the inputs, and rv.add returning false for an already seen
        // component keeps it from being pushed again, so cycles end the search. Example: in chain
        // A-B-C, giving A yields A, B and C.
        Set<IEgressComp> rv = new LinkedIdentityHashSet<>(comps);
        Deque<IEgressComp> stack = new ArrayDeque<>(comps);
        while (!stack.isEmpty()) {
            IEgressComp c = stack.pop();
            for (IEgressObj i : c.getConnections()) {
                // DFS search through components
                if (i instanceof IEgressComp && rv.add((IEgressComp) i)) stack.push((IEgressComp) i);
            }
        }

        return rv;
    }
}
