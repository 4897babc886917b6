package common.io.pfr;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class PFRFile {
    
	public static enum Version {
		V00,
		V01;
		
		public static Version curr() { 
			// The last constant is the current version, and its ordinal is what gets written to
			// files, so new versions must be added at the end and existing ones never reordered.
			return Version.values() [Version.values().length - 1]; 
		}
	}
	
	/**
	 * A file with no Version key reads as V00.
	 */
	public static final TypedProp<Integer> VERSION = TypedProps.newProp("Version", Version.V00.ordinal());
	
	/**
	 * The occ animation file relative to the pfr file.
	 */
	public static final TypedProp<String> OCC_ANIM_PROP = TypedProps.newProp("AnimFile", "");
	
    /**
     * The geometry animation file relative to the pfr file.
     */
	public static final TypedProp<String> GEOM_ANIM_PROP = TypedProps.newProp("GeomAnimFile", "");
	
    /**
     * The mesh file relative to the pfr file.
     */
    public static final TypedProp<String> MESH_PROP = TypedProps.newProp("MeshFile", "");

    public static final TypedProp<String> IMPORT_GEOM_PROP = TypedProps.newProp("ImportedGeomFile", "");
    
    public static final TypedProp<String> VIEWS_PROP = TypedProps.newProp("ViewsFile", "");
}
