/*
 * Orders elevator levels for an elevator's next stop, reading the elevator's current level and
 * last moving direction on every comparison, so the order follows live state. A level whose
 * direction from the current level is not a moving one sorts first. When two levels lie in
 * different directions and the elevator last moved, the one along that direction wins. Otherwise
 * the level with the smaller level-id difference wins.
 */
package inferno.elevator;

import java.util.Collections;
import java.util.List;

/**
 * Comparator which orders {@link ElevatorLevel}s by closeness to the current level of the {@link Elevator}, preferring the last travel direction.
 **/
public class ClosestSorter implements IElevatorSorter {
	
	private static final long 		serialVersionUID 	= 1L;
	
	private final Elevator			elevator;
	/**
	 * Always an empty list, so this sorter reports no priority floors.
	 */
	public final List<Integer>		d_priorityFloors 	= Collections.emptyList();
	
	public ClosestSorter( Elevator elevator ){
		this.elevator	= elevator;
	}
	
	@Override
	public int compare( final ElevatorLevel level1, final ElevatorLevel level2 ){
		final Elevator.Direction lastMovingTravelDir	= elevator.getLastMovingTravelDir();
		final Elevator.Direction dir1				= elevator.getDirection( elevator.getCurrentLevel().levelId, level1.levelId );
		assert dir1		!= Elevator.Direction.INDETERMINATE;
		final Elevator.Direction dir2				= elevator.getDirection( elevator.getCurrentLevel().levelId, level2.levelId );
		assert dir2		!= Elevator.Direction.INDETERMINATE;
		// Distance is a difference of level ids, not heights: with current level 5, level1 3 and
		// level2 8, dist1 is 2 and dist2 is -3, so level1 sorts first by absolute value.
		final int dist1						= elevator.getCurrentLevel().levelId - level1.levelId;
		final int dist2						= elevator.getCurrentLevel().levelId - level2.levelId;

		if( !dir1.moving ){
			return -1;
		} else if( !dir2.moving ){
			return 1;
		}
		// If the last travel direction is not a moving one, this branch is skipped and distance
		// alone decides.
		if( dir1 != dir2 && lastMovingTravelDir.moving ){ // levels lie in different directions, prefer the last travel direction
			if( dir1 == lastMovingTravelDir ){
				return -1;
			}
			if( dir2 == lastMovingTravelDir ){
				return 1;
			}
			return 0;
		}
		if( Math.abs( dist1 ) < Math.abs( dist2 ) ){
			return -1;
		} else if( Math.abs( dist1 ) > Math.abs( dist2 ) ){
			return 1;
		}
		return 0;
	}
	@Override
	public List<Integer> getPriorityFloors() {
		return d_priorityFloors;
	}

}
