/*
 * One stop of an elevator, holding its pickup node, door open and close times, first-available
 * time, and hall-call and discharge-request flags changed through protected methods. The
 * constructor registers the level on its pickup node. The owning elevator is attached later
 * through setElevator and is transient, so it must be set again after deserialization before
 * travel times or toString are used. Travel times come from the elevator's timing model applied to
 * the signed teleport distance between pickup nodes.
 */
package inferno.elevator;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = -2153617070083430794L;
	
	private transient Elevator d_elevator;
	public final int levelId;
	public final ANode pickupNode;
	public final double openTime;
	public final double closeTime;
	public boolean isDischargeLevel;
	public final double tFirstAvailable;
	/**
	 * Maps each called direction to its earliest call time.
	 */
	private final EnumMap<Elevator.Direction, Double> d_callDirection = new EnumMap<>( Elevator.Direction.class );
	/* elevator can only stay in this dischargelevel's state when this flag is false.
	 * If this flag is true, elevator will continue to next dischargelevel to pick up and discharge agents*/
	private AtomicBoolean d_dischargeRequested = new AtomicBoolean( false );
	private final boolean d_isEnabled;

	/**
	 * Does not have to be on the upper or lower level.
	 */
	public ElevatorLevel(final int levelId, final ANode pickupNode, final double openTime, final double closeTime, final double tFirstAvailable, final boolean isEnabled ){
		this.levelId			= levelId;
		this.openTime			= openTime;
		this.closeTime			= closeTime;
		this.pickupNode			= pickupNode;
		// A disabled level is never available, so its first-available time is infinite.
		this.tFirstAvailable	= isEnabled ? tFirstAvailable : Double.POSITIVE_INFINITY;
		// Links the node back to this level; nodes use it to tell which elevator level they belong
		// to.
		pickupNode.setElevatorLevel( this );
		d_isEnabled				= isEnabled;
		isDischargeLevel		= false;
	}
	public void setElevator( final Elevator elevator ){
		d_elevator				= elevator;
	}

	public Elevator getElevator(){
		return d_elevator;
	}

	public boolean isHallCallActive(){
		return !d_callDirection.isEmpty();
	}
	public Map<Elevator.Direction, Double> getCallDirs(){
		return d_callDirection;
	}
	protected void call( final double timeStamp, final Elevator.Direction dir ){
		synchronized (d_callDirection) {
			// Keeps the earliest timestamp per direction: calls UP at 30 and then at 25 leave 25.
			d_callDirection.merge(dir, timeStamp, Double::min);
		}
	}
	protected void clearCall(){
		// Clearing is not synchronized, unlike call.
		d_callDirection.clear();
	}
	public boolean isDischargeRequested(){
		return d_dischargeRequested.get();
	}
	protected void requestDischarge(){
		d_dischargeRequested.set( true );
	}
	protected void clearRequestedDischarge(){
		d_dischargeRequested.set( false );
	}

	public double getTravelTime( final ElevatorLevel level ) {
		final double distance 		= ElevatorUtil.getSignedTeleportDist(this.pickupNode, level.pickupNode);
		return d_elevator.getTimingModel().getTime( distance );
	}

	/**
	 * A full trip: close here, travel, open at the other level; close 3, travel 10 and open 4 give
	 * 17.
	 */
	public double getTravelTimeTot( final ElevatorLevel other ){
		return closeTime + getTravelTime( other ) + other.openTime;
	}

	public boolean isEnabled() {
		return d_isEnabled;
	}

	@Override
	public String toString() {
		return String.format("ElevatorLevel[elev=%s,levelid=%d]", d_elevator.getName(), levelId );
	}
}
