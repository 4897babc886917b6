/*
 * Reads a Smokeview index file and the binary Plot3D files it lists, and turns them into VTK grids
 * for each output time. update parses the index, loads every mesh's coordinate file into
 * d_xyzForMesh, and groups the Plot3D entries by time into d_metaAtTimes with a sorted d_times
 * array. getVtkDataAt then reads the Plot3D files listed for one time and builds one rectilinear
 * grid per mesh carrying five quantity arrays and a solid marker. update must run before
 * getQuantities, getTimes or getVtkDataAt return anything useful, since the constructor leaves all
 * three empty.
 */
package inferno.io.fdsout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SmvParseUtil.ISmvSectionData;
import thunderheadeng.util.SmvParseUtil.Pl3dSectionData;
import thunderheadeng.util.SmvParseUtil.SmvSectionType;
import thunderheadeng.util.SmvParseUtil.XYZSectionData;

import vtk.vtkDataObject;
import vtk.vtkFloatArray;
import vtk.vtkMultiPieceDataSet;
import vtk.vtkRectilinearGrid;

public class DataFinderSmvPlot3d implements DataFinder, Serializable {
    private static final long serialVersionUID = 1L;

    private File d_smvFile;
    private Float[]                  d_times;
    /**
     * Plot3D entries per output time; each list holds one entry per mesh file written at that
     * time.
     */
    private Map<Float, List<Pl3dMeta>> d_metaAtTimes;
    /**
     * Mesh coordinates indexed by mesh id minus one, so mesh 1 sits at index 0.
     */
    private XyzData[]                d_xyzForMesh;

    public DataFinderSmvPlot3d(File smvFile) {
        d_smvFile = smvFile;
        d_times = new Float[0];
        d_metaAtTimes = new HashMap<>();
        d_xyzForMesh = new XyzData[0];
    }

    @Override
    public String getSourceFile() {
        return d_smvFile.getPath();
    }

    @Override
    public long getLastModified() {
        return d_smvFile.lastModified();
    }

    public boolean hasMeshData() {
        return d_xyzForMesh != null && d_xyzForMesh.length != 0;
    }

    @Override
    public void update() throws IOException {
        Collection<ISmvSectionData> dataList =
                SmvParseUtil.parseSmv(
                        d_smvFile.toString(),
                    SmvSectionType.XYZ, SmvSectionType.PL3D
                );

        // load all XYZ mesh files
        List<XYZSectionData> xyzData = dataList.stream()
                .filter(x -> x instanceof XYZSectionData)
                .map(x -> (XYZSectionData) x)
                .collect(Collectors.toList());
        // The array is sized by the number of XYZ sections, so mesh ids must run 1..n without
        // gaps; an id above n throws ArrayIndexOutOfBoundsException, and a repeated id overwrites
        // one slot and leaves another null.
        d_xyzForMesh = new XyzData[xyzData.size()];
        for (XYZSectionData xyz : xyzData)
            d_xyzForMesh[xyz.meshId - 1] = loadXyz(new File(d_smvFile.getParentFile(), xyz.getFilename()));

        // find time, load q. need to know fn and mesh related sections
        List<Pl3dSectionData> pl3dData = dataList.stream()
                .filter(x -> x instanceof Pl3dSectionData)
                .map(x -> (Pl3dSectionData) x)
                .collect(Collectors.toList());
        // Entries sharing a timeStep go to one list; for example timeSteps 10.0, 0.0, 10.0 give
        // keys 0.0 and 10.0, with the second key holding two entries.
        d_metaAtTimes = new HashMap<>();
        for (Pl3dSectionData pl3d : pl3dData) {
            d_metaAtTimes.computeIfAbsent(pl3d.timeStep, x -> new ArrayList<>()).add(pl3dSectionInfoToPl3dMeta(pl3d));
        }
        d_times = new Float[d_metaAtTimes.size()];
        d_metaAtTimes.keySet().toArray(d_times);
        // Sorted ascending so callers can binary-search the times and index 0 is the earliest.
        Arrays.sort(d_times);
    }


