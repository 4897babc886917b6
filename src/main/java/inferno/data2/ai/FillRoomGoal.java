package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Idle goal in which occs spread out and fill their destination room.
 */
public class FillRoomGoal implements IIdleGoal, Serializable{
	/**
	 * One version for both shared instances; readResolve below maps any deserialized copy back to
	 * one of them.
	 */
	static final long serialVersionUID=1L;

	/**
	 * Time to stand still once the movement has settled.
	 */
	private static final double SETTLE_TIME=2;

	/**
	 * Only these two instances exist, since the constructor is private and readResolve returns one
	 * of them.
	 */
	public static final FillRoomGoal ALWAYS=new FillRoomGoal(false);
	public static final FillRoomGoal ONLY_IF_NECESSARY=new FillRoomGoal(true);



	public final boolean onlyIfNeeded;


	private FillRoomGoal(boolean onlyIfNeeded){
		this.onlyIfNeeded=onlyIfNeeded;
	}

	/**
	 * Swaps a deserialized copy for the matching shared instance, so comparing goals by identity
	 * keeps working after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException{
		return onlyIfNeeded ? ONLY_IF_NECESSARY : ALWAYS;
	}

	@Override
	public boolean isImmediate(){
		return false;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent occ){
		return new Instance(this, kb, occ);
	}




	static class Instance implements IIdleGoalInstance, Serializable{
		static final long serialVersionUID=1L;

		static enum State{
			UNKNOWN(false),
			FILLING(false),
			IMMEDIATELY_FINISHED(true),
			FINISHED(true),
			;

			public final boolean finished;
			State(boolean finished){
				this.finished=finished;
			}
		}

		public final FillRoomGoal goal;
		/**
		 * All nodes that are valid seek areas for this goal.
		 */
		public Set<ANode> nodes=Collections.emptySet();
		/**
		 * Time the occ entered one of the target rooms, or NaN while it is outside them.
		 */
		private double d_tEnter;
		/**
		 * Maximum time to use towards going to target room.
		 */
		private double d_tMax=Double.NaN;
		/**
		 * Basic estimate time to reach room.  Lazily calculated via getBasicTimeEstimate().
		 */
		private Double d_basicTimeEstimate;

		/**
		 * If not infinity, this is the time the occ has stopped within the room.
		 */
		private double d_tStopped=Double.POSITIVE_INFINITY;
		private State d_state;

		public Instance(FillRoomGoal goal, KB kb, OccAgent occ){
			this.goal=goal;
			// Starts at creation time; calcIsReached sets it to NaN whenever the occ is outside
			// the target rooms.
			d_tEnter=kb.getCurrentSimTime();
			d_state=State.UNKNOWN;
		}

		@Override
		public FillRoomGoal getGoal(){
			return goal;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent occ){
			return false;
		}

		@Override
		public boolean wasImmediate(){
			return d_state==State.IMMEDIATELY_FINISHED;
		}


		private void initState(KB kb, OccAgent occ){
			if(d_state==State.UNKNOWN){
				// && binds tighter than ||, so ALWAYS always fills. ONLY_IF_NECESSARY fills only
				// when the occ has an assisted-evac client module and its seek area asks to fill
				// on detach. Runs once, because the state then leaves UNKNOWN.
				if(!goal.onlyIfNeeded || occ.getAssistedEvacClientModule().isPresent() && AiUtil.getCurrentSeekArea(kb, occ).shouldFillRoomOnDetach(kb, occ)){
					d_state=State.FILLING;
				}else{
					d_state=State.IMMEDIATELY_FINISHED;
				}
			}
		}

		@Override
		public void preMove(KB kb, OccAgent occ, double dt){
			IIdleGoalInstance.super.preMove(kb, occ, dt);
			// Both preMove and generateSteeringBehavior call initState, so whichever runs first
			// decides the state.
			initState(kb, occ);

			if(d_state==State.IMMEDIATELY_FINISHED){
				return;
			}
			if(calcIsReached(kb, occ)){
				// Nothing here resets FINISHED, even if a later check returns false.
				d_state=State.FINISHED;
			}
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ){
			initState(kb, occ);

			if(d_state==State.IMMEDIATELY_FINISHED){
				return new MaintainVel();
			}

			final ISeekArea area=AiUtil.getCurrentSeekArea(kb, occ);

			if(kb.getParams().reactive_steering){
				//Recalculate seek goals at every frame for reactive steering.
				final Collection<ANode> destRooms=area.getDestinationRooms();
				if(!destRooms.isEmpty()){
					// A Set is reused as is; any other collection is copied into an identity set
					// so contains() in calcIsReached is not a list scan.
					nodes=destRooms instanceof Set ? (Set<ANode>)destRooms : new LinkedIdentityHashSet<>(destRooms);
					return area.getIdleSteer(kb, occ, IdleParams.DEFAULT);
				}else{
					// With no destination rooms, the room the occ is standing in becomes the only
					// room to fill.
					nodes=Collections.singleton(occ.getOcc().curNode);
					final RoomSeekArea simpleSeekArea=new RoomSeekArea(nodes);
					return simpleSeekArea.getIdleSteer(kb, occ, IdleParams.DEFAULT);
				}
			}else{
				nodes=Collections.singleton(occ.getOcc().curNode);
				return area.getIdleSteer(kb, occ, IdleParams.DEFAULT);
			}
		}

