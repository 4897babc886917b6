package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.data2.seekarea.IdleParams;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.powerlaw.PowerLawNavigateMesh;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

/**
 * Factory and prediction helpers for occupant steering; prediction helpers read the agent's
 * current position and velocity.
 */
public class SteerUtil {
    
    /**
     * Picks the steering behaviour from group membership and the reactive_steering parameter; the
     * four branches cover every combination of the two flags.
     */
    public static ISteeringBehavior newSeekSteer(KB kb, OccAgent agent, IPathPlanner planner) {
    
        // PowerLaw test code
        if (System.getProperty("powerlaw") != null) {
            // Any set value of the powerlaw system property takes precedence over both flags.
            return new PowerLawNavigateMesh(new Seek(kb, agent, planner, Double.NaN, null));
        }
        
        boolean reactive_steering = kb.getParams().reactive_steering; 
        boolean isInGroup = (agent.getOcc().occupantGroup != null);
        if (isInGroup && reactive_steering) {
            // For seeking, both NavigateMesh predicates are fixed to true, unlike the idle
            // variant, which takes them from IdleParams.
            return new NavigateMesh(new RegroupPlanner.RegroupPlannerSeek(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, planner)), Predicates.alwaysTrue(), Predicates.alwaysTrue());
        } else if (isInGroup && !reactive_steering) {
            return new RegroupPlanner.RegroupPlannerMoveToGoal(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, planner));
        } else if (!isInGroup && reactive_steering) {
            return new NavigateMesh(new Seek(kb, agent, planner, Double.NaN, null), Predicates.alwaysTrue(), Predicates.alwaysTrue());
        } else if (!isInGroup && !reactive_steering) {
            return new MoveToGoal(kb, agent, planner);
        }
        else {
            // Unreachable, since the branches above cover all four cases; the assert only fires
            // with assertions enabled, so the throw also ends the method.
            assert(false);
            throw new RuntimeException("This should not happen.");
        }
    }
    
    
    /**
     * Provides a steering behavior in a seek area
     */
    public static ISteeringBehavior newIdleSteer(KB kb, OccAgent agent, IdleParams params, Supplier<ISeekCalc> moveAroundSupplier, Supplier<Pair<ITpSource, Vector3d>> arrivalPointSupplier) {
        // Only the supplier for the chosen mode is called, so the other may do work or fail
        // without effect.
        if (kb.getParams().reactive_steering) {
            return new NavigateMesh(
                    moveAroundSupplier.get(),
                    Predicates.always(params.avoidOthers),
                    Predicates.always(params.isCollidable));
        } else {
            Pair<ITpSource, Vector3d> pair = arrivalPointSupplier.get();
            return new Arrive(pair.v1, pair.v2);
        }
    }
    
    /**
     * Provides the idle steer of the agent's current seek area.
     */
    public static ISteeringBehavior newIdleSteer(KB kb, OccAgent agent, IdleParams params) {
        return AiUtil.getCurrentSeekArea(kb, agent).getIdleSteer(kb, agent, params);
    }

    /**
     * Distance covered at the current speed, e.g. speed 1.2 over predTime 2 gives 2.4.
     */
    public static double getPredDistance(Occupant occ, double predTime) {
        return predTime * occ.vel.length();
    }
    
    /**
     * Makes a crude velocity based prediction: the agent's position moved by
     * its velocity over predTime.
     */
    public static Point3d getPredPoint(OccAgent agent, double predTime) {
        // As in getPredDistance, predTime scales the velocity, so the point lies the distance
        // getPredDistance gives away from the agent; a stationary agent stays where it is.
        Vector3d predV = new Vector3d(agent.getVel());
        predV.scale(predTime);
        Point3d predictPt = Inter.add(agent.getPos(), predV);
        return predictPt;
    }
    
    /**
     * Returns the normalized velocity direction of the agent; a zero vector for a stationary agent.
     */
    public static Vector3d getPredVec(OccAgent agent) {
        Vector3d predV = new Vector3d(agent.getVel());
        Util.safeNormalize(predV, 1e-9);
        return predV;
    }
    
        
    /**
     * Returns the prediction direction associated with the path follower. This
     * assumes that the steering behavior is showing you some locomotion
     */
    public static Vector3d getPredictDir(KB kb, OccAgent agent, PathFollow pathFollow) {
        // A zero stub selects the branch that runs from the current seek point to the next one.
        return getPredictDir(kb, agent, pathFollow, 0);
    }
    
    /**
     * Returns the prediction direction associated with the path follower. This
     * assumes that the steering behavior is showing you some locomotion
     * 
     * A non-zero round_prediction_stub takes the direction over the seek points
     * within that distance, which gives a sensible direction on curvy paths.
     */
    
    public static Vector3d getPredictDir(KB kb, OccAgent agent, PathFollow pathFollow, double round_prediction_stub) {
        // The path follow always knows where it's headed
        IPathSeek pto = pathFollow.getSeek();
        
        // A direction supplied by the seek is used as is; the fallbacks below run only when it is
        // null.
        Vector3d dir = pto.getPredictDir(); 
        if (dir == null) {
            if (round_prediction_stub != 0) {
                // Direction from the first to the last seek point within the prediction distance
                List<Point3d> pts = new ArrayList<>();
                // Expects at least one point back; get(0) throws on an empty list.
                pathFollow.getSeekPoints(kb, agent.getPos(), round_prediction_stub, false, false, pts);
                Point3d start_pt = pts.get(0);
                Point3d end_pt = pts.get(pts.size()-1);
                // if both ended up on the same point then use the next seek point
                if (start_pt.equals(end_pt)) {
                    end_pt = pathFollow.getNextSeekPt().p;
                }
                // and if all else fails, start from the agent's position
                if (start_pt.equals(end_pt)) {
                    start_pt = agent.getPos();
                }
                dir = Util3D.vector(start_pt, end_pt);
                Util.safeNormalize(dir, 1e-9);
            } else {
                // Direction from the current seek point to the next one; when they are the same
                // seek, the direction starts at the agent's position instead
                IPathSeek pto_next = pathFollow.getNextSeek();
                // Identity comparison: when the next seek is the same object, there is no segment
                // between seek points.
                Point3d start_pt = pto == pto_next ? agent.getPos() : pto.getSeekPt().p;

                Point3d end_pt = pto_next.getSeekPt().p;
                dir = Util3D.vector(start_pt, end_pt);
                Util.safeNormalize(dir, 1e-9);
            }
        }
        return dir;
    }
    

}
