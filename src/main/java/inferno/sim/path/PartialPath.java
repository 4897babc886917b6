/*
 * Path made of a computed head path followed by raw tail points whose distance is an estimate
 * passed in. Counts, indexing and lengths include the tail only when asked; the target door and
 * debug data come from the head.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class PartialPath implements IPath, Serializable {
	
	static final long serialVersionUID = 1L;
	
	private final IPath d_headPath;
	private double d_estTailDist;
	private TriPoint[] d_tailPts;
	
	public PartialPath(IPath headPath, TriPoint[] tailPts, double estTailDist) { 
		d_headPath = headPath;
		d_tailPts = tailPts;
		d_estTailDist = estTailDist;
	}
	
	@Override public AStar.DebugInfo getDebugInfo() {
		return d_headPath.getDebugInfo();
	}
	
	/**
	 * Head length including its own tail, excluding the estimated tail.
	 */
	public double getLocalDist() {
		return d_headPath.length(true);
	}
	
	public double getTailDist() {
		return d_estTailDist;
	}
	
	@Override public int getNumPoints(boolean allowTail) {
		int result = d_headPath.getNumPoints(allowTail);
		if (allowTail) {
			// The first tail point is not counted, matching pointAt, which starts the tail at
			// index 1; an empty tail adds nothing.
			result += Math.max(d_tailPts.length-1, 0);
		}
		return result;
	}
	
	@Override public IPathSeek pointAt(int i) {
		// Example A: head has 2 points, tail has 3
		int numHeadPts = d_headPath.getNumPoints(true); // 2
		if (i < numHeadPts) {
			return d_headPath.pointAt(i);
		} else {
			// Example A: tail.length = 3
			// Example A: ret: i=2 => d_tailPts[1]
			// Example A: ret: i=3 => d_tailPts[2]
			TriPoint tp = d_tailPts[(i - numHeadPts) + 1];
			// A fresh seek with an accept-all edge filter is built on every call.
			return new WaypointSeek(tp, Filters.acceptAll(WingedEdge.class));
		}
	}
	
	@Override public double length(boolean allowTail) {
		double result = d_headPath.length(allowTail);
		if (allowTail) {
			result += getTailDist();
		}
		return result;
	}
	
	@Override public double fuzzyLength() {
		// The whole tail distance counts as fuzzy and is added to the head's own fuzzy part.
		return d_headPath.fuzzyLength() + getTailDist();
	}
	
	@Override public Pair<ANode,DoorDir> getTargetDoor() {
		return d_headPath.getTargetDoor();
	}
	
	@Override public String toString() {
		return String.format("PartialPath[length=%.2f,localDist=%.2f,tailDist=%.2f]", length(true), d_headPath.length(true), d_estTailDist);
	}
	
}
