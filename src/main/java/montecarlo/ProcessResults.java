/*
 * Gathers the .pth case files directly inside each directory given on the command line, orders
 * them, and finds the deepest directory that contains them all. For each of two overall statistics
 * it reads every case's summary text file and pulls out min, max, average and standard deviation.
 * It then formats one row per case plus a combined ALL row. The rows are put into a classpath
 * template and written as a CSV file and an HTML file under that common directory. Any exception
 * in main is printed and ends the run, and files already written stay in place.
 */
package montecarlo;

import inferno.sim.output.SummaryWriter.Headers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import merlin.actions.InfernoUtil;

import thunderheadeng.io.TextFileEncoding;
import thunderheadeng.util.theUtil;

public class ProcessResults {

    /**
     * Semicolon-separated row: name, min, max, avg minus stddev, avg plus stddev, avg, stddev. No
     * locale is passed, so the decimal separator follows the default locale. With avg 10 and
     * stddev 2, the fourth and fifth columns are 8.00 and 12.00.
     */
    private static final OutputRowFormat DATA_CSV = (fn, min, max, avg, stddev) ->
            String.format("%s;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f%n",
                    fn, min, max, avg-stddev, avg+stddev, avg, stddev);

    /**
     * Uses Locale.US so numbers always use a dot. Emits a bracketed literal with a trailing comma
     * in the order name, max, avg minus stddev, avg plus stddev, min; min 5, max 15, avg 10 and
     * stddev 2 give ['a/case_1.pth', 15.00, 8.00, 12.00, 5.00],.
     */
    private static final OutputRowFormat DATA_HTML = (fn, min, max, avg, stddev) ->
            String.format(Locale.US, "%n\t\t\t\t\t['%s', %.2f, %.2f, %.2f, %.2f],",
                    fn, max, avg-stddev, avg+stddev, min);

