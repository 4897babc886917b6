package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Encapsulates special steering behaviors when agent has priority bump or is passive.
 * A 'bump' is when an agent temporarily overrides another agent's priority in order
 * to pass.
 * 
 */
public class PassBehavior implements Serializable
{
    static final long serialVersionUID = 1L;
    
    // CONSTRUCTOR

    public PassBehavior() {}
    
    // PUBLIC METHODS
    
    /**
     * Returns true if this agent normally needs to consider bumping passive occupants,
     * pushing arounds small moving occupants, or playing passive.
     */
    public static boolean isNeeded(KB kb, OccInfo info, SeekInfo seekInfo, Senses senses, 
                                   boolean playingPassive, boolean isPrioritized)
    {
        // passive mode is enabled only if not currently in passive mode, not currently
        // in a vehicle, not somehow otherwise higher priority, and currently seeking
        if (playingPassive || !seekInfo.seeking || info.oa.hasVehicle() || isPrioritized)
            return false;
        else
        {
            // needed only when the current facing allows noticeably less than the top
            // speed toward the seek direction
            double maxVel = OccAgent.getMaxVel(kb, info.oa.getOcc(), 0, seekInfo.seekDir);
            // The 5% margin keeps small facing differences from triggering this. For example, if
            // the seek direction allows 2.0, this is needed only when the current facing allows
            // less than 1.9.
            return info.cache.maxVel < maxVel * 0.95;
        }
    }

    /**
     * Returns {cost, maxVel}. Cost 1 means the direction makes no progress. Agents that are
     * expected to step aside are passed to affectedHandler, when one is given.
     */
    public double[] getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo, 
                   Vector3d desiredDir, Consumer<OccAgent> affectedHandler)
    {
        // With no one in the way there is no cost, and the agent may use full speed along its
        // current facing.
        double[] zeroResult = new double[] {0.0, info.cache.maxVel};
        
        // A null or backward direction always costs 1. Only a null direction also gets speed 0.
        if (seekInfo.isNoProgressDir(desiredDir))
            return new double[] {1.0, (desiredDir == null ? 0.0 : info.cache.maxVel)};
        
        // check for nearest hits to other agents with higher priority or right of way
        List<Pair<OccAgent, Double>> nearestHits = new ArrayList<Pair<OccAgent, Double>>(2);
        // Index 0 of nearestHits is treated as the nearest hit below.
        senses.senseNearestOccHits(kb, -1348979970, info, desiredDir, null, nearestHits);
        
        if (nearestHits.isEmpty())
            return zeroResult;
        else
        {
            List<Pair<OccAgent, Double>> cruiseHits = nearestHits;
            
            // check how much we would have the right of way against nearest other agent
            Pair<OccAgent, Double> hit;
            
            // analyze (1st) nearest occ. If we will definitely be able to nudge them out of the way
            // then just go that way (if cost less than 1)
            
            // ideal maximum speed when moving in the desired direction
            double thruVel = OccAgent.getMaxVel(kb, info.oa.getOcc(), 0, desiredDir);
            hit = cruiseHits.get(0);
            
            // Only the nearest hit sets the returned cost. Later hits only decide which agents are
            // notified.
            double[] result = getCost(kb, info, seekInfo, hit.v1, thruVel);
            
            // check if going the other way!
            if (seekInfo.seekDir.dot(desiredDir) < 0)
                return new double[] {1.0, result[1]};
            
            // if we will cut through occ without effort or there's no danger, just do it
            if (result[0] == 0 || affectedHandler == null)
                return result;
            
            // assume nearest agent will move outa the way, they account for all other agents too -
            // except, they have priority & a bump, in which case their sense will ignore us;
            // so we need to consider all higher priority agents within the sense radius!
            // That will only find similar cases of one blocking at a time like the first one we found
            affectedHandler.accept(hit.v1);
            // The nearest hit is always notified once the cost is nonzero. Further hits are
            // examined only when it blocks fully.
            if (result[0] < 1)
                return result;
            // Each further hit with separation enabled that also blocks fully is notified. The
            // first one that can be passed ends the loop. Either way, the nearest hit's result is
            // returned.
            for (int i = 1; i < cruiseHits.size(); i++)
            {
                hit = cruiseHits.get(i);
                if (!AvoidOccs.getSeparateEnabled(kb, info, hit.v1))
                    continue;
                
                double[] result2 = getCost(kb, info, seekInfo, hit.v1, thruVel);
                if (result2[0] >= 1)
                    affectedHandler.accept(hit.v1);
                else
                    return result;
            }
            return result;
        }
    }

    /**
     * Calculates the cost. Like other calc methods, returns an array of {@code {costToAvoid, maxVel}}.
     * Uses cached maxVels to ensure consistency no matter which is processed first.
     * 
     * @param thruVel cached ideal maximum speed of the agent cruising through the other agent's occ
     */
    private static double[] getCost(KB kb, OccInfo info, SeekInfo seekInfo, OccAgent oaHit, double thruVel)
    {
        // What speed we should be cruising through their occ depends on how fast they're moving
        // If stopped then approach at top speed; if cruising then at slower speed
        
        double vMaxRel = oaHit.getOcc().vel.length();
        // For example, thruVel 1.5 and a hit moving at 0.5 gives cost 0.667. A stopped hit gives
        // 0. A hit moving faster than thruVel gives a negative cost, which the clamp corrects.
        double cost = 1 - vMaxRel / thruVel;
        return new double[] {InvSteerUtil.clampCost(cost), info.cache.maxVel};
    }
}
