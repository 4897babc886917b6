package inferno.sim.output;

import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;

/**
 * Writes agent data while the simulation is running
 */
public interface IOccDataWriter extends Closeable, Serializable
{
    /**
     * Must succeed before headers or frames are written to the output.
     */
    public void open(Param param) throws FileNotFoundException;

    /**
     * Passes agent data to the writer before a frame is written.
     */
    public void addAgents(double time, Collection<OccAgent> agents);

    public void writeHeader();

    /**
     * Called after all agents have been added for a frame.
     * When forced==true, all agent data must be flushed, whether or not it is ready.
     */
    public void writeFrame(double time, boolean forced);
}
