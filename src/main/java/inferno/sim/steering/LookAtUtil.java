package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Supplier;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Predicates;

public class LookAtUtil
{
    /**
     * Handle the orientate to target behavior so that it's not duplicated everywhere.
     */
    public static Vector3d orientToTargetIfVisible(KB kb, ITpSource target, OccAgent agent, Supplier<Vector3d> defaultVisualDir)
    {
        // The default direction is only computed on the paths that return it.
        if(target == null) return defaultVisualDir.get(); 
        
        // Agents in a vehicle always keep the default direction.
        if(agent.hasVehicle()) return defaultVisualDir.get(); 
        
        TriPoint orientTp = target.getTriPoint();
        
        /* keep the default direction if the line of sight is obstructed */
        if(kb.getMesh().isPathObstructed(agent.getLoc(), orientTp, 0, Predicates.alwaysTrue()))
        {
            return defaultVisualDir.get();
        }
        
        Vector3d lookAt = Util3D.vector(agent.getPos(), orientTp.p);
        
        // A zero-length vector, with the agent on the target, cannot give a direction. The negated
        // test also sends NaN to the default.
        if(!(Util3D.safeNormalize(lookAt, 0.000001) > 0)) return defaultVisualDir.get();
        
        return lookAt;
    }
}
