/*
 * writeCase builds fake simulator output in a temporary folder: a placeholder m_N.pth and an
 * m_N/m_N_summary.txt holding completion times and travel distances. ProcessResults.main, given
 * the case folders, writes one CSV and one HTML file per statistic into their common folder. The
 * tests check numeric case order and the combined ALL line. They also check that cases whose
 * summary is missing or unreadable are left out, and that a common folder two levels up receives
 * the output.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.output.SummaryWriter.Headers;

/** The summary of two folders of cases: one CSV and one HTML a statistic, cases in numeric order, then ALL. */
class ProcessResultsSummaryTest {
    @TempDir
    Path dir;

    @Test
    void summaryOfTwoFoldersWritesCsvAndHtml() throws Exception {
        // Cases 1, 10 and 2 are written out of order; the CSV must list them as 1, 2, 10, which is
        // numeric order, not text order.
        writeCase("a", 1, 10, 20, 15, 2);
        writeCase("a", 10, 12, 30, 20, 4);
        writeCase("a", 2, 8, 18, 13, 3);
        writeCase("b", 1, 11, 22, 16, 1);
        summarizeInUsLocale();
        String name = Headers.COMPLETION_TIMES_ALL_OCCS.toString();
        // Columns are case; min; max; average−sd; average+sd; average; sd. ALL takes min 8 and max
        // 30, the mean of averages (15+13+20+16)/4 = 16, and the root mean square of the sds,
        // sqrt((4+9+16+1)/4) = 2.74, which gives 13.26 and 18.74. The file ends with a blank line.
        assertEquals(String.join("\n",
                "a/m_1.pth;10.00;20.00;13.00;17.00;15.00;2.00",
                "a/m_2.pth;8.00;18.00;10.00;16.00;13.00;3.00",
                "a/m_10.pth;12.00;30.00;16.00;24.00;20.00;4.00",
                "b/m_1.pth;11.00;22.00;15.00;17.00;16.00;1.00",
                "ALL;8.00;30.00;13.26;18.74;16.00;2.74", "", ""), Files.readString(dir.resolve(name + ".csv")));
        String html = Files.readString(dir.resolve(name + ".html"));
        assertTrue(html.contains("<title>" + name + "</title>"), html);
        assertTrue(html.contains(Headers.TIME.toString()), html);
        // HTML rows list case, max, average−sd, average+sd and min, each on its own tab-indented
        // line.
        assertTrue(html.contains("['a/m_10.pth', 30.00, 16.00, 24.00, 12.00],\n\t\t\t\t\t['b/m_1.pth', 22.00, 15.00, 17.00, 11.00],\n\t\t\t\t\t['ALL', 30.00, 13.26, 18.74, 8.00],"), html);
        String dist = Headers.TRAVEL_DISTANCE_ALL_OCCS.toString();
        // Distances are written at half the times, so a/m_1's min of 10 becomes 5.00 and its max
        // of 20 becomes 10.00.
        assertTrue(Files.readString(dir.resolve(dist + ".csv")).startsWith("a/m_1.pth;5.00;10.00;"));
        assertTrue(Files.readString(dir.resolve(dist + ".html")).contains(Headers.DISTANCE.toString()));
    }

    @Test
    void foldersWhoseCommonFolderIsTwoLevelsUpAreSummedThere() throws Exception {
        writeCase("x/a", 1, 10, 20, 15, 2);
        writeCase("y/b", 1, 11, 22, 16, 1);
        // Called directly, without the US locale, since only the case names are checked.
        ProcessResults.main(new String[] {dir.resolve("x/a").toString(), dir.resolve("y/b").toString()});
        String csv = Files.readString(dir.resolve(Headers.COMPLETION_TIMES_ALL_OCCS + ".csv"));
        // Case names are relative to dir, the nearest folder that holds both x/a and y/b.
        assertTrue(csv.startsWith("x/a/m_1.pth;") && csv.contains("\ny/b/m_1.pth;"), csv);
    }

    @Test
    void caseWithMissingOrBrokenSummaryIsLeftOutAndLaterCasesStillCount() throws Exception {
        writeCase("a", 1, 10, 20, 15, 2);
        writeCase("a", 2, 8, 18, 13, 3);
        writeCase("a", 3, 12, 30, 20, 4);
        writeCase("b", 1, 11, 22, 16, 1);
        writeCase("b", 2, 9, 19, 14, 1);
        // a/m_2 loses its summary and b/m_1's summary holds no statistics; both drop out, while
        // a/m_3 and b/m_2 after them still count.
        Files.delete(dir.resolve("a/m_2/m_2_summary.txt"));
        Files.writeString(dir.resolve("b/m_1/m_1_summary.txt"), "simulation stopped\n");
        summarizeInUsLocale();
        String name = Headers.COMPLETION_TIMES_ALL_OCCS.toString();
        // ALL from the three kept cases: mean (15+20+14)/3 = 16.33 and sd sqrt((4+16+1)/3) = 2.65,
        // which gives 13.69 and 18.98.
        assertEquals(String.join("\n",
                "a/m_1.pth;10.00;20.00;13.00;17.00;15.00;2.00",
                "a/m_3.pth;12.00;30.00;16.00;24.00;20.00;4.00",
                "b/m_2.pth;9.00;19.00;13.00;15.00;14.00;1.00",
                "ALL;9.00;30.00;13.69;18.98;16.33;2.65", "", ""), Files.readString(dir.resolve(name + ".csv")));
        assertTrue(Files.readString(dir.resolve(name + ".html")).contains("['b/m_2.pth', 19.00, 13.00, 15.00, 9.00],"));
    }

    /** the summary of folders a and b, its numbers formatted as in a US locale */
    private void summarizeInUsLocale() throws Exception {
        Locale old = Locale.getDefault();
        // The default locale is JVM-wide; US makes numbers print with a '.' decimal point, and
        // finally restores the old locale.
        Locale.setDefault(Locale.US);
        try {
            ProcessResults.main(new String[] {dir.resolve("a").toString(), dir.resolve("b").toString()});
        } finally {
            Locale.setDefault(old);
        }
    }

    /** a case m_N.pth and its m_N/m_N_summary.txt as the simulator's SummaryWriter prints it (travel distances: half the times) */
    private void writeCase(String folder, int n, double min, double max, double avg, double sd) throws Exception {
        Path d = Files.createDirectories(dir.resolve(folder).resolve("m_" + n));
        Files.writeString(dir.resolve(folder).resolve("m_" + n + ".pth"), "x");
        StringBuilder s = new StringBuilder("\n" + Headers.SUMMARY + "\n\nTotal Occupants:    3\n\n\n");
        for (Headers h : new Headers[] {Headers.COMPLETION_TIMES_ALL_OCCS, Headers.TRAVEL_DISTANCE_ALL_OCCS}) {
            // Scales the values: 1 for completion times and 0.5 for travel distances.
            double f = h == Headers.COMPLETION_TIMES_ALL_OCCS ? 1 : 0.5;
            // Locale.US fixes the decimal point in the written file; %5.1f pads, so 10.0 prints as
            // " 10.0".
            s.append(String.format(Locale.US, "%s%n  Min:              %5.1f \"00001\"%n  Max:              %5.1f \"00002\"%n"
                    + "  Average:          %5.1f%n  StdDev:           %5.1f%n%n", h, min * f, max * f, avg * f, sd * f));
        }
        Files.writeString(d.resolve("m_" + n + "_summary.txt"), s);
    }
}
