/*
 * Lines agents up along a polyline whose first point is the head where the parent queue serves
 * them. Agents arrive through addUnprocessedOccupant or are marked for removal through
 * markRemoveOccupant; both sets are applied only inside update. update enqueues new arrivals as
 * pending agents that walk to the tail target. Pending agents that tryIncrementOccTriPoint reports
 * as arrived are moved into d_occupants on the next update, and each gets a standing spot spaced
 * behind the one before. The agent at index 0 is offered to the parent through tryServiceAccept,
 * and when accepted every remaining spot is rebuilt so the line moves up.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * A path that agents line up along, spaced apart by a distance distribution, until the parent queue accepts the agent at the head.
 */
public class QPath implements Serializable
{

	static final long    serialVersionUID = 1L;

	private final String d_name;
	private final List<String> d_pointNames;

	/**
	 * The points making up this path
	 */
	private List<TriPoint>  d_pathPoints;
	/**
	 * The starting point of a path. This is the first point stored in d_pathPoints
	 */
	public TriPoint      d_pathHead;
	/**
	 * The queue this path belongs to
	 */
	private QBaseQueue d_parent;

	/**
	 * The agents currently enqueued in this QPath
	 */
	private List<OccAgent> d_occupants = new LinkedList<>();

	/**
	 * Agents walking toward the tail of the line but not yet standing in it.
	 */
	private List<OccAgent> d_pendingOccs = new LinkedList<>();

	/**
	 * Agents added since the last tick. They are enqueued at the start of the next update to avoid concurrent access.
	 * @see QPath#update
	 */
	public Set<OccAgent> d_unprocessedOccupants;

	/**
	 * Synchronized set of agents to drop; update removes each one from whichever stage it is in.
	 */
	public Set<OccAgent> d_removeOccupants;

	/**
	 * Pending agents that reached their target and wait for the next update to join d_occupants.
	 */
	private List<OccAgent> d_removeFromPending;

	/**
	 * Per-agent list of targets; getLast is the current target, and removeLast advances the agent
	 * toward the first element.
	 */
	private Map<OccAgent, LinkedList<TriPoint>> d_occPaths;

	/**
	 * Standing spots in line order: the first is d_pathHead and spot i belongs to occupant i,
	 * because they are regenerated in d_occupants order.
	 */
	private LinkedList<TriPoint> d_occPoints;

	/**
	 * Index of the path point before each spot, keyed by the spot's Point3d instance, so the
	 * spacing walk can resume from the newest spot.
	 */
	private Map<Point3d, Integer> d_occPointFPs;

	/**
	 * How many path points each agent has passed in force-follow mode; it shortens later target
	 * lists so passed points are not added again.
	 */
	private Map<OccAgent, Integer> d_numFollowPointsPassed;

	/**
	 * Spacing chosen for each agent, kept so that rebuilding the spots does not redraw it.
	 */
	private Map<OccAgent, Double> d_occDistPreference;

	private boolean d_forceFollowPath;

	private List<String> d_restrictedProfiles;

	private double  d_occReachedRadius;
	private double d_occHeadRadius;

	private double d_pathLength = 0.0d;

	/**
	 * Default spacing is a constant one metre.
	 */
	private IDistributedVal<UnitDouble> d_customPathSpacing = (IDistributedVal) new ConstantCurve( new UnitDouble( 1, SI.METER ) );

	public QPath( String name, KB theKB, List<TriPoint> spline, List<String> pointNames )
	{
		d_unprocessedOccupants = Collections.synchronizedSet(new LinkedIdentityHashSet());
		d_removeOccupants = Collections.synchronizedSet(new LinkedIdentityHashSet());
		d_name = name;
		d_pathPoints = new ArrayList<>();
		d_occPaths = new LinkedIdentityHashMap();
		d_occPoints = new LinkedList<>();
		d_occPointFPs = new LinkedIdentityHashMap();
		d_numFollowPointsPassed = new LinkedIdentityHashMap();
		d_occDistPreference = new LinkedIdentityHashMap();
		d_pointNames = pointNames;
		d_pathPoints.addAll(spline);
		// spline must not be empty, otherwise get(0) throws.
		d_pathHead = d_pathPoints.get( 0 );
		d_pathLength = PathGen.getPathLength( spline );
		d_forceFollowPath = false;
		d_occReachedRadius = 0.5;
		d_occHeadRadius = 0.5;
		d_removeFromPending = new LinkedList<>();
	}

