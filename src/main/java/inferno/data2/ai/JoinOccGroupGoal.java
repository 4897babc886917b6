/*
 * Idle goal that places an agent into an occupant group, either a concrete group or a group type.
 * begin assigns a concrete group straight to the occupant, then asks the group to take the agent
 * in, and returns an instance that holds the agent in place until its occupant group matches. The
 * goal is immediate, cannot be interrupted and never times out, so it ends only when isReached
 * holds.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.IdleParams;
import inferno.sim.DoorQueue;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;

public class JoinOccGroupGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = -6401457870398984940L;

    /**
     * Either an OccGroup or an OccGroupType; isReached handles only these two kinds.
     */
    public final IOccGroup group;
    
    public JoinOccGroupGoal(IOccGroup group)
    {
        this.group = group;
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agt)
    {
        // a concrete group is assigned to the occupant directly before joining
        if(group instanceof OccGroup)
        {
            agt.getOcc().occupantGroup = (OccGroup)group;
        }
        group.joinDynamically(agt);
        return new Instance(this);
    }

    public static class Instance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = -7355655661850257235L;
        private JoinOccGroupGoal joinOccGroup;
        /**
         * Created on first request and reused on every later step.
         */
        private ISteeringBehavior waitGoalBehavior;

        public Instance(JoinOccGroupGoal joinOccGroup)
        {
            this.joinOccGroup = joinOccGroup;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agt)
        {
            // Counts as progressing once the occupant belongs to any group, even one that does not
            // yet match.
            return agt.getOcc().occupantGroup != null ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
        }
        
        @Override
        public boolean canInterrupt(KB kb, OccAgent agt)
        {
            return false;
        }    
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agt)
        {
            if(waitGoalBehavior == null)
            {
                // With reactive steering, the agent idles inside its current room; otherwise it
                // arrives at its own location, which holds it where it stands.
                waitGoalBehavior = kb.getParams().reactive_steering
                    ? IGoalInstance.getCurrentAreaAsRoom(kb, agt).getIdleSteer(kb, agt, IdleParams.DEFAULT)
                        : new Arrive(agt.getLoc(), null);
            }
            return waitGoalBehavior;
        }
        @Override
        public boolean isReached(KB kb, OccAgent agt)
        {
            OccGroup grp = agt.getOcc().occupantGroup;
            if(grp == null)
            {
                return false;
            }
            else if(joinOccGroup.group instanceof OccGroup)
            {
                // A concrete group must be the very same instance the occupant belongs to.
                return grp == joinOccGroup.group;
            }
            else if(joinOccGroup.group instanceof OccGroupType)
            {
                // For a group type, any group of that type satisfies the goal.
                return grp.type == joinOccGroup.group;
            }
            else
            {
                assert false;
                return true;
            }

        }
        @Override
        public void doorCrossed(OccAgent agt, DoorQueue que)
        {

        }

        @Override
        public IIdleGoal getGoal()
        {
            return joinOccGroup;
        }

        @Override
        public double getEndTime(KB kb)
        {
            // No time limit applies, so the goal ends only once the group matches.
            return Double.POSITIVE_INFINITY;
        }
    }
}
