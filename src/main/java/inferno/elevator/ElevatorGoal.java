/*
 * A seek goal that brings an agent to an elevator pickup node and then waits. begin collects every
 * level's pickup node of the goal's elevators as candidate rooms, sorted by closeness to the
 * agent's height, plus the target levels' pickup nodes (both decks of a double-deck car) as wait
 * rooms. It then builds an instance. The instance starts in GO_TO_ROOM, steering through an
 * ElevatorSteeringBehavior over the sorted rooms. When its current room goal is reached, update
 * switches to WAIT, and from then on it delegates to a WaitUntilInsideGoal instance built over the
 * wait rooms.
 */
package inferno.elevator;

import inferno.data2.ANode;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IGoalInstance.IdleInfo;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ElevatorSteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;
import inferno.data2.ai.RoomGoal$Instance;

public class ElevatorGoal implements ISeekGoal, Serializable{

	static final long					serialVersionUID	= 1L;

	/**
	 * Identity-based and insertion-ordered; an empty input list yields an empty set.
	 */
	private final Set<Elevator> 	d_elevators;
	private final boolean			d_useAnyElevator;
	/**
	 * -1 when no target is given; getTargetLevel then falls back to the elevator's default
	 * discharge level if the lookup returns null.
	 */
	private final int				d_targetLevelID;

	public ElevatorGoal(
			final boolean useAnyElevator,
			final List<Elevator> elevators,
			final Integer targetLevelID ){
		d_useAnyElevator		= useAnyElevator;
		d_elevators				= elevators.isEmpty() ? Collections.emptySet() : new LinkedIdentityHashSet<>( elevators );
		d_targetLevelID			= targetLevelID != null ? targetLevelID.intValue() : -1;
	}
	public Predicate<Elevator> getElevatorFilter(){
		// With the any-elevator flag every elevator passes; otherwise only members of the goal's
		// set pass.
		return d_useAnyElevator ? Predicates.alwaysTrue() : Filters.accept( d_elevators );
	}
	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(final KB kb, final OccAgent agent) {
		final List<ANode> rooms		= new ArrayList<>();
		final List<ANode> targets	= new ArrayList<>();
		for( final Elevator elevator : d_elevators ){
			targets.add( getTargetLevel( elevator ).pickupNode );
			// A double-deck car also gets the upper deck of its target level as a wait room.
			if( elevator.isDoubleDeck() ){
				targets.add( elevator.getUpperLevelFor( getTargetLevel( elevator ) ).pickupNode );
			}
		}
		for( final Elevator elevator : d_elevators ){
			for( final ElevatorLevel level : elevator.getLevels() ){
				rooms.add( level.pickupNode );
			}
		}
		// Rooms are ordered by the agent's current z so the steering behavior meets the nearest
		// levels first.
		sortRooms( rooms, agent.getLoc().p.z );
		return new ElevatorGoalInstance( this, kb, rooms, targets, agent );
	}
	/**
	 * Resulting order: rooms within 1e-3 of the agent's height, then rooms below (highest first),
	 * then rooms above (lowest first). With the agent at z 10 and rooms at 4, 7, 10, 13, 20, this
	 * gives 10, 7, 4, 13, 20.
	 */
	private static void sortRooms( final List<ANode> rooms, final double occHeight ){
		Collections.sort( rooms, new Comparator<ANode>() {
			@Override
			public int compare(final ANode room1, final ANode room2) {
				if( room1 == room2 ){
					return 0;
				}
				final double h1		= room1.getGeometryBounds().getCenter().z;
				final double h2		= room2.getGeometryBounds().getCenter().z;
				final boolean r1Eq	= theUtil.eq( h1, occHeight, 1e-3);
				final boolean r2Eq	= theUtil.eq( h2, occHeight, 1e-3);
				if( r1Eq && r2Eq ){
					return 0;
				}
				if( r1Eq ){
					/* room1's height is very close to the agent's z height, it takes priority */
					return -1;
				}

				if( r2Eq ){
					/* room2's height is very close to the agent's z height, it takes priority */
					return 1;
				}

				/* This comparator gives greater preference to nodes which are
				 * closer to the agent's current height.
				 */
				final int sign1	= Double.compare( h1, occHeight );
				final int sign2	= Double.compare( h2, occHeight );
				if( sign1 == 0 && sign2 == 0 ){
					return 0;
				} else if( sign1 == 0 ){
					return -1;
				} else if( sign2 == 0 ){
					return 1;
				} else if( sign1 < 0 && sign2 < 0 ){
					/* inversely order rooms sharing the same sign, ascending order would result
					 * in nearer nodes with the same sign being considered larger.
					 */
					return Double.compare( h2, h1 );
				}
				// Reached when both rooms are above, giving ascending order, or when they straddle
				// the agent, which puts the lower room first.
				return Double.compare( h1, h2 );
			}
		});
	}

