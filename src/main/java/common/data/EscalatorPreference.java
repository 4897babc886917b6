/*
 * Lists how occupants use moving terrain; each constant carries a display name, a description and
 * whether the occupant stands still.
 */
package common.data;

import static merlin.Intl.intl;

/**
 * How an occupant uses escalators and other moving terrain.
 */
public enum EscalatorPreference
{
    /**
     * WALK is the only preference with standing false. The three stand variants differ only in
     * where on the terrain the occupant stands.
     */
    WALK(intl("Walk"), intl("Walks on moving terrain, adding its own speed to the terrain's."), false),
    STAND_ANYWHERE(intl("Stand Anywhere"), intl("Stands still on moving terrain, wherever there is room."), true),
    STAND_LEFT(intl("Stand Left"), intl("Stands still on the left side of moving terrain."), true),
    STAND_RIGHT(intl("Stand Right"), intl("Stands still on the right side of moving terrain."), true);

    /** Short name shown to the user */
    public final String name;
    /** Longer description shown to the user */
    public final String desc;
    /** True if the occupant stands still on moving terrain rather than walking */
    public final boolean standing;

    private EscalatorPreference(String name, String desc, boolean standing)
    {
        this.name = name;
        this.desc = desc;
        this.standing = standing;
    }
}
