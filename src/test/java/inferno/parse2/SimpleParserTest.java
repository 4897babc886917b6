/*
 * Writes the editor's small model once, then for each case swaps one line of its simulator input
 * for a bad one and parses the result from memory. The parser must throw an IOException whose
 * message starts with the expected text. Its last line number and last line must point at the
 * altered line. The cases cover a version line, a vertex value, an edge type and an occupant
 * location.
 */
package inferno.parse2;

import static inferno.io.InputFileVersion.CURR_VERSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import merlin.actions.SmallModel;

/**
 * A bad line in the editor's simulator input stops the parser with an error naming what was
 * expected, and the parser points at that line, whether the line is read at once or kept for
 * later. Input of a newer format version is refused.
 */
class SimpleParserTest {
    @TempDir
    static File dir;
    /**
     * The unaltered input lines, shared read-only by every case; each case edits its own copy.
     */
    static List<String> lines;

    @BeforeAll
    static void writeInput() throws Exception {
        SmallModel.write(dir);
        lines = Files.readAllLines(new File(dir, "small.txt").toPath());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "^" + CURR_VERSION + "$ | " + (CURR_VERSION + 1) + " | Expected a version from",
        "' 5.0 2.0 0.0$' | ' 5.0 two 0.0' | Expected vertex y, got: two",
        "': door '      | ': portal '  | Expected an edge type (door, boundary, exit_door), got: portal",
        "\"loc\":\"7.0    | \"loc\":\"70.0 | Expected an occupant location on the navigation mesh"})
    void badLineStopsTheParserThere(String good, String bad, String message) {
        int ix = -1;
        Pattern pat = Pattern.compile(good);
        // Takes the first matching line; if no line matches, ix stays -1 and the set below throws.
        for (int i = 0; i < lines.size() && ix < 0; i++) if (pat.matcher(lines.get(i)).find()) ix = i;
        List<String> in = new ArrayList<>(lines);
        // The bad text is used as a replaceFirst replacement, so a '$' or '\' in it would be read
        // as a group reference or escape.
        in.set(ix, pat.matcher(lines.get(ix)).replaceFirst(bad));
        SimpleParser p = new SimpleParser(new ByteArrayInputStream(String.join("\n", in).getBytes(StandardCharsets.UTF_8)), dir, "small.txt");

        IOException e = assertThrows(IOException.class, p::run);
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
        // The parser counts lines from 1, so the 0-based index gets 1 added.
        assertEquals(ix + 1, p.getLastLineN());
        assertEquals(in.get(ix), p.getLastLine());
    }
}
