/*
 * Configures a loaded KB for real-time running. It forces idle, keeps running when empty, zeroes
 * dt_snapshot and max_time, and sets dt_init to 0.1. It then gives fresh animation ids to
 * qualifying doors and installs EstimateRealtime path estimates; the MerlinData tweak does
 * nothing.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.EstimateRealtime;
import inferno.test.Tweaks;

import merlin.data.MerlinData;

public class RealTimeTweak implements Tweaks.ITweak {

	@Override
	public void tweak(KB kb) {
		kb.setForceIdle(true);
		kb.getParams().shutdown_empty = false;
		kb.getParams().realtime = true;
		kb.getParams().dt_snapshot = 0;
		kb.getParams().max_time = 0;
		kb.getParams().dt_init = 0.1;
		
		// give each animatable door a new animation id above the highest one in use
		int highest = -1;
		for(ANode n: kb.getNodes()) {
			int anm = n.getAnimationId();
			if(anm > highest)
				highest = anm;
		}
		int nextAnmId = highest+1;
		for(ANode n: kb.getNodes()) {
			// Ids are handed out in node iteration order, each one larger than the last.
			if(isAnimatableNode(n))
				n.setAnimationId(nextAnmId++);
		}
		
		
		
		kb.setPathEstimates(new EstimateRealtime(kb));
	}

	@Override
	public void tweak(MerlinData md) {}
	
	/**
	 * Five degrees is converted to a slope once; any triangle next to a door edge steeper than
	 * this disqualifies the door.
	 */
	private final static double MAX_ANIMATABLE_DOOR_ANGLE = Math.toRadians(5);
	private final static double MAX_ANIMATABLE_DOOR_SLOPE =
			Util.getSlope(MAX_ANIMATABLE_DOOR_ANGLE);
	private static boolean isAnimatableNode(ANode n) {
		if(!n.isDoor())
			return false;
		// A non-negative id means the door already has one; only doors with negative ids are given
		// a new one.
		if(n.getAnimationId() >= 0)
			return false;
		
		// reject doors attached to stairs
		for(ANode na: n.getAdjacentNodes()) {
			if(na.stairData != null)
				return false;
		}
		
		// reject doors next to steep triangles
		for(WingedEdge ab: n.getDoorEdges()) {
			for(Tri t: ab.getAdjTris()) {
				if(t.actualSlope > MAX_ANIMATABLE_DOOR_SLOPE)
					return false;
			}
		}
		return true;
	}
}
