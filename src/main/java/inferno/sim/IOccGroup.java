/*
 * Declares a group's per-step update and dynamic joining, plus the settings its members read:
 * whether a leader is needed, social distancing, behavior, regroup and slowdown distances and
 * times, and display color.
 */
package inferno.sim;

import java.awt.Color;

/**
 * A group of occupants that travel together, or a group type that forms such groups.
 */
public interface IOccGroup {

	/** Called each time step */
	void update(KB kb);

	/** Adds the agent to the group while the simulation runs */
	void joinDynamically(OccAgent agent);

	int getID();

	/** True if the group waits for a leader before it moves */
	boolean requiresLeader();

	/** True if the members keep social distance from each other */
	boolean respectSocialDist();

	/** Behavior the members follow */
	BehaviorSim getBehavior();

	/** Largest distance members may be apart before they regroup */
	double getMaxDistance();

	/** The regroup distance in effect now */
	double getCurrentMaxDist();

	/** Time members take to slow down for the group */
	double getSlowdownTime();

	/** Color the group is shown in */
	Color getColor();
}
