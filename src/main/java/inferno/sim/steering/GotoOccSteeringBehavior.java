package inferno.sim.steering;

import inferno.sim.steering.simple.ProxySteeringBehavior;

/**
 * This basically just wraps another occ AI steering behavior.
 */
public class GotoOccSteeringBehavior extends ProxySteeringBehavior
{
    private static final long serialVersionUID = 1L;

    /**
     * Only passes impl to the superclass; this class adds no members of its own.
     */
    public GotoOccSteeringBehavior(ISteeringBehavior impl)
    {
        super(impl);
    }
}
