/*
 * Declares what a formation leader offers the rest of the simulation: its member list and counts,
 * a callback as each member crosses a door, and queries about doors and nodes. Other code can use
 * these to treat the whole formation as one unit instead of as separate occupants.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.util.List;

/**
 * Leads a formation of occupants that move together (an assisted occupant with its helpers).
 */
public interface IFormationLeaderAgent {

	/** The members of the formation, the leading occupant first */
	List<OccAgent> getFormation();

	/** Number of members of the formation */
	int getFormationSize();

	/** Sum of the occupant counts the members stand for */
	int getFormationCorrespondingOccCount();

	/** Called when member g crosses the door of dq in the given direction */
	void formationCrossingDoor(DoorQueue dq, OccAgent g, DoorDir passThroughDir);

	/**
	 * True while the formation is part way through the door of dq, so the remaining members may
	 * pass it freely
	 */
	boolean isFreePassDoor(DoorQueue dq);

	/** True if any member is in the given node */
	boolean isPartiallyInNodeFormation(ANode node);

	/** True if any member is in a node with a limit on its occupants */
	boolean formationInLimitedNode();

	String getName();

	/** The occupant agent leading the formation */
	OccAgent getOccAgent();
}
