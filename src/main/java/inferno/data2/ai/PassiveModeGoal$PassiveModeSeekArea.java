/*
 * Singleton seek area for passive mode that has no destination: it lists no rooms, gives no
 * location and contains no point. For idling it falls back to the agent's current area as a point.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ASeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;

class PassiveModeGoal$PassiveModeSeekArea extends ASeekArea
{
	private static final long serialVersionUID = 1L;
	public static final PassiveModeGoal$PassiveModeSeekArea INSTANCE = new PassiveModeGoal$PassiveModeSeekArea();
	
	private PassiveModeGoal$PassiveModeSeekArea()
		{ super(0); }
	
	/**
	 * Returning the shared instance keeps deserialization from creating a second copy of the
	 * singleton.
	 */
	@SuppressWarnings ("unused")
	private Object readResolve() throws ObjectStreamException
		{ return INSTANCE; }
	
	@Override
	public ISteeringBehavior getIdleSteer (KB kb, OccAgent agent, IdleParams params)
		{ return IGoalInstance.getCurrentAreaAsPoint(kb, agent).getIdleSteer(kb, agent, params); }

	@Override
	public Collection<ANode> getDestinationRooms()
		{ return Collections.emptyList(); }

	@Override
	public TriPoint getDestinationLoc (KB kb, OccAgent agent)
		{ return null; }

	@Override
	public boolean contains (KB kb, TriPoint tp)
		{ return false; }
}
