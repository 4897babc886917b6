package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IUrn;

/**
 * A node in a tree of queues that picks among its child queues when an agent is processed.
 */
public class QMetaQueue implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * The exit for this MetaQueue
	 */
	private QMetaQueue d_exit;

	/**
	 * How this MetaQueue balances agents among its children
	 */
	private QBalancingType d_balancingType = QBalancingType.TIME;

	/**
	 * The URN used with this MetaQueue
	 */
	private IUrn<Integer> d_sortUrn = null;

	/**
	 * The parent of this MetaQueue
	 */
	private QMetaQueue d_parent = null;

	/**
	 * The next queue an agent will go to
	 */
	private QMetaQueue d_next = null;

	/**
	 * The children of the MetaQueue
	 */
	private Set<QMetaQueue> d_children = new LinkedIdentityHashSet();

	private List<QMetaQueue> d_entries;

	public QMetaQueue( QBalancingType balancingType, IUrn<Integer> sorter )
	{
		d_sortUrn = sorter;
		d_balancingType = balancingType;
	}

	public void setParent( QMetaQueue parent )
	{
		d_parent = parent;
	}

	public Set<QMetaQueue> getChildren()
	{
		return Collections.unmodifiableSet( d_children );
	}

	public void addChildren( Collection<? extends QMetaQueue> children )
	{
		for ( QMetaQueue child : children )
			addChild( child );
	}

	public void addChild( QMetaQueue child )
	{
		d_children.add( child );
	}

	public void changeNext( QMetaQueue newNext )
	{
		d_next = newNext;
	}

	public QMetaQueue getNext()
	{
		return d_next;
	}

	public IUrn<Integer> getDistributionUrn()
	{
		return d_sortUrn;
	}

	public QBalancingType getBalancingType()
	{
		return d_balancingType;
	}

	/**
	 * Returns the time at which this agent should be processed. With zero or one path it is the
	 * current time. Otherwise a random number of whole time steps is added, drawn from [0,
	 * npaths*4). For example, 3 paths gives 0 to 11 steps of dt.
	 */
	public double getProcessTime( KB kb, OccAgent who )
	{
		final int npaths = getNumPaths();
		int sample = 0;
		if ( npaths <= 1 )
			return kb.getCurrentSimTime();

		// Spread the processing over a random number of time steps, scaled by the number of paths
		final Random r = kb.getTimeBasedRandom( who.getOcc(), 32648477071L );
		sample = r.nextInt( npaths * 4 );
		return kb.getCurrentSimTime() + kb.getDt() * sample;
	}

	/**
	 * A node's count is the sum over its children, so a node with no children counts 0.
	 */
	public int getNumPaths()
	{
		return d_children.stream().mapToInt( QMetaQueue::getNumPaths ).sum();
	}

	/**
	 * Only TIME balancing picks a child; any other type returns null. The lowest wait time wins,
	 * and the earlier child keeps ties because the test is strict. The search stops early on a
	 * zero wait, or on a non-temporary result that has both a leader and a chosen path.
	 */
	public ProcessOption processOccupant( KB theKB, OccAgent who )
	{
		ProcessOption result = null;

		double bestTime = Double.MAX_VALUE;
		switch ( d_balancingType )
		{
		case TIME:
			for ( QMetaQueue child : d_children )
			{
				ProcessOption childResult = child.processOccupant( theKB, who );

				if ( childResult != null && ( result == null || childResult.waitTime < bestTime ) )
				{
					result = childResult;
					bestTime = result.waitTime;

					if ( bestTime == 0 || ( !result.temporary && result.leader != null && result.chosenQ != null ) )
						return result;
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Holds the result of choosing a path for an agent.
	 */
	public static class ProcessOption implements Serializable
	{
		private static final long  serialVersionUID = 1L;

		public boolean             temporary;
		public OccAgent            leader;
		public QPath               chosenQ;
		public QBaseQueue          parentQ;
		public double              waitTime;

		ProcessOption( boolean temporary, OccAgent leader, QPath chosenQ, double waitTime )
		{
			this.temporary = temporary;
			this.leader = leader;
			this.chosenQ = chosenQ;
			// parentQ is null whenever chosenQ is null.
			this.parentQ = chosenQ != null ? chosenQ.getParentQueue() : null;
			this.waitTime = waitTime;
		}
	}

}
