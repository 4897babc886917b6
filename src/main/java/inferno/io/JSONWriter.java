/*
 * Writes objects as pretty-printed JSON to a file in one of two modes. In array mode, values are
 * appended as elements of a "data" array inside one object, and open with a nonzero time rewrites
 * the existing file so a resumed run keeps appending. Otherwise each added value replaces the
 * stream, so the file holds one value at a time. setFile must precede open.
 */
package inferno.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import inferno.sim.Output;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.io.TeciLogging;

public class JSONWriter implements Closeable, Flushable, Serializable {

    static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(JSONWriter.class.getName());

    /**
     * Transient: a deserialized writer must be opened again before writing.
     */
    private transient PrintStream d_out;
    private File d_file;
    private boolean d_writeAsArray = false;

    /**
     * Decides whether the next array element needs a leading comma and, in single-value mode,
     * whether the stream must be reopened first.
     */
    private boolean d_isFirstElement = true;

    public JSONWriter(boolean writeAsArray) {
        d_writeAsArray = writeAsArray;
    }

    public void open(double t) throws FileNotFoundException, IOException {
        if (t != 0.0 && d_writeAsArray) {
            // Read previous results
            BufferedReader reader = new BufferedReader(new FileReader(d_file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            // Remove last newline
            if (sb.length() > 0) {
                // Drops the newline the loop appended after the last line, so no extra line break
                // comes before the next element.
                sb.deleteCharAt(sb.length() - 1);
            }
            d_out = Output.openTxtStream(new SerializedOutputStream(d_file.getAbsolutePath()));
            d_out.append(sb.toString());
        }
        else {
            // Open JSON file and write start header and array.
            d_out = Output.openTxtStream(new SerializedOutputStream(d_file.getAbsolutePath()));
            if (d_writeAsArray) {
                d_out.append("{\n" + "\t\"data\": [");
            }
        }
    }

    public void forceOpen(File file) throws IOException {
        setFile(file);
        open(0.0);
    }

    public void open(double t, File file) throws IOException {
        setFile(file);
        open(t);
    }

    @Override
    public void flush() {
        if (d_out != null) {
            d_out.flush();
        }
    }

    private void add(String val) {
        try {
            // Avoid problems in case any of these parameters are null.
            if (d_out != null && val != null) {
                if (d_writeAsArray) {
                    // Each line of the value is indented two tabs under the array, and every
                    // element after the first starts with a comma.
                    String json_obj_array_element = d_isFirstElement ? "\n\t\t" + val.replaceAll("\n", "\n\t\t") : ",\n\t\t" + val.replaceAll("\n", "\n\t\t");
                    // Make sure next comma is correct.
                    if (d_isFirstElement) {
                        d_isFirstElement = false;
                    }
                    d_out.append(json_obj_array_element);
                } else {
                    if (d_isFirstElement) {
                        // Simply write
                        d_out.append(val);
                    } else {
                        // Need to close up JSON file and then write again.
                        d_out.close();
                        // For later values the stream is closed and replaced with a new one on the
                        // same path before writing.
                        d_out = Output.openTxtStream(new SerializedOutputStream(d_file.getAbsolutePath()));
                        d_out.append(val);
                    }
                }

                d_out.flush();

                d_isFirstElement = false;
            }
        } catch (IOException e) {
            // Write failures are logged, not thrown, so callers never see them.
            TeciLogging.log(LOGGER, e);
        }
    }
    
    /**
     * Builds a Gson that writes special floating-point values such as NaN instead of rejecting
     * them, and that leaves HTML characters unescaped.
     */
    public void add(Object json_obj) {
        //use gson to make json string.
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().disableHtmlEscaping().create();
        add(gson.toJson(json_obj));
    }

    public PrintStream getStream() {
        return d_out;
    }

    public void setFile(File file) {
        d_file = file;
    }

    public File getFile() {
        return d_file;
    }

    public void deleteFile() {
        if (!d_file.delete()) {
            TeciLogging.log(LOGGER, new Error(String.format(Intl.intl("Failed to delete JSON file \"%s\""), d_file.getName())));
        }
    }

    @Override
    public void close() {
        if (d_out != null) {
            d_out.close();
        }
    }

    public void closeAndDeleteFile() throws IOException {
        close();
        deleteFile();
    }

    public void stopWritingAsArray() {
        // Closes the array and the outer object, then switches to single-value mode, so any later
        // add takes that path.
        d_out.append("\n" + "\t" + "]\n" + "}");
        d_writeAsArray = false;
    }

    public ArrayList<Map<String, Object>> readTempJsonData() {
        // Read and clear TempJson data. Only applicable if writeAsArray is true. 
        if (d_writeAsArray && d_out != null) {
            Gson gsonReader = new GsonBuilder().setPrettyPrinting().setLenient().create();
            try {
                stopWritingAsArray();
                close();
                FileReader reader = new FileReader(d_file);
                // Parses leniently into untyped maps, where Gson turns JSON numbers into Double.
                Map<String, Object> json = gsonReader.fromJson(reader, LinkedHashMap.class);
                reader.close();
                ArrayList<Map<String, Object>> temp = (ArrayList<Map<String, Object>>) json.get("data");
                // d_writeAsArray is now false, so this reopens without writing a header and the
                // writer stays in single-value mode.
                open(0);
                return temp;

            } catch (Exception e) {
                TeciLogging.log(LOGGER, e);
            }
        }
        // Returns an empty list on any of the early exits or on failure.
        return new ArrayList<>();
    }

    /**
     * Gets a tag with its unit appended as a string.
     *
     * @param tag Should correspond to the object that has the unit attached.
     * @param u The unit to append.
     */
    public static String getUnitString(String tag, Unit u) {
        String components;
        if (u == null || u.equals(Unit.ONE)) {
            // For example, tag "angle" with degrees gives angle(deg), and a null or dimensionless
            // unit gives the bare tag.
            components = tag;
        } else if (u.equals(NonSI.DEGREE_ANGLE)) {
            components = String.format("%s(%s)", tag, "deg");
        } else {
            components = String.format("%s(%s)", tag, u);
        }

        return components;
    }

}
