package common.data;

/**
 * How a waiting occupant behaves toward others while it waits.
 */
public enum WaitMode
{
    /** Moves aside to avoid other occupants while waiting */
    AVOID,
    /** Holds its place; others collide with it and steer around it */
    WAIT_IN_PLACE_COLLISIONS;
}
