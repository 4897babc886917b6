/*
 * Calls ProcessResults.main in this JVM with System.err captured. It checks the messages printed
 * for a folder without .pth cases and for an argument that is a file.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ProcessResults.main prints its failures and returns; the checks read what it printed. */
class ProcessResultsTest {
    @TempDir
    File dir;

    private static String errOf(String... args) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, and the old stream is restored in finally even when main throws, so
        // later tests print normally.
        System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            ProcessResults.main(args);
        } finally {
            System.setErr(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void folderWithoutPthFilesIsReported() throws Exception {
        // Only names ending in ".pth" (case-sensitive) count.
        Files.writeString(new File(dir, "case_1.PTH").toPath(), "x");
        Files.writeString(new File(dir, "notes.txt").toPath(), "x");
        String err = errOf(dir.getPath());
        assertTrue(err.contains("No .pth files exist in root directory."), err);
    }

    @Test
    void nonFolderArgumentIsReported() throws Exception {
        File file = new File(dir, "case_1.pth");
        Files.writeString(file.toPath(), "x");
        // The folder itself holds a .pth file, so only the file argument draws a message.
        String err = errOf(dir.getPath(), file.getPath());
        assertTrue(err.contains(file.getPath() + " is not a directory."), err);
    }
}
