package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.DoorQueueEstimate.OccDist;
import inferno.sim.path.DoorQueueEstimate.OccQueue;
import inferno.sim.steering.PathFollow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Elevator has a traveling node that traverses a vertical path composed of one or more levels.
 * Each level corresponds to a doorway Enode in the architecture.
 *
 */
public class Elevator implements Serializable {
	
	//Note: when changing anything about this class's fields, bump up the version and don't forget to
	//   provide a readObject() to upgrade old serialized versions.
	private static final long serialVersionUID = 1L;
	
	//input variables
	private ElevatorState d_state;
	private final String d_name;
	/**Node at which the elevator starts; used to compute the initial offset.*/
	private final ANode d_initNode;
	/**level nodes that are not in service*/
	private final Map<Integer, ElevatorLevel> d_outOfServiceLevels;
	/**level nodes that are in service*/
	private final Map<Integer, ElevatorLevel> d_inServiceLevels;
	/**list of all elevator levels, both in-service and not*/
	private final ArrayList<ElevatorLevel> d_allLevels;
	/**for each ElevatorLevel, the other ElevatorLevel with maximum travel time from it*/
	private final Map<ElevatorLevel,ElevatorLevel> d_maxTravelTimes;
	/**Enode that moves with the elevator, defining its bounds and keeping track of load.*/
	private final ANode d_travelingNode;
	private ElevatorLevel d_currentLevel;
	/**level that is currently being serviced or traveled to*/
	private ElevatorLevel d_activeLevel;//TODO: combine with D_currentLevel
	private final IElevatorTimingModel d_timingModel;
	
	//State variables
	/**flag for whether we are visiting levels to let people out of the elevator (will be false if it is only going to pick up people*/
	private boolean d_dischargeActive;
	/**flag for whether we are visiting levels to pick up agents*/
	private boolean d_pickupActive;
	
	/**remaining travel time.**/
	private double d_tRemTravel;
	/**time at which the doors will close*/
	private double d_tDoorsClose;
	/**time when last started being in the AT_FLOOR state*/
	private double d_tAtFloorStarted = Double.NEGATIVE_INFINITY;

	
	//configuration options
	/**true if this is a double-decker elevator, false otherwise*/
	private final boolean d_isDoubleDeck;
	/**pairs of lower and upper levels for double deck elevators. for single deck elevators it is empty*/
	private ElevatorLevelPairs d_levelPairs;
	/**sec*/
	private double d_openDelay;
	/**sec. additional delay in doors being open after an agent exits*/
	private double d_closeDelay;
	/**last simulation time for which the elevator was updated. it is invalid if it is Double.NaN*/
	private double d_tLastUpdate;
	private double d_rFactor;
	private double d_maxDensity;
	/**Offset between the traveling node and the initial node. */
	private Vector3d d_initOffset;
	/**elevator call button is considered pressed if an agent is within this many meters of it. if has no effect if auto-call is disabled*/
	private final double d_callDistance;

	
	/**agents queued at a door within this distance are considered to be entering the elevator*/
	private final double d_detectEnteringOccDist;
	/**sorter for first-element floor priority*/
	private IElevatorSorter d_prioritySorter;
	
	/**Elevator type.  It is either a passenger or an observation elevator (in the simulation world. */
	private final ElevatorType d_type;
	
	/**last direction in which the elevator was moving*/
	private Direction lastMovingTravelDir = Direction.SAME;

	/** Instantiates an elevator.
	 * @param name Elevator name.
	 * @param type Elevator type.
	 * @param travelingNode Node defining traveling elevator's sate.
	 * @param openDelay
	 * @param closeDelay
	 * @param rFactor
	 * @param maxDensity
	 * @param initNode Used to compute initial offset between travelingNode and initNode.
	 * @param callDistance
	 * @param isDoubleDeck Can the elevator stop at 2 levels simultaneously?
	 * @param timingModel Elevator travel times.
	 */
	public Elevator(String name, ElevatorType type, ANode travelingNode, double openDelay, double closeDelay, double rFactor, double maxDensity, ANode initNode, double callDistance, boolean isDoubleDeck, IElevatorTimingModel timingModel) {
		d_allLevels = new ArrayList<>();
		// Keyed by reference identity, so lookups must use the same ElevatorLevel instances held
		// in d_allLevels, not equal copies.
		d_maxTravelTimes = new IdentityHashMap<>();
		d_name = name;
		d_type = type;
		d_travelingNode = travelingNode;
		d_openDelay = openDelay;
		d_closeDelay = closeDelay;
		d_rFactor = rFactor;
		d_maxDensity = maxDensity;
		d_initNode = initNode;
		d_timingModel = timingModel;
		
		d_isDoubleDeck = isDoubleDeck;
		
		//TODO: this is not clean. if init node is comprised of several rooms (lattices) then default level may be ambiguous
		d_initOffset = ElevatorUtil.getTeleportVector(d_travelingNode, d_initNode);
		
		d_callDistance = callDistance;
		// Priority is empty until setFloorPriority is called.
		d_prioritySorter = new PrioritySorter(Collections.EMPTY_LIST);
		
		// Fixed at 7 m, independent of the call distance.
		d_detectEnteringOccDist = 7.;
		
		d_outOfServiceLevels = new LinkedHashMap<>();
		d_inServiceLevels = new LinkedHashMap<>();
		setActiveLevel(null);
		d_state = ElevatorState.READY;
		d_dischargeActive = false;
		d_pickupActive = false;
		// NaN marks an elevator that has never been updated.
		d_tLastUpdate = Double.NaN;
	}

