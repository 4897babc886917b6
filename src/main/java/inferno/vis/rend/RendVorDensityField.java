/*
 * Draws a VorDensityField in the opaque pass as up to three layers, each switched by its own
 * display filter: a colored density map, red outlines of its triangles, and blue outlines of its
 * occupied-area faces. The density map has three modes, checked in order: a sampled color grid,
 * per-vertex colored triangles using a 1D color-ramp texture, or flat-colored Voronoi cells. The
 * ramp texture is built lazily once and then shared by the two modes that use it. Interpolation
 * and fast-search settings are kept here through setters and pushed into the field at each density
 * draw. getBounds caches its box for the last field object it was given.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;

import common.vis.ColorMaps;

import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.vis.DisplayFilter;
import inferno.vis.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.delaunay.VoronoiInfo;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;

public class RendVorDensityField
implements IRenderer<VorDensityField>
{
    
    /**
     * A single color map drives both the ramp texture and the sampled grid colors, so every
     * density mode uses the same palette.
     */
    private static final ColorMaps.IColorMap SHADER = ColorMaps.RAINBOW2;
    
    /**
     * Identifies the field whose bounds are cached in d_bounds; it is compared by reference, not
     * by content.
     */
    private IDensityField d_prevField = null;
    private AABox         d_bounds    = null;
    
    /**
     * Stored here and applied to the field in renderDensityField, so a change takes effect on the
     * next density draw.
     */
    private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
    
    private boolean d_fastSearch = true;
    /**
     * -1 means the ramp texture has not been created yet.
     */
    private int d_textureId = -1;
    
    
    public RendVorDensityField() {
    }
    
    
    public void setInterp(VorDensityField.Interpolation interp) {
        d_interp = interp;
    }
    public void setFastSearch(boolean yes) {
        d_fastSearch = yes;
    }
    
    @Override
    public AABox getBounds(VorDensityField field) {
        // The bounds are recomputed only when none are cached or a different field object is
        // passed.
        if (d_bounds == null || field != d_prevField) {
            d_bounds = calcBounds(field);
        }
        d_prevField = field;
        return d_bounds;
    }
    
    private static AABox calcBounds(VorDensityField field) {
        AABox bnds = new AABox();
        for (VorDensityField.Vertex v : field.getVerts()) {
            // Each vertex's z is forced to 0, so the box covers only the vertices' x-y extent.
            bnds.add(new Point3d(v.p.x, v.p.y, 0));
        }
        return bnds;
    }
    
    // builds the 1D color ramp texture once
    private void updateTexture() {
        // The texture is created once per renderer instance, and every later call reuses it.
        if (d_textureId != -1) return;

        d_textureId = glGenTextures();
        
        final int NUM_COLORS = 256;
        ByteBuffer buf = ByteBuffer.allocateDirect(NUM_COLORS * 3)
                    .order(ByteOrder.nativeOrder());
        byte[] rgb = new byte[3];
        for (int i = 0; i < NUM_COLORS; i++) {
            // Dividing by 255 instead of 256 lets the ramp reach both ends of the map: texel 0
            // samples 0.0, texel 255 samples 1.0, and texel 128 samples about 0.502.
            ColorMaps.getColor(SHADER, i / (double) (NUM_COLORS-1), rgb);
            buf.put(rgb);
        }
        // Rewinds the buffer so glTexImage1D reads all 768 bytes from the start.
        buf.position(0);

        glBindTexture(GL_TEXTURE_1D, d_textureId);
        // Each texel is 3 bytes, so an alignment of 1 tells GL that the data is tightly packed.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        glTexImage1D(GL_TEXTURE_1D, 0, GL_RGB, NUM_COLORS, 0, GL_RGB, GL_UNSIGNED_BYTE, buf);
        // Nearest filtering keeps each texel an exact map color, and clamp-to-edge makes
        // coordinates outside 0 to 1 take the end colors instead of wrapping around.
        glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        // Unbinding keeps later 1D texturing in this context from picking up the ramp by accident.
        glBindTexture(GL_TEXTURE_1D, 0);
    }

    @Override
    public void renderOpaque(GLView view, KB kb, VorDensityField field)
    throws Exception
    {
        DisplayFilter filters = view.getFilters();
        // When all three layers are filtered out, the method returns before pushing the matrix, so
        // nothing is drawn.
        if (filters.isFilteringAllOf(RendVorDensityField$TRI_OUTLINE_FILTER.class) &&
            filters.isFilteringAllOf(RendVorDensityField$VOR_OUTLINE_FILTER.class) &&
            filters.isFilteringAllOf(RendVorDensityField$DENSITY_FILTER.class))
        {
            return;
        }

        glPushMatrix();
        // Every layer is raised 0.027 in z. The density map is drawn first and the outlines after
        // it.
        glTranslated(0.0, 0.0, 0.027);
        
        if (!filters.isFilteringAllOf(RendVorDensityField$DENSITY_FILTER.class)) {
            renderDensityField(view, kb, field);
        }
        
        if (!filters.isFilteringAllOf(RendVorDensityField$TRI_OUTLINE_FILTER.class)) {
            renderTriOutlines(view, kb, field);
        }
        if (!filters.isFilteringAllOf(RendVorDensityField$VOR_OUTLINE_FILTER.class)) {
            renderVorOutlines(view, kb, field);
        }
        
        glPopMatrix();
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, VorDensityField field)
    throws Exception
    {
    }
    
    
    
    // --- voronoi outlines -------------------------------------------------
    

    private void renderVorOutlines(GLView view, KB kb, VorDensityField field) {
        // Saves the polygon mode, line settings, enables and hints changed below so that
        // glPopAttrib restores them. The current color is not among the saved bits, so the blue
        // stays current afterward.
        glPushAttrib(GL_POLYGON_BIT | GL_LINE_BIT | GL_ENABLE_BIT | GL_HINT_BIT);
        glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
        glEnable(GL_LINE_SMOOTH); glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glHint(GL_LINE_SMOOTH_HINT, GL_NICEST);
        glLineWidth(2);
        glColor3f(0.1f, 0.2f, 0.9f);
        
        // Each edge use is emitted as its own v1-to-v2 segment with GL_LINES, so every loop is
        // drawn as separate segments without needing to be closed.
        for (Face f : field.getOccAreas().values()) {
            for (FaceLoop loop : f.edgeLoops) {
                glBegin(GL_LINES);
                for (EdgeUse eu : loop.edges) {
                    glVertex2d(eu.v1().loc.x, eu.v1().loc.y);
                    glVertex2d(eu.v2().loc.x, eu.v2().loc.y);
                }
                glEnd();
            }
        }

        glPopAttrib();
    }

    
    
    
    // --- triangle outlines ------------------------------------------------
    
    
    

    private void renderTriOutlines(GLView view, KB kb, VorDensityField field) {
        // Only polygon state is saved, which undoes the line mode; the red color stays current
        // afterward.
        glPushAttrib(GL_POLYGON_BIT);
        glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
        glColor3f(1.0f, 0.0f, 0.0f);
        int[] tris = field.getTris();
        VorDensityField.Vertex[] verts = field.getVerts();
        // tris holds vertex indices, three per triangle. With the polygon mode set to lines, each
        // triangle is drawn as its outline.
        glBegin(GL_TRIANGLES);
        for (int i = 0; i < tris.length; i++) {
            Point2d p = verts[tris[i]].p;
            glVertex2d(p.x, p.y);
        }
        glEnd();
        glPopAttrib();
    }
    
    
    
    // --- density field ----------------------------------------------------
    
    
    private void renderDensityField(GLView view, KB kb, VorDensityField field) {
        // Both settings are pushed on every density draw, so the field uses this renderer's latest
        // setter values.
        field.setFastSearchesEnabled(d_fastSearch);
        field.setInterpolation(d_interp);
        // The mode is picked by priority: the grid if SUBSAMPLE is not filtered, otherwise
        // triangles, otherwise Voronoi cells. When all three are filtered, no density is drawn.
        if (!view.getFilters().isFilteringAllOf(RendVorDensityField$DENSITY_SUBSAMPLE.class)) {
            try { renderDensityFieldSampleGrid(view, kb, field); }
            catch (OutOfMemoryError err) {
                System.err.println("[renderDensityFieldSampleGrid] " + err.getMessage());
            }
            
        } else if (!view.getFilters().isFilteringAllOf(RendVorDensityField$DENSITY_TRIANGLES.class)) {
            renderDensityFieldTris(view, kb, field);
        } else if (!view.getFilters().isFilteringAllOf(RendVorDensityField$DENSITY_VOR.class)) {
            renderDensityFieldVor(view, kb, field);
        }
    }
    
    

    private void renderDensityFieldTris(GLView view, KB kb, VorDensityField field)
    {
        VorDensityField.Vertex[] verts = field.getVerts();
        int[] tris = field.getTris();
        
        updateTexture();
        
        // Densities from 0.5 to 3.5 map linearly onto 0 to 1, so scale is 1/3. For example, a
        // density of 2.0 becomes (2.0 - 0.5) / 3 = 0.5, the middle of the ramp.
        double[] range = { 0.5, 3.5 };

        double min = range[0];
        double max = range[1];
        // If the bounds were equal, scale 0 would map every value to 0 instead of dividing by
        // zero.
        double scale = (max == min ? 0 : 1.0 / (max - min));
        
        // Each vertex gets 16 bytes for two doubles (x, y), matching the stride given to
        // glVertexPointer below; the texture coordinate buffer holds one 4-byte float per vertex.
        DoubleBuffer cBuf = ByteBuffer.allocateDirect(verts.length * 2 * 8)
                    .order(ByteOrder.nativeOrder())
                    .asDoubleBuffer();

        FloatBuffer tcBuf = ByteBuffer.allocateDirect(verts.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        
        IntBuffer iBuf = ByteBuffer.allocateDirect(tris.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asIntBuffer();
        iBuf.put(tris);

        for (VorDensityField.Vertex v: verts) {
            // Density is val divided by area, and a non-positive area gives 0. The result is
            // normalized and clamped to the 0-to-1 texture range.
            double val = (v.area <= 0.0 ? 0.0 : v.val / v.area);
            val = (val - min) * scale;
            if (val > 1.0) val = 1.0;
            else if (val < 0.0) val = 0.0;
            tcBuf.put((float) val);
            cBuf.put( v.p.x); cBuf.put( v.p.y);
        }

        // LWJGL takes the element count and array starts from each buffer's position, so all three
        // are rewound after filling.
        cBuf.position(0); tcBuf.position(0); iBuf.position(0);

        // This saves only enable state, which turns GL_TEXTURE_1D and GL_COLOR_MATERIAL back off.
        // Client array states are not covered, so they are disabled explicitly.
        glPushAttrib(GL_ENABLE_BIT);

        glEnableClientState(GL_VERTEX_ARRAY);
        glEnableClientState(GL_TEXTURE_COORD_ARRAY);
        glEnable(GL_TEXTURE_1D);
        glEnable(GL_COLOR_MATERIAL);
        // White leaves the texture colors unchanged under the default modulate texture
        // environment.
        glColor3f(1.0f, 1.0f, 1.0f);
        glBindTexture(GL_TEXTURE_1D, d_textureId);
        glTexCoordPointer(1, 4, tcBuf);
        glVertexPointer(2, 16, cBuf);
        glDrawElements(GL_TRIANGLES, iBuf);
        glDisableClientState(GL_VERTEX_ARRAY);
        glDisableClientState(GL_TEXTURE_COORD_ARRAY);
        glBindTexture(GL_TEXTURE_1D, 0);
        
        glPopAttrib();
    }
    
    

    private void renderDensityFieldVor(GLView view, KB kb, VorDensityField field)
    {
        VorDensityField.Vertex[] verts = field.getVerts();
        VoronoiInfo vor = field.getVoronoiInfo();
        
        updateTexture();
        
        double[] range = { 0.5, 3.5 };
        double min = range[0];
        double max = range[1];
        double scale = (max == min ? 0 : 1.0 / (max - min));
        
        glPushAttrib(GL_ENABLE_BIT);
        glEnable(GL_TEXTURE_1D);
        glEnable(GL_COLOR_MATERIAL);
        glColor3f(1.0f, 1.0f, 1.0f);
        glBindTexture(GL_TEXTURE_1D, d_textureId);
        // Cell j is colored from verts[j], so the Voronoi polygons must be indexed in the same
        // order as the vertices.
        for (int j = 0; j < vor.polys.length; j++) {
            VorDensityField.Vertex v = verts[j];
            double area = (v.area <= 0.0 ? 0.0 : v.val / v.area);
            // Unlike the triangle path, this coordinate is not clamped; the texture's
            // clamp-to-edge wrap shows values below 0.5 or above 3.5 as the ramp's end colors.
            glTexCoord1f((float) ((area - min) * scale));
            int[] poly = vor.polys[j];
            glBegin(GL_POLYGON);
            for (int k : poly) {
                Point2d p = vor.points[k];
                glVertex2d(p.x, p.y);
            }
            glEnd();
        }
        glBindTexture(GL_TEXTURE_1D, 0);
        glPopAttrib();
    }
    
    

    
    /**
     * Target grid spacing in world units. A width of 1.0 gives ceil(6.67) + 1 = 8 samples, spaced
     * 1/7 ≈ 0.143 apart.
     */
    private static final double SAMPLE_RES = 0.15;
    
    private void renderDensityFieldSampleGrid(GLView view, KB kb, VorDensityField field) {
        AABox bnds = field.getGeometryBounds().scale(1-1e-5);
        double w = bnds.getWidth();
        // h is used as the y extent below, paired with min.y, so the grid covers the x-y rectangle
        // of the bounds.
        double h = bnds.getDepth();
        Point3d min = bnds.getMin();
        
        // A box that is flat in either axis leaves nothing to fill, and the method returns before
        // any GL state changes.
        if (w == 0 || h == 0) return;
        
        // N intervals need N + 1 points, and at least 3 samples are kept per axis, so deltaX and
        // deltaY never exceed SAMPLE_RES.
        int samplesW = Math.max(3, (int) Math.ceil(w / SAMPLE_RES) + 1);
        int samplesH = Math.max(3, (int) Math.ceil(h / SAMPLE_RES) + 1);

        // Sampled densities from 0 to 6 map onto the full color map; for example, 1.5 becomes
        // 0.25.
        double[] range = { 0, 6.0 };

        double min_val = range[0];
        double max_val = range[1];
        double span = (max_val == min_val ? 0 : 1.0 / (max_val - min_val));

        // The try/finally disables both client arrays and pops the attributes even when a buffer
        // allocation throws the OutOfMemoryError that renderDensityField catches.
        glPushAttrib(GL_ENABLE_BIT);
        glEnableClientState(GL_VERTEX_ARRAY);
        glEnableClientState(GL_COLOR_ARRAY);
        try {
        // Vertices are stored row by row, so sample (i, j) has index j * samplesW + i. The quad
        // indices below rely on this layout.
        int vertCount = samplesW * samplesH;
        DoubleBuffer cBuf = ByteBuffer.allocateDirect(vertCount * 2 * 8)
                .order(ByteOrder.nativeOrder())
                .asDoubleBuffer();
        // Each vertex color is 3 unsigned bytes, matching the stride of 3 given to glColorPointer.
        ByteBuffer bcBuf = ByteBuffer.allocateDirect(vertCount * 3 * 1)
                .order(ByteOrder.nativeOrder());
        byte[] rgb = new byte[3];
        double deltaX = w / (samplesW - 1.0);
        double deltaY = h / (samplesH - 1.0);
        Point2d pos = new Point2d();
        for (int j = 0; j < samplesH; j++) {
            double dy = j * deltaY;
            for (int i = 0; i < samplesW; i++) {
                pos.set(min.x + i * deltaX, min.y + dy);
                double val = getDensity(field, pos);
                val = (val - min_val) * span;
                if (val < 0.0) val = 0.0;
                else if (val > 1.0) val = 1.0;
                ColorMaps.getColor(SHADER, val, rgb);
                bcBuf.put(rgb);
                cBuf.put(pos.x); cBuf.put(pos.y);
            }
        }
        // Each cell needs 4 ints of 4 bytes. An 8 by 8 grid has 7 * 7 = 49 cells, which takes 196
        // indices.
        IntBuffer iBuf = ByteBuffer.allocateDirect((samplesW-1)*(samplesH-1)*4*4)
                    .order(ByteOrder.nativeOrder())
                    .asIntBuffer();
        for (int j = 0; j < samplesH-1; j++) {
            int rs = samplesW * j;
            int rs2 = samplesW * (j+1);
            for (int i = 0; i < samplesW-1; i++) {
                // The corners go (i, j), (i+1, j), (i+1, j+1), (i, j+1), so every quad is wound
                // the same way around its cell.
                iBuf.put(rs + i); iBuf.put(rs + i + 1);
                iBuf.put(rs2 + i + 1); iBuf.put(rs2 + i);
            }
        }
        cBuf.position(0); bcBuf.position(0); iBuf.position(0);
        glColorPointer(3, true, 3, bcBuf);
        glVertexPointer(2, 16, cBuf);
        glDrawElements(GL_QUADS, iBuf);
        } finally {
        glDisableClientState(GL_VERTEX_ARRAY);
        glDisableClientState(GL_COLOR_ARRAY);
        glPopAttrib();
        }
    }
    

    
    
    
    // --- other useful bits ------------------------------------------------
    
    
    private double getDensity(VorDensityField field, Point2d p) {
        // Every grid sample goes through this one lookup.
        return field.getDensity(p);
    }

}
