/*
 * Draws each OccTarget as a translucent disk with a black circular outline, lifted just above the
 * target's location, during the translucent pass; the opaque pass draws nothing. The disk and
 * outline geometry are compiled into GL display lists on first use and then replayed under a
 * translate-and-scale transform, so the first render must run with a current GL context. The fill
 * color is either a fixed translucent pink or a rainbow color derived from the target's priority,
 * depending on a second filter. getBounds reports a flat square of half-width RADIUS around the
 * location, matching the drawn disk.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import common.vis.ColorMaps;

import inferno.data2.OccTarget;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.vis.GLView;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class RendOccTarget implements IRenderer<OccTarget> {
    /**
     * Half-width of the drawn disk in world units; the display lists hold unit-radius shapes that
     * glScaled stretches by this in x and y.
     */
    private static final double RADIUS = 0.5;
    private static final Color COLOR = new Color(255, 128, 128, 128);

    /**
     * -1 means the display list is not compiled yet; getDisk compiles it once and caches the id,
     * and d_outlineId works the same way for getOutline.
     */
    private int d_diskId = -1;
    private int d_outlineId = -1;

    private int getDisk() {
        if (d_diskId == -1) {
            d_diskId = glGenLists(1);
            glNewList(d_diskId, GL_COMPILE);
            RenderUtil.renderDisk(1d);
            glEndList();
        }
        return d_diskId;
    }

    private int getOutline() {
        if (d_outlineId == -1) {
            d_outlineId = glGenLists(1);
            glNewList(d_outlineId, GL_COMPILE);
            RenderUtil.renderCircle(1d, 16);
            glEndList();
        }
        return d_outlineId;
    }

    @Override
    public void renderOpaque(GLView view, KB kb, OccTarget occTarget) throws Exception {
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, OccTarget occTarget) throws Exception {
        if (!view.testFilter(RendOccTarget$FILTER.class)) return;

        glPushMatrix();
        Point3d p = occTarget.location.p;
        glTranslated(p.x, p.y, p.z + 0.05);
        // A z scale of 1 leaves height alone, so the unit disk and circle become circles of radius
        // 0.5 in the x-y plane.
        glScaled(RADIUS, RADIUS, 1.0);

        if (view.testFilter(RendOccTarget$PRIORITY.class)) {
            // The minimum and maximum are read from the first and last entries, which matches the
            // true range only when getAllOccTargets is ordered by ascending priority.
            double minPriority = kb.getAllOccTargets().get(0).priority;
            double maxPriority = kb.getAllOccTargets().get(kb.getAllOccTargets().size() - 1).priority;
            // linInterp is given (min, 0) and (max, 1), placing this target's priority on the
            // 0-to-1 scale that the color map expects.
            double priority = KnownFuncs.linInterp(minPriority, 0, maxPriority, 1, occTarget.priority);
            float[] color = new float[3];
            ColorMaps.RAINBOW2.getColor((float) priority, color);
            // Alpha comes from COLOR (128/255, about 0.5), so priority colors stay as translucent
            // as the default fill.
            glColor4f(color[0], color[1], color[2], COLOR.getAlpha() / 255f);
        } else {
            RenderUtil.glColor4(COLOR);
        }
        glCallList(getDisk());

        // The outline is drawn after the fill under the same transform, so the black ring sits on
        // the disk's edge.
        RenderUtil.glColor4(Color.BLACK);
        glCallList(getOutline());

        glPopMatrix();
    }

    @Override
    public AABox getBounds(OccTarget occTarget) {
        Point3d p = occTarget.location.p;
        // The box has zero height because the disk is flat; it spans the location's z and does not
        // include the 0.05 lift used when drawing.
        return new AABox(p.x - RADIUS, p.y - RADIUS, p.z, p.x + RADIUS, p.y + RADIUS, p.z);
    }
}