	/**
	 * After default deserialization, every level in both service maps is pointed back at this
	 * deserialized elevator instance.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();

		d_outOfServiceLevels.values().forEach(l -> l.setElevator(this));
		d_inServiceLevels.values().forEach(l -> l.setElevator(this));
	}
	
	/** Initializes the elevator. Shall be called once at startup from config.*/
	public void init()  {
		ElevatorLevel startLevel = d_initNode.getElevatorLevel();
		
		//note we initialize the entire structure as if for pickup.
		ElevatorLevel lastEntry = startLevel;
		// Reads d_levelPairs, so endInit must have run first.
		for(ElevatorLevel entry : d_allLevels) {
			if(d_levelPairs.isUpperLevel(entry)) {
				lastEntry = d_levelPairs.getUpperLevel(lastEntry);
			}
			
			// Every level's pickup node gets the elevator's radius modifier and a capacity equal
			// to the nominal load.
			configureElevatorNode(entry.pickupNode, d_rFactor);
		}
		
		d_currentLevel = d_initNode.getElevatorLevel();
		
		assert d_state == ElevatorState.READY;
		
	    setDoorTimes(null);
        
		
	}
	
	/**Call to end initialization. This does some bookkeeping.*/
	public void endInit(){
		d_allLevels.trimToSize();
		//sort levels by level ID
		Collections.sort(d_allLevels, (a,b)->Integer.compare(a.levelId, b.levelId));
		// Level pairs must exist before updateElevatorPos, which resolves the upper deck through
		// d_levelPairs for double deckers. Max travel times are built last, over the sorted list.
		updateLevelPairs();
		updateElevatorPos(d_initOffset);
		updateMaxTravelTimes();
	}
	
	private void updateMaxTravelTimes() {
		d_maxTravelTimes.clear();
		for(int i=0; i<d_allLevels.size(); i++) {
			ElevatorLevel l = d_allLevels.get(i);
			
			// For each level, the other level with the largest total travel time from it. With a
			// single level the stream is empty after the filter, so the stored target is null.
			ElevatorLevel maxTarget = d_allLevels.stream().filter(l2 -> l2 != l).max((l2,l3) -> Double.compare(l.getTravelTimeTot(l2), l.getTravelTimeTot(l3))).orElse(null);
			d_maxTravelTimes.put(l, maxTarget);
		}
	}
	
	public ElevatorLevel getMaxTravelTimeTarget(ElevatorLevel l) {
		return d_maxTravelTimes.get(l);
	}
	
	/**Get a lower bound on number of seconds it will take to discharge all occupants of this elevator.*/
	public double getDischargeTimeEstimate(KB kb) {
		Elevator el = this;
		
		//TODO: optimize
		double flowrate = 0;
		for(ANode door : el.getTravelingNode().getDoors()) {
			ANode adjNode = door.doorQueue.getAdjNode(el.getTravelingNode());
			DoorDir dir = door.doorQueue.getDir(adjNode);
			flowrate += door.doorQueue.getNominalFlowrate(kb, dir);
		}
		
		// No usable door flow means the elevator can never empty, so infinity is returned rather
		// than dividing by zero.
		if(flowrate == 0) {
			return Double.POSITIVE_INFINITY;
		}
		else {
			// Example: a load of 12 through doors totalling 1.5 persons/s gives 8 s. The result is
			// never below the door open delay.
			return Math.max(el.getNominalLoad() / flowrate, el.getOpenTime());
		}
	}
	
	public void update(KB kb) {
		double curSimTime = kb.getCurrentSimTime();
		// On the first update the elapsed time becomes zero instead of the whole simulation time.
		if(Double.isNaN(d_tLastUpdate))
			d_tLastUpdate = curSimTime;
		
		assert(d_tLastUpdate <= curSimTime);
		
		// Levels that come into service this step are already visible when the state machine picks
		// discharge levels.
		updateLevelsInService(kb);
		updateState(kb);
	}
	
	/**Call to add an elevator level to this elevator. This must be called immediately after construction*/
	public void addLevel(ElevatorLevel n) {
		assert n.getElevator() == null || n.getElevator() == this;
		n.setElevator(this);
		
		// A level available at time zero or earlier is in service from the start. Later ones wait
		// in the out-of-service map until updateLevelsInService moves them.
		if(n.tFirstAvailable <= 0) {
			d_inServiceLevels.put(n.levelId, n);
		}
		else {
			d_outOfServiceLevels.put(n.levelId, n);
		}
		
		d_allLevels.add(n);
	}
	
	/**Call to add a group of levels.*/
	public void addLevels(List<ElevatorLevel> levels) {
		for(ElevatorLevel n : levels) 
			addLevel(n);
	}
	
	
	/**
	 * Gets the level at which the elevator is.
	 * If the elevator is traveling, it returns the level it departed from.
	 * If the elevator is AT_FLOOR, returns the level at which it is.
	 */
	public ElevatorLevel getCurrentLevel() {
		return d_currentLevel;
	}
	
	/**Get the name of this elevator*/
	public String getName() {
		return d_name;
	}
	
	/** Gets the elevator state that depends on the current simulation time **/
	public ElevatorState getState() {
		return d_state;
	}
	
	/**
	 * obtain the elevator level associated with a level id (level IDs are fixed across elevators).
	 * returns null if elevator does not stop at given level
	 */
	public ElevatorLevel getLevel(int levelId) {
		Integer key = levelId;
		
		ElevatorLevel result = d_inServiceLevels.get(key);
		if(result != null)
			return result;
		
		return d_outOfServiceLevels.get(key);
	}
	/**Get lists of all the ElevatorLevels in this elevator.*/
	public List<ElevatorLevel> getLevels(){
		return d_allLevels;
	}
	
	private void configureElevatorNode(ANode node, Double radiusModifier){
		node.setRadiusModifier(radiusModifier);
		node.setMaxOccupants(getNominalLoad(), false);
	}
	
