package inferno.elevator;

import common.data.ElevatorType;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.List;

/**
 * Lifecycle: init, then levels are added, then endInit once everything is assigned. The text
 * parser calls endInit after levels, priorities and links are applied.
 */
public interface IElevator {

  /**
   * Any global has been assigned
   */
  void init();

  /**
   * All members have been assigned. Complete initialization
   */
  void endInit();

  /**
   * Perform update operations
   */
  void update(KB kb);

  Elevator.ElevatorState getState();

  /**
   * Returns the name of this elevator
   */
  String getName();

  /**
   * Begin the next state
   */
  void beginState(KB kb, Elevator.ElevatorState nextState);

  /**
   * Update the current state
   */
  void updateState(KB kb);

  /**
   * Begin picking up agents
   */
  void beginPickup(KB kb, int postLevel);

  /**
   * Change the post-pickup level (presumably increase it)
   *
   * @param postLevel new postPickupLevel.
   */
  void changePickupTo(double simTime, int postLevel);

  /**
   * Get level object
   */
  ElevatorLevel getLevel(int level);

  /**
   * Get level object list
   */
  List<ElevatorLevel> getLevels();

  /**
   * Get the set of in service levels
   */
  Collection<ElevatorLevel> getInServiceLevels();

  /**
   * Get the set of out of service levels
   */
  Collection<ElevatorLevel> getOutOfServiceLevels();

  /**
   * Adds a new level to this elevator
   */
  void addLevel(ElevatorLevel level);

  /**
   * Add levels to this elevator
   */
  void addLevels(List<ElevatorLevel> Levels);

  /**
   * Get the next level lower than this one, or null if not applicable.
   */
  ElevatorLevel getLowerLevelFor(ElevatorLevel level);

  /**
   * Get the next level greater than this one, or null if not applicable.
   */
  ElevatorLevel getUpperLevelFor(ElevatorLevel level);

  /**
   * Return the active level
   */
  ElevatorLevel getActiveLevel();

  /**
   * Get default discharge level
   */
  default ElevatorLevel getDefaultDischargeLevel() {
    // Relies on the level that the parser attached to the traveling node through setElevatorLevel.
    return this.getTravelingNode().getElevatorLevel();
  }

  /**
   * Return the target level
   */
  ElevatorLevel getTargetLevel();

  /**
   * Get the node representing the elevator travel node it is considered parked at.
   */
  ANode getTravelingNode();

  /**
   * Get the node where to teleport an agent when they are to travel in the elevator at a given level.
   */
  ANode getTravelingNodeFor(ElevatorLevel level);

  /**
   * Get the node where agents go at a given level.
   *
   * @param level is the level the agent wishes to go to.
   * @param agent is the agent that wishes to go there, can be null to indicate nobody.
   */
  ANode getDischargeNodeFor(ElevatorLevel level, OccAgent agent);

  /**
   * Returns the node where this elevator starts.
   */
  ANode getInitNode();

  /**
   * Get the current level.
   */
  ElevatorLevel getCurrentLevel();

  /**
   * Gets the current default top priority floors
   */
  List<Integer> getTopPriorityFloors();

  /**
   * Sets the sorter used to prioritize floors
   */
  void setFloorPriority(IElevatorSorter priority);

  /**
   * Comes from the call_distance field of the JSON line, otherwise from the simulation parameter.
   */
  double getCallDistance();

  boolean isDoubleDeck();

  double getOpenTime();

  double getCloseDelay();

  double getSizeFactor();

  /**
   * Return the number of occupants per square meter believed to be on this elevator.
   */
  double getMaxDensity();

  /**
   * @return The ideal number of people fit in this elevator.
   */
  int getNominalLoad();

  /**
   * @return The type of this elevator.
   */
  ElevatorType getType();

  /**
   * @return The direction that the elevator last traveled in.
   */
  Elevator.Direction getLastTravelDir();

  /**
   * Get an {@link Elevator$Direction} value representing which direction an occupant will travel in.
   */
  default Elevator.Direction getDirection(int fromLevelId, int toLevelId) {
    // Equal ids return SAME before any lookup, even when the id is not a level of this elevator.
    if (fromLevelId == toLevelId) {
      return Elevator.Direction.SAME;
    }
    ElevatorLevel fromLevel = getLevel(fromLevelId);
    // INDETERMINATE is returned when either id has no level on this elevator.
    if (fromLevel == null) {
      return Elevator.Direction.INDETERMINATE;
    }
    ElevatorLevel toLevel = getLevel(toLevelId);
    if (toLevel == null) {
      return Elevator.Direction.INDETERMINATE;
    }
    // Compares the min z of the pickup nodes. Levels at equal height report UP.
    return fromLevel.pickupNode.getGeometryBounds().getMinZ() <= toLevel.pickupNode.getGeometryBounds().getMinZ() ? Elevator.Direction.UP : Elevator.Direction.DOWN;
  }
}
