package inferno.data2;

import inferno.data2.ai.IProgressNote;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.PointGoal;
import inferno.sim.steering.Shortest;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.actions.WriteMesh;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * A queue made of waiting paths that lead occupants to service points.
 */
public class QBaseQueue extends QMetaQueue implements Serializable {

	/**
	 * For IO
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * Name of this queue for results purposes
	 */
	private final String d_name;
	
	/**
	 * Color, for results purposes
	 */
	private final Color d_color;
	
	/**
	 * Profiles that are not allowed into this queue
	 */
	private List<String> d_restrictedProfiles;
	
	/**
	 * Flag that contains info on whether occupants within the queue are stuck or not
	 */
	private boolean d_occupantsStuck = false;
	
	/**
	 * The services attached to this serving zone
	 */
	private List<QServicePoint> d_services = new ArrayList<>();
	
	/**
	 * Mapping of occupants to services they are using
	 */
	private Map<OccAgent, QServicePoint> d_occServiceMap = new LinkedIdentityHashMap<OccAgent, QServicePoint>();
	
	/**
	 * The queueing lines, or paths, associated with this serving zone
	 */
	private List<QPath> d_paths;
	
	/**
	 * When an occupant is accepted into a service, this path becomes "hot"
	 * Hot paths are moved to the end of the path list at the end of update()
	 */
	private List<QPath> d_hotPaths = new ArrayList<>();
	
	/**
	 * Mapping of occupants to paths they are using
	 */
	private Map<OccAgent, QPath> d_occPathsMap = new LinkedIdentityHashMap<OccAgent, QPath>();
	
	/**
	 * Marks the occupant as the leader of a group.
	 */
	private final Map<OccGroup, OccAgent> d_groupLeaders = new LinkedIdentityHashMap<>();
	
	/**
	 * These are potential group leaders that need to be processed for their final choice of queues.
	 * Key: potential leader
	 * Value: processed results
	 */
	private final Map<OccAgent, ProcessOption> d_unprocessedLeaderContenders = new LinkedIdentityHashMap<>();
	
	/**
	 * Go to positions for occupants heading to a service
	 */
	private Map<OccAgent, Stack<TriPoint>> d_occDestinations = new LinkedIdentityHashMap<OccAgent, Stack<TriPoint>>();
	
	/**
	 * Set of occupants that are ready for whatever process comes next
	 */
	private Set<OccAgent> d_occReady = new IdentityHashSet<OccAgent>();
	
	/**
	 * Set of occupants that need to be updated with new steering destinations
	 */
	private Set<OccAgent> d_needsNewSteering = new IdentityHashSet<>();
	
	/**
	 * Map of the last known "go to" destinations each occupant
	 * Used to determine if the occupant needs new steering commands
	 */
	private Map<OccAgent, TriPoint> d_lastKnownSteeringDest = new IdentityHashMap<>();
	
	/**
	 * Set of agents that are "idling," or moving to stay in position
	 */
	private Set<OccAgent> d_idlingAgents = new IdentityHashSet<>();
	
	/**
	 * Average time it takes for this queue to service a person
	 */
	private double d_avgServiceTime = 1;
	
	/**
	 * Distance within which an occupant may be reassigned to a closer open service
	 */
	private double d_serviceCommitmentDist = 10;
	
	/**
	 * Stays -1 until setResultsID is called.
	 */
	private long d_resultsID = -1;
	
	/**
	 * Constructor
	 * @param name
	 * @param color
	 * @param restrictProf
	 * @param services
	 * @param queuePaths
	 * @param prevQ
	 * @param type 
	 * @param urn
	 */
	public QBaseQueue(String name, Color color, List<String> restrictProf, List<QServicePoint> services, List<QPath> queuePaths, 
			QMetaQueue prevQ, QBalancingType type, IUrn<Integer> urn) {
		super(type, urn);
		d_name = name;
		d_color = color;
		d_restrictedProfiles = restrictProf;
		d_services = services;
		d_paths = queuePaths;
		
		for(QServicePoint servicePoint : d_services) {
			servicePoint.setParent(this);
		}
		
		for(QPath path : d_paths) {
			path.setParentSubUnit(this);
		}
		
		// With no services, the average service time keeps its default of 1. For example, services
		// averaging 4 and 6 give 5.
		if(d_services.size() > 0) {
			double sum = 0;
			for(QServicePoint servicePoint : d_services) {
				sum += servicePoint.getAvgWaitTime();
			}
			d_avgServiceTime = sum / d_services.size();
		}
	}
	
