package merlin.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

public class AStar
{
	/**
	 * NodeT needs consistent equals and hashCode for the discovered set, and neighborFunc must
	 * return a non-null collection.
	 */
	public static <NodeT> IAStarResult getPath(final NodeT start,
			final Function<NodeT, ? extends Collection<? extends NodeT>> neighborFunc,
			final ToDoubleFunction<NodeT> heuristicFunc, final ToDoubleBiFunction<NodeT, NodeT> edgeCostFunc,
			final Predicate<NodeT> goalTest)
	{
		double heuristic = heuristicFunc.applyAsDouble(start);
		final PriorityQueue<ANode<NodeT>> open = new PriorityQueue<>();
		final Set<NodeT> openSet = new HashSet<>();
		int failureTypes = 0;
		ANode<NodeT> end = null;
		
		// add the start node to the candidate set
		final ANode<NodeT> startNode = new ANode<>(null, start, 0, heuristic);
		open.add(startNode);
		// The start counts as discovered, so a neighbor leading back to it is skipped.
		openSet.add(startNode.node);
		
		// repeat until either the open set is empty (unreachable target) or a
		// goal node is reached
		while (!open.isEmpty())
		{
			final ANode<NodeT> curNode = open.remove();
			
			// The goal test runs on removal, not on discovery, so a start that passes it gives a
			// one-node path.
			if (goalTest.test(curNode.node))
			{
				end = curNode;
				break; // goal reached
			}
			
			final var neighbors = neighborFunc.apply(curNode.node);
			for (final NodeT neighbor : neighbors)
			{
				// a node is treated as explored as soon as it is discovered and is
				// never considered again
				
				if (!openSet.add(neighbor))
					continue; // already discovered
					
				heuristic = heuristicFunc.applyAsDouble(neighbor);
				final double edgeCost = edgeCostFunc.applyAsDouble(curNode.node, neighbor);
				open.add(new ANode<>(curNode, neighbor, curNode.g + edgeCost, heuristic));
			}
		}
		
		if (end != null)
			return new AStarSuccess(end);
		// Reached only when every discovered node was removed without passing goalTest.
		return new AStarFailure(failureTypes);
	}
	
	public static class ANode<NodeT> implements Comparable<ANode<NodeT>>
	{
		public final ANode<NodeT>	parent;
		public final NodeT			node;
		
		/**
		 * accumulated cost of the path from the start to this node
		 */
		public final double			g;
		
		/**
		 * path cost + heuristic cost from the considered node to the final node
		 */
		public final double			f;
		
		public ANode(final ANode<NodeT> parent, final NodeT node, final double pathCost, final double heuristic)
		{
			this.parent = parent;
			this.node = node;
			g = pathCost;
			f = g + heuristic;
		}
		
		/**
		 * Counts nodes from this one back to the start, both included: start, a, b gives 3.
		 */
		public int getPathCount()
		{
			int i = 0;
			for (ANode<?> node = this; node != null; node = node.parent, i++)
			{}
			return i;
		}
		
		@Override
		public int compareTo(final ANode<NodeT> obj)
		{
			final int f_comp = Double.compare(f, obj.f);
			// On equal f, the shorter chain comes first, e.g. counts 3 and 5 give -1; unequal
			// nodes with equal counts still compare as 0.
			if (f_comp == 0)
			{
				if (equals(obj))
					return 0;
				final int p = getPathCount(), o = obj.getPathCount();
				return Integer.signum(p - o);
			}
			return f_comp;
		}
		
		@Override
		public boolean equals(final Object obj)
		{
			if (obj == this)
				return true;
			if (!(obj instanceof ANode<?>))
				return false;
			
			final ANode<?> o = (ANode<?>) obj;
			// Parents are compared recursively, walking both chains back to the start.
			return g == o.g && f == o.f && Objects.equals(node, o.node) && Objects.equals(parent, o.parent);
		}
	}
	
	public static class AStarFailure implements IAStarResult
	{
		public static final int	BOUNDARY		= 0b00000001;
		public static final int	EDGE_FILTERED	= 0b00000100;
		
		public final int		types;
		
		public AStarFailure(final int types)
		{
			this.types = types;
		}
		
		public boolean test(final int failureType)
		{
			// True only if every bit of failureType is set, e.g. types 0b101 passes BOUNDARY but
			// not 0b11.
			return (types & failureType) == failureType;
		}
		
		public boolean testBoundary()
		{
			return test(BOUNDARY);
		}
		
		public boolean testEdgeFiltered()
		{
			return test(EDGE_FILTERED);
		}
	}
	
	public static class AStarSuccess implements IAStarResult
	{
		/**
		 * reference to the final path node; get parents to reconstruct the full
		 * path
		 */
		public final ANode<?> node;
		
		public AStarSuccess(final ANode<?> node)
		{
			this.node = node;
		}
	}
	
	public interface IAStarResult
	{
		// base type to indicate success or failure, with additional fields in
		// subclasses containing required data
		
	}
}
