/*
 * Supplies steering targets as mesh locations (TriPoint) that callers re-query through
 * getTriPoint, so a target can move between queries. Each source also reports through isStatic
 * whether its location can change, and through isEqual whether another source names the same
 * target. Four sources are given: one follows an agent, one follows an attractor, one falls back
 * from a desired source to a backup, and one places a point a set distance from a leader agent
 * toward a follower. Equality is judged by exact class and by reference identity of the agents or
 * attractors involved, not by equals.
 */
package inferno.sim.steering;

import inferno.data2.AttractorSim;
import inferno.data2.CrossedEdgesException;
import inferno.data2.EdgeCrossing;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public interface ITpSource
{
    /**
     * Quick Test if the provided location
     * is static or actively changing. e.g. some static point
     * vs agent coordinates that might change.
     */
    boolean isStatic();

    /**
     * returns location of this
     */
    TriPoint getTriPoint();
    
    /** check target == source */
    boolean isEqual(ITpSource source);

    /**
     * TriPoint Source that follows the location of an agent.
     */
    public static class AgentTpSource implements ITpSource, Serializable
    {
        private static final long serialVersionUID = 1L;
        
        private final OccAgent d_agent;
        
        public AgentTpSource(OccAgent i_agent)
        {
            d_agent = i_agent;
        }

        @Override
        public boolean isEqual(ITpSource other)
        {
            if(other == this) return true;
            if(other == null) return false;
            
            // An exact class match means an OffsetTpSource is never equal to a plain AgentTpSource
            // on the same agent, in either direction.
            if (!other.getClass().equals(getClass())) return false;
            
            return ((AgentTpSource)other).d_agent == d_agent;
        }
        
        public final OccAgent getAgent() { return d_agent; }

        @Override
        public boolean isStatic()
        {
            // Always false, since the agent's location can change between queries.
            return false;
        }

        @Override
        public TriPoint getTriPoint()
        {
            return d_agent.getLoc();
        }
        
        public String toString()
        {
            return d_agent.toString();
        }
    }

    /**
     * Attractor as a target
     */
    public static class AttractorSource implements ITpSource, Serializable
    {
        private static final long serialVersionUID = 1L;
        
        public final AttractorSim attractor;

        public AttractorSource(AttractorSim attractor)
        {
            this.attractor = attractor;
        }
        
        @Override
        public boolean isEqual(ITpSource other)
        {
            if(other == this) return true;
            if(other == null) return false;
            
            if (!other.getClass().equals(getClass())) return false;
            
            return ((AttractorSource)other).attractor == attractor;
        }

        @Override
        public boolean isStatic()
        {
            // Reports a moving target whenever trackCreator is set on the attractor.
            return !attractor.trackCreator;
        }

        @Override
        public TriPoint getTriPoint()
        {
            return attractor.getLocation();
        }
        
        public String toString()
        {
            return attractor.name;
        }
    }

    /** 
     * "if desired is not valid, use this backup".
     */
    public static class BackupTpSource implements ITpSource, Serializable
    {
        private static final long serialVersionUID = 1L;
        
        public final ITpSource desired;
        public final ITpSource backup;
        
        public BackupTpSource(ITpSource desired, ITpSource backup)
        {
            this.desired = desired;
            this.backup = backup;
        }

        @Override
        public boolean isEqual(ITpSource other)
        {
            if(other == this) return true;
            if(other == null) return false;
            
            if (!other.getClass().equals(getClass())) return false;
            
            BackupTpSource casted = (BackupTpSource)other;
            
            // Each component is compared with its counterpart through its own isEqual, so desired
            // is matched only with desired and backup only with backup.
            return casted.desired.isEqual(desired) && casted.backup.isEqual(backup);
        }
        
        @Override
        public boolean isStatic()
        {
            // Static only if both sources are, because either one may end up supplying the
            // location.
            return desired.isStatic() && backup.isStatic();
        }
        
        @Override
        public TriPoint getTriPoint()
        {
            TriPoint tp = desired.getTriPoint();
            // A null triangle on the desired location switches to the backup, which is queried
            // only in that case and is returned even if its own triangle is null.
            return tp.tri == null ? backup.getTriPoint() : tp;
        }
    }

    /**
     * Location offset from a leader agent towards a follower.
     * Falls back to the follower's location on error.
     */
    public static class OffsetTpSource extends AgentTpSource
    {
        private static final long serialVersionUID = 1L;
        
        private Mesh d_mesh;
        private OccAgent d_follower;
        /**
         * Distance from the leader toward the follower at which the target is placed.
         */
        private double d_distOffLeader;

        public OffsetTpSource(OccAgent i_leader, Mesh i_mesh, OccAgent i_follower, double i_distOffLeader)
        {
            super(i_leader);
            d_mesh = i_mesh;
            d_follower = i_follower;
            d_distOffLeader = i_distOffLeader;
        }

        @Override
        public boolean isEqual(ITpSource other)
        {
            if(other == this) return true;
            if(other == null) return false;
            
            if (!other.getClass().equals(getClass())) return false;
            
            OffsetTpSource casted = (OffsetTpSource)other;
            
            // Leader and follower are compared by reference and the offset distance by exact
            // double equality.
            return casted.getAgent() == getAgent() && casted.d_follower == d_follower && casted.d_distOffLeader == d_distOffLeader;
        }

        @Override
        public TriPoint getTriPoint()
        {
            // The inherited agent is the leader, so this is the leader's current location.
            TriPoint tp = super.getTriPoint();
            
            /**
             * First calc offset location towards the follower
             */
            Vector3d moveTowardsFollower = Util3D.vector(tp.p, d_follower.getPos());
            // The direction from leader to follower is made unit length and then scaled to the
            // offset; with the leader at (0,0,0), the follower at (4,0,0) and an offset of 1, the
            // point becomes (1,0,0).
            moveTowardsFollower.normalize();
            moveTowardsFollower.scale(d_distOffLeader);
            Point3d offset = new Point3d(tp.p);
            offset.add(moveTowardsFollower);
            
            // When the offset point stays inside the leader's own triangle, no walk across the
            // mesh is needed.
            if(tp.tri.containsExact(offset))
            {
                return new TriPoint(tp.tri, offset);
            }
            
            
            try
            {
                // Otherwise the offset vector is traced across mesh edges from the leader's point,
                // with the filter rejecting exit edges.
                EdgeCrossing fastNot2D = d_mesh.getCrossedEdges(tp.tri, tp.p, moveTowardsFollower, PathFilters.filterEdges(EdgeFilters.rejectAllExits()), 1);
                
                if(fastNot2D == null) 
                {
                    // No crossing is reported, so the leader's own location is kept.
                    return tp;
                }
                else
                {
                    // Uses the triangle the trace entered and the destination point it reached.
                    return new TriPoint(fastNot2D.enterLoc.tri, fastNot2D.destPt);
                }
            }
            catch (CrossedEdgesException e)
            {
                // A failed trace falls back to the follower's current location.
                return d_follower.getLoc();
            }

        }
    }
}