	/**
	 * Builds a vertical segment of plus and minus heightMod around the target and asks the mesh
	 * for a triangle crossing it; returns null if there is none.
	 */
	private TriPoint findPoint(KB theKB, Point3d targetPoint, double heightMod)
	{
		Point3d p1 = new Point3d(targetPoint);
		Point3d p2 = new Point3d(p1.x, p1.y, p1.z + heightMod);
		Point3d p3 = new Point3d(p1.x, p1.y, p1.z - heightMod);
		targetPoint = p1;
		Tri t = theKB.getMesh().getTri(p1, p2, p3);
		if(t == null)
			return null;
		return new TriPoint(t, targetPoint);
	}

	public String getName()
	{
		return d_name;
	}

	public List<String> getPointNames()
	{
		return d_pointNames;
	}

	public void setParentSubUnit( QBaseQueue queue )
	{
		d_parent = queue;
	}

	public QBaseQueue getParentQueue()
	{
		return d_parent;
	}

	public void setForceFollowPath(boolean isActivated)
	{
		d_forceFollowPath = isActivated;
	}

	public boolean isForceFollowPath()
	{
		return d_forceFollowPath;
	}

	public void setRestrictedProfiles(List<String> ids)
	{
		d_restrictedProfiles = ids;
	}

	public List<String> getAcceptedProfiles()
	{
		return d_restrictedProfiles;
	}

	/**
	 * Returns false only when a list has been set and it contains id; a null list accepts every
	 * id.
	 */
	public boolean isAcceptedProfile(String id)
	{
		if(d_restrictedProfiles == null || !d_restrictedProfiles.contains(id))
		{
			return true;
		}
		return false;
	}

	public void setCustomSpacing(IDistributedVal<UnitDouble> dist)
	{
		d_customPathSpacing = dist;
	}

	public double getPathLength()
	{
		return d_pathLength;
	}

	/**
	 * How many total occupants are either queued or waiting in this path
	 * @return total occupants
	 */
	public int getNumOccupants()
	{
		return d_occupants.size() + d_pendingOccs.size();
	}

	public List<TriPoint> getPoints()
	{
		return d_pathPoints;
	}