    /**
     * Reads exactly len bytes in native byte order with a single channel read, and reports any
     * shorter read as end of file. The position is reset to 0 so the caller's getters start at the
     * first byte.
     */
    private static ByteBuffer readBytes(FileChannel fc, int len) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(len);
        byteBuffer.order(ByteOrder.nativeOrder());
        if (fc.read(byteBuffer) != len)
            throw new IOException("Unexpected end of file.");
        byteBuffer.position(0);
        return byteBuffer;
    }
    /**
     * Reads one Fortran unformatted sequential record: a 4-byte length, that many payload bytes,
     * then a 4-byte trailer repeating the length. The match is checked only when assertions are
     * enabled.
     */
    private static ByteBuffer readFortBlock(FileChannel fc) throws IOException {
        int header = readBytes(fc, 4).getInt();
        ByteBuffer data = readBytes(fc, header);
        ByteBuffer trailer = readBytes(fc, 4);
        assert header == trailer.getInt();
        return data;
    }

    /**
     * Reads an XYZ grid file: a record with the point counts along i, j and k, then one record
     * holding every point's x, then every y, then every z, then one integer blank flag per point,
     * each in i-fastest order.
     */
    public static XyzData loadXyz(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        FileChannel fc = fis.getChannel();

        ByteBuffer block0 = readFortBlock(fc);
        assert block0.limit() == 3*4;
        int ibar = block0.getInt();
        int jbar = block0.getInt();
        int kbar = block0.getInt();
        block0.clear();

        ByteBuffer block = readFortBlock(fc);
        // The grid is rectilinear, so x depends only on i; each j,k row rewrites xes, and the
        // values from the last row remain.
        float[] xes = new float[ibar];
        for (int k = 0; k < kbar; k++)
            for (int j = 0; j < jbar; j++)
                for (int i = 0; i < ibar; i++)
                    xes[i] = block.getFloat();
        float[] yes = new float[jbar];
        // iv ends each row holding the y of its last point, which is the same for the whole row;
        // later k layers overwrite yes[j] with equal values.
        float iv = Float.NaN;
        for (int k = 0; k < kbar; k++)
            for (int j = 0; j < jbar; j++) {
                for (int i = 0; i < ibar; i++)
                    iv = block.getFloat();
                yes[j] = iv;
            }
        float[] zes = new float[kbar];
        iv = Float.NaN;
        // Likewise, z is kept from the last point of each k layer.
        for (int k = 0; k < kbar; k++) {
            for (int j = 0; j < jbar; j++)
                for (int i = 0; i < ibar; i++)
                    iv = block.getFloat();
            zes[k] = iv;
        }

        // Blank flags keep the full 3D shape, indexed [i][j][k].
        int[][][] blanks = new int[ibar][jbar][kbar];
        for (int k = 0; k < kbar; k++)
            for (int j = 0; j < jbar; j++)
                for (int i = 0; i < ibar; i++)
                    blanks[i][j][k] = block.getInt();
        fis.close();
        return new XyzData(ibar, jbar, kbar, xes, yes, zes, blanks);
    }

    /**
     * Reads a Plot3D q file: the dimension record, a 16-byte record that is skipped, then one
     * record of five float quantities for every point, stored quantity by quantity. For a 3x4x2
     * grid the data record holds 5*24 floats, which is 480 bytes.
     */
    public static QData loadQ(Pl3dMeta meta, XyzData xyzForMesh, File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        FileChannel fc = fis.getChannel();

        ByteBuffer block0 = readFortBlock(fc);
        assert block0.limit() == 3*4;
        int ibar = block0.getInt();
        int jbar = block0.getInt();
        int kbar = block0.getInt();
        block0.clear();

        ByteBuffer pl3d_time = readFortBlock(fc);
        assert pl3d_time.limit() == 16;
        ByteBuffer pl3d_data = readFortBlock(fc);
        assert pl3d_data.limit() == ibar * jbar * kbar * 5 * 4;
        float[] byIndexFloats = new float[ibar * jbar * kbar * 5];
        // The float view inherits the buffer's native byte order, so values are read without
        // swapping.
        pl3d_data.asFloatBuffer().get(byIndexFloats);
        fis.close();
        return new QData(ibar, jbar, kbar, byIndexFloats);
    }


    @Override
    public Quantity[] getQuantities() {
        if (d_times.length == 0) return new Quantity[0];
        List<Pl3dMeta> metas1 = d_metaAtTimes.get(d_times[0]);
        if (metas1.isEmpty()) return new Quantity[0];
        Pl3dMeta mm1 = metas1.get(0);
        return mm1.params.toArray(new Quantity[mm1.params.size()]);
    }
    @Override
    public Float[] getTimes() {
        return d_times;
    }

    private static Pl3dMeta pl3dSectionInfoToPl3dMeta(Pl3dSectionData data) {
        List<Quantity> quants = new ArrayList<>();
        for (String[] s : data.quantInfos) {
            quants.add(new Quantity(s[0], s[1], s[2]));
        }
        return new Pl3dMeta(data.timeStep, data.meshId, data.fileName, quants);
    }

    @Override
    public vtkDataObject getVtkDataAt(int timeIndex) {
        // Throws if timeIndex is outside d_times, so update must have run first.
        List<Pl3dMeta> metas = d_metaAtTimes.get(d_times[timeIndex]);
        vtkMultiPieceDataSet pieces = new vtkMultiPieceDataSet();
        // One piece per mesh entry at this time; a piece whose q file fails to load is skipped,
        // and its slot stays unset.
        pieces.SetNumberOfPieces(metas.size());

        int pieceNo = 0;
        for (Pl3dMeta meta : metas) {
            vtkRectilinearGrid gridOutput;
            XyzData rgi;
            QData qData = null;
            try {
                // A mesh id with no loaded XYZ data ends the whole call with an Error instead of
                // skipping that piece.
                rgi = d_xyzForMesh[meta.mesh - 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                // no meshes found for the dataset!
                throw new Error("XYZ data not found. FDS parameter WRITE_XYZ=.TRUE. required.", e);
            }

            try {
                qData = loadQ(meta, rgi, new File(d_smvFile.getParentFile(), meta.fn));
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (qData == null) continue;

            // map XyzData to vtkRectilinearGrid
            // order of quantities is the same in PL3D (fds output) as the one returned by VTK after
            // reflecting PointData
            vtkFloatArray xes = new vtkFloatArray();
            xes.SetJavaArray(rgi.xs);
            vtkFloatArray yes = new vtkFloatArray();
            yes.SetJavaArray(rgi.ys);
            vtkFloatArray zes = new vtkFloatArray();
            zes.SetJavaArray(rgi.zs);
            vtkRectilinearGrid vr = new vtkRectilinearGrid();
            // Dimensions are point counts per axis, taken from the coordinate arrays that loadXyz
            // sized by ibar, jbar and kbar.
            vr.SetDimensions(rgi.xs.length, rgi.ys.length, rgi.zs.length);
            vr.SetXCoordinates(xes);
            vr.SetYCoordinates(yes);
            vr.SetZCoordinates(zes);
            // Points per quantity; quantity iQ occupies the slice starting at iQ*IND_MAX, so for a
            // 3x4x2 grid quantity 2 is floats 48 to 71.
            int IND_MAX = qData.kbar1 * qData.jbar1 * qData.ibar1;
            for (int iQ = 0; iQ < 5; iQ++) {
                // Exactly five arrays are added, so params must hold at least five entries in file
                // order; each array is named by the friendly name followed by the unit in
                // parentheses.
                Quantity parame = meta.params.get(iQ);
                vtkFloatArray quanty = new vtkFloatArray();
                quanty.SetName(String.format("%s (%s)", parame.friendlyName, parame.unit));
                float[] qVals = new float[IND_MAX];
                System.arraycopy(qData.valuesIJKQ, iQ * IND_MAX, qVals, 0, IND_MAX);
                quanty.SetJavaArray(qVals);
                vr.GetPointData().AddArray(quanty);
            }
            // XYZ solid-or-void values
            vtkFloatArray vrsv = new vtkFloatArray();
            vrsv.SetName("Embedded Solid");
            float[] gridSolid = new float[IND_MAX];
            int pointer = 0;
            // Flattened with i fastest, matching the order VTK uses for rectilinear grid points
            // and the layout of the q data.
            for (int k = 0; k < rgi.kbar1; k++)
                for (int j = 0; j < rgi.jbar1; j++)
                    for (int i = 0; i < rgi.ibar1; i++)
                        gridSolid[pointer++] = rgi.blanks[i][j][k];
            vrsv.SetJavaArray(gridSolid);
            vr.GetPointData().AddArray(vrsv);
            // TODO does vtk array attach by reference?
            gridOutput = vr;


            pieces.SetPiece(pieceNo++, gridOutput);
        }
        return pieces;
    }

    /**
     * Describes one Plot3D file: its time, its 1-based mesh id, its file name relative to the
     * index file's directory, and its quantities.
     */
    static class Pl3dMeta implements Serializable {
        private static final long serialVersionUID = 1L;

        public final float t;
        public final int mesh;
        public final String fn;
        public final List<Quantity> params;
        public Pl3dMeta(float t, int mesh, String fn, List<Quantity> params) {
            this.t = t;
            this.mesh = mesh;
            this.fn = fn;
            this.params = params;
        }

        @Override
        public String toString() {
            return String.format("Pl3dMeta[t=%s,mesh=%s,fn=%s,params=%s]",
                    t, mesh, fn, params);
        }
    }
}
