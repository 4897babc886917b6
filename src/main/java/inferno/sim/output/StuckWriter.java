/*
 * Writes a plain-text report that lists every occupant still active as potentially stuck. It gives
 * the current time, the total and remaining occupant counts, and a column-aligned table built with
 * TsvOutput. deleteStuck removes an earlier report at the same configured path.
 */
package inferno.sim.output;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

import merlin.Intl;

/**
 * Contains functions to print detailed information about stuck occupants.
 */
public class StuckWriter
{
    private static Logger LOGGER = Logger.getLogger(StuckWriter.class.getName());

    /** Delete any old stuck occupant summary files. */
    public static void deleteStuck(KB kb)
    {
        try
        {
            // A missing file is not an error; other I/O failures only log a warning, and the
            // method returns normally.
            Files.deleteIfExists(Paths.get(kb.getParams().out_stuck));
        }

        catch (IOException ex)
        {
            LOGGER.log(Level.WARNING, "Failed to delete stuck occupants summary: {0}", ex.getMessage());
        }
    }

    /** Print information about stuck occupants to the output file. */
    public static void printStuck(KB kb)
    {
        // The stream is closed by try-with-resources; if the file can't be opened, nothing is
        // written and no message is produced.
        try (PrintStream out = Output.openTxtStream(kb.getParams().out_stuck))
        {
            printStuck(out, kb);
        }

        catch (FileNotFoundException ex)
        {
        }
    }

    /** Print information about stuck occupants to the provided stream. */
    public static void printStuck(PrintStream out, KB kb)
    {
        out.println();
        out.println(Intl.intl("***POTENTIALLY STUCK OCCUPANTS***"));
        out.println();

        out.printf(Intl.intl("Current Time (s):    %s%n"), kb.getCurrentSimTime());
        out.printf(Intl.intl("Total Occupants:     %d%n"), kb.getOccs().size());
        out.printf(Intl.intl("Remaining Occupants: %d%n"), kb.getActiveAgents().size());

        out.println();
        out.println(Intl.intl("Potentially Stuck Occupants:"));

        TsvOutput tsvOut = new TsvOutput();
        tsvOut.addRow(new String[]
        {
            Intl.intl("ID"),
            Intl.intl("Name"),
            Intl.intl("Room"),
            Intl.intl("X"),
            Intl.intl("Y"),
            Intl.intl("Z")
        });

        // Every agent still active is listed; no other test here selects stuck occupants.
        for (OccAgent agent : kb.getActiveAgents())
        {
            // String.format uses the default locale, so the decimal separator in the coordinates
            // follows the platform settings.
            Point3d pos = agent.getOcc().getDisplayLoc();

            tsvOut.addRow(new String[]
            {
                String.valueOf(agent.getId()),
                agent.getName(),
                agent.getOcc().curNode.name,
                String.format("%.2f", pos.x),
                String.format("%.2f", pos.y),
                String.format("%.2f", pos.z)
            });
        }

        out.println(tsvOut.toString());
    }
}
