package inferno.data2.ai;

import inferno.data2.OccPriority;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * AttachToAgentGoal consists of two steps:
 *  1. Approach the target agent at the appropriate
 *     point (a goal is reserved from the AssistedEvacClientAgent
 *     module, or an alternative is found).
 *  2. Attach to the agent
 */
public class AttachToAgentGoal$AttachToAgentGoalInstance implements ISeekGoalInstance, Serializable {
    static final long serialVersionUID = 1l;

    private AttachToAgentGoal d_attachToAgentGoal; // The goal this instance worked on.

    /**
     * Starts true and switches to false once, never back.
     */
    private boolean d_approachingAgent = true;
    /**
     * NaN means the attach start time, or the max attach time, is not yet set.
     */
    private double d_tAttachBegin = Double.NaN;
    private double d_maxAttachTime = Double.NaN;
    private boolean d_isCanceled = false;

    private final OccAgent d_goToAgent;
    private final AssistedEvacClientAgent d_clientAgent;

    /**
     * Goal to go to basic target agent
     */
    private PointGoal$Instance d_goToAgentPointGoalInstance = null;

    // ------------------------------------ //
    //      AttachToAgentGoalInstance       //
    // ------------------------------------ //

    public AttachToAgentGoal$AttachToAgentGoalInstance(AttachToAgentGoal goal, OccAgent goToAgent, KB kb, OccAgent agent) {
        this.d_attachToAgentGoal = goal;

        d_goToAgent = goToAgent;
        // get() throws if goToAgent has no client module.
        d_clientAgent = goToAgent.getAssistedEvacClientModule().get();

        initGoToAgentPointGoal(kb, agent);
    }

    // ------------------------------------ //
    //          ISeekGoalInstance           //
    // ------------------------------------ //

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent) { return false; }

    @Override
    public ISeekGoal getGoal() { return d_attachToAgentGoal; }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
        return d_goToAgentPointGoalInstance.generateSteeringBehavior(kb, agent);
    }

    private void initGoToAgentPointGoal(KB kb, OccAgent agent) {
        ITpSource goal = d_clientAgent.getReservedSpotWithBackup(agent);
        if (goal == null) { // No reserved spot: the goal is canceled, and the agent's own spot stands in for the point goal
            d_isCanceled = true;
            goal = new ITpSource.AgentTpSource(agent);
        }
        d_goToAgentPointGoalInstance = new PointGoal(goal, agent.getOccupantRadius()).begin(kb, agent);
    }

    /**
     * @return AttachDist, the distance to which to stay away from the target
     * if you need to start the attach op.
     */
    private double getAttachDist(KB kb, OccAgent agent, Point3d goalPt) {
        // Set a small safe initial attach distance
        return 2 * Math.max(d_goToAgent.getCollisionShape().getEnclosingRadius(), goalPt.distance(d_goToAgent.getPos()) )
            + agent.getOcc().comfortDist
            + agent.getCollisionShape().getEnclosingRadius();
    }

    /**
     * True once the point goal is reached, or once the agent is within attach distance along its
     * path. Without a path follow, straight-line distance is used.
     */
    private boolean getAttachBegin(KB kb, OccAgent agent) {
        if (d_goToAgentPointGoalInstance.isReached(kb, agent)) {
            return true;
        }

        // Check if agent is within attach distance
        double attachDist = getAttachDist(kb, agent, d_goToAgentPointGoalInstance.getGoal().ptSrc.getTriPoint().p);
        PathFollow pathFollow = agent.getPathFollow();
        assert pathFollow != null; // How you wouldn't have a path follow I don't know
        if (pathFollow == null) {
            // Calculate naive distance by a straight line, this could easily trigger early since it's really a max distance.
            return d_goToAgentPointGoalInstance.getGoal().ptSrc.getTriPoint().p.distance(agent.getLoc().p) <= attachDist;
        }
        else return pathFollow.isCloseToDestination(agent, attachDist);
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent) {
        return d_goToAgentPointGoalInstance.getSeekArea(kb, agent);
    }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) {
        // Check if now in the attach phase
        if (d_approachingAgent && getAttachBegin(kb, agent)) {
            d_approachingAgent = false;
        }

        // Either attach to target or check if you need to find a new one
        if (!d_approachingAgent) {
            // Find new reservation
            ITpSource newReservation = d_clientAgent.getReservedSpotWithBackup(agent);
            // Once approaching ends, the reservation is requested again every step. If none is
            // left, the goal cancels.
            if (newReservation == null) {
                // Cancel the goal. NO more room in here
                d_isCanceled = true;
                return;
            }
            else if (Double.isNaN(d_tAttachBegin))
                d_tAttachBegin = kb.getCurrentSimTime();
        }
    }

    public OccAgent getGoToAgent() {
        return d_goToAgent;
    }

    // ------------------------------------ //
    //         ISeekGoalInstance               //
    // ------------------------------------ //

    @Override
    public ISeekArea end(KB kb, OccAgent agent) {
        // On normal completion the agent becomes passive and drops in priority. A canceled goal
        // leaves both unchanged.
        if (!d_isCanceled) {
            agent.getOcc().isPassive = true;
            agent.getOcc().priority = OccPriority.lower(agent.getOcc().priority);
        }
        return getSeekArea(kb, agent);
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent) {
        if (d_isCanceled)
            return true;

        // A fully occupied client cancels this goal in either phase.
        if (d_clientAgent.isFullyOccupied()) {
            d_isCanceled = true;
            return true;
        }

        // Goal is reached when the agent is arrived at target and finished attach operation
        // Sanity checks before running attach operation
        if (!d_approachingAgent && d_goToAgentPointGoalInstance != null) {
            if (d_goToAgentPointGoalInstance.isReached(kb, agent))
                return true;

            // Calculate max distance to attach (using twice the distance assuming it took just as long to attach)
            else if (Double.isNaN(d_tAttachBegin))
                return false; // Maybe in the PathFollow swap the position of the client and assistant? Either is a correct movement

            else if (Double.isNaN(d_maxAttachTime)) {
                PathFollow pathFollow = agent.getPathFollow();
                if (pathFollow == null)
                    return false;

                double dDist = pathFollow.getRemainingDistance(agent, true);
                // With a missing or infinite remaining distance, the goal keeps waiting and
                // retries on the next step.
                if (!Double.isFinite(dDist))
                    return false;

                // Computed once. It is twice the travel time from rest over the remaining path: if
                // that travel time is 3 s, the attach ends 6 s after d_tAttachBegin.
                d_maxAttachTime = 2.0 * OccAgent.calcTravelTime(0, // The time you would take to attach is the same for every agent let's just assume they start from 0 velocity
                    OccAgent.getMaxVel(kb, agent.getOcc(), 0, null),
                    agent.getMaxStartAccel(kb),
                    dDist
                );
            }
            return kb.getCurrentSimTime() - d_tAttachBegin > d_maxAttachTime;
        }
        else return false;
    }


    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        return d_goToAgentPointGoalInstance.getProgress(kb, agent);
    }

    @Override
    public void doorCrossed(OccAgent agent, DoorQueue door) { }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
        // Asks for new steering whenever the agent is no longer approaching.
        return !d_approachingAgent;
    }

    public PointGoal$Instance getGoToAgentGoalInstance() {
        return d_goToAgentPointGoalInstance;
    }
}
