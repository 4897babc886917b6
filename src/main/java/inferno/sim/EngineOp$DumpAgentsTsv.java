/*
 * Writes one tab-separated row per occupant in the engine's KB, after a header row of column
 * names. Each column pairs its header with a function that formats one occupant field, so header
 * and rows stay aligned when columns are added. The system property ex_print_occupant_params picks
 * the target: an empty value prints to the console, otherwise the table is appended to that file
 * under the params directory.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.sim.output.TsvOutput;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import thunderheadeng.util.Pair;

/**
 * Dump the list of agents in the engine, using the Param object for more info.
 */
public class EngineOp$DumpAgentsTsv implements EngineOp {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps text in double quotes for the string-valued columns.
     */
    private String q(String s) {
        return '"' + s + '"';
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void run(Engine engine) {
        
        List<Pair<String, Function<Occupant, String>>> columns = new ArrayList<>();
        
        // Every row repeats the params input value, which tells apart rows from several runs
        // appended to one file.
        columns.add(new Pair<>("simid", o -> q(engine.getKB().getParams().input)));
        columns.add(new Pair<>("id", o -> String.format("%d", o.id)));
        columns.add(new Pair<>("name", o -> q(o.name)));
        columns.add(new Pair<>("profile", o -> q(o.parentProfile.getName())));
        columns.add(new Pair<>("behavior", o -> q(o.behavior.name)));
        // Numeric columns use two decimals; for example, a maxVel of 1.234 prints as 1.23.
        columns.add(new Pair<>("maxVel", o -> String.format("%.2f", o.maxVel)));
        columns.add(new Pair<>("occupantRadius", o -> String.format("%.2f", o.bodyShape.getOccRadius())));
        columns.add(new Pair<>("geometryRadius", o -> String.format("%.2f", o.bodyShape.getGeomRadius())));
        columns.add(new Pair<>("height", o -> String.format("%.2f", o.bodyShape.getHeight())));
        columns.add(new Pair<>("room", o -> q(o.curNode.annotatedName)));
        columns.add(new Pair<>("x", o -> String.format("%.2f", o.loc.x)));
        columns.add(new Pair<>("y", o -> String.format("%.2f", o.loc.y)));
        columns.add(new Pair<>("z", o -> String.format("%.2f", o.loc.z)));
        
        TsvOutput tsv = new TsvOutput();
        tsv.addRow(columns.stream().map(c -> c.v1).toArray(String[]::new));
        
        for (Occupant occ : engine.getKB().getOccs()) {
            tsv.addRow(columns.stream().map(c -> c.v2.apply(occ)).toArray(String[]::new));
        }
        
        String fname = System.getProperty("ex_print_occupant_params");
        if ("".equals(fname)) {
            System.out.println("ex_print_occupant_params enabled, printing to console");
            System.out.println(tsv.toString());
        }
        else {
            File f = new File(engine.getKB().getParams().dir, fname);
            System.out.println("ex_print_occupant_params enabled, printing to " + q(f.getPath()));
            // The FileWriter opens in append mode, so earlier content is kept and f.length() below
            // still gives the size before this write.
            try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f, true)))) {
                String printString = tsv.toString().trim();
                if (f.length() == 0) {
                    // File is empty, print the whole thing
                    pw.println(printString);
                }
                else {
                    String[] parts = printString.split("\n");
                    for (int i = 1; i < parts.length; ++i) {
                        pw.println(parts[i]);
                    }
                }
            }
            catch (IOException e) {
                // Write failures are only printed and are not rethrown.
                e.printStackTrace();
            }
        }
    }
}
