/*
 * Lists the elevator scheduling kinds, each with a display name that both getName and toString
 * return, so string conversion shows the name rather than the constant.
 */
package common.data;

import static merlin.Intl.intl;

/**
 * How an elevator decides which floors to serve. The order of the constants is kept in saved
 * models (by ordinal), so new constants go at the end.
 */
public enum ElevatorType
{
    /** Evacuation elevator: serves the floors by their evacuation priority and takes everyone to the discharge floor */
    EVAC(intl("Evacuation")),
    /** General service elevator: scans up and down, stopping at floors with calls */
    SCAN(intl("Scan"));

    private final String d_name;

    private ElevatorType(String name)
    {
        d_name = name;
    }

    /** The name shown to the user */
    public String getName()
    {
        return d_name;
    }

    @Override
    public String toString()
    {
        return d_name;
    }
}