	public String getName() {
		return d_name;
	}
	
	public Color getColor() {
		return d_color;
	}
	
	@Override
	public int getNumPaths() {
		return d_paths.size();
	}
	
	public void setResultsID(long id) {
		d_resultsID = id;
	}
	
	public long getResultsID() {
		return d_resultsID;
	}
	
	/**
	 * Returns whether the occupants of this queue are progressing, based on the last updateProgress()
	 */
	public IProgressNote checkProgress() {
		if( d_occupantsStuck ) {
			return IProgressNote.NOT_PROGRESSING;
		}
		return IProgressNote.PROGRESSING;
	}
	
	/**
	 * With allowParties, a grouped occupant is answered with its leader's service when this queue
	 * has chosen a leader.
	 */
	public QServicePoint getService(OccAgent occ, boolean allowParties) {
		if(allowParties && occ.getGroup().isPresent()) {
			OccAgent leader = d_groupLeaders.get(occ.getGroup().get()); 
			if(leader != null) {
				occ = leader;
			}
		}
		return d_occServiceMap.get(occ);
	}
	
	/**
	 * Updates whether the occupants of this queue are stuck
	 * @param kb
	 * @param dt
	 */
	public void updateProgress(KB kb, double dt) {
		// Reports stuck only when no service has an occupant and no non-empty path has a moving
		// head. Empty paths count as stopped, so an idle queue with free services reports stuck.
		d_occupantsStuck = true;
		
		// Check all services
		boolean servicesUnoccupied = true;
		for(QServicePoint p : d_services) {
			if(p.getServicingOcc() != null) {
				servicesUnoccupied = false;
			}
		}
		
		// Check all paths
		boolean allAgentsStopped = true;
		for(QPath p : d_paths) {
			if(p.getNumOccupants() != 0 && !p.isOccHeadStuck(kb)) {
				allAgentsStopped = false;
				break;
			}
		}
		
		if(servicesUnoccupied && allAgentsStopped) {
			d_occupantsStuck = true;
			return;
		}
		
		d_occupantsStuck = false;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSON(Map<IDistributedVal<?>, Integer> urnIndexMap) {
		JSONObject serv = new JSONObject();
		serv.put("name",  d_name);
		serv.put("resultsid", Long.toString(getResultsID()));
		serv.put("color", WriteMesh.convertColorToJSON(d_color));
		JSONArray restrictedObj = new JSONArray();
		for(String rest : d_restrictedProfiles) {
			restrictedObj.add(rest);
		}
		serv.put("restrictedProfs", restrictedObj);
		
		// Paths
		JSONArray arrQs = new JSONArray();
		for(QPath path : d_paths) {
			JSONObject qObj = new JSONObject();
			qObj.put("name", path.getName());
			qObj.put("followpath", path.isForceFollowPath());
			// Each spacing and wait-time distribution must be a key in urnIndexMap, or toString()
			// throws a NullPointerException.
			qObj.put("spacingIndex", urnIndexMap.get( path.getSpacingDist() ).toString());
			
			JSONArray arrProfs = new JSONArray();
			if( path.getAcceptedProfiles() != null ) {
				for(String s : path.getAcceptedProfiles()) {
					arrProfs.add(s);
				}
			}
			qObj.put("restrictedProfs", arrProfs);
			
			JSONArray points = new JSONArray();
			for(TriPoint p : path.getPoints()) {
				points.add(p.p.toString());
			}
			
			qObj.put("pointNames", path.getPointNames());
			qObj.put("points", points);
			arrQs.add(qObj);
		}
		serv.put("paths", arrQs);
		
		// Services
		JSONArray arrServices = new JSONArray();
		for(QServicePoint s : d_services) {
			JSONObject sObj = new JSONObject();
			sObj.put("name", s.getName());
			sObj.put("point", s.getLocation().toString());
			sObj.put("distindex", urnIndexMap.get(s.getWaitTimeDist()).toString());
			arrServices.add(sObj);
		}
		serv.put("services", arrServices);
		
		// Pathing probabilities
		if(getDistributionUrn() == null) {
			// Without a distribution urn, the index is written as the string "null" and sorting as
			// "auto".
			serv.put("sortindex", "null");
			serv.put("sorting", "auto");
		} else {
			serv.put("sortindex", urnIndexMap.get( getDistributionUrn() ));
			serv.put("sorting",  "dist");
		}
		
		return serv;
	}
	
	/**
	 * Returns a list of service points that exist in this QBaseQueue
	 * @return
	 */
	public List<QServicePoint> getServicePoints() {
		return d_services;
	}
	
	/**
	 * Returns a list of paths 
	 * @return
	 */
	public List<QPath> getPaths() {
		return d_paths;
	}
	
	/**
	 * Returns a list of all the paths, though it does not have any distinctions between paths, simply all paths
	 */
	public List<QPath> getOccLineQueue() {
		return d_paths;
	}

	public TriPoint getFollowPathCheckLoc(OccAgent occ) {
		if(d_occPathsMap.containsKey(occ)) {
			return d_occPathsMap.get(occ).getFollowPathCheckLoc(occ);
		}
		return null;
	}
	
	public double getEndPointRadius(OccAgent occ) {
		if(d_occPathsMap.containsKey(occ)) {
			return d_occPathsMap.get(occ).getEndPointRadius(occ);
		}
		// Radius used for occupants not on a path, including those heading to a service.
		return 0.5;
	}

	public boolean getOccupantReady(OccAgent occ, boolean clear) {
		// With clear set, the ready mark is consumed, and the call reports whether it was present.
		synchronized(d_occReady) {
			if(clear) {
				return d_occReady.remove(occ);
			}
			return d_occReady.contains(occ);
		}
	}
	
	public OccAgent getLeaderOfOcc(OccAgent occ) {
		// Check if in a group and give back group leader
		Optional<OccGroup> optGroup = occ.getGroup();
		if( !optGroup.isPresent() ) {
			return null;
		}
		OccGroup group = optGroup.get();
		
		if(group.getLeader() != null) {
			return group.getLeader();
		} else if( d_groupLeaders.get( group ) != null ) {
			return d_groupLeaders.get( group );
		}
		
		return null;
	}
	
	/**
	 * A non-null leader's target is used for its followers. A destination stack takes precedence
	 * over a path point, and the occupant's own location is the fallback.
	 */
	public TriPoint getOccupantTriPoint(OccAgent occ, OccAgent leader) {
		if(leader != null) {
			if(d_occDestinations.get(leader) != null) {
				return d_occDestinations.get(leader).peek();
			} else if ( d_occPathsMap.get(leader) != null ) {
				return d_occPathsMap.get(leader).getOccupantTriPoint(leader);
			}
			return occ.getLoc();
		}
		
		// Else, get data for the occupant
		if(d_occDestinations.get(occ) != null) {
			return d_occDestinations.get(occ).peek();
		} else if ( d_occPathsMap.get(occ) != null ) {
			return d_occPathsMap.get(occ).getOccupantTriPoint(occ);
		}
		
		return occ.getLoc();
	}
	
	public boolean tryIncrementOccTriPoint(KB kb, OccAgent occ) {
		if(d_occDestinations.get(occ) != null) {
			Stack<TriPoint> stack = d_occDestinations.get(occ);
			// The final point of a destination stack is never popped, so peek() in
			// getOccupantTriPoint always has a value.
			if(stack.size() == 1) {
				return false;
			}
			stack.pop();
			return true;
		} else if ( d_occPathsMap.get(occ) != null ) {
			return d_occPathsMap.get(occ).tryIncrementOccTriPoint(kb, occ);
		}
		
		return false;
	}
	
	/**
	 * Called when trying to determine where to pass an occupant
	 */
	@Override
	public ProcessOption processOccupant(KB kb, OccAgent occ) {	
		boolean temporary = false;
		OccAgent partyLeader = null;
		
		// Check if the occupant is a restricted profile, and if so, return null
		if(d_restrictedProfiles.contains(occ.getOcc().parentProfile.getName()) ) {
			return null;
		}
		
		// Check if in a group and give back group leader
		Optional<OccGroup> optGroup = occ.getGroup();
		// If the group already has a leader on a path, the member is sent there with zero wait. If
		// that leader is elsewhere, the member gets no path and the maximum wait. If this occupant
		// is the leader, it is processed normally.
		if( optGroup.isPresent() ) {
			OccGroup group = optGroup.get();
			
			if(group.getLeader() != null) {
				QPath path = d_occPathsMap.get( group.getLeader() );
				if( path != null ) {
					return new ProcessOption(false, group.getLeader(), path, 0.0);
				} else if( group.getLeader() != occ) {
					return new ProcessOption(false, group.getLeader(), null, Double.MAX_VALUE);
				} else {
					// It is the leader of the group, continue regular processing
					partyLeader = group.getLeader();
				}
			} else if( d_groupLeaders.get( group ) != null ) {
				OccAgent potLeader = d_groupLeaders.get( group );
				assert( d_occPathsMap.containsKey( potLeader ) );
				return new ProcessOption(false, potLeader, d_occPathsMap.get(potLeader), 0.0);
			} else {
				// No leader, run a temporary run with no occupants set
				temporary = true;
			}
		}
		
		// If the path list is empty, return empty
		if( d_paths.isEmpty() ) {
			return null;
		}
		
		// Naturally, wait time....
		QPath bestPath = null;
		double waitTime = Double.MAX_VALUE;
		switch(getBalancingType()) {
		case TIME:
			// TODO - consider area and dt length here, or just assume dt stays consistent
			int index = -1;
			for(int i = 0; i < d_paths.size(); i++) {
				// Enforce profile restrictions
				if( !d_paths.get(i).isAcceptedProfile( occ.getOcc().parentProfile.getName() ) ) {
					continue;
				}
				
				int numOcc = d_paths.get(i).getEnqueuedOccCount();
				
				// This paths should account for time spent waiting for steering to occur, which is generally fairly untrustworthy
				// Now, if followpath != true, we simply return the distance, but if we're following paths, we should modify the distance
				
				// FIXME Note - currently not allowing parties during time-based queueing
				Predicate f = Shortest.getPathFilter(kb, occ, false);
				IPathResult res = PathGen.getPath(kb.getMesh(), occ.getLoc().tri, null, null, occ.getLoc().p, new PointGoal( d_paths.get(i).getEndPoint() ), 
						occ.getOcc().bodyShape.getGeomRadius(), Double.MAX_VALUE, f, null);
				if(res.isSuccessful()) {
					double distKM = res.getLength();
					
					if( d_paths.get(i).isForceFollowPath() ) {
						distKM += d_paths.get(i).getPathLength();
					}
					// Worked example: maxVel 1.2, path length 20, 3 enqueued and average service
					// time 5 give 1.2*20 + 1.2*3*2 + 3*5 = 24 + 7.2 + 15 = 46.2. The lowest
					// estimate wins, and the first path wins ties.
					double timeEst = occ.getOcc().maxVel*distKM + occ.getOcc().maxVel*numOcc*2F + numOcc*d_avgServiceTime;
					if(timeEst < waitTime) {
						index = i;
						waitTime = timeEst;
					}
				}
				
			}
			
			if(index != -1) {
				bestPath = d_paths.get(index);
			}
			break;
		case PROBABILITY:
			// Choose a random next initial Q by probability
			Random rand = kb.getTimeBasedRandom(occ.getOcc(), 718363257163948952L);
			int initIndex = getDistributionUrn().getValue( rand );
			bestPath = d_paths.get(initIndex);
			break;
		case PROFILE:
			// TODO - implement
			break;
		default:
			// Just use the "first" Q
			bestPath = d_paths.get(0);
			break;
		}
		
		if( bestPath != null ) {
			// Return best option
			return new ProcessOption(temporary, partyLeader, bestPath, waitTime);
		} else {
			// Return null
			return null;
		}
	}

	/**
	 * Check for open service
	 * @param occ
	 * @param modifiedPath
	 * @return
	 */
	public boolean tryServiceAccept(OccAgent occ, QPath modifiedPath) {
		QServicePoint optimalPoint = null;
		// Services farther than 999999 from the occupant are never chosen.
		double leastDist = 999999;
		
		for(QServicePoint point : d_services) {
			double dist = occ.getLoc().p.distance(point.getLocation().p);
			if( point.getServicingOcc() == null && dist < leastDist && point.getLocation() != null ) {
				leastDist = dist;
				optimalPoint = point;
			}
		}
		
		// On acceptance, the occupant stops being tracked by a path and is tracked by its service
		// instead, through a one-point destination stack.
		if(optimalPoint != null) {
			// Add to serving occ location lists
			Stack<TriPoint> stack = new Stack<TriPoint>();
			stack.add(optimalPoint.getLocation());
			d_occDestinations.put(occ, stack);
			d_occServiceMap.put(occ, optimalPoint);
			d_occPathsMap.remove( occ );
			
			optimalPoint.setReady( false );
			optimalPoint.setServicingOcc(occ);
			
			// Make sure that a static path or line Q does not get priority, making it a hot Q
			if(modifiedPath != null) {
				d_hotPaths.add(modifiedPath);
			}
			return true;
		}
		
		return false;
	}
	
	protected void setEnqueued(OccAgent occ, QPath path) {
		d_occReady.remove(occ);
		d_occPathsMap.put(occ, path);
	}
	protected void setQPath(OccAgent agent, QPath qpath) {
		agent.getOcc().qpath = qpath;
	}
	
	/**
	 * Deletes occ and its party members from this queue's tracking, and returns true, if next queue is null
	 * @param occ
	 * @return
	 */
	protected boolean tryDischargeOccupant(OccAgent occ) {
		// Returns false and changes nothing while a next queue exists.
		if(getNext() != null) {
			return false;
		}
		// Only the discharged occupant loses its destination, service, idle and steering entries.
		// Other party members are just marked ready and have their qpath cleared.
		Consumer<OccAgent> removeOp = occ2 -> {
			d_occReady.add(occ2);
			setQPath(occ2, null);
		};
		
		removeOp.accept(occ);
		d_occDestinations.remove(occ);
		d_occServiceMap.remove(occ);
		d_idlingAgents.remove(occ);
		d_lastKnownSteeringDest.remove(occ);
		
		if(occ.getGroup().isPresent()) {
			OccGroup g = occ.getGroup().get();
			for(OccAgent partyMember : g.getMembers()) {
				if(partyMember == occ) {
					continue;
				}
				removeOp.accept(partyMember);
			}
			// Dropping the leader entry lets the group get a new leader on a later pass.
			d_groupLeaders.remove(g);
		}
		return true;
	}

	/**
	 * Order matters: group leaders are settled first, services and paths advance before open
	 * booths are collected, reassignments happen before progress is measured, hot paths rotate
	 * after acceptances, and steering is rebuilt last so it sees every destination change made
	 * this update.
	 */
	public void update(KB kb, double dt) {
		// Process all the parties, if any were left in the queue
		if(!d_unprocessedLeaderContenders.isEmpty()) {
			// Sort the queue
			Map<OccGroup, List<Entry<OccAgent, ProcessOption>>> partySortedContenders = new LinkedIdentityHashMap<OccGroup, List<Entry<OccAgent,ProcessOption>>>();
			for(Entry<OccAgent, ProcessOption> entry : d_unprocessedLeaderContenders.entrySet()) {
				// Contenders are only stored for temporary options, which are only made for
				// grouped occupants, so getGroup() is present here.
				partySortedContenders.computeIfAbsent(entry.getKey().getGroup().get(), i -> new ArrayList<>())
					.add(entry);
			}
			
			for(Entry<OccGroup, List<Entry<OccAgent, ProcessOption>>> partyGroupEntry : partySortedContenders.entrySet()) {
				Entry<OccAgent, ProcessOption> minEntry;
				List<Entry<OccAgent, ProcessOption>> subCont = partyGroupEntry.getValue();
				if(subCont.size() == 1) {
					minEntry = subCont.iterator().next();
				} else {
					// Find the best party candidate
					minEntry = subCont.stream().min( (o1, o2) -> {
						int result = Double.compare(o1.getValue().waitTime, o2.getValue().waitTime);
						if(result == 0) {
							return Integer.compare(o1.getKey().getOcc().id, o2.getKey().getOcc().id);
						}
						return result;
					}).get();
				}
				
				// Only the chosen contender is enqueued. It becomes this queue's leader for the
				// group, and later members follow it through processOccupant.
				minEntry.getValue().chosenQ.addUnprocessedOccupant( minEntry.getKey() );
				d_groupLeaders.put(partyGroupEntry.getKey(), minEntry.getKey() );
			}
			
			// Reset contenders for next set
			d_unprocessedLeaderContenders.clear();
		}
		
		
		Set<OccAgent> occsToCheck = new LinkedIdentityHashSet<>();
		Set<QServicePoint> openBoothsToCheck = new LinkedIdentityHashSet<>();
		
		boolean noOccsOnPaths = true;
		
		// Update services
		for(QServicePoint p : d_services) {
			p.update(kb, dt);
		}
	
		// Update paths
		for(QPath l : d_paths) {
			l.update( kb );
			if( l.getNumOccupants() != 0 ) {
				noOccsOnPaths = false;
			}
		}
		
		
		// Quick check to see if occupants are needed anywhere
		for(QServicePoint p : d_services) {
			if( p.getServicingOcc() != null && !p.getIsOccupantWaiting() ) {
				// Service has an assigned occupant, add to queue to check
				occsToCheck.add( p.getServicingOcc() );
			} else if( p.getServicingOcc() == null && p.isReady() && !p.getIsOccupantWaiting() ) {
				// Booth without occupants - and the path isn't busy with people waiting (stuck)
				openBoothsToCheck.add(p);
			}
		}
		
		// Reassign occupants to closer open services, then swap services where it helps
		checkNearbyOpenService(occsToCheck, openBoothsToCheck, noOccsOnPaths);
		checkServiceSwaps(occsToCheck);
		updateProgress(kb, dt);
		
		// Paths that just sent someone to a service are moved to the end of the list. Searches
		// that take the first path, or the first of equal estimates, then prefer the others.
		for(QPath p : d_hotPaths) {
			d_paths.remove(p);
			d_paths.add(p);
		}
		d_hotPaths.clear();
		
		updateSteeringTracker(kb);
	}
	
	

	/**
	 * When all paths are empty, moves at most one occupant heading to a service to a closer open service
	 * @param occsToCheck
	 * @param openServices
	 * @param allQsEmpty
	 */
	private void checkNearbyOpenService(Set<OccAgent> occsToCheck, Set<QServicePoint> openServices, boolean allQsEmpty) {
		// Runs only while every path is empty and there is both an assigned occupant and an open
		// booth. At most one occupant is reassigned per call.
		if( !allQsEmpty || occsToCheck.size() <= 0 || openServices.size() <= 0 )
			return;
		
		for(QServicePoint servicePoint : openServices) {
			OccAgent nearestOcc = null;
			for(OccAgent occToCheck : occsToCheck) {
				// If this booth is closer than the currently assigned booth
				double distToPoint = occToCheck.getLoc().p.distance(servicePoint.getLocation().p);
				if(distToPoint < occToCheck.getLoc().p.distance( d_occServiceMap.get(occToCheck).getLocation().p ) ) {
					// Within commitment range
					if( distToPoint < d_serviceCommitmentDist ) {
						// Candidate occupant
						nearestOcc = occToCheck;
					}
				}
			}
			
			if(nearestOcc != null) {
				// Reassign servicepoint
				QServicePoint s = d_occServiceMap.get( nearestOcc );
				// The occupant's old service is freed and marked ready so it can be offered again.
				s.setReady(true);
				s.setServicingOcc( null );
				
				servicePoint.setServicingOcc(nearestOcc);
				servicePoint.setReady( false );
				d_occServiceMap.put( nearestOcc, servicePoint);
				Stack<TriPoint> stack = new Stack<TriPoint>();
				stack.add( servicePoint.getLocation() );
				d_occDestinations.put(nearestOcc, stack);
				return;
			}
		}
	}
	
	/**
	 * Swaps assigned services between occupants if each is closer to the other's service
	 * @param occsToCheck
	 */
	private void checkServiceSwaps(Set<OccAgent> occsToCheck) {
		// Trigger service swaps as necessary
		if( occsToCheck.size() > 1 ) {
			for(OccAgent occ1 : occsToCheck) {
				OccAgent bestOcc = occ1;
				double distToNearestPoint = occ1.getLoc().p.distance(d_occServiceMap.get(occ1).getLocation().p);
				for(OccAgent occ2 : occsToCheck) {
					if(occ1 == occ2)
						continue;
					
					// If occ2's service is closer than occ 1's service
					// ... and if occ1's service is closer to occ2 than occ2's own service
					double distToOcc2Booth = occ1.getLoc().p.distance( d_occServiceMap.get(occ2).getLocation().p );
					double distOcc2ToOcc1Point = occ2.getLoc().p.distance( d_occServiceMap.get(occ1).getLocation().p );
					double distOcc2ToOcc2Point = occ2.getLoc().p.distance( d_occServiceMap.get(occ2).getLocation().p );
					
					// A swap needs occ2's service to be closer to occ1 than occ1's own, and occ1's
					// service to be closer to occ2 than occ2's own.
					if( distToOcc2Booth < distToNearestPoint && distOcc2ToOcc1Point < distOcc2ToOcc2Point) {
						distToNearestPoint = distOcc2ToOcc1Point;
						bestOcc = occ2;
					}
				}
				
				if( bestOcc != occ1) {
					// Assign service points
					QServicePoint occ1Service = d_occServiceMap.get( occ1 );
					QServicePoint occ2Service = d_occServiceMap.get( bestOcc);
					// Both services stay occupied, so their ready flags are left unchanged. Only
					// ownership and the single-point destination stacks are exchanged.
					occ2Service.setServicingOcc( occ1 );
					d_occServiceMap.put(occ1, occ2Service);
					occ1Service.setServicingOcc(bestOcc);
					d_occServiceMap.put(bestOcc, occ1Service);
					
					Stack<TriPoint> stack = new Stack<TriPoint>();
					stack.add( occ2Service.getLocation() );
					d_occDestinations.put(occ1, stack);
					
					stack = new Stack<TriPoint>();
					stack.add( occ1Service.getLocation() );
					d_occDestinations.put(bestOcc, stack);
				}
				
			}
		}
	}
	
	/**
	 * This method updates the state of who is requesting a new steering order, and who isn't
	 * @param kb
	 */
	private void updateSteeringTracker(KB kb) {
		
		d_needsNewSteering.clear();
		for(OccAgent occ1 : d_occDestinations.keySet()) {
			if( checkNeedsSteeringUpdate( kb, occ1 ) ) {
				d_needsNewSteering.add(occ1);
			}
		}
		
		for(OccAgent occ1 : d_occPathsMap.keySet()) {
			if(checkNeedsSteeringUpdate(kb, occ1)) {
				d_needsNewSteering.add(occ1);
			}
		}
		
	}
	
	/**
	 * Returns true when the occupant's steering target changed this update. A new destination is
	 * detected by reference, so a different TriPoint object counts even if it holds the same
	 * position.
	 */
	private boolean checkNeedsSteeringUpdate(KB kb, OccAgent occ1) {
		OccAgent leader1 = getLeaderOfOcc(occ1); // May be null
		TriPoint aheadPointOcc1 = getOccupantTriPoint(occ1, leader1); // leader1 might be null
		TriPoint lastSeen = d_lastKnownSteeringDest.get(occ1);
		
		boolean findNewPoint;
		// Distance threshold to the last destination, not a time step.
		double dt = 0.7;
		
		if(aheadPointOcc1 == null) {
			// This occupant is either not in queue, or this QMetaQueue has no pathing data for them
			
			return false;
		} else if( lastSeen != aheadPointOcc1 ) {
			// Occupant has changed their destination pathing
			d_lastKnownSteeringDest.put(occ1, aheadPointOcc1);
			
			return true;
		}
		
		// Check the steering radius
		double steerRadius = getEndPointRadius(occ1);
		
		TriPoint p = getFollowPathCheckLoc(occ1);
		if( leader1 != null && occ1 != leader1) {
			// Group followers get double the range
			steerRadius *= 2;
		}
		
		if( p != null ) {
			double dist1 = occ1.getLoc().p.distance( lastSeen.p );
			
			// Check distances
			findNewPoint = dist1 < dt && occ1.getLoc().p.distance( p.p ) < steerRadius;
		} else {
			double dist = occ1.getLoc().p.distance( lastSeen.p );
			findNewPoint = dist < steerRadius;
		}
		
		if(findNewPoint) {
			// Occ Destination may need a node update ...
			findNewPoint = !kb.getMesh().isPathObstructed(occ1.getLoc(), lastSeen, 0, EdgeFilters.acceptAll());
		}
		
		// Advance to the next point if the current one is reached
		if(findNewPoint) {
			// Check if there's another node to get to
			if( tryIncrementOccTriPoint(kb, occ1) ) {
				// Remove as idling agent if necessary...
				if(isOccupantIdling(occ1)) {
					d_idlingAgents.remove(occ1);
				}
				
				return true;
			} else {
				// There is no other point to go to
				if(isOccupantIdling(occ1)) {
					return false;
				}
				
				// Set them idling now
				d_idlingAgents.add(occ1);
				return true;
			}
			
		// If they're idling, but no longer at their destination
		} else if( isOccupantIdling(occ1) ) {
			// Un-idle them
			d_idlingAgents.remove(occ1);
			return true;
			
		}
		return false;
	}

	public TriPoint getLastKnownSteeringDest(OccAgent occ, OccAgent leader) {
		if(leader != null) {
			occ = leader;
		}
		
		return d_lastKnownSteeringDest.get(occ);
	}

	public boolean isOccupantIdling(OccAgent occ) {
		return d_idlingAgents.contains(occ);
	}
	
	public boolean shouldOccupantUpdateSteering(OccAgent occ, OccAgent leader) {
		if(leader != null) {
			occ = leader;
		}
		
		return d_needsNewSteering.contains( occ );
	}
	
	/**
	 * Options that name a different occupant as leader are dropped, so only leaders or ungrouped
	 * occupants are enqueued. An occupant already on a path is ignored.
	 */
	public void addUnprocessedOccupant(OccAgent occ, ProcessOption option) {
		if(option.leader != null) {
			if(option.leader != occ) {
				return;
			}
		}
		
		// Quick lil check for sanity
		if( d_occPathsMap.containsKey(occ) ) {
			return;
		}
		
		if(option.temporary) {
			// Locked because contenders may be added while another caller is using the map.
			// update() reads and clears it without this lock.
			synchronized(d_unprocessedLeaderContenders) {
				d_unprocessedLeaderContenders.put(occ, option);
			}
		} else {
			option.chosenQ.addUnprocessedOccupant(occ);
		}

	}
	
	public void markRemoveOccupant(OccAgent occ) {
		if(d_occPathsMap.containsKey(occ)) {
			d_occPathsMap.get(occ).markRemoveOccupant(occ);
			d_occPathsMap.remove(occ);
		}
		
		if(d_lastKnownSteeringDest.containsKey(occ)) {
			d_lastKnownSteeringDest.remove(occ);
		}
	}

	public boolean isOccupantServicing(OccAgent occ) {
		return d_occServiceMap.containsKey(occ);
	}

	/**
	 * Only occupants waiting on a path can be interrupted. Once a service is assigned, they
	 * cannot.
	 */
	public boolean canInterruptOccupant(OccAgent occ) {
		if(isOccupantServicing(occ)) {
			return false;
		} else if( d_occPathsMap.containsKey(occ) ) {
			return true;
		}
		
		return false;
	}
	
	
}