	@Override
	public int hashCode() {
		// Combines the elevator set's hash with the target id; the any-elevator flag is left out,
		// matching equals.
		return -1883595+GoalUtil.setHashCode( d_elevators ) + d_targetLevelID;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if( obj == this ){
			return true;
		}
		if( !( obj instanceof ElevatorGoal ) ){
			return false;
		}
		final ElevatorGoal other = (ElevatorGoal) obj;

		// Goals are equal when their elevator sets and target levels are. The any-elevator flag
		// takes no part.
		return d_targetLevelID == other.d_targetLevelID && GoalUtil.setsEqual( d_elevators, other.d_elevators );
	}
	public Set<Elevator> getElevators(){
		return d_elevators;
	}
	public int getTargetLevelID(){
		return d_targetLevelID;
	}
	/**
	 * Looks up the level with the goal's id on that elevator, falling back to its default
	 * discharge level.
	 */
	public ElevatorLevel getTargetLevel( final Elevator elevator ){
		final ElevatorLevel level = elevator.getLevel( d_targetLevelID );
		if( level != null ){
			return level;
		}
		return elevator.getDefaultDischargeLevel();
	}
	public boolean useAnyElevator(){
		return d_useAnyElevator;
	}

	/**
	 * GO_TO_ROOM while walking to a pickup node, WAIT once one is reached.
	 */
	enum ElevatorGoalState {
		GO_TO_ROOM,
		WAIT;
	}

	public class ElevatorGoalInstance implements ISeekGoalInstance, Serializable{

		static final long						serialVersionUID 		= 1L;

		/**
		 * Starts at GO_TO_ROOM and moves to WAIT at most once, inside update; nothing sets it
		 * back.
		 */
		private ElevatorGoalState				d_state;
		private WaitUntilInsideGoal.Instance	d_waitGoalInstance;
		private final KB 						d_kb;
		/**
		 * True only after the update that switches to WAIT; every update clears it first.
		 */
		private boolean							d_needsNewSteering;
		private ElevatorSteeringBehavior		d_elevatorSteering;
		/**
		 * Set when switching to WAIT and reported as the idle end time.
		 */
		private double							d_waitEndTime;
		private final ElevatorGoal				d_elevatorGoal;

		public ElevatorGoalInstance( final ElevatorGoal elevatorGoal, final KB kb,
				final List<ANode> rooms, final List<ANode> waitRooms, final OccAgent agent ){
			d_elevatorGoal		= elevatorGoal;
			d_kb				= kb;
			d_elevatorSteering	= new ElevatorSteeringBehavior( rooms, kb );
			// The wait instance is created up front so it is ready the moment the state switches.
			d_waitGoalInstance	= (WaitUntilInsideGoal.Instance) new WaitUntilInsideGoal( waitRooms ).begin( kb, agent );
			d_state				= ElevatorGoalState.GO_TO_ROOM;
			d_needsNewSteering	= false;
		}

		@Override
		public boolean canInterrupt(final KB kb, final OccAgent a) {
			// The agent can only be pulled away while still walking; once waiting it is committed.
			switch( d_state ){
				case GO_TO_ROOM: {
					return true;
				}
				case WAIT: {
					return false;
				}
				default: {
					assert false;
					return false;
				}
			}
		}

