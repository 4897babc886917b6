/*
 * Writes a CSV listing occupant groups: a header row, then one row per group giving its id, the
 * ids of its members, its name and the name of its template. A group is written the first time it
 * is ready, and d_written records it so no later frame repeats it. open must be called before
 * writeHeader or writeFrame, because both write through the CSVWriter that open connects to the
 * stream.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * - CSV file type.
 * - Contains groups, their names and type names, and agents contained in them.
 */
public class GroupInfoWriter implements Closeable, Serializable
{
    static final long serialVersionUID = 1L;
    private       KB             d_kb;
    /**
     * Compared with OccGroup's equals and hashCode. It grows with every group written and is never
     * cleared.
     */
    private       Set<OccGroup>  d_written;

    private final SerializedOutputStream d_strmOut;
    private final CSVWriter              d_out;

    public GroupInfoWriter(KB kb)
    {
        d_kb      = kb;
        d_written = new HashSet<>();

        // The target comes from out_group_info in the KB's parameters.
        d_strmOut = new SerializedOutputStream(kb.getParams().out_group_info);
        d_out     = new CSVWriter();
    }

    public void open(Param param) throws FileNotFoundException
    {
        d_out.open(Output.openTxtStream(d_strmOut));
    }

    @Override
    public void close() throws IOException
    {
        d_out.close();
    }

    public void writeHeader()
    {
        // Header columns come in enum order, which must match the order of the cells added in
        // writeFrame.
        for(final Header h : Header.values())
            d_out.add(h.get());

        d_out.nextRow();
        d_out.flush();
    }

    public void writeFrame(double time)
    {
        for(OccGroup g : d_kb.getOccupantGroups())
        {
            if (!d_written.contains(g)
             && g.isReady()) //write each ready group only once
            {
                d_written.add(g);
                d_out.add(g.getID());
                // Member occupant ids are joined with single spaces into one cell, so members with
                // ids 4 and 7 give "4 7".
                String membersString = g.getMembers().stream().map(m -> Integer.toString(m.getOcc().getId())).collect(Collectors.joining(" "));
                d_out.add(membersString);
                d_out.add(g.groupName);
                // A group without a type still fills the fourth cell, so every row keeps the same
                // number of columns as the header.
                if (g.type!=null)
                    d_out.add(g.type.groupTypeName);
                else d_out.addEmpty();
                d_out.nextRow();
            }
        }

        // Flushes once per frame even when no row was added.
        d_out.flush();
    }

    public enum Header implements Supplier<ColHeaderString>
    {
        GROUP_ID(intl("Group ID")),
        OCC_IDS(intl("Member IDs")),
        GROUP_NAME(intl("Group Name")),
        GROUP_TYPE(intl("Template Name")),
        ;

        public final ColHeaderString val;

        Header(ColHeaderString val) { this.val = val; }
        @Override public String toString() { return val.toString(); }

        @Override public ColHeaderString get() { return val; }
    }
}