		/**
		 * Calculate basic estimate of time-to-reach.
		 * @return Twice the time this occ needs to cross the largest target room diagonally, or 10 if there are no target rooms.
		 */
		private double getBasicTimeEstimate(KB kb, OccAgent occ){
			// Cached from the nodes present on the first call. Example: an 8 x 6 m room has a 10 m
			// diagonal; at 1.25 m/s that gives 10/1.25*2 = 16 s. Empty nodes gives 10.
			if(d_basicTimeEstimate==null){
				//Calculate a basic estimate of time to reach target.
				final double maxVel=OccAgent.getMaxVel(kb, occ.getOcc(), 0, null);
				d_basicTimeEstimate=nodes.stream().mapToDouble(r->{
					final AABox bounds=r.getGeometryBounds();
					final double roomDiag=Util3D.to2d(bounds.getMin()).distance(Util3D.to2d(bounds.getMax()));
					return roomDiag/maxVel*2;
				}).max().orElse(10);
			}
			return d_basicTimeEstimate;
		}

		private boolean calcIsReached(KB kb, OccAgent occ){
			//Calc timeout.
			double extraTime=occ.getSteeringBehavior().getTimeLimit(kb, occ)*2;
			// A zero or infinite steering limit gives no usable timeout, so the room-size estimate
			// is used instead.
			if(extraTime==0 || Double.isInfinite(extraTime)){
				extraTime=getBasicTimeEstimate(kb, occ);
			}

			// The first timeout is at least 5 s; after that it only grows, never shrinks.
			if(Double.isNaN(d_tMax)){
				d_tMax=Math.max(5, extraTime);
			}else if(extraTime>d_tMax){
				d_tMax=extraTime;
			}

			//Only count time spent inside a target room.
			if(!nodes.contains(occ.getOcc().curNode)){
				// Leaving the target rooms discards the entry time, so re-entering restarts the
				// clock.
				d_tEnter=Double.NaN;
				return false;
			}else{
				if(Double.isNaN(d_tEnter)){
					d_tEnter=kb.getCurrentSimTime();
				}
			}

			//Should pad some stopped time so agents are moderately spread out.
			final double t=kb.getCurrentSimTime();
			// Once entry time plus d_tMax has passed, any stop ends the goal at once instead of
			// waiting SETTLE_TIME.
			final double settleTime=kb.getCurrentSimTime()>=d_tEnter+d_tMax ? 0 : SETTLE_TIME;
			// Either the requested steer or the actual velocity counts as stopped below 0.001 m/s
			// (squared length 1e-6).
			final boolean steerIsZero=occ.getLastSteer().vel.lengthSquared()<=1e-6 || occ.getVel().lengthSquared()<=1e-6;
			if(steerIsZero && (occ.getAvoidOcc()==null || occ.getAvoidOcc().isWaiting(kb))){
				//Record the first true value of this.
				d_tStopped=Math.min(d_tStopped, t);
				//Let occ settle for some time.
				if(t-d_tStopped>=settleTime){
					return true;
				}
			}else{
				//reset idle time.
				d_tStopped=Double.POSITIVE_INFINITY;
			}
			return false;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ){
			return d_state.finished;
		}

		@Override
		public void doorCrossed(OccAgent occ, DoorQueue dq){
			//Do nothing.
		}

		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent occ){
			return IIdleGoalInstance.super.getIdleInfo(kb, occ);
		}

		@Override
		public double getEndTime(KB kb){
			if(d_state==State.IMMEDIATELY_FINISHED){
				return kb.getCurrentSimTime();
			}
			// Infinite until the occ has been inside a target room and a timeout has been
			// computed.
			return !Double.isNaN(d_tMax) && !Double.isNaN(d_tEnter) ? d_tEnter+d_tMax : Double.POSITIVE_INFINITY;
		}

	}
}