    public static void main(String[] args) throws Exception {
        try {
            List<File> paths = new ArrayList<>();
            for (String arg : args) {
                File f = new File(arg);
                // Every argument must be an existing directory. The first one that is not throws,
                // and the catch below prints it before any file is listed.
                if (!f.isDirectory()) {
                    throw new IllegalArgumentException(String.format("%s is not a directory.", arg));
                }
                paths.add(f);
            }

            // Takes only direct children whose names end in ".pth", with no recursion. A null from
            // listFiles, as on an I/O error, counts as no files.
            final List<File> files = paths.stream()
                    .flatMap(f -> Arrays.stream(
                    Objects.requireNonNullElse(f.listFiles((dir, name) -> name.endsWith(".pth")),
                            new File[0]
                    )))
                    .toList();

            final List<Path> pthPaths = new ArrayList<>();
            // With no files at all this throws, and the outer catch prints it, so nothing is
            // written.
            if (files.isEmpty()) {
                throw new NullPointerException("No .pth files exist in root directory.");
            }

            for (File f : files) {
                pthPaths.add(Paths.get(f.getAbsolutePath()));
            }

            // Orders by parent directory, then by the integer between the last underscore of the
            // full path and the first dot after it. So /runs/case_2.pth comes before
            // /runs/case_12.pth, unlike plain string order. A tail that is not a number makes
            // parseInt throw, which leaves sort and aborts the run through the outer catch.
            pthPaths.sort((a, b) -> {
                int x = a.getParent().compareTo(b.getParent());
                if (0 != x) {
                    return x;
                }

                String[] parts1 = a.toString().split("_");
                String[] parts2 = b.toString().split("_");
                int n1 = Integer.parseInt(parts1[parts1.length - 1].split("\\.")[0]);
                int n2 = Integer.parseInt(parts2[parts2.length - 1].split("\\.")[0]);

                if (n1 > n2) {
                    return 1;
                } else if (n1 < n2) {
                    return -1;
                }

                return 0;
            });

            // find root directory of paths
            Path root = null;
            // Root starts at the first file's directory and moves up until it contains each later
            // file. Outputs are written under root, and row labels are relative to it.
            for (Path p : pthPaths) {
                if (null == root) {
                    root = p.getParent().toAbsolutePath();
                }
                // Path.startsWith compares whole name elements. With root /a/b, the file
                // /a/bc/x.pth is not inside it, so root climbs to /a.
                while (!p.toAbsolutePath().startsWith(root)) {
                    root = root.getParent();
                }
            }

            // Each of these statistics yields one CSV file and one HTML file.
            List<Headers> stats = Arrays.asList(
                    Headers.COMPLETION_TIMES_ALL_OCCS,
                    Headers.TRAVEL_DISTANCE_ALL_OCCS);

            processNonItemizedDataCSV(root, pthPaths, stats);
            // Axis titles pair with the stats list by index, so both lists must have the same
            // length and order.
            processNonItemizedDataHTML(root, pthPaths, stats, Arrays.asList(Headers.TIME.toString(), Headers.DISTANCE.toString()));

            processItemizedData(pthPaths, Arrays.asList(
                    Headers.COMPLETION_TIMES_BY_BEHAVIOR,
                    Headers.COMPLETION_TIMES_BY_PROFILE,
                    Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR,
                    Headers.MOVEMENT_DISTANCE_BY_PROFILE));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a header to an output base name from its display text, with the lower-cased enum
     * constant name as fallback. Any header other than the four checked here throws
     * IllegalArgumentException.
     */
    private static String getFilenameForHeader(Headers header) {
        if (header == Headers.COMPLETION_TIMES_ALL_OCCS) {
            return intlHeaderToFilename(header.toString(),
                    header.name().toLowerCase(),
                    10);
        }
        if (header == Headers.TRAVEL_DISTANCE_ALL_OCCS) {
            return intlHeaderToFilename(header.toString(),
                    header.name().toLowerCase(),
                    10);
        }

        if (header == Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR) {
            return intlHeaderToFilename(header.toString(),
                    header.name().toLowerCase(),
                    10);
        }
        if (header == Headers.MOVEMENT_DISTANCE_BY_PROFILE) {
            return intlHeaderToFilename(header.toString(),
                    header.name().toLowerCase(),
                    10);
        }
        throw new IllegalArgumentException(header.toString());
    }

    /**
     * Tries str as a file name on the default file system. Each time Paths.get rejects it, one
     * character is cut from the end and it tries again, for at most min(tail, length - 1)
     * attempts, before returning fallback. A one-character or empty str gets no attempt and always
     * yields fallback.
     */
    private static String intlHeaderToFilename(String str, String fallback, int tail) {
        String val = str;
        final int len = Math.min(tail, val.length() - 1);
        for (int ii = 0; ii < len; ++ii) {
            try {
                // Only the validity check matters here; the built path is discarded.
                Paths.get((new File(val + ".tmp")).getPath());
                return val;
            } catch (InvalidPathException e) {
                // keep trimming
                val = val.substring(0, val.length() - 1);
            }
        }
        return fallback;
    }

    /**
     * Unweighted mean of the per-case averages. With no cases this is 0.0 / 0, which gives NaN.
     */
    private static double getAverageOfAverages(List<Double> avgs) {
        int n = avgs.size();
        return avgs.stream().mapToDouble(a -> a).sum() / n;
    }

    /**
     * Root mean square of the per-case deviations: 3 and 4 give sqrt((9 + 16) / 2), about 3.54.
     * With no cases the result is NaN.
     */
    private static double getAverageStdDev(List<Double> stddevs) {
        int n = stddevs.size();
        return Math.sqrt(stddevs.stream().mapToDouble(x -> x * x).sum() / n);
    }

    /**
     * Emits one row per parsed case, then an "ALL" row. If nothing is parsed, the ALL row shows
     * Double.MAX_VALUE, 0 and NaN.
     */
    public static OutputData processOutputData(OutputRowFormat fmt, Headers type,
                                               Path root, List<Path> pthPaths) throws Exception {
        StringBuilder sb = new StringBuilder();

        // min starts at Double.MAX_VALUE and max starts at 0, so the ALL row's max is never below
        // 0.
        double min = Double.MAX_VALUE;
        double max = 0;
        List<Double> avgs = new ArrayList<>();
        List<Double> stddevs = new ArrayList<>();
        for (Path p : pthPaths) {
            try {
                NonItemizedResult r = parseNonItemizedData(p, type.toString());
                // The row label is the path relative to root: root /runs and file
                // /runs/a/case_3.pth give a/case_3.pth.
                String fn = root.relativize(p).toString();
                min = Math.min(min, r.min);
                max = Math.max(max, r.max);
                avgs.add(r.avg);
                stddevs.add(r.stddev);

                String line = fmt.format(fn, r.min, r.max, r.avg, r.stddev);
                sb.append(line);
            } catch (Exception e) {
                e.printStackTrace();
                // A failing case is left out of both the rows and the ALL row. Later cases still
                // count.
                continue;
            }
        }

        // The ALL row uses the overall min and max, the mean of the averages and the RMS of the
        // deviations, formatted by the same row format.
        String line = fmt.format("ALL", min, max,
                getAverageOfAverages(avgs),
                getAverageStdDev(stddevs));
        sb.append(line);
        return new OutputData(sb);
    }


    public static void processNonItemizedDataCSV(Path root, List<Path> pthPaths,
                                                 List<Headers> headers)
            throws Exception {
        for (Headers header : headers) {
            // Each header reloads the template and writes its own file. Files.write with default
            // options truncates any existing output of the same name.
            OutputData r = processOutputData(DATA_CSV, header, root, pthPaths);

            String template = loadTemplate("non-itemized-result.csv.template");
            final String content = template.replace("{DATA}", r.data.toString());

            // The name comes from getFilenameForHeader, so only its four supported headers can be
            // passed here.
            Path output = root.resolve(getFilenameForHeader(header) + ".csv");
            Files.write(output, content.getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", output.getFileName() != null ? output.getFileName() : "");
        }
    }

    public static void processNonItemizedDataHTML(Path root, List<Path> pthPaths,
                                                  List<Headers> headers,
                                                  List<String> axisTitles)
            throws Exception {
        for (int ii = 0; ii < headers.size(); ++ii) {
            // Same flow as the CSV writer, but the template gets five placeholders, and
            // String.replace swaps every occurrence of each.
            OutputData r = processOutputData(DATA_HTML, headers.get(ii), root, pthPaths);

            String template = loadTemplate("non-itemized-result.html.template");

            // {LANG} takes the default locale's toString form, such as en_US, and {TITLE} takes
            // the header text. The horizontal axis is always "Case", and the vertical title comes
            // from axisTitles at the same index.
            final String content = template
                    .replace("{LANG}", Locale.getDefault().toString())
                    .replace("{DATA}", r.data.toString())
                    .replace("{TITLE}", headers.get(ii).toString())
                    .replace("{H_AXIS_TITLE}", "Case")
                    .replace("{V_AXIS_TITLE}", axisTitles.get(ii));

            Path output = root.resolve(getFilenameForHeader(headers.get(ii)) + ".html");
            Files.write(output, content.getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", output.getFileName() != null ? output.getFileName() : "");
        }
    }

    public static void processItemizedData(List<Path> pthPaths, List<Headers> headers) {
    }

    /**
     * The relative name resolves against the package of CreateCases, so templates sit beside that
     * class on the classpath. If the resource is absent the stream is null and building the reader
     * fails. Lines are rejoined with "\n", so CRLF input becomes LF and the result always ends in
     * a newline.
     */
    private static String loadTemplate(String fn) throws Exception {
        StringBuilder sb = new StringBuilder();
        InputStream is = CreateCases.class.getResourceAsStream(fn);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line = br.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = br.readLine();
            }
        }
        return sb.toString();
    }

    private static NonItemizedResult parseNonItemizedData(Path path, String header) throws Exception {
        // Reads the summary from <dir>/<sub>/<sub>_summary.txt, where sub is what
        // InfernoUtil.rootFn returns for the .pth path.
        String subPth = InfernoUtil.rootFn(path.toString());
        Path summaryPath = path.getParent().resolve(subPth).resolve(subPth + "_summary.txt");

        try (BufferedReader br = TextFileEncoding.buildEncodeSafeReader(new FileInputStream(summaryPath.toFile()))) {
            String line = br.readLine();
            // Skips to the first line starting with the header text. If there is none, readLine
            // returns null and startsWith throws; processOutputData catches that and skips the
            // case.
            while (!line.startsWith(header)) {
                line = br.readLine();
            }
            // The next four lines hold min, max, average and deviation, in that order. Each is
            // trimmed, split on spaces or tabs, and its second token parsed, so "  Min:  12.5 s"
            // yields 12.5.
            return new NonItemizedResult(
                    path.getFileName().toString(),
                    theUtil.parseDoubleRobust(br.readLine().trim().split("[ \t]+")[1]),
                    theUtil.parseDoubleRobust(br.readLine().trim().split("[ \t]+")[1]),
                    theUtil.parseDoubleRobust(br.readLine().trim().split("[ \t]+")[1]),
                    theUtil.parseDoubleRobust(br.readLine().trim().split("[ \t]+")[1]));
        }
    }

    /**
     * One case's statistics plus the bare .pth file name.
     */
    public static class NonItemizedResult {
        public final double min;
        public final double max;
        public final double avg;
        public final double stddev;
        public final String fn;

        public NonItemizedResult(String fn, double min, double max, double avg, double stddev) {
            this.fn = fn;
            this.min = min;
            this.max = max;
            this.avg = avg;
            this.stddev = stddev;
        }
    }

    /**
     * Holds every formatted row of one statistic, ALL row included, ready for the {DATA}
     * placeholder.
     */
    public static class OutputData {
        public final StringBuilder data;

        public OutputData(StringBuilder data) {
            this.data = data;
        }
    }

    /**
     * Turns one row's statistics into text; DATA_CSV and DATA_HTML are the two forms used.
     */
    interface OutputRowFormat {
        String format(String fn, double min, double max, double avg, double stddev);
    }
}
