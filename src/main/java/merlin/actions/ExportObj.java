/*
 * Exports every ImportedGeom in the scene to a Wavefront OBJ file the user picks. run supplies a
 * default name, promptForSaveFile shows a save dialog and remembers the chosen directory, and
 * exportWavefront triangulates each face before writing vertices, placeholder normals and texture
 * coordinates, and triangles with file-wide indices. An IOException from writing is shown in an
 * error dialog.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

public class ExportObj extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new ExportObj(), intl("Export Imported Geometry..."));

    @Override
    public void run(MerlinApp app, MerlinData data) {
        String filename = data.filename;
        if (filename == null) {
            filename = "untitled";
        }
        // A null result means the dialog was cancelled, so nothing is written.
        String outFile = promptForSaveFile(app, data, filename);
        if (outFile == null) {
            return;
        }
        filename = outFile;
        String extension = FilenameManager.getExtension(filename);
        try {
            // Only an "obj" extension, in any letter case, leads to export; any other chosen name
            // returns without writing.
            if (extension.equalsIgnoreCase("obj")) {
                exportWavefront(data, filename);
            }
        } catch (IOException ex) {
            guiUtil.showError(app, "Export Error", "Could not export imported geometry", ex);
        }
    }

    private static String promptForSaveFile(MerlinApp app, MerlinData data, String filename) {
        // choose file
        if (filename == null) {
            filename = intl("untitled.obj");
        }

        guiJFXFileChooser chooser = new guiJFXFileChooser(filename, (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false,
                FileFilters.EXT_FILTER_WAVEFRONT);

        // show dialog and get chosen file
        File file = chooser.showSaveDialog();
        if (file == null) {
            return null;
        }
        // set as default dir
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, file.getParent());

        return file.getAbsolutePath();
    }

    private static void exportWavefront(MerlinData data, String filename) throws IOException {
        File file = new File(filename);
        PrintStream stream = null;
        try {
            stream = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
            // The mtllib line names a .mtl file with the output's base name; this method does not
            // write it.
            stream.printf("mtllib %s.mtl%n", FilenameManager.splitFilename(file.getName())[0]);
            stream.printf("o %s%n", file.getName());
            // OBJ indices start at 1 and run across the whole file, so the offset begins at 1 and
            // grows by each mesh's vertex count; a first mesh of 4 vertices uses 1–4, and the next
            // starts at 5.
            int vertexOffset = 1;
            for (ImportedGeom geom : data.sceneGeom.getDeepMembers(ImportedGeom.class)) {
                List<IFace> faces = (List<IFace>) (List) GeomUtil.explode(geom.getGeom().flatten().getLocalGeom(), IFace.class);
                for (IFace face : faces) {
                    // Triangulation tolerance comes from the display face-error preference.
                    Mesh mesh = face.triangulate(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
                    for (Point3d p : mesh.vertices) {
                        // Axes are written as (x, z, -y), so the scene's z becomes the file's
                        // second coordinate.
                        stream.print("v ");
                        stream.print(p.x);
                        stream.print(' ');
                        stream.print(p.z);
                        stream.print(' ');
                        stream.println(-p.y);
                    }
                    // One constant normal and one zero texture coordinate per vertex give each
                    // vertex index a matching vn and vt number, which is why faces are written as
                    // id/id/id.
                    for (int i = 0; i < mesh.vertices.length; i++) {
                        stream.println("vn 0.0 1.0 0.0");
                    }
                    for (int i = 0; i < mesh.vertices.length; i++) {
                        stream.println("vt 0.0 0.0");
                    }
                    stream.println("g Generic");
                    stream.println("usemtl Default");
                    // indices is read three at a time, each triple being one triangle, local to
                    // this mesh until the offset is added.
                    for (int i = 0; i < mesh.indices.length; ) {
                        int a = vertexOffset + mesh.indices[i++];
                        int b = vertexOffset + mesh.indices[i++];
                        int c = vertexOffset + mesh.indices[i++];
                        int[] idx = new int[]{a, b, c};
                        stream.print("f ");
                        for (int id : idx) {
                            stream.print(id);
                            stream.print('/');
                            stream.print(id);
                            stream.print('/');
                            stream.print(id);
                            stream.print(' ');
                        }
                        stream.println();
                    }
                    vertexOffset += mesh.vertices.length;
                }
            }
        } finally {
            // Closing in finally flushes the buffered output and releases the file even when
            // writing fails.
            if (stream != null) {
                stream.close();
            }
        }

    }
}
