/*
 * Declares one step of a path as a seek point that is re-aimed from the agent's position: callers
 * update the point with updateSeekPt, re-check the way with updateVisibility, and then read
 * getSeekPt, getObstructionDist or isVisible, which report what the last updates found. Mesh and
 * agent radius are passed on each update, so one seek serves agents of any size.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * One point of a path that an agent seeks in turn: a door, an exit or a waypoint. The seek point
 * can move as the agent approaches (e.g. to the nearest open part of a door).
 */
public interface IPathSeek extends Cloneable, Serializable
{
	/**
	 * Narrows Object.clone to public and to this type, so copies need no cast.
	 */
	IPathSeek clone();

	/**
	 * Updates the point to seek as seen from start.
	 * @param radius agent radius the way must fit
	 * @return the new seek point
	 */
	TriPoint updateSeekPt(TriPoint start, double radius, Mesh mesh);

	/** The current seek point */
	TriPoint getSeekPt();

	/**
	 * Measures again how far the way from start to the seek point is free.
	 * @return true if the seek point is visible (the way is not obstructed)
	 */
	boolean updateVisibility(TriPoint start, double radius, Mesh mesh);

	/**
	 * Where along the way to the seek point it is obstructed, or positive infinity if it is not
	 */
	double getObstructionDist();

	/** True if the seek point is visible from where visibility was last measured */
	default boolean isVisible()
	{
		// Any finite distance, however large, counts as obstructed, and so does NaN.
		return Double.isInfinite(getObstructionDist());
	}

	/** True if the given door is only virtually crossed by this seek */
	boolean isVirtual(ANode node);

	/** Direction the agent is expected to move in after reaching the seek point */
	Vector3d getPredictDir();

	/** The door this seek leads through and the direction it is crossed in, or null if none */
	Pair<ANode, DoorDir> getTargetDoor();
}
