/*
 * Releases an occupant's target reservations in one step. begin creates an immediate instance,
 * which steers at constant velocity wrapped in a post-op. The post-op cancels either the most
 * recent target or all reservations and requests, and then clears the occupant's record of its
 * most recent target.
 */
package inferno.data2.ai;

import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer$IPostOp;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.Serializable;

/**
 * Goal to give up occupant target reservations, either the most recently used target or all of
 * them, so that other occupants can take them.
 * @note Immediate goal
 */
public class AbandonOccTargetsGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /** Which reservations are abandoned */
    public static enum Which {
        /** The target the occupant used most recently */
        MOST_RECENT,
        /** Every target the occupant holds or has requested */
        ALL
    }

    /**
     * Used in equals and hashCode, so two goals with the same choice are equal.
     */
    public final Which which;

    public AbandonOccTargetsGoal(Which which) {
        this.which = which;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof AbandonOccTargetsGoal && ((AbandonOccTargetsGoal)obj).which == which;
    }

    @Override
    public int hashCode() {
        // Mixes a fixed constant with which, in keeping with equals, which compares only which.
        return 0x3ab0c71 ^ which.hashCode();
    }

    /**
     * Immediate: the reservations are dropped through a steering post-op.
     */
    @Override
    public boolean isImmediate() { return true; }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        // Creates a fresh instance on each begin; the instance keeps the goal so that getGoal can
        // return it.
        return new Instance(this);
    }

    private static class Instance implements IImmediateGoalInstance {
        private static final long serialVersionUID = 1L;

        private final AbandonOccTargetsGoal goal;

        Instance(AbandonOccTargetsGoal goal) {
            this.goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return goal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // Keeps moving while the reservations are dropped.
            return new PostOpSteeringBehavior(new MaintainVel(), new AbandonOp(goal.which));
        }
    }

    private static class AbandonOp implements Steer$IPostOp {
        private static final long serialVersionUID = 1L;

        private final Which which;

        AbandonOp(Which which) {
            this.which = which;
        }

        /**
         * Runs as the post-op of the steering behavior built above, with the KB and the agent it
         * is given.
         */
        @Override
        public void accept(KB kb, OccAgent agent) {
            Occupant occ = agent.getOcc();
            switch (which) {
            case MOST_RECENT:
                // The occupant may have no recent target, in which case nothing is cancelled.
                OccTarget target = occ.mostRecentOccTarget;
                if (target != null) {
                    kb.getOccTargets().cancelReservation(kb, agent, target);
                }
                break;
            case ALL:
                // Held reservations and pending requests alike.
                kb.getOccTargets().cancelReservations(kb, agent, true, true);
                break;
            }
            // Cleared in both cases, so the occupant no longer refers to a target it has just
            // released.
            occ.mostRecentOccTarget = null;
        }
    }
}
