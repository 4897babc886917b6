/*
 * Collects rows of strings with a fixed column count and renders them as tab-separated lines,
 * padding each cell to the width of the widest value in its column.
 */
package inferno.sim.output;

import java.util.ArrayList;
import java.util.List;

public class TsvOutput
{
    private List<String[]> d_rows;

    public TsvOutput()
    {
        d_rows = new ArrayList<>();
    }

    public void addRow(String... row)
    {
        // The first row fixes the column count, and any later row of another length is rejected.
        if (!d_rows.isEmpty() && d_rows.get(0).length != row.length)
            throw new IllegalArgumentException(String.format("Invalid number of rows %s, expected %s", row.length,
                d_rows.get(0).length));

        d_rows.add(row);
    }

    private int getColumnWidth(int col)
    {
        int width = 0;
        for (String[] row : d_rows)
        {
            width = Math.max(width, row[col].length());
        }

        return width;
    }

    @Override
    public String toString()
    {
        if (d_rows.isEmpty())
            return "";

        List<String> formats = new ArrayList<>();
        int numCols = d_rows.get(0).length;

        for (int col = 0; col < numCols; ++col)
        {
            // "%Ns" right-aligns by padding on the left; a column whose widest cell is "Room"
            // gives "%4s".
            formats.add("%" + getColumnWidth(col) + "s");
        }

        String format = String.join("\t", formats);

        StringBuilder out = new StringBuilder();

        for (String[] row : d_rows)
        {
            // The cast passes the cells as varargs rather than as one array argument.
            out.append(String.format(format, (Object[])row));
            out.append(System.lineSeparator());
        }

        return out.toString();
    }

}
