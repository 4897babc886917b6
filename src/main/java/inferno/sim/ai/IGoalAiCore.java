package inferno.sim.ai;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccTarget;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;

import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;

public interface IGoalAiCore extends IAiCore {
    /** The goal we are currently trying to accomplish. */
    IGoalInstance getCurrentGoalInstance(OccAgent agent);

    /** Recently used seek areas, most recent first. */
    Collection<ISeekArea> getSeekHistory();
    /** The seek area used to determine what can be detected from here. */
    ISeekArea getCurrentSeekArea(KB kb, OccAgent agent);
    /** While seeking, the most recent seek area in the history; otherwise the one before it.  Falls back to the
     * initial seek area when the history is too short. */
    default ISeekArea getPreviousSeekArea(KB kb, OccAgent agent) {
        // Depends on the history being ordered most recent first.
        final Collection<ISeekArea> past = getSeekHistory();

        if (isSeeking(kb, agent)) {
            if (past.isEmpty()) {
                return AiUtil.getInitSeekArea(agent);
            } else {
                // While seeking, the head of the history is the area currently being searched.
                return past.iterator().next();
            }
        } else {
            if (past.size() < 2) {
                return AiUtil.getInitSeekArea(agent);
            } else {
                // Skips the head to return the second most recent area.
                final Iterator<ISeekArea> pos = past.iterator();
                pos.next();
                return pos.next();
            }
        }
    }

    /**
     * Order of preference: the goal's own seek area, then the latest history entry, then the
     * agent's current area. currGoal may be null.
     */
    static ISeekArea calcCurrentSeekArea(IGoalAiCore me, KB kb, OccAgent agent, IGoalInstance currGoal) {
        if (currGoal != null) {
            final ISeekArea seek = currGoal.getSeekArea(kb, agent);
            if (seek != null) {
                return seek;
            }
        }

        final Collection<ISeekArea> past = me.getSeekHistory();

        if (past.isEmpty()) {
            return IGoalInstance.getCurrentAreaAsPoint(kb, agent);
        } else {
            return past.iterator().next();
        }
    }

    /** The closest reserved {@link OccTarget} that intersects the agent and is reachable without obstruction,
     * or null while seeking or if there is none. */
    static OccTarget calcOccTargetInUse(KB kb, OccAgent agent, IGoalInstance goal) {
        // goal must not be null here.
        if (goal.isSeeking(kb, agent)) {
            return null;
        } else {
            final Point3d p = agent.getPos();
            final IAgentBodyShape s = agent.getShape();

            // Sorting by squared distance lets the path check run lazily from nearest to farthest,
            // stopping at the first unobstructed target.
            return kb.getOccTargets().getReservations(agent)
                    .stream()
                    .filter(mark -> {
                        return mark.asSeekArea().intersects(kb, s, p);
                    })
                    .sorted((a,b) -> {
                        return Double.compare(a.location.p.distanceSquared(p), b.location.p.distanceSquared(p));
                    })
                    .filter(mark -> {
                        return !kb.getMesh().isPathObstructed(agent.getLoc(), mark.location, 0, EdgeFilters.acceptAll());
                    })
                    .findFirst()
                    .orElse(null);
        }
    }
}
