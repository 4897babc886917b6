package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;

import java.util.function.Consumer;

/**
 * A helper class to grab debug info from path planner if we're being observed.
 * Used so path planner only needs to check one null consumer instance.
 */
public class OccPathDebug
{
    private AStar.DebugInfo d_dbgInfo;

    private final Consumer<AStar.DebugInfo> d_consume;

    public OccPathDebug(KB kb, OccAgent agent)
    {
        // The consumer exists only while debugging with this agent selected; otherwise it is null
        // and get() stays null.
        if (kb.isDebugging() && agent.isSelected())
        {
            // Keeps only the most recent info passed in.
            d_consume = dbgInfo -> d_dbgInfo = dbgInfo;
        }
        else
        {
            d_consume = null;
        }
    }

    public Consumer<AStar.DebugInfo> getConsumer()
    {
        return d_consume;
    }

    public AStar.DebugInfo get()
    {
        return d_dbgInfo;
    }
}