		@Override
		public void preMove(final KB kb, final OccAgent a, final double moveTime) {
			switch( d_state ){
				case WAIT: {
					d_waitGoalInstance.preMove( kb, a, moveTime );
					break;
				}
				default: {
				}
			}

		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(final KB kb, final OccAgent a) {
			switch( d_state ){
				case GO_TO_ROOM: {
					return d_elevatorSteering;
				}
				case WAIT: {
					return d_waitGoalInstance.generateSteeringBehavior( kb, a );
				}
				default: {
					return null;
				}
			}
		}

		@Override
		public IdleInfo getIdleInfo(final KB kb, final OccAgent a) {
			switch( d_state ){
				case GO_TO_ROOM: {
					// Null until the steering behavior has picked a room goal.
					if( d_elevatorSteering.getCurrentRoomGoal() != null ){
						return d_elevatorSteering.getCurrentRoomGoal().getIdleInfo( kb, a );
					}
					return null;
				}
				case WAIT: {
					return IGoalInstance.idleStatus( d_waitEndTime );
				}
				default: {
					assert false;
					return IGoalInstance.unknownIdleStatus();
				}
			}
		}

		@Override
		public ISeekArea end(final KB kb, final OccAgent a) {
			return IGoalInstance.getCurrentAreaAsRoom( kb, a );
		}

		@Override
		public boolean needsNewSteeringBehavior(final KB kb, final OccAgent a) {
			return d_needsNewSteering;
		}

		@Override
		public ISeekArea update(final KB kb, final OccAgent a) {
			d_needsNewSteering	= false;
			// Assumes the steering behavior already has a current room goal here.
			if( d_state.equals( ElevatorGoalState.GO_TO_ROOM ) ){
				if( d_elevatorSteering.getCurrentRoomGoal().isReached( d_kb, a ) ){
					d_state				= ElevatorGoalState.WAIT;
					d_needsNewSteering	= true;
					// calculate wait end time
					final ElevatorLevel currentLevel = a.getOcc().curNode.getElevatorLevel();
					assert currentLevel != null;
					double waitTime;
					Set<ANode> waitRooms;
					// If the agent's node is not an elevator level, it waits without end on its
					// current node.
					if( currentLevel == null ){
						waitTime 	= Double.POSITIVE_INFINITY;
						waitRooms	= Collections.singleton( a.getOcc().curNode );
					} else {
						final Elevator elevator	= currentLevel.getElevator();
						// Wait length is travel time from the boarding level to the target; with
						// now 50 and travel 12, the wait ends at 62.
						waitTime	= currentLevel.getTravelTime( ElevatorGoal.this.getTargetLevel( elevator ) );
						// The returned area covers every pickup node of the boarding elevator.
						waitRooms	= new LinkedIdentityHashSet<>( theUtil.map( elevator.getLevels(), l -> l.pickupNode ) );
					}
					d_waitEndTime = kb.getCurrentSimTime() + waitTime;
					// The wait instance is updated once here so it reflects the switch before the
					// new area is returned.
					d_waitGoalInstance.update( kb, a );
					return new RoomSeekArea( waitRooms, 2 );
				}
			}
			switch( d_state ){
				case GO_TO_ROOM: {
					return null;
				}
				case WAIT: {
					return d_waitGoalInstance.update( kb, a );
				}
				default: {
					assert false;
					return null;
				}
			}
		}

		@Override
		public boolean isReached(final KB kb, final OccAgent a) {
			// Never reached while still walking; afterwards it defers to the wait goal.
			if( d_state.equals( ElevatorGoalState.GO_TO_ROOM ) ){
				return false;
			}
			return d_waitGoalInstance.isReached( kb, a );
		}

		@Override
		public ISeekArea getSeekArea(final KB kb, final OccAgent a) {
			switch( d_state ){
				case GO_TO_ROOM: {
					if( d_elevatorSteering.getCurrentRoomGoal() != null ){
						return d_elevatorSteering.getCurrentRoomGoal().getSeekArea( kb, a );
					}
					return IGoalInstance.getCurrentAreaAsPoint( kb, a );
				}
				case WAIT: {
					return d_waitGoalInstance.getSeekArea( kb, a );
				}
				default: {
					assert false;
					return null;
				}
			}
		}

		@Override
		public IProgressNote getProgress(final KB kb, final OccAgent a) {
			switch( d_state ){
				case GO_TO_ROOM: {
					return d_elevatorSteering.getCurrentRoomGoal().getProgress( kb, a );
				}
				case WAIT: {
					return d_waitGoalInstance.getProgress( kb, a );
				}
			}
			// Reached only for a state other than the two listed.
			return null;
		}

		@Override
		public void doorCrossed(final OccAgent a, final DoorQueue door) {
			switch( d_state ){
				case GO_TO_ROOM: {
					// While walking, door crossings go to the current room goal, which is assumed
					// non-null.
					d_elevatorSteering.getCurrentRoomGoal().doorCrossed( a, door );
					break;
				}
				case WAIT: {
					d_waitGoalInstance.doorCrossed( a, door );
					break;
				}
				default: {
				}
			}
		}

		@Override
		public ISeekGoal getGoal() {
			return d_elevatorGoal;
		}
		public RoomGoal$Instance getRoomGoal(){
			return d_elevatorSteering.getCurrentRoomGoal();
		}
	}

}
