/*
 * Decides how an agent should behave inside a walking lane when some nearby agents are not flowing
 * its way. The constructor senses long-range neighbours and marks as counter-flow those that are
 * not flowing in the agent's direction. It then collects the short-range neighbours ahead that are
 * moving, and from them the offset to their centre. getCost turns that offset into an angular cost
 * paired with a desired speed. The results are stored in the instance, so each agent needs a fresh
 * instance for each sensing.
 */
package inferno.sim.steering.inverse;

import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Predicates;

public class LaneBehavior implements Serializable {

    private static final long serialVersionUID = 4877112542823862383L;

    /** Dot tolerance: you are in front of another agent if the direction toward it is within this many degrees */
    private static final double EPS_INFRONT = toDotTol(60); // Infront if direction points toward something in +-60 degrees of the direction
    /** Dot tolerance used when searching for agents */
    private static final double EPS_SEARCH = toDotTol(90);  // Search for agents to the left and right
    /** Dot tolerance for heading towards a counter-flow agent */
    private static final double EPS_COUNTERFLOW = toDotTol(36);
    /** Speed multiplier for a lane leader */
    private static final double AVGSPEED_MULT = 1;
    /**
     * Keys passed to senses.getNearOccs; the long-range key is also the id of the filter built in
     * getAgentFilter.
     */
    public static final int FILTERID_SHORTRANGE = -1348979970;
    public static final int FILTERID_LONGRANGE = 306155503;

    /**
     * Stays null unless reportCost is set and counter-flow was found; getCost checks
     * isInCounterFlow first, so it never reads it then.
     */
    private Collection<OccAgent> laneOccupants;

    private boolean isLeader = false;
    private double desiredSpeed;

    private boolean isInCounterFlow;
    private ArrayList<OccAgent> counterFlowAgents = new ArrayList<OccAgent>();
    /**
     * Offset from the agent to the mean position of laneOccupants; a zero vector when that list is
     * empty, and null when it was never computed.
     */
    private Vector3d center;
    private boolean reportCost;

    /**
     * The order matters: findOccupantsInFront reads counterFlowAgents and isInCounterFlow, and
     * calculateCenter reads laneOccupants.
     */
    public LaneBehavior(KB kb, OccInfo oInfo, Senses senses, SeekInfo sInfo, boolean reportCost) {
        this.reportCost = reportCost;
        determineCounterFlow(kb, oInfo, senses, sInfo);
        if (!reportCost) {
            return;
        }
        findOccupantsInFront(oInfo, senses, sInfo.seekDir);
        if (!isInCounterFlow) {
            return;
        }
        calculateCenter(oInfo);
    }

    /**
     * EPS_SEARCH is cos 90°, about 0, so the filter admits agents whose 2D dot product with
     * seekDir is about 0 or more: the half-plane ahead, including those directly to the side.
     */
    public static Senses$AgentFilter getAgentFilter(OccInfo oInfo, SeekInfo sInfo, Predicate<OccAgent> importantAgentFilter) {
        if (sInfo.seekDir == null || Predicates.alwaysFalse(importantAgentFilter)) {
            /// No seek direction or no important agents: no lane filter.
            return null;
        }

        return new Senses$AgentFilter(FILTERID_LONGRANGE,
                new InFrontOfAgentFilter(oInfo.oa.getPos(), sInfo.seekDir, EPS_SEARCH),
                Math.sqrt(5), Math.PI);
    }

    private void determineCounterFlow(KB kb, OccInfo oInfo, Senses senses, SeekInfo sInfo) {
        Collection<OccAgent> nearOccupants = senses.getNearOccs(FILTERID_LONGRANGE, oInfo);
        counterFlowAgents.clear();
        for (OccAgent occ : nearOccupants) {
            if (isInCounterflow(kb, oInfo.oa, senses, sInfo, occ)) {
                counterFlowAgents.add(occ);
            }
        }
        isInCounterFlow = !counterFlowAgents.isEmpty();
    }

    private static boolean isInCounterflow(KB kb, OccAgent oa, Senses senses, SeekInfo sInfo, OccAgent occ) {
        if (occ.isWaiting(kb) && InvSteerUtil.getYieldToIdler(kb, oa, occ)) {
            /// occ is waiting and oa is not sensitive to waiting agents
            /// Anything else is done in Senses.getFlow().
            return false;
        }
        // The neighbour is judged with its own seek direction rather than its velocity, so a
        // counter-flow agent that is standing still still counts.
        return !senses.getFlow(kb, oa, sInfo, occ, Senses.getSeekDir(occ)).flowing;
    }

