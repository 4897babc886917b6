// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

/** File-chooser filters for the file types the applications open and write. */
public final class FileFilters {
	private FileFilters() {
	}

	public static final ExtensionFilter EXT_FILTER_PATHFINDER = new ExtensionFilter("Model (*.pth)", "*.pth");
	public static final ExtensionFilter EXT_FILTER_INFERNO = new ExtensionFilter("Simulator Input (*.txt)", "*.txt");
	public static final ExtensionFilter EXT_FILTER_PFR = new ExtensionFilter("Results (*.pfr)", "*.pfr");
	public static final ExtensionFilter EXT_FILTER_GEOM = new ExtensionFilter("Geometry (*.geom)", "*.geom");
	public static final ExtensionFilter EXT_FILTER_PYROSIM = new ExtensionFilter("Model (*.psm)", "*.psm");
	public static final ExtensionFilter EXT_FILTER_FDS4 = new ExtensionFilter("FDS 4 Input (*.fds, *.data)", "*.fds", "*.data");
	public static final ExtensionFilter EXT_FILTER_FDS6 = new ExtensionFilter("FDS 5/6 Input (*.fds)", "*.fds");
	public static final ExtensionFilter EXT_FILTER_SMOKEVIEW = new ExtensionFilter("Smokeview File (*.smv)", "*.smv");
	public static final ExtensionFilter EXT_FILTER_CSV = new ExtensionFilter("CSV File (*.csv)", "*.csv");
	public static final ExtensionFilter EXT_FILTER_CSV_OCCUPANTS = new ExtensionFilter("Occupant CSV File (*.csv)", "*.csv");
	public static final ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter("Text File (*.txt)", "*.txt");
	public static final ExtensionFilter EXT_FILTER_JSON = new ExtensionFilter("JSON File (*.json)", "*.json");
	public static final ExtensionFilter EXT_FILTER_ZIP = new ExtensionFilter("ZIP Archive (*.zip)", "*.zip");
	public static final ExtensionFilter EXT_FILTER_FBX = new ExtensionFilter("FBX File (*.fbx)", "*.fbx");
	public static final ExtensionFilter EXT_FILTER_DAE = new ExtensionFilter("COLLADA File (*.dae)", "*.dae");
	public static final ExtensionFilter EXT_FILTER_GLTF = new ExtensionFilter("glTF File (*.gltf)", "*.gltf");
	public static final ExtensionFilter EXT_FILTER_GLB = new ExtensionFilter("glTF Binary File (*.glb)", "*.glb");
	public static final ExtensionFilter EXT_FILTER_OBJ = new ExtensionFilter("OBJ File (*.obj)", "*.obj");
	public static final ExtensionFilter EXT_FILTER_WAVEFRONT = new ExtensionFilter("Wavefront OBJ File (*.obj)", "*.obj");
	public static final ExtensionFilter EXT_FILTER_MD5MESH = new ExtensionFilter("MD5 Mesh (*.md5mesh)", "*.md5mesh");
	public static final ExtensionFilter EXT_FILTER_MD5ANIM = new ExtensionFilter("MD5 Animation (*.md5anim)", "*.md5anim");
	public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter("BMP Image (*.bmp)", "*.bmp");
	public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter("JPEG Image (*.jpg, *.jpeg, *.jpe, *.jfif)", "*.jpg", "*.jpeg", "*.jpe", "*.jfif");
	public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter("PNG Image (*.png)", "*.png");
	public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter("GIF Image (*.gif)", "*.gif");
	public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter("Targa Image (*.tga)", "*.tga");
	public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter("TIFF Image (*.tif, *.tiff)", "*.tif", "*.tiff");
	public static final ExtensionFilter EXT_FILTER_AVI = new ExtensionFilter("AVI Video (*.avi)", "*.avi");
	public static final ExtensionFilter EXT_FILTER_WMV = new ExtensionFilter("Windows Media Video (*.wmv)", "*.wmv");
}