	/**
	 * The check point is the second-to-last path point, so force-follow mode needs at least two
	 * path points here. An agent that is not pending must already have an entry in d_occPaths.
	 */
	public TriPoint getFollowPathCheckLoc(OccAgent who)
	{
		if(d_forceFollowPath && (d_pendingOccs.contains(who) || d_occPaths.get(who).getLast() == d_pathPoints.get(d_pathPoints.size()-1)))
		{
			return d_pathPoints.get(d_pathPoints.size() - 2);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Pending agents in free mode get three times the head radius. In force-follow mode, pending
	 * agents and agents targeting the final point get the length of the last segment. Everyone
	 * else gets d_occReachedRadius.
	 */
	public double getEndPointRadius(OccAgent who)
	{
		if(!d_forceFollowPath && d_pendingOccs.contains(who))
		{
			return d_occHeadRadius * 3;
		}
		else if(d_forceFollowPath && (d_pendingOccs.contains(who) || d_occPaths.get(who).getLast() == d_pathPoints.get(d_pathPoints.size()-1)))
		{
			return d_pathPoints.get(d_pathPoints.size() - 1).p.distance(d_pathPoints.get(d_pathPoints.size() - 2).p);
		}
		else
			return d_occReachedRadius;
	}

	public TriPoint getEndPoint()
	{
		if ( d_occPoints.size() > 0 )
		{
			return d_occPoints.getLast();
		}
		else
		{
			return d_pathHead;
		}
	}

	/**
	 * The first call on an empty line places the spot at the head with fore point 0; each later
	 * call adds the next spot behind the newest one.
	 */
	public LinkedList<TriPoint> generateOccPath( KB theKB, OccAgent who )
	{
		LinkedList<TriPoint> occPath = null;
		if ( d_occPoints.isEmpty() )
		{
			d_occPoints.add( d_pathHead );
			d_occPointFPs.put( d_pathHead.p, 0 );
			occPath = createOccPathFromHead( who, d_pathHead, 0 );
		}
		else
		{
			GenPointResult result = generateOccPoint( theKB, who );
			TriPoint lastOccPoint = result.point;
			d_occPointFPs.put( lastOccPoint.p, result.forePoint );
			occPath = createOccPathFromHead( who, lastOccPoint, result.forePoint );
		}
		return occPath;
	}

	/**
	 * Creates a queue linked list of points for agents to travel along
	 * @param who the agent the path is for
	 * @param head the first point of the path
	 * @param currentForePoint index of the path point preceding the head
	 * @return the list of points starting at the head
	 */
	private LinkedList<TriPoint> createOccPathFromHead( final OccAgent who, TriPoint head, final int currentForePoint )
	{
		LinkedList<TriPoint> path = new LinkedList<>();
		path.add( head );
		if ( d_forceFollowPath )
		{
			// Example: with 5 path points, fore point 1 and 1 point passed, count is 4 - 1 = 3, so
			// indices 2 and 3 are appended and the target becomes point 3.
			int count = d_pathPoints.size() - 1;
			if ( d_numFollowPointsPassed.get( who ) != null )
				count = count - d_numFollowPointsPassed.get( who );
			for ( int i = currentForePoint + 1; i <= count; i++ )
			{
				path.add( d_pathPoints.get( i ) );
			}
		}
		return path;
	}

	private GenPointResult generateOccPoint( KB theKB, OccAgent who )
	{
		int index = d_occupants.indexOf( who );
		// Compares Point3d references: once the newest spot is the final path point, further
		// agents are placed on that same point.
		if ( d_occPoints.getLast().p == d_pathPoints.get( d_pathPoints.size() - 1 ).p )
		{
			return new GenPointResult( d_pathPoints.get( d_pathPoints.size() - 1 ), d_pathPoints.size() - 1 );
		}

		// Walks along the path from the last occupant point until the given distance is covered
		Function<Double, GenPointResult> targetCalc = targetDistance ->
		{
			int currentForePoint = d_occPointFPs.get( d_occPoints.getLast().p );
			double targetDist = targetDistance;
			ListIterator<TriPoint> iter = d_pathPoints.listIterator( currentForePoint + 1 );
			Point3d lastPoint = d_occPoints.getLast().p;
			while ( iter.hasNext() )
			{
				TriPoint v = iter.next();
				double distCandidate = v.p.distance( lastPoint );
				if ( theUtil.eq( distCandidate, targetDist, 0.000001 ) )
				{
					return new GenPointResult( v, iter.previousIndex() );
				}
				else if ( distCandidate > targetDist )
				{
					Point3d newTarget = Util3D.linesegPoint( lastPoint, v.p, targetDist / distCandidate );
					TriPoint exitPoint = findPoint(theKB, newTarget, 1d);
					if ( exitPoint == null )
					{
						// If no triangle is found, the path point itself is used instead.
						return new GenPointResult( v, iter.previousIndex() );
					}
					return new GenPointResult( exitPoint, iter.previousIndex() - 1 );
				}
				else
				{
					targetDist -= distCandidate;
					lastPoint = v.p;
				}
			}

			// When the target distance runs past the end of the path, the spot is the final point.
			return new GenPointResult( d_pathPoints.get( d_pathPoints.size() - 1 ), d_pathPoints.size() - 1 );
		};

		// The initial 0.9 is always replaced by one of the three branches: the cached value, the
		// agent's social distance, or a draw from the spacing distribution. The two computed
		// values are cached.
		double targetDistance = 0.9d;
		if(d_occDistPreference.containsKey( who ))
		{
			targetDistance = d_occDistPreference.get( who );
		}
		else if(who.isSocialDistancingEnabled())
		{
			targetDistance = who.getSocialDistance();
			d_occDistPreference.put( who, targetDistance );
		}
		else
		{

			Random r = theKB.getTimeBasedRandom( who.getOcc(), 2351565019130L );
			targetDistance = d_customPathSpacing.getValue( r ).getValue( SI.METER );
			d_occDistPreference.put( who, targetDistance );
		}



		// Group scaling uses integer division, so a group of 3 gives 3/2 + 1 = 2 times the spacing
		// and a group of 1 leaves it unchanged. An ungrouped agent behind a grouped occupant is
		// scaled by that group's size.
		if(who.getGroup().isPresent())
		{
			targetDistance *= (who.getGroup().get().getCurrentSize() / 2) + 1;
		}
		else if ( index > 0 && d_occupants.get( index - 1 ).getGroup().isPresent() )
		{
			targetDistance *= (d_occupants.get( index - 1 ).getGroup().get().getCurrentSize() / 2) + 1;
		}

		GenPointResult result = targetCalc.apply( targetDistance );

		// Recording the spot makes the next call continue from it.
		d_occPoints.add( result.point );
		return result;
	}

	/**
	 * Registers the agent with the parent and makes it pending. In free mode the target is the
	 * newest spot, and the head spot is created first if the line is empty; in force-follow mode
	 * the target is the final path point.
	 */
	public void enqueueOccupant(KB theKB, OccAgent occ)
	{
		d_parent.setEnqueued( occ, this );
		LinkedList<TriPoint> path = new LinkedList<>();
		if ( !d_forceFollowPath )
		{
			if ( d_occPoints.size() == 0 )
			{
				generateOccPath( theKB, occ );
			}
			path.add( d_occPoints.getLast() );
			d_occPaths.put( occ, path );
			d_pendingOccs.add( occ );
		}
		else
		{
			path = new LinkedList<>();
			path.add( d_pathPoints.get( d_pathPoints.size() - 1 ) );
			d_pendingOccs.add( occ );
			d_occPaths.put( occ, path );
		}
	}

	public void dequeueOccupant( KB theKB, OccAgent occ )
	{
		d_occupants.remove( occ );
		d_occDistPreference.remove( occ );
		d_occPaths.remove( occ );
		d_numFollowPointsPassed.remove( occ );
		// All spots are cleared and rebuilt in d_occupants order, so each remaining agent moves
		// one place forward while keeping its cached spacing.
		d_occPoints.clear();
		if ( d_occupants.size() > 0 )
		{
			for(OccAgent occToModify : d_occupants)
			{
				LinkedList<TriPoint> path = generateOccPath( theKB, occToModify );
				d_occPaths.put( occToModify, path );
			}
		}
	}

	/**
	 * Adds all unprocessed occupants from the last tick and determines if an occupant can be accepted from the queue
	 * @param theKB the simulation knowledge base
	 */
	public void update( KB theKB )
	{
		// The order matters: arrivals are enqueued first, arrived pending agents are promoted
		// next, removals are applied, and only then is the head offered for service.
		if(!d_unprocessedOccupants.isEmpty())
		{
			processOccupants( theKB );
		}
		if(!d_removeFromPending.isEmpty())
		{
			recalculatePending( theKB );
		}

		// Works on a snapshot because the synchronized set can grow meanwhile; removeAll drops
		// only the snapshot, so marks added during the loop wait for the next update.
		List<OccAgent> toRemove = new ArrayList<>(d_removeOccupants);
		for(OccAgent occ : toRemove)
		{
			if(d_unprocessedOccupants.contains(occ))
			{
				d_unprocessedOccupants.remove(occ);
			}
			else if(d_pendingOccs.contains(occ))
			{
				d_pendingOccs.remove( occ );
				d_occPaths.remove( occ );
			}
			else if(d_occupants.contains( occ ))
			{
				dequeueOccupant( theKB, occ );
			}
		}
		d_removeOccupants.removeAll(toRemove);
		if ( d_occupants.size() > 0)
		{
			// In force-follow mode the head is offered only once it is within the end-point radius
			// of the first path point; in free mode it is offered on every update.
			if(d_forceFollowPath )
			{
				OccAgent first = d_occupants.get(0);
				if ( first.getLoc().p.distance( d_pathPoints.get( 0 ).p ) < getEndPointRadius( first ))
				{
					if ( d_parent.tryServiceAccept( first, this ) )
					{
						dequeueOccupant( theKB, first );
					}
				}
			}
			else if ( d_parent.tryServiceAccept( d_occupants.get( 0 ), this ) )
			{
				dequeueOccupant( theKB, d_occupants.get( 0 ) );
			}
		}
	}

	private void processOccupants( KB theKB )
	{
		List<OccAgent> copy = new ArrayList<>(d_unprocessedOccupants);
		// Sorting by id makes the enqueue order independent of the order agents were added to the
		// set.
		Collections.sort(copy, (OccAgent o1, OccAgent o2) ->
		{
			return Integer.compare( o1.getId(), o2.getId() );
		});
		for(OccAgent occ : copy)
		{
			enqueueOccupant( theKB, occ );
		}
		d_unprocessedOccupants.removeAll(copy);
	}

	/**
	 * Insertion-sorts the arrived agents by distance to their target, so the nearest one joins
	 * first and takes the frontmost free spot. The strict less-than puts an agent with an equal
	 * distance after those already sorted.
	 */
	private void recalculatePending( KB theKB )
	{
		LinkedList<OccAgent> sortedOccs = new LinkedList<>();
		LinkedList<Double> sortedDist = new LinkedList<>();
		for(OccAgent occ : d_removeFromPending)
		{
			double dist = 1d;
			if(d_forceFollowPath )
			{
				if ( d_pathPoints.size() == 1 )
					dist = occ.getLoc().p.distance( d_occPaths.get( occ ).getLast().p );
				else if ( d_pathPoints.size() > 1 )
					dist = occ.getLoc().p.distance( d_pathPoints.get( d_pathPoints.size() - 2 ).p );
			}
			else
			{
				dist = occ.getLoc().p.distance( d_occPaths.get( occ ).getLast().p );
			}
			if(sortedOccs.isEmpty())
			{
				sortedOccs.add( occ );
				sortedDist.add( dist );
			}
			else
			{
				boolean notInserted = true;
				for(int i = 0; i < sortedOccs.size(); i++)
				{
					if(dist < sortedDist.get(i))
					{
						sortedDist.add( i, dist );
						sortedOccs.add( i, occ );
						notInserted = false;
						break;
					}
				}
				if(notInserted)
				{
					sortedDist.add( dist );
					sortedOccs.add( occ );
				}
			}
		}

		for(OccAgent occ : sortedOccs)
		{
			d_occupants.add( occ );
			d_removeFromPending.remove( occ );
			LinkedList<TriPoint> path = generateOccPath( theKB, occ );
			d_occPaths.put( occ, path );
		}
		// Every remaining pending agent is retargeted to the newest spot; they all share one list
		// instance.
		if ( !d_forceFollowPath && d_pendingOccs.size() > 0 )
		{
			LinkedList<TriPoint> path = new LinkedList<>();
			path.add( d_occPoints.getLast() );
			for ( OccAgent pending : d_pendingOccs )
			{
				d_occPaths.put( pending, path );
			}
		}
	}

	/**
	 * Agents not yet enqueued have no target list, so their own location is returned.
	 */
	public TriPoint getOccupantTriPoint( OccAgent who )
	{
		if ( d_unprocessedOccupants.contains( who ) )
		{
			return who.getLoc();
		}
		else
		{
			return d_occPaths.get( who ).getLast();
		}
	}

	/**
	 * Returns the spot of the last standing occupant, with the index clamped to 0 when nobody
	 * stands in the line.
	 */
	public TriPoint getLastOccPoint()
	{
		if ( d_occPoints.isEmpty() )
			return d_pathHead;
		int index = d_occupants.size() - 1;
		if ( index < 0 )
			index = 0;
		return d_occPoints.get( index );
	}

	public boolean tryIncrementOccTriPoint( KB theKB, OccAgent who )
	{
		// In force-follow mode each call counts one more passed point. Reaching the final path
		// point while pending moves the agent and its group members to this path in the parent and
		// returns true.
		if (d_forceFollowPath && d_pathPoints.contains( d_occPaths.get( who ).getLast()) )
		{
			d_numFollowPointsPassed.putIfAbsent( who, 0 );
			d_numFollowPointsPassed.put( who, d_numFollowPointsPassed.get( who ) + 1 );
			if ( d_pathPoints.get( d_pathPoints.size() - 1 ) == d_occPaths.get( who ).getLast() )
			{
				if(d_pendingOccs.contains(who))
				{
					d_removeFromPending.add( who );
					d_pendingOccs.remove( who );
					d_parent.setQPath( who, this );
					who.getGroup().ifPresent(gp ->
					{
						for(OccAgent g : gp.getMembers())
						{
							if(g != who)
							{
								d_parent.setQPath( g, this );
							}
						}
					});
					return true;
				}

			}
		}
		else if(!d_forceFollowPath && d_pendingOccs.contains( who ))
		{
			d_removeFromPending.add( who );
			d_pendingOccs.remove( who );
			d_parent.setQPath( who, this );
			return false;
		}
		// With only one target left there is nothing to advance, so false is returned; otherwise
		// the current target is dropped and true is returned.
		if ( d_occPaths.get( who ).size() == 1 )
		{
			return false;
		}
		else
		{
			d_occPaths.get( who ).removeLast();
			return true;
		}
	}

	public int getEnqueuedOccCount()
	{
		return d_occupants.size() + d_pendingOccs.size();
	}

	public int getUnprocessedOccCount()
	{
		return d_unprocessedOccupants.size();
	}

	public void addUnprocessedOccupant( OccAgent who )
	{
		d_unprocessedOccupants.add( who );
	}

	public IDistributedVal<?> getPathSpacingDistribution()
	{
		return d_customPathSpacing;
	}

	protected IDistributedVal<UnitDouble> getSpacingDist()
	{
		return d_customPathSpacing;
	}

	/**
	 * A leader sorts before its own follower; otherwise followers are compared through their
	 * leaders, then by index in d_occupants, where agents not in the line get -1 and sort first.
	 */
	public int compare( OccAgent o1, OccAgent o2)
	{
		if(o1 == o2)
			return 0;
		OccAgent firstLdr = d_parent.getLeaderOfOcc( o2 );
		if ( firstLdr == o1 )
		{
			return -1;
		}
		OccAgent secondLdr = d_parent.getLeaderOfOcc( o1 );

		if(secondLdr == o2)
		{
			return 1;
		}
		if(secondLdr != null)
		{
			o1 = secondLdr;
		}
		if(firstLdr != null)
		{
			o2 = firstLdr;
		}


		if(o1 == o2)
			return 0;

		return Integer.compare( d_occupants.indexOf( o1 ), d_occupants.indexOf( o2) );

	}

	public boolean isOccHeadStuck(KB theKB)
	{
		// The line counts as stuck when its standing head is slow, or when nobody stands and the
		// first pending agent is slow but not waiting.
		if(d_occupants.size() > 0 && d_occupants.get(0).isSlow(theKB))
		{
			return true;
		}
		else if(d_occupants.size() == 0 && d_pendingOccs.size() > 0 && d_pendingOccs.get(0).isSlow( theKB ) && !d_pendingOccs.get(0).isWaiting( theKB ))
		{
			return true;
		}

		return false;

	}

	public void markRemoveOccupant(OccAgent who)
	{
		d_removeOccupants.add(who);
	}

	/**
	 * Utility class holding the results of searching for a point given an existing path and a target distance.
	 */
	static class GenPointResult
	{
		/**
		 * The chosen spot.
		 */
		public TriPoint point;
		/**
		 * Index of the path point before the spot, stored in d_occPointFPs.
		 */
		public int      forePoint;

		GenPointResult( TriPoint point, int forePoint )
		{
			this.point = point;
			this.forePoint = forePoint;
		}
	}

}