	/**Gets whether discharge is active.*/
	public boolean getDischargeActive() {
		return d_dischargeActive;
	}
	
	/**Obtains how long it takes to fully open doors (on average) in seconds.*/
	public double getOpenTime() {
		return d_openDelay;
	}
	
	/**Additional delay that doors stay open after an agent exits (on average) in seconds*/
	public double getCloseDelay() {
		return d_closeDelay;
	}
	
	/**Obtains the size factor of the traveling elevator.*/
	public double getSizeFactor() {
		return d_rFactor;
	}
	
	/**Obtains the maximum density of the traveling elevator.*/
	public double getMaxDensity() {
		return d_maxDensity;
	}
	
	/**Obtains the call distance of the elevator.*/
	public double getCallDistance() {
		return d_callDistance;
	}

	/**Obtains the node at which the elevator starts.*/
	public ANode getInitNode() {
		return d_initNode;
	}
	
	/**Gets the nominal load of this elevator.*/
	public int getNominalLoad(){
		// Clamped to at least 1, so a small area never yields a zero capacity.
		return Math.max(1, KnownFuncs.maxPersons(d_travelingNode.getArea(), d_maxDensity));
	}
	
	/**
	 * Obtains whether this is a double decker elevator (requires stairs to move between levels)
	 */
	public boolean isDoubleDeck(){
		return d_isDoubleDeck;
	}
	
	/**Obtains the upper level for given level (e.g. for a double deck elevator).
	 * If this is not a double decker elevator just returns level.*/
	public ElevatorLevel getUpperLevelFor(ElevatorLevel level) {
		if(!isDoubleDeck())
			return level;
		
		return getDoubleDeckLevelPairs().isUpperLevel(level) ? level : d_levelPairs.getUpperLevel(level);
	}
	
	/**Obtains the lower level for given level. 
	 * If this is not a double decker elevator just returns level.*/
	public ElevatorLevel getLowerLevelFor(ElevatorLevel level) {
		if(!isDoubleDeck())
			return level;
		
		return getDoubleDeckLevelPairs().isLowerLevel(level) ? level : d_levelPairs.getLowerLevel(level);
	}
	/**
	 *Obtains the active level.
	 *
	 *The active level is the level that is currently being serviced or will
	 *be serviced on a pickup, unless the pickup is interrupted.
	 *It is null in the READY state.
	 */
	//TODO: for double deckers this returns the lower level. is this ok?
	public ElevatorLevel getActiveLevel(){
		return d_activeLevel;
	}
	
	/**Obtains the target level, which is the active level.
	 * 
	 * Note that elevators traveling to pick up agents return the lower level of the pickup door.
	 */
	public ElevatorLevel getTargetLevel(){
		return d_activeLevel;
	}
	
	/**Obtains the next discharge level and clears the calls of both current levels. If none then returns active level.
	 * Must perform this action when entering a level.*/
	private ElevatorLevel pollNextDischargeLevel(){
		ElevatorLevel upperLevel = getUpperLevelFor(d_activeLevel);
		// Precondition: discharge requests at both decks of the active level were already cleared
		// by pollDischargeFinished.
		assert !d_activeLevel.isDischargeRequested() && !upperLevel.isDischargeRequested();
		
		d_activeLevel.clearCall();
		if(upperLevel != d_activeLevel)
			upperLevel.clearCall();
		
		// The highest-priority requested level is chosen and mapped to its lower deck. With no
		// request the elevator stays on the active level.
		return 	d_inServiceLevels.values().stream().
				filter(l->l.isDischargeRequested()).
				min(d_prioritySorter).
				map(this::getLowerLevelFor).
				orElse(d_activeLevel);
	}
	
	/**
	 * Obtains the traveling node.
	 */
	public ANode getTravelingNode(){
		return d_travelingNode;
	}
	
	/**
	 * Obtains the elevator level pairs for this elevator, if double deck elevator, else empty map.
	 */
	public ElevatorLevelPairs getDoubleDeckLevelPairs() {
		return d_levelPairs;
	}
	
	/**Enters the specified state beginning at the current simulation time.*/
	private void beginState(KB kb, ElevatorState newState){
		// The state is set before the switch because setDoorTimes and getElevatorOffset branch on
		// d_state.
		d_state = newState;
		
		//sim time
		double curSimTime = kb.getCurrentSimTime();
		
		//time since the last update, or since the start if never updated
		double elapsed = Double.isNaN(d_tLastUpdate) ? curSimTime : curSimTime-d_tLastUpdate;
		
        switch (d_state){
        	case READY:
        		// In READY, setDoorTimes skips the active level, so the order relative to clearing
        		// it does not matter.
        		setDoorTimes(null);
        		setActiveLevel(null);
        		d_pickupActive = false;
        		d_dischargeActive = false;
        	break;
        	case MOVING_TO_FLOOR:
        		if(d_pickupActive){
        			// The travel time here includes the door open time.
        			setTimesForBeginPickup(kb.getCurrentSimTime(), getMovingToPickupTime(true));
        		}
        		
        		if(d_dischargeActive) {
        			setActiveLevel(pollNextDischargeLevel());
        			d_activeLevel.isDischargeLevel = true;
        			
        			double newDoorAvail = kb.getCurrentSimTime() + d_currentLevel.getTravelTimeTot(d_activeLevel);
        			setDoorTimes(new ITimeEstimate$Specific(newDoorAvail));
        			// The remaining travel equals the door availability delay, so doors unlock
        			// exactly when travel ends.
        			d_tRemTravel = d_currentLevel.getTravelTimeTot(d_activeLevel);
        		}
        		
        	break;
        	case AT_FLOOR:
        		d_tAtFloorStarted = kb.getCurrentSimTime();
        		
        		//update traveling node position
    			//TODO: handle as a state machine
        		d_currentLevel = d_activeLevel;                
                // In AT_FLOOR, passing null processes the active level for pickup instead of
                // locking its doors.
                setDoorTimes(null);
    			Vector3d actualOffset = getElevatorOffset(elapsed);
    			updateOccupantLoc(actualOffset);
    			updateElevatorPos(actualOffset);
        		
                if(d_pickupActive) {
                	//doors stay open for at least the open delay
                	d_tDoorsClose = kb.getCurrentSimTime() + d_openDelay;
                }
        		
        		if(d_dischargeActive){
        			performDischarge(kb);
        		}        		
        		
        	break;
        	default:
        	break;
        }
	}
	
