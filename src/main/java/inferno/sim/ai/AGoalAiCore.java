/*
 * Base for goal-driven AI cores that caches whether the current goal instance is seeking and keeps
 * a short seek-area history, newest first. isSeeking reports only the cached flag, so subclasses
 * must call updateState after changing goals; recordSeekArea pushes to the front and trims from
 * the back.
 */
package inferno.sim.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;

public abstract class AGoalAiCore implements IGoalAiCore, Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Two entries suffice because getPreviousSeekArea reads at most the second one.
     */
    private static final int MAX_SEEK_GOALS = 2;

    private boolean d_seeking;
    private final ArrayDeque<ISeekArea> d_seekAreas = new ArrayDeque<>();

    @Override
    public Collection<ISeekArea> getSeekHistory() {
        return d_seekAreas;
    }

    protected void updateState(KB kb, OccAgent agent) { 
        d_seeking = getCurrentGoalInstance(agent).isSeeking(kb, agent);
    }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) {
        return d_seeking;
    }

    protected void recordSeekArea(KB kb, OccAgent agent, ISeekArea seek) {
        d_seekAreas.addFirst(seek);

        while (d_seekAreas.size() > MAX_SEEK_GOALS) {
            d_seekAreas.removeLast();
        }
    }
}
