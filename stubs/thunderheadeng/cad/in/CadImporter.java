// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.in;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * The geometry file formats offered for import. Wavefront OBJ and STL are read here; the formats of
 * CAD systems (DWG, DXF, IFC, SketchUp, FBX) are offered so that choosing one says that they are not
 * supported in this build.
 */
public final class CadImporter
{
	private CadImporter()
	{
	}

	static final String[] READABLE = { "obj", "stl" };

	public static ExtensionFilter[] getSupportedFileFormats()
	{
		return new ExtensionFilter[] {
			new ExtensionFilter("Wavefront OBJ (*.obj)", "*.obj"),
			new ExtensionFilter("Stereolithography (*.stl)", "*.stl"),
			new ExtensionFilter("CAD files, not supported in this build (*.dwg, *.dxf, *.ifc, *.skp, *.fbx)", "*.dwg", "*.dxf", "*.ifc", "*.skp", "*.fbx"),
		};
	}
}
