package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import thunderheadeng.util.Pair;

/**
 * Utility functions used throughout the goals code.
 */
public class GoalUtil{


	/**
	 * Determines if two seek areas overlap anywhere.  
	 * Destinations and destination rooms are the only things considered.
	 * @return True if the two areas overlap in any way that could cause two occs to try to be in the same room.
	 */
	public static boolean overlap(KB kb, OccAgent occ, ISeekArea seek, OccAgent other_occ, ISeekArea other_seek){
		{
			// Checked both ways, because each area's destination point may lie inside the other
			// area without the reverse being true.
			final TriPoint dest=seek.getDestinationLoc(kb, occ);
			if(dest!=null && other_seek.contains(kb, dest)){
				return true;
			}
		}
		{
			final TriPoint destOther=other_seek.getDestinationLoc(kb, other_occ);
			if(destOther!=null && seek.contains(kb, destOther)){
				return true;
			}
		}
		return Util.containsAny(seek.getDestinationRooms(), other_seek.getDestinationRooms());
	}

	public static IdleParams toIdleParams(WaitMode waitMode){
		return IdleParams.from(waitMode);
	}

	/**
	 * Null hashes to 0. A non-Set is wrapped so its hash follows Set rules (the sum of element
	 * hashes), which matches setsEqual.
	 */
	public static int setHashCode(Collection<?> coll){
		if(coll==null){
			return 0;
		}else if(coll instanceof Set){
			return coll.hashCode();
		}else{
			return new CollSet<>(coll).hashCode();
		}
	}

	public static boolean setsEqual(Collection<?> a, Collection<?> b){
		if(a==null){
			return b==null;
		}else if(b==null){
			return false;
		}else if(a instanceof Set && b instanceof Set){
			return a.equals(b);
		}else{
			// Compares by size plus containment, with sizes taken from the collections, so
			// duplicates count. For example [a,a,b] equals [a,b,b].
			return new CollSet<>(a).equals(new CollSet<>(b));
		}
	}

	/**
	 * A view over the collection, not a copy; contains() iterates it, so it is linear.
	 */
	static class CollSet<T> extends AbstractSet<T>{

		private final Collection<T> d_coll;

		public CollSet(Collection<T> coll){
			d_coll = coll;
		}

		@Override
		public Iterator<T> iterator(){
			return d_coll.iterator();
		}

		@Override
		public int size(){
			return d_coll.size();
		}

	}

	/**
	 * Get the progress note for an occ progressing through a seek area.
	 * @param lastNote Previous progress note.
	 * @return The progress note.  Returns IProgressNote.PROGRESSING if the occ has no path.
	 */
	public static IProgressNote getSeekProgress(KB kb, OccAgent occ, IProgressNote lastNote){
		final PathFollow pathFollow=occ.getPathFollow();
		final ANode targetNode;
		double distRemaining;
		if(pathFollow==null || pathFollow.getPath()==null){
			return IProgressNote.PROGRESSING;
		}

		//Get target door and distance remaining.
		final int numPoints=pathFollow.getPath().getNumPoints(false);
		ANode tgtNode=null;
		// Uses the first path point that has a target door; targetNode stays null if no point has
		// one.
		for(int j=0;j<numPoints;++j){
			final Pair<ANode, DoorDir> tgtDoor=pathFollow.getPath().pointAt(j).getTargetDoor();
			if(tgtDoor!=null){
				tgtNode=tgtDoor.v1;
				break;
			}
		}
		targetNode=tgtNode;
		distRemaining=occ.getRemainingDistance();
		if(Double.isNaN(distRemaining)){
			//Indicate distance is unknown by using infinity.
			distRemaining=Double.POSITIVE_INFINITY;
		}
		return new SeekProgressNote(kb, occ, targetNode, distRemaining, lastNote);
	}
}
