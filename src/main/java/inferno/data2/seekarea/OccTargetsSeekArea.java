/*
 * Seek area that hands target choice to an OccTargetSteeringBehavior built from a distance
 * preference, a priority preference and a target list. getIdleSteer stores the behavior it
 * creates. getDestinationLoc and contains read that behavior's current target, so they return null
 * and false until getIdleSteer has run, and they follow only the most recently created behavior.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.OccTarget;
import inferno.data2.TriPoint;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.OccTargetGoal;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import inferno.data2.ai.OccTargetGoal$DistancePref;
import inferno.data2.ai.OccTargetGoal$PriorityPref;

public class OccTargetsSeekArea extends ASeekArea
{
    private static final long serialVersionUID = 1L;
    
    
    public final OccTargetGoal$DistancePref distPref;
    public final OccTargetGoal$PriorityPref priorityPref;
    public final List<OccTarget> targets;
    
    /**
     * Replaced on every getIdleSteer call; null until the first one.
     */
    private OccTargetSteeringBehavior d_behavior;
    
    
    public OccTargetsSeekArea (OccTargetGoal$DistancePref distPref, OccTargetGoal$PriorityPref priorityPref, List<OccTarget> targets, int opts)
    {
        super(opts);
        this.distPref = distPref;
        this.priorityPref = priorityPref;
        this.targets = targets;
    }
    
    
    @Override
    public boolean isEqual (ISeekArea o)
    {
        if (o == this) return true;
        if (!super.isEqual(o)) return false;
        OccTargetsSeekArea m = (OccTargetsSeekArea) o;
        // The preferences are compared by reference and the targets by set equality, so order and
        // list duplicates are ignored as far as GoalUtil.setsEqual ignores them.
        return ((m.distPref == distPref) && (m.priorityPref == priorityPref) && (GoalUtil.setsEqual(m.targets, targets)));
    }
    
    
    
    
    
    @Override
    public OccTargetSteeringBehavior getIdleSteer (KB kb, OccAgent agent, IdleParams params)
    {
        // The caller's params go in together with IdleParams.DEFAULT as a second parameter set.
        d_behavior = new OccTargetSteeringBehavior(kb, agent, distPref, priorityPref, targets, params, IdleParams.DEFAULT);
        return d_behavior;
    }
    
    
    
    
    
    @Override
    public Collection<ANode> getDestinationRooms()
    {
        return Collections.emptyList();
    }

    @Override
    public TriPoint getDestinationLoc(KB kb, OccAgent agent)
    {
        if (d_behavior == null) return null;
        OccTarget ot = d_behavior.getCurrentTarget();
        return ((ot != null) ? ot.location : null);
    }
    
    
    @Override
    public boolean contains (KB kb, TriPoint p)
    {
        if (d_behavior == null) return false;
        OccTarget ot = d_behavior.getCurrentTarget();
        // Containment is whatever the current target's own seek area says; with no current target
        // nothing is inside.
        return ((ot != null) ? ot.asSeekArea().contains(kb, p) : false);
    }

}