	private void updateDoorsClosed(KB kb){
		double tOccEnter = detectOccEntered(d_activeLevel);
    	double tOccRemoved = d_activeLevel.pickupNode.getTimeLastPersonExited();
    	
		if(isDoubleDeck()){
			//multiple doorways
			
			//a person entered a doorway and the doors are open
			//we will update when the person finishes entering
			tOccEnter = Math.max(tOccEnter, detectOccEntered(d_levelPairs.getUpperLevel(d_activeLevel)));
			
			tOccRemoved = Math.max(tOccRemoved, d_levelPairs.getUpperLevel(d_activeLevel).pickupNode.getTimeLastPersonExited());
		}
		
		double tOccLeave = Math.max(tOccEnter, tOccRemoved);
			// The close time only ever moves later. Example: last entry at 10 s, last exit at 8 s
			// and a close delay of 2 s keep the doors open until at least 12 s.
			d_tDoorsClose = Math.max(d_tDoorsClose,tOccLeave + d_closeDelay);
		
		
		//a person approached the elevator doors and is close enough that they prevent them from closing
		double tOccEntering = detectOccEntering(kb);
		// With nobody entering this is negative infinity, and the close time is unchanged.
		d_tDoorsClose = Math.max(d_tDoorsClose, tOccEntering + d_closeDelay);
        
        // Capacity here is the elevator's nominal load, from the traveling node's area.
        int nominalLoad = getNominalLoad();
        
        //Note: in a double decker level, one level may reject both riders, the other riders, or neither
        
        ElevatorUtil.processLevelForPickup(d_activeLevel, nominalLoad);
		
		ElevatorLevel upperLevel = getUpperLevelFor(d_activeLevel);
		if(upperLevel != d_activeLevel)
			ElevatorUtil.processLevelForPickup(upperLevel, nominalLoad);
	}
	
	/**Call to update the elevator state using the simulation time provided in kb and update the simulation world accordingly.
	 */
	private void updateState(KB kb) {
		double curSimTime = kb.getCurrentSimTime();
		// Elapsed is taken before d_tLastUpdate is advanced. Any beginState called later in this
		// step therefore sees zero elapsed time.
		double elapsed = Double.isNaN(d_tLastUpdate) ? curSimTime : curSimTime-d_tLastUpdate;
		
		d_tLastUpdate = curSimTime;
		
		switch(d_state){	
			case READY:
				break;
			case MOVING_TO_FLOOR:
				
				if(d_pickupActive){
					d_tRemTravel -= elapsed;
					
					//TODO: handle as a state machine
        			Vector3d actualOffset = getElevatorOffset(elapsed);
        			updateOccupantLoc(actualOffset);
        			updateElevatorPos(actualOffset);
					
					if(d_tRemTravel <= 0.) {
						beginState(kb,ElevatorState.AT_FLOOR);
					}
				}
				else if(d_dischargeActive){
					d_tRemTravel -= elapsed;
					
					//TODO: handle as a state machine
        			Vector3d actualOffset = getElevatorOffset(elapsed);
        			updateOccupantLoc(actualOffset);
        			updateElevatorPos(actualOffset);
					
					if(d_tRemTravel <= 0.){
						beginState(kb,ElevatorState.AT_FLOOR);
					}
					
				}
				break;
			case AT_FLOOR:
				
				if(d_pickupActive) {
					ElevatorLevel upperLevel = getUpperLevelFor(d_activeLevel);
					// A discharge request during pickup switches to discharge. Because the
					// branches below are if/else-if, the discharge branch runs in this same
					// update.
					boolean bIsDischargeRequest = d_activeLevel.isDischargeRequested() || upperLevel.isDischargeRequested();
					if(bIsDischargeRequest) {
						d_pickupActive = false;
						d_dischargeActive = true;
					}
				}
				
				if(d_pickupActive){
					updateDoorsClosed(kb);
					
					// doors have closed, so travel to discharge the riders
					if (theUtil.ge(kb.getCurrentSimTime(), d_tDoorsClose, 1e-6)) {
						d_dischargeActive = true;
						d_pickupActive = false;
						beginState(kb, ElevatorState.MOVING_TO_FLOOR);
					}
				}
				else if(d_dischargeActive) {
					
					// The first poll returns false whenever requests existed, and clears them.
					// Discharge counts as finished on a later update that sees no new request.
					boolean dischargeFinished = pollDischargeFinished(kb, d_currentLevel);
					
					if (dischargeFinished) {
						d_currentLevel.isDischargeLevel = false;
						
						// Counts agents in every level's pickup node, not only the current one.
						int totalPeopleToPickup = getCurrentUsage().size();
						
						if(totalPeopleToPickup > 0) {
							updateDoorsClosed(kb);
							
							// if current simulation time is less than the time when the doors are closed, then pickup agents
							if (theUtil.le(kb.getCurrentSimTime(), d_tDoorsClose, 1e-6)) {
								d_pickupActive = true;
								d_dischargeActive = false;
								
								// Re-entering AT_FLOOR restarts the at-floor clock and resets the
								// door close time to now plus the open delay.
								beginState(kb, ElevatorState.AT_FLOOR);
							}
							else {
								// Discharge stays active, so MOVING_TO_FLOOR polls the next
								// discharge level.
								beginState(kb, ElevatorState.MOVING_TO_FLOOR);
							}
						}
						else {
							beginState(kb, ElevatorState.READY);
						}						
					}
				}
				
				break;
			default:
				break;
		}
    }
	
