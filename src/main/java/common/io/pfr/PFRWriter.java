/*
 * Writes a pfr results file as key=value lines in UTF-8. Each file it refers to is stored as a
 * path relative to the pfr file, and the version written is the newest constant, so PFRReader
 * keeps the UTF-8 pass. The map is filled first and then written out in order.
 */
package common.io.pfr;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.util.TypedProp;

public class PFRWriter {

    /**
     * Creates a pfr (simulation results) file.
     * 
     * @param outDirn
     * @param inputFilename
     * @param pfrFn
     * @param animFn
     * @param animGeomFn 
     * @param importedGeomFn 
     * @param viewsFilename 
     * @throws IOException
     */
    public static void createResultsFiles(
            String outDirn,
            String inputFilename,
            String pfrFn,
            String animFn,
            String animGeomFn,
            String importedGeomFn,
            String viewsFilename)
            throws IOException {
        
        // The mesh location is derived from the output directory and the input file name rather
        // than passed in directly.
        final File meshFf = FileUtil.getInputFn(new File(outDirn), inputFilename);
    
        final File pfrFf = new File(pfrFn);
    
        final File animFf = new File(animFn);
        final File animGeomFf = new File(animGeomFn);
        
        final File importedGeomFf = new File(importedGeomFn);
        final File viewsFf = new File(viewsFilename);
        
        // LinkedHashMap keeps insertion order, so the lines appear in the order of the set calls
        // below, with Version first.
        Map<String,String> props = new LinkedHashMap<String,String>();
        set(props, PFRFile.VERSION, PFRFile.Version.curr().ordinal());
        set(props, PFRFile.OCC_ANIM_PROP, getPath(pfrFf, animFf));
        set(props, PFRFile.GEOM_ANIM_PROP, getPath(pfrFf, animGeomFf));
        set(props, PFRFile.MESH_PROP, getPath(pfrFf, meshFf));
        // The imported-geometry and views entries are written only when those files exist on disk.
        // The animation and mesh entries are written whether or not their files exist.
        if (importedGeomFf.exists()) {
        	set(props, PFRFile.IMPORT_GEOM_PROP, getPath(pfrFf, importedGeomFf));
        }
        if (viewsFf.exists()) {
        	set(props, PFRFile.VIEWS_PROP, getPath(pfrFf, viewsFf));
        }
        try (PrintWriter out = IOUtil.newPrintWriterUTF8(pfrFf)) {
            for (Map.Entry<String, String> me : props.entrySet()) {
            	if (me.getValue() == null) continue;
            	String val = me.getValue();
            	// In the Properties text format, leading blanks of a value are dropped on load; a
            	// backslash before the first blank keeps it. For example, " a.dat" is written as
            	// AnimFile=\ a.dat.
            	if (!val.isEmpty() && isws(val.charAt(0))) {
            		val = "\\" + val;
            	}
                // The line ending is a literal \n on every platform.
                out.printf("%s=%s\n", me.getKey(), val);
            }
        }   
    }
    
    private static boolean isws(char c) {
		switch (c) {
		case ' ':
		case '\f':
		case '\t':
			return true;
		}
		return false;
    }

	/**
	 * A null value leaves the map unchanged, so that key produces no line at all. Otherwise the
	 * value's toString is stored under the property's key text.
	 */
	private static <T> void set(Map<String,String> map, TypedProp<T> prop, T value) {
		if (value != null) {
			map.put(prop.key.toString(), value.toString());
		}
	}

    /**
     * Gives null for a null target, which set then drops.
     */
    private static String getPath(File from, File to) {
    	if (to == null) return null;
        return FilenameManager.getRelativeFilename(from, to, true);
    }

}
