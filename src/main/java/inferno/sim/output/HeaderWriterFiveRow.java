/*
 * Gathers column headers and writes them as a five-row CSV header: description, object name,
 * results id, quantity and unit, one row each. Columns are added through overloads that leave the
 * fields they omit null, or that take the text from the fileStr of an IColHeader. flushTo then
 * writes the rows and clears the list, so the same instance can build the next header.
 */
package inferno.sim.output;

import inferno.io.CSVWriter;
import inferno.sim.output.WriterIntl.IColHeader;

import java.util.ArrayList;

/**
 * Supports creating columns and then flushing a CSV file
 */
public class HeaderWriterFiveRow
{
    private ArrayList<FiveRowHeader> d_headers;

    public HeaderWriterFiveRow(int tentativeCapacity) { d_headers = new ArrayList<>(tentativeCapacity); }

    /**
     * Every overload appends one column, so the column's position is the order of the calls.
     */
    public void addCol(String desc, String quantity, String unit, Long resultsId, String objectName)
    { d_headers.add(new FiveRowHeader(desc, quantity, unit, resultsId, objectName)); }
    public void addCol(String desc)
    { d_headers.add(new FiveRowHeader(desc, null, null, null, null)); }
    public void addCol(String desc, String quantity)
    { d_headers.add(new FiveRowHeader(desc, quantity, null, null, null)); }
    public void addCol(String desc, String quantity, String unit)
    { d_headers.add(new FiveRowHeader(desc, quantity, unit, null, null)); }

    /**
     * This form takes its text from the fileStr of the header's desc, quantity and unit; its
     * results id and object name are null.
     */
    public void addCol(IColHeader intl)
    { d_headers.add(new FiveRowHeader(intl.desc().fileStr,
                                      intl.quantity().fileStr,
                                      intl.unit().fileStr, null, null)); }
    public void addCol(IColHeader intl, Long resultsId, String objectName)
    { d_headers.add(new FiveRowHeader(intl.desc().fileStr,
                                      intl.quantity().fileStr,
                                      intl.unit().fileStr,
                                      resultsId, objectName)); }


    public void flushTo(CSVWriter out)
    {
        for(FiveRowHeader h : d_headers)
            out.add(CSVWriter.escape(h.description));
        out.nextRow();

        for(FiveRowHeader h : d_headers)
            out.add(h.objectName);
        out.nextRow();

        // The results id is added as a Long, and it is null for columns added without one.
        for(FiveRowHeader h : d_headers)
            out.add(h.resultsId);
        out.nextRow();

        for(FiveRowHeader h : d_headers)
            out.add(h.quantity);
        out.nextRow();

        for(FiveRowHeader h : d_headers)
            out.add(h.unit);
        out.nextRow();

        // The list is cleared after writing, so a second flushTo with no new columns writes five
        // empty rows.
        d_headers.clear(); //reset
    }

    /**
     * An inner (non-static) class, so each instance holds a reference to its HeaderWriterFiveRow.
     */
    class FiveRowHeader
    {
        final String description;
        final String quantity;
        final String unit;
        final Long   resultsId;
        final String objectName;

        FiveRowHeader(String description, String quantity, String unit, Long resultsId, String objectName)
        {
            this.description = description;
            this.quantity    = quantity;
            this.unit        = unit;
            this.resultsId   = resultsId;
            this.objectName  = objectName;
        }
    }
}