	/**Clears the discharge requests of the level and its upper level. Returns true if neither had a discharge request.*/
	private boolean pollDischargeFinished(KB kb, ElevatorLevel activeLevel){
		// The flags are read before being cleared, because clearing would hide them.
		boolean p1 = activeLevel.isDischargeRequested();
		ElevatorLevel upper = getUpperLevelFor(activeLevel);
		boolean p2 = upper.isDischargeRequested();
		
		activeLevel.clearRequestedDischarge();
		getUpperLevelFor(activeLevel).clearRequestedDischarge();
		
		return !(p1 || p2);
	}
	
	/**Should be called at each simulation time step. Updates the level nodes which are in service. If new levels have come into
	 *service since the last update, this adds them.*/
	private void updateLevelsInService(KB kb){
		
		double curSimTime = kb.getCurrentSimTime();
		
		// The shared immutable empty map is used until a level actually qualifies, so most steps
		// allocate nothing.
		Map<Integer, ElevatorLevel> newLevels = Collections.EMPTY_MAP;
		
		//add additional levels to in service doors
		for(ElevatorLevel n :d_outOfServiceLevels.values()){
			if(n.tFirstAvailable <= curSimTime){
				if(newLevels.isEmpty())
					newLevels = new LinkedHashMap<>();
				
				newLevels.put(n.levelId, n);
			}
		}
		
		if(!newLevels.isEmpty()){
			// Removing through the key set view edits the map itself, and doing it after the loop
			// avoids modifying the map while iterating it.
			d_outOfServiceLevels.keySet().removeAll(newLevels.keySet());
			d_inServiceLevels.putAll(newLevels);
		}
	}
	
	/**Moves the elevator by the specified offset.*/
	private void updateElevatorPos(Vector3d actualOffset){
		// A zero offset is skipped. Otherwise the passed vector is mutated into an absolute
		// animation offset, which is why callers update occupants first with the pure delta.
		if(actualOffset.length() > 0) {
			actualOffset.add(d_travelingNode.getAnimOffset());
			d_travelingNode.setAnimationXform(actualOffset, d_travelingNode.getAnimRot());
			
			//when in double decking mode, move the upper deck along with the traveling node
			if(isDoubleDeck()) {
				// The upper deck node is found through the traveling node's own level.
				ANode upperNode = getUpperLevelFor(getDefaultDischargeLevel()).pickupNode;
				upperNode.setAnimationXform(actualOffset, upperNode.getAnimRot());
			}
		}
	}
	
	private List<OccAgent> getCurrentUsage(){
		List<OccAgent> results = new ArrayList<>();
		for(ElevatorLevel level : getLevels()) {
			results.addAll(level.pickupNode.getCurrentUsage());
		}
		return results;
	}
	
	/**Obtains the offset that the traveling node is at. This accounts for the fact that the traveling node may be underestimating
	 * distance traveled.*/
	private Vector3d getElevatorOffset(double elapsed){
		//compute elevator offset
		Vector3d offset = ElevatorUtil.getTeleportVector(d_currentLevel.pickupNode, d_activeLevel.pickupNode);
		double offsetScale = 0.;
		
		//TODO: handle as a state machine
		if(d_state == ElevatorState.MOVING_TO_FLOOR) {
				// Remaining time is clamped at 0, so progress never exceeds the full move time.
				double tElapsed = getMovingToPickupTime(true) - Math.max(0, d_tRemTravel);
			
			double tOpenPrep = d_currentLevel.closeTime;
			double tOpenStart = tOpenPrep + getMovingToPickupTime(false);
			
			
			if(tElapsed > tOpenPrep) {
				if(tElapsed < tOpenStart) {
					//do getMovingToPickupTime(false) linearly to avoid jumpiness
					double tDoorMoving = tElapsed - tOpenPrep;
					// tDoorMoving cancels out, so this equals elapsed / travel time, which is the
					// fraction of the full distance covered this step. Example: 10 s of travel and
					// 0.5 s steps move 5% of the offset per step. tDoorMoving is positive here, so
					// there is no division by zero.
					offsetScale = tDoorMoving / getMovingToPickupTime(false) * (1./tDoorMoving) * elapsed;
				}
				else if(tElapsed < tOpenStart+elapsed) {
					//doors just started opening
					offset = new Vector3d(d_activeLevel.pickupNode.getGeometryBounds().getMin());
					Tuple3d curFloorMin = d_travelingNode.getGeometryBounds().getMin();
					curFloorMin.add(d_travelingNode.getAnimOffset());
					offset.sub(curFloorMin);
					offsetScale = 1;
				}
				
			}
			
		}
		
		return Util3D.scale(offset, offsetScale);
	}
	
	/**The simulation time when the elevator was last entered the in AT_FLOOR STATE.**/
	public double getAtFloorStartTime() {
		return d_tAtFloorStarted;
	}
	
	/**
	 * Obtains whether the specified level is in service.
	 */
	public boolean isLevelInService(int level) {
		return d_inServiceLevels.containsKey(level);
	}
	
