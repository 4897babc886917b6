/*
 * Menu actions that select the objects causing simulation errors of one level, with one hook for
 * critical errors and one for moderate warnings. The enabled check tests the selection for deep
 * errors of that level, or the whole data when nothing is selected. Run collects the cause objects
 * of those errors and, if it finds any, makes them the selection in one undo step.
 */
package merlin.actions;

import static merlin.Intl.intl;
import static merlin.data.egress.SimError.Level.CRITICAL;
import static merlin.data.egress.SimError.Level.MODERATE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

public class SelectInvalidObjs extends AMerlinOp implements IEventObserver {
    public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(CRITICAL), intl("Select Errors"));
    public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(MODERATE), intl("Select Warnings"));

    private final Level d_level;

    public SelectInvalidObjs(Level level) {
        d_level = level;

        // Registered for Object, so a selection change of any type triggers update.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    /**
     * Objects that are not IMerlinObj count as valid. A null level makes any deep error invalidate
     * the object; otherwise only an error at that exact level does.
     */
    private static boolean isValid(MerlinApp app, MerlinData data, Object o, SimError.Level level) {
        if (!(o instanceof IMerlinObj)) return true;
        Stream<? extends SimError> s = app.getErrors().streamDeepErrors(o);
        if (level == null)
            return s.findAny().isEmpty();
        else
            return s.noneMatch(e -> e.level == level);
    }

    public void update(Events e) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        if (!data.selection.isEmpty()) {
            boolean enable = true;
            for (Object o : data.selection.getSelected(Object.class)) {
                if (!isValid(app, data, o, d_level)) {
                    enable = false;
                    break;
                }
            }
            // enable becomes false as soon as an invalid object is found, so the action is enabled
            // exactly when some selected object has a matching error.
            setEnabled(!enable);
        } else setEnabled(!isValid(app, data, data, d_level));
    }

    public void run(MerlinApp app, MerlinData data) {
        List<Object> toSelect = new ArrayList<>();
        Set<Object> selected = data.selection.getSelected(Object.class);
        // With an empty selection the data itself is searched, which matches the enabled check.
        if (selected.isEmpty()) collectInvalidLeaves(app, data, Arrays.asList(data), toSelect, d_level);
        else collectInvalidLeaves(app, data, selected, toSelect, d_level);

        // When nothing is found, the selection and undo history are left unchanged.
        if (!toSelect.isEmpty()) {
            try (MerlinData.WriteLock lock = data.lockWrite()) {
                Undo.begin(d_level == CRITICAL ? intl("Select Errors") : intl("Select Warnings"));
                Undo.insertUndoEntry_restoreSelection(data);

                data.selection.set(toSelect);

                Undo.end(data);
            }
        }
    }

    private static void collectInvalidLeaves(MerlinApp app, MerlinData data, Collection<?> objs, List<Object> out, Level level) {
        for (Object o : objs) {
            app.getErrors().streamDeepErrors(o).filter(level == null ? Predicates.alwaysTrue() : e -> e.level == level).forEach(
                    e -> {
                        out.addAll(e.causeObjs);
                    }
            );
        }
    }
}
