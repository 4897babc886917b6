/*
 * Links the lower and upper levels of double-deck elevators in both directions, with insertion
 * order kept. A lookup of an unpaired level returns the level itself, so single-deck levels pass
 * through unchanged. The isLowerLevel and isUpperLevel checks report only levels that were
 * actually paired.
 */
package inferno.elevator;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ElevatorLevelPairs implements Serializable {

	private static final long	serialVersionUID	= 1L;
	
	private final Map<ElevatorLevel, ElevatorLevel> lowerToUpper;
	private final Map<ElevatorLevel, ElevatorLevel> upperToLower;
	public ElevatorLevelPairs(){
		lowerToUpper = new LinkedHashMap<>();
		upperToLower = new LinkedHashMap<>();
	}
	/**
	 * Each pair is recorded in both maps, so either deck can find the other.
	 */
	public void put( final ElevatorLevel lowerLevel, final ElevatorLevel upperLevel ){
		lowerToUpper.put( lowerLevel, upperLevel );
		upperToLower.put( upperLevel, lowerLevel );
	}
	public ElevatorLevel getLowerLevel( final ElevatorLevel level ){
		return upperToLower.getOrDefault( level, level );
	}
	public ElevatorLevel getUpperLevel( final ElevatorLevel level ){
		return lowerToUpper.getOrDefault( level, level );
	}
	public boolean isLowerLevel( final ElevatorLevel level ){
		return lowerToUpper.containsKey( level );
	}
	public boolean isUpperLevel( final ElevatorLevel level ){
		return upperToLower.containsKey( level );
	}
}
