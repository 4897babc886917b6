/*
 * Navigation goal data made of a point source, a radius and a planner flag; begin() creates the
 * instance that does the steering. Equality and hashing use the source's current tri-point and the
 * radius but not the planner flag, so goals that differ only in planner compare equal.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * A navigation goal to a specific location and radius.
 */
public class PointGoal implements ISeekGoal, Serializable
{
	static final long serialVersionUID = 1L;
	
	public final ITpSource ptSrc;
	public final double radius;
	/**
	 * Package-visible and not final. Of the constructors, only the three-argument one sets it.
	 */
	boolean useShortestPlanner = false;

	public PointGoal (ITpSource ptSrc, double radius)
	{
		this.ptSrc = ptSrc;
		this.radius = radius;
	}
	
	public PointGoal (ITpSource ptSrc, double radius, boolean useShortestPlanner)
	{
		this(ptSrc, radius);
		this.useShortestPlanner = useShortestPlanner;
	}
	
	@Override
	public int hashCode()
		{ return 1714717917 + ptSrc.getTriPoint().hashCode() + theUtil.hashCode(radius); }
	
	@Override
	public boolean equals (Object o)
	{
		if (o == this) return true;
		if (!(o instanceof PointGoal)) return false;
		PointGoal goal = (PointGoal) o;
		return this.ptSrc.getTriPoint().equals(goal.ptSrc.getTriPoint()) && this.radius == goal.radius;
	}
	
	@Override
	public boolean isImmediate()
		{ return false; }

	@Override
	public PointGoal$Instance begin (KB kb, OccAgent agent)
		{ return new PointGoal$Instance(this); }
}