	/**
	 *  Call when the elevator becomes READY.
	 *  
	 *   Starts moving to pick up at the given level.
	 */
	protected void beginPickup(KB kb, int levelPriority){
		assert(d_state == ElevatorState.READY);
		assert(isLevelInService(levelPriority));

		// Pickups always target the lower deck of the requested level.
		ElevatorLevel activeLevel = getLowerLevelFor(d_inServiceLevels.get(levelPriority));
		
		setActiveLevel(activeLevel);
		d_pickupActive = true;
		
		beginState(kb, ElevatorState.MOVING_TO_FLOOR);
	}
	
	/**Change our pickup to serve highPriorityLevel.
	 * 
	 * @param simTime Simulation time at which the change is occurring.
	 * @param highPriorityLevel
	 */
	protected void changePickupTo(double simTime, int highPriorityLevel){
		assert(d_state == ElevatorState.MOVING_TO_FLOOR);
		assert(isLevelInService(highPriorityLevel));
		
		double tRemStop = Math.max(0, d_tRemTravel);
		double tElapsedStop = getMovingToPickupTime(true) - tRemStop;
		// Once both the door-closing time and the travel phase are past, the destination is fixed.
		if(tElapsedStop > d_currentLevel.closeTime + getMovingToPickupTime(false)){
			//too late to change destinations
			return;
		}
		else{
			//change destination and prep for pickup
			
			d_pickupActive = true;
			
			//pickup needs to be restarted using right timing properties
			ElevatorLevel oldActive = d_activeLevel;
			ElevatorLevel newActive = getLowerLevelFor(d_inServiceLevels.get(highPriorityLevel));
			setActiveLevel(newActive);
			
			assert(oldActive != null);
			if(oldActive == null)
				return;
			
			// Time already spent is kept. Example: a 20 s total move time with 5 s elapsed leaves
			// 15 s.
			setTimesForBeginPickup(simTime, getMovingToPickupTime(true) - tElapsedStop);
		}
	}
	
	/**Sets the door closed times of all levels.
	 * @param doorAvailEstimate Time at which the doors of the active level become available, or null to process the
	 * active level for pickup instead. Ignored in the READY state.
	 */
	private void setDoorTimes(ITimeEstimate doorAvailEstimate){
		ElevatorLevel oldActive = null, oldUpper = null;
		
		//disable doors until pickup completion or discharge completion
		if(d_state != ElevatorState.READY){
			oldActive = d_activeLevel;
			oldUpper = getUpperLevelFor(oldActive);
			
			if(doorAvailEstimate != null) {
				oldActive.pickupNode.setDoorsClosed(doorAvailEstimate);
				oldUpper.pickupNode.setDoorsClosed(doorAvailEstimate);
			}
			else {
				ElevatorUtil.processLevelForPickup(oldActive, getNominalLoad());
				if(oldUpper != oldActive)
					ElevatorUtil.processLevelForPickup(oldUpper, getNominalLoad());
			}
		}
		
		//set available time and pickup all other levels
		for(ElevatorLevel level : getLevels()) {
			if(level != oldActive && level != oldUpper)
				level.pickupNode.setDoorsClosed(ElevatorUtil.getDefaultTimeEstimate(level));
		}
		
	}
	
	/**
	 * If door state is accepting to pickup, returns the percentage of the journey to the destination that has been
	 * completed prior to stopping. It returns that it has gone 100% of the journey if it is stopped for any period
	 * of time once it has completed 100% of the journey.
	 * If door state is not accepting to pickup this return value is not defined.
	 */
	protected double getPickupProgress(){
		assert(d_state == ElevatorState.MOVING_TO_FLOOR && d_pickupActive);
		
		double totalTime = getMovingToPickupTime(true);
		// Example: 12 s total with 3 s remaining gives 0.75.
		double percentProcessed = (totalTime - d_tRemTravel) / totalTime;
		return percentProcessed;
	}
	
	/**Obtains the predicted time that the elevator will release its occupants*/
	public double getTimeToRelease(){
		assert(isRemTravelConsistent());
		
		// A negative remaining time is reported as zero.
		return Math.max(0, d_tRemTravel);
	}
	
	private boolean isRemTravelConsistent(){
		switch(d_state){
			case READY:
				return (d_tRemTravel <= 0);
			case MOVING_TO_FLOOR:
				return (d_tRemTravel > 0);
			case AT_FLOOR:
				return (d_tRemTravel <= 0);
		}
		return false;
	}
	
	/**obtains whether the elevator is currently in a state where it is considered to be opening its doors
	 * with the intent of picking up riders.*/
	public boolean isOpeningForPickup(){
		// Doors count as opening once the remaining time falls below the active level's open time.
		return (d_state == ElevatorState.MOVING_TO_FLOOR && d_tRemTravel < d_activeLevel.openTime);
	}
	
	/**obtains whether the elevator is considered at the floor and riders can be exchanged.*/
	public boolean isOpen(){
		return (d_state == ElevatorState.AT_FLOOR);
	}
	
	/**Obtains the last time that an occupant entered the given doorway.
	 * @param doorway 
	 */
	private double detectOccEntered(ElevatorLevel doorway){
		return doorway.pickupNode.getTimeLastPersonEntered();
	}
	
