/*
 * Holds the two switches for an idling agent and maps each wait mode to them; the avoid case
 * shares the single DEFAULT.
 */
package inferno.data2.seekarea;

import common.data.WaitMode;

import java.io.Serializable;

/**
 * How an agent idles in its seek area: whether it moves to avoid others and whether others
 * collide with it.
 */
public final class IdleParams implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Avoids others and is collidable */
    public static final IdleParams DEFAULT = new IdleParams(true, true);

    /** True if the idling agent moves to avoid other agents */
    public final boolean avoidOthers;
    /** True if other agents collide with the idling agent */
    public final boolean isCollidable;

    public IdleParams (boolean avoidOthers, boolean isCollidable)
    {
        this.avoidOthers = avoidOthers;
        this.isCollidable = isCollidable;
    }

    /** Idle parameters of a wait mode */
    public static IdleParams from (WaitMode mode)
    {
        // A null mode throws NullPointerException here. Any mode not listed falls through to
        // DEFAULT.
        switch (mode) {
        case WAIT_IN_PLACE_COLLISIONS:
            // Holds its place but still blocks others.
            return new IdleParams(false, true);
        case AVOID:
        default:
            // AVOID reuses the shared instance instead of allocating a new one; its fields are
            // final.
            return DEFAULT;
        }
    }
}