    private void findOccupantsInFront(OccInfo oInfo, Senses senses, Vector3d horzDir) {
        isLeader = false;
        if (!isInCounterFlow) {
            return;
        }
        Collection<OccAgent> nearOccupants = senses.getNearOccs(FILTERID_SHORTRANGE, oInfo);

        Point3d olPos = oInfo.oa.getPos();
        boolean hasInfrontOccupants = false;

        // With maxVel 1.2 and slowFactor 0.5, slowSpeed is 0.6 and slowSpeedSq is 0.36. An agent
        // ahead at 0.5 (0.25 squared) is not added to the lane, yet it still stops this agent from
        // being leader.
        double slowSpeed = oInfo.cache.maxVel * oInfo.oa.getOcc().slowFactor;
        final double slowSpeedSq = slowSpeed * slowSpeed;
        laneOccupants = new ArrayList<OccAgent>();
        for (OccAgent occ : nearOccupants) {
            if (counterFlowAgents.contains(occ)) {
                continue;
            }
            boolean isInFront = isInFront(olPos, horzDir, occ.getPos(), EPS_INFRONT);
            hasInfrontOccupants |= isInFront;
            if (isInFront && occ.getVel().lengthSquared() > slowSpeedSq) {
                laneOccupants.add(occ);
            }
        }
        // An agent is leader only when no non-counter-flow neighbour is within 60° ahead, whatever
        // that neighbour's speed.
        isLeader = !hasInfrontOccupants;
    }

    /**
     * Turns an angle into a cosine threshold: 60° gives 0.5, 36° about 0.809, and 90° about 0.
     */
    private static double toDotTol(double degTol) {
        return Math.cos(Math.toRadians(degTol));
    }

    /**
     * Lane occupants at (2,0,0) and (4,2,0) have their mean at (3,1,0). For an agent at (1,1,0),
     * center becomes (2,0,0).
     */
    private void calculateCenter(OccInfo oInfo) {
        Vector3d olPos = new Vector3d(0, 0, 0);
        if (!laneOccupants.isEmpty()) {
            for (OccAgent occ : laneOccupants) {
                olPos.add(occ.getPos());
            }
            olPos.scale(1d / laneOccupants.size());

            olPos.sub(oInfo.oa.getPos());
        }
        center = olPos;
    }

    /**
     * Returns {cost, desiredSpeed}, or null when costs were not requested. The cost is 0 unless a
     * lane is ahead and seekDir points at a counter-flow agent. Because AVGSPEED_MULT is 1,
     * desiredSpeed is always maxVel.
     */
    public double[] getCost(KB kb, OccInfo oInfo, Senses senses, SeekInfo sInfo, Vector3d seekDir) {
        if (!reportCost) {
            return null;
        }
        desiredSpeed = isLeader ? oInfo.cache.maxVel * AVGSPEED_MULT : oInfo.cache.maxVel;
        if (!isInCounterFlow) {
            return new double[] { 0, desiredSpeed };
        }

        //   Check if we should consider an alternate direction
        //      1. Not applicable if we have no seek direction
        if (seekDir == null) {
            return new double[] { 0, desiredSpeed };
        }
        //      2. Not applicable if no one is ahead of you
        if (isLeader || laneOccupants.isEmpty()) {
            return new double[] { 0, desiredSpeed };
        }
        if (!leadsTowardsCounterFlow(oInfo, seekDir)) {
            return new double[] { 0, desiredSpeed };
        }

        // The cost is the angle in radians between seekDir and center, from 0 to π. A seekDir of
        // (1,0,0) against a center of (0,2,0) gives π/2.
        return new double[] { seekDir.angle(center), desiredSpeed };
    }

    private boolean leadsTowardsCounterFlow(OccInfo oInfo, Vector3d dir) {
        Point3d olPos = oInfo.oa.getPos();

        for (OccAgent occInCounterflow : counterFlowAgents) {
            if (isInFront(olPos, dir, occInCounterflow.getPos(), EPS_COUNTERFLOW)) {
                return true;
            }
        }
        return false;
    }

    /**
     * minDot behaves as a cosine only when frontDirA has unit length. For example, B at 45° off
     * frontDirA gives a dot of about 0.707, which passes a 60° threshold of 0.5.
     */
    static boolean isInFront(Point3d posA, Vector3d frontDirA, Point3d posB, double minDot) {
        Vector3d dirToB = Util3D.vector(posA, posB);
        if (Util3D.safeNormalize(dirToB, 1e-6) == 0) {
            /// On top of each other
            return false;
        }
        double dot = Util.dot2d(frontDirA, dirToB);
        return dot >= minDot;
    }

    public boolean isLaneLeader() {
        return isLeader;
    }

    public boolean isInCounterFlow() {
        return isInCounterFlow;
    }
    
    public boolean isReportCost() {
        return reportCost;
    }

    /** Filters agents which are in front of you */
    static class InFrontOfAgentFilter implements Predicate<OccAgent> {
        private final Point3d pos;
        private final Vector3d frontDir;
        private final double minDot;

        /**
         * The position and direction are held by reference, so later changes to the passed objects
         * change what the filter accepts.
         */
        public InFrontOfAgentFilter(Point3d pos, Vector3d frontDir, double minDot) {
            this.pos = pos;
            this.frontDir = frontDir;
            this.minDot = minDot;
        }

        @Override
        public boolean test(OccAgent that) {
            return isInFront(pos, frontDir, that.getPos(), minDot);
        }
    }
}