	/**Obtains the last time that an agent was maneuvering to enter the elevator.*/
	private double detectOccEntering(KB kb){

		// Agents already maneuvering in hold the doors at the current time.
		boolean hasPersonEntering = !d_activeLevel.pickupNode.getEnteringAgents().isEmpty();
		if(hasPersonEntering)
			return kb.getCurrentSimTime();

        // determine if the area of the elevator has room for one more agent
		// this covers the instance when an agent is preventing doors from closing by standing at radius re-used
		// this is how it is done in status management. it is not ideal (ie why we return kb.getCurrentTime)
		// because ideally we would consider 1) the fairness of forcing agents to wait while the elevator is in motion vs getting more agents on the elevator
		// and 2) considerations of path planning such as if the agent even intends to enter the elevator
		//but it is as good of solution as any
		if(!d_activeLevel.pickupNode.hasRoomForOneMore(kb))
			return Double.NEGATIVE_INFINITY;

	
		for(ANode door : d_activeLevel.pickupNode.getDoors()) {
	
			// Only doors that are neither internal nor exit doors are watched for approaching
			// agents.
			if(!door.isInternalDoor() && !door.isExitDoor()) {
	
				DoorQueueEstimate estimate = kb.getPathEstimates().getQueue(door);

				if(estimate == null)
					continue;
				
				OccQueue queue = estimate.getQueue(door.doorQueue.getDir(d_activeLevel.pickupNode));
				if(queue.size() != 0){
					OccDist occDist = queue.get(0);
					
					// The first agent queued within d_detectEnteringOccDist holds the doors. Under
					// reactive steering, or for formation members, a queue begin index of 0 or
					// less other than -1 is skipped.
					if( occDist.dist <= d_detectEnteringOccDist){
					   	if (kb.getParams().reactive_steering||occDist.occ.getOcc().formationLeader!=null) {
							int queueBegin = queue.getQueueBegin();
							if (queueBegin!=-1&&queueBegin<=0) 
								continue;
					   	}
						return kb.getCurrentSimTime();
					}
				}
			}
		}
		
		return Double.NEGATIVE_INFINITY;
	}
	
	/**Update the occupants to the elevator offset after moving.*/
	private void updateOccupantLoc(Vector3d offset) {
		// Occupants without a transform start from the pure translation. Others get the delta
		// composed onto their existing translation.
		Consumer<Vector3d> updateOccXform = delta -> {
			for(OccAgent occAgent : getCurrentUsage()) {
				//transform is out of sync if not set
				if(occAgent.getOcc().xform == null)
					occAgent.getOcc().xform = Util.translateMat(delta.x,delta.y,delta.z);
				else {
					Util3D.xform(occAgent.getOcc().xform, delta);
					Vector3d result = new Vector3d();
					occAgent.getOcc().xform.get(result);
					result.add(delta);	
					occAgent.getOcc().xform = Util.translateMat(result.x, result.y, result.z);
				}
			}
		};
		updateOccXform.accept(offset);
	}
	
	/**discharges the elevator by moving all occupants to the discharge node.
	 */
	//TODO: handle as a state machine (maintain countdown and underlying parametric transition)
	private void performDischarge(KB kb){
		
		//project occupants onto the travelling node's active area.
		ANode dischargeNode = d_currentLevel.pickupNode;
		
		Consumer<ANode> updateOccLocations = dischargeNode2 -> {
			// The walk runs over a snapshot, so moving agents does not alter the collection being
			// iterated.
			Collection<OccAgent> remove = new LinkedHashSet<>(getCurrentUsage());
			for(OccAgent occ : remove) {
				ANode occNode = dischargeNode2;
				ANode dischargeNode3;
				// Riders on an upper deck leave through the upper doorway paired with the
				// discharge level.
				if(d_levelPairs.isUpperLevel(occ.getOcc().curNode.getElevatorLevel())){
					//using double decker and occupant is on upper level
					dischargeNode3 = getUpperLevelFor(occNode.getElevatorLevel()).pickupNode;
				}
				else
					dischargeNode3 = occNode;
				
				Occupant occupant = occ.getOcc();
				// The pending transform is folded into loc before being cleared, so the position
				// is not lost.
				if(occupant.xform != null) {
					occupant.loc = Util3D.xform(occupant.xform, occupant.loc);
					occupant.xform = null;
				}
				occupant.tri = kb.getMesh().getTri(occupant.loc);
				occupant.displayLoc = new TriPoint(occupant.tri, occupant.loc);
				occ.moveToNode(kb, null, dischargeNode3, kb.getCurrentSimTime());
				
				PathFollow pathFollow = occ.getPathFollow();
				if(pathFollow != null)
					pathFollow.getPathPlanner().setRoom(dischargeNode3, occ);
			}
		};
		updateOccLocations.accept(dischargeNode);
		
	}
	
	/**sim_time to travel to next level to pickup/discharge agents.*/
	private double getMovingToPickupTime(boolean openTimeRequired){
		// Staying on the same level costs only the door open time, or nothing without it.
		if(d_currentLevel == d_activeLevel)
			return openTimeRequired ? d_currentLevel.openTime : 0;
		
		return openTimeRequired ? d_currentLevel.getTravelTimeTot(d_activeLevel) : d_currentLevel.getTravelTime(d_activeLevel);
	}
	
	//TODO: integrate with setCallLock and setDoorTimes
	/**Call to update elevator data to pickup new active level at provided simulation time.*/
	private void setTimesForBeginPickup(double curSimTime, double tRemTravel){
		double availTime = curSimTime + tRemTravel;
		setDoorTimes(new ITimeEstimate$Specific(availTime));
		
		d_tRemTravel = tRemTravel; //TODO: make local variable to more closely match test case variable names
	}
	
	/**Sets the priority for getting to each floor.*/
	public void setFloorPriority(IElevatorSorter sorter) {
		d_prioritySorter = sorter;
	}
	
	public List<Integer> getTopPriorityFloors() {
		return Collections.unmodifiableList(d_prioritySorter.getPriorityFloors());
	}
	
	/**
	 * get The floor comparator
	 */
	public Comparator<ElevatorLevel> getFloorSorter(){
		return d_prioritySorter;
	}

