/*
 * Path as an indexed sequence of seek targets, with a length that may include an estimated tail.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import thunderheadeng.util.Pair;

public interface IPath {
	
	public default AStar.DebugInfo getDebugInfo() { return null; }
	
	public int getNumPoints(boolean allowTail);
	
	public IPathSeek pointAt(int i);
	
	/**
	 * @return target door details, may return null
	 */
	public Pair<ANode,DoorDir> getTargetDoor();
	
	/**
	 * By default this is the tail part of the length: the total with tail minus the total without
	 * it.
	 */
	public default double fuzzyLength() { return length(true) - length(false); }
	
	public double length(boolean allowTail);
	
}
