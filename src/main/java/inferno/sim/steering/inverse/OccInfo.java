/*
 * Bundles the per-agent inputs that inverse steering reads: the agent, its shapes for other agents
 * and for geometry, its priority, its squeeze factor, collision and raised-priority filters, and a
 * CachedData snapshot. All fields are final and are set once in the constructor. CachedData stores
 * the ideal top speed for the current facing and the current speed, so later cost and speed
 * calculations all read the same values.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

public class OccInfo
{
    public final OccAgent oa;
    public final IAgentBodyShape shapeAgents;
    public final double priority, squeezeFactor;
    public final Predicate<OccAgent> collisionFilter, raisedPriorityFilter;
    public final IAgentBodyShape shapeGeom, shapeGeomDefault;
    public final CachedData cache;
    public final boolean tightGeometry;
    
    // CONSTRUCTOR
    public OccInfo(OccAgent oa, IAgentBodyShape shapeAgents, double squeezeFactor, IAgentBodyShape shapeActual, IAgentBodyShape shapeDefault,
                   double priority, Predicate<OccAgent> collisionFilter, Predicate<OccAgent> raisedPriorityFilter, CachedData cache, boolean tightGeometry)
    {
        super();
        this.oa = oa;
        this.priority = priority;
        this.collisionFilter = collisionFilter;
        this.squeezeFactor = squeezeFactor;
        this.raisedPriorityFilter = raisedPriorityFilter;
        this.cache = cache;
        this.shapeAgents = shapeAgents;
        // The shapeActual parameter is stored as shapeGeom and shapeDefault as shapeGeomDefault.
        this.shapeGeom = shapeActual;
        this.shapeGeomDefault = shapeDefault;
        this.tightGeometry = tightGeometry;
    }
    
    // PUBLIC METHODS

    @Override
    public String toString()
    {
        return oa.toString();
    }
    
    // INNER CLASS
    
    public static class CachedData
    {
        // PUBLIC VARIABLES
        
        // the ideal maximum speed the agent could move given the current orientation
        public final double maxVel;

        /** The magnitude of the agent's current velocity */
        public final double currVel;
        
        // CONSTRUCTOR

        public CachedData(double maxVel, double currVel)
        {
            super();
            this.maxVel = maxVel;
            this.currVel = currVel;
        }
        
        public CachedData(KB kb, OccAgent oa)
        {
            // maxVel is the ideal top speed along the current facing, not along any seek
            // direction, and currVel is a vector length, so it is never negative.
            this(OccAgent.getMaxVel(kb, oa.getOcc(), 0, oa.getDirFacing()), oa.getVel().length());
        }
    }
}