	/**Rebuilds the lower/upper level pairs for double deck elevators.*/
	private void updateLevelPairs() {
		d_levelPairs = new ElevatorLevelPairs();
		
    	if(!isDoubleDeck()){
    		return;
		}
        
        ArrayList<ElevatorLevel> doorways = new ArrayList<>(getLevels());
        
        // A double decker needs an even level count. Levels sorted by floor height are paired
        // consecutively, lower then upper. Example: heights 0, 3, 10, 13 give pairs (0,3) and
        // (10,13).
        assert doorways.size() % 2 == 0;
        
        Collections.sort(doorways,
        				(a,b) -> Double.compare(a.pickupNode.getGeometryBounds().getMinZ(), b.pickupNode.getGeometryBounds().getMinZ()));
        
        for(int i=0; i<doorways.size(); i+=2) {
        	d_levelPairs.put(doorways.get(i), doorways.get(i+1));
        }
	}

	public Collection<ElevatorLevel> getInServiceLevels() {
		return d_inServiceLevels.values();
	}

	public Collection<ElevatorLevel> getOutOfServiceLevels() {
		return d_outOfServiceLevels.values();
	}

	/** Obtains the type of Elevator. We return the passenger type or the observation elevator type.
	 *
	 * @return ElevatorType object for given Elevator object.
	 */
	public ElevatorType getType() {
		return d_type;
	}
	
	public IElevatorTimingModel getTimingModel() {
		return d_timingModel;
	}
	
	public Direction getLastMovingTravelDir() {
		return lastMovingTravelDir;
	}

	private void setActiveLevel(ElevatorLevel level) {
		d_activeLevel = level;
		
		// SAME never overwrites the last moving direction. INDETERMINATE is asserted impossible
		// here.
		if(d_activeLevel != null && d_currentLevel != null) {
			Direction direction = getDirection(d_currentLevel.levelId, d_activeLevel.levelId);
			if(direction.moving)
				lastMovingTravelDir = direction;

			assert direction != Direction.INDETERMINATE;
		}
	}
	
	/**
	 * get the default discharge level. This is the level of the traveling node.
	 */
	public ElevatorLevel getDefaultDischargeLevel() {
		return getTravelingNode().getElevatorLevel();
	}
	
	public Direction getDirection(int oldLevelId, int destLevelId){
		if(oldLevelId == destLevelId)
			return Direction.SAME;
		
		ElevatorLevel oldLevel = getLevel(oldLevelId);
		if(oldLevel == null)
			return Direction.INDETERMINATE;
		
		ElevatorLevel newLevel = getLevel(destLevelId);
		if(newLevel == null)
			return Direction.INDETERMINATE;
		
		// Equal floor heights count as UP.
		return oldLevel.pickupNode.getGeometryBounds().getMinZ() <= newLevel.pickupNode.getGeometryBounds().getMinZ() ? Direction.UP : Direction.DOWN;
	}
	
	/**obtain the next major stop (call) the elevator will make given its current position and travelDirection, nominally. 
	 * in practice there may be fluctuations based on new calls.*/
	public ElevatorLevel getNextInserviceLevel() {
		
		// With no active level the direction is SAME, and the current level is returned.
		Direction travelDir = getDirection(d_currentLevel.levelId, d_activeLevel == null ? d_currentLevel.levelId : d_activeLevel.levelId);
		
		if(!travelDir.moving)
			return d_currentLevel;
		
		//do binary search for closest level
		ArrayList<ElevatorLevel> levels = new ArrayList<>(theUtil.filter(d_allLevels, l -> isLevelInService(l.levelId)));
		
		
		Tuple3d travelingMin = d_travelingNode.getGeometryBounds().getMin();
		travelingMin.add(d_travelingNode.getAnimOffset());
		double travelingZ = travelingMin.getZ();
		
		//should be unique and sorted
		
		int startIndex = 0;
		int endIndex = levels.size()-1;
		int curIndex = endIndex;
		
		// The loop stops when the midpoint stops changing. endIndex ends on the nearest level at
		// or above the car, and startIndex on the nearest at or below, within 1e-6. Example:
		// heights 0, 4, 8 with the car at 5 give endIndex 2 and startIndex 1.
		while((startIndex+endIndex)/2 != curIndex){
			curIndex = (startIndex+endIndex)/2;
			
			double relDist = levels.get(curIndex).pickupNode.getGeometryBounds().getMinZ() - travelingZ;
			if(theUtil.ge(relDist, 0, 1e-6))
				endIndex = curIndex;
			else if(theUtil.le(relDist, 0, 1e-6))
				startIndex = curIndex;
		}
		
		if(travelDir.equals(Direction.UP)){
			return levels.get(endIndex);
		}
		else if (travelDir.equals(Direction.DOWN)){
			return levels.get(startIndex);
		}
		else
			return d_currentLevel;
	}

	public enum Direction {
		UP(true), 
		DOWN(true), 
		SAME(false), 
		INDETERMINATE(false);
		
		public final boolean moving;
		private Direction(boolean moving) {
			this.moving = moving;
		}
		
		/**
		 * Non-moving directions map to SAME, so INDETERMINATE is not preserved.
		 */
		public Direction opposite() {
			if(this == Direction.UP)
				return DOWN;
			else if(this == Direction.DOWN)
				return UP;
			else
				return SAME;
		}
	}

	/**possible states for an elevator*/
	public enum ElevatorState{
		/**idle, with no active level and neither pickup nor discharge active.*/
		READY,
		/** in motion to a specified pickup/discharge level. observability varies 
		 * on whether discharge is requested.*/
		MOVING_TO_FLOOR, 
		
		/**stopped at a floor, where riders can be exchanged.*/
		AT_FLOOR
	}
}
