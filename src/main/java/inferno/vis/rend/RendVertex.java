/*
 * Draws each Vertex as a 4-pixel point during the opaque pass, but only when the visibility filter
 * passes and RenderUtil reports the vertex's component visible. If RenderUtil supplies an
 * animation transform for that component, it is multiplied onto the matrix stack around the point
 * and popped afterward. The gray level is |sin(sinArg)|, which is black while sinArg holds its
 * initial 0.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.Vertex;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;

public class RendVertex implements IRenderer<Vertex> {

    private double sinArg = 0;
    /**
     * Passed to toGLTransform on each render that has a transform, so one buffer serves every
     * vertex drawn by this renderer.
     */
    private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);

    @Override
    public AABox getBounds(Vertex vertex) {
        // A degenerate box at the point itself.
        return new AABox(vertex.p, vertex.p);
    }

    @Override
    public void renderOpaque(GLView view, KB kb, Vertex vertex) throws Exception {
        if (!view.testFilter(RendVertex$VISIBLE.class)) return;
        if (!RenderUtil.isComponentVisible(view, kb, vertex.t)) return;

        Matrix4d xform = RenderUtil.getAnimXform(view, kb, vertex.t);
        // The push happens only when a transform exists, and the matching pop below checks the
        // same condition, which keeps the matrix stack balanced.
        if (xform != null) {
            glPushMatrix();
            glMultMatrix(RenderUtil.toGLTransform(xform, d_matrixBuffer));
        }
        
        double g = Math.abs(Math.sin(sinArg));
        glColor3d(g, g, g);
        glPointSize(4);
        glBegin(GL_POINTS);
        glVertex3d(vertex.p.x, vertex.p.y, vertex.p.z);
        glEnd();

        if (xform != null) {
            glPopMatrix();
        }
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, Vertex vertex) throws Exception {
    }
}
