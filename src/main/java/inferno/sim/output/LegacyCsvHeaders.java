/*
 * Defines the column headers of the legacy door and room CSV outputs as two enums that implement
 * IColHeader. Each constant carries only a description. Its quantity and unit are empty header
 * strings, so a five-row header shows blank cells in those rows for these columns.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;

/**
 * Column headers of the legacy CSV outputs.
 */
public class LegacyCsvHeaders
{
    public enum LegacyDoorHeader implements IColHeader
    {
        /**
         * Constant order gives the column order when callers add the headers by iterating
         * values().
         */
        TIME(intl("time(s)")),
        REMAINING_TOTAL(intl("Remaining (Total)")),
        EXITED_TOTAL(intl("Exited (Total)")),
        WIDTH(intl("width(m)")),
        TOTAL_BOUNDARY(intl("total boundary(m)")),
        Q(intl("(Q)")),
        ;

        public final ColHeaderString desc;

        LegacyDoorHeader(ColHeaderString desc) { this.desc = desc; }
        @Override public String      toString() { return desc.toString(); }

        @Override public ColHeaderString desc     () { return desc; }
        /**
         * A new empty ColHeaderString is built on every call, not shared between calls.
         */
        @Override public ColHeaderString quantity () { return new ColHeaderString(""); }
        @Override public ColHeaderString unit     () { return new ColHeaderString(""); }
    }

    /**
     * Its three constants repeat the first three door columns with the same text: time, remaining
     * and exited.
     */
    public enum LegacyRoomHeader implements IColHeader
    {
        TIME(intl("time(s)")),
        REMAINING_TOTAL(intl("Remaining (Total)")),
        EXITED_TOTAL(intl("Exited (Total)")),
        ;

        public final ColHeaderString desc;

        LegacyRoomHeader(ColHeaderString desc) { this.desc = desc; }
        @Override public String      toString() { return desc.toString(); }

        @Override public ColHeaderString desc     () { return desc; }
        @Override public ColHeaderString quantity () { return new ColHeaderString(""); }
        @Override public ColHeaderString unit     () { return new ColHeaderString(""); }
    }
}
