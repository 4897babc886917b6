/*
 * Lists the two ways a waiting occupant treats others, each with its display name.
 */
package common.data;

import merlin.Intl;

/**
 * How a waiting occupant behaves toward others while it waits; name is the text shown for it.
 */
public enum WaitMode
{
    /** Moves aside to avoid other occupants while waiting */
    AVOID(Intl.intl("Avoid Others")),
    /** Holds its place; others collide with it and steer around it */
    WAIT_IN_PLACE_COLLISIONS(Intl.intl("Wait in Place"));

    /**
     * Text shown to the user for the mode.
     */
    public final String name;

    private WaitMode(String name)
    {
        this.name = name;
    }
}
