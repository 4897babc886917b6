/*
 * Draws an occupant source in the translucent pass as a thick black outline of its bounding box
 * faces and, with the SEGMENTS filter on, its triangles and line segments in green; the opaque
 * pass draws nothing.
 */
package inferno.vis.rend;

import inferno.sim.KB;
import inferno.sim.occsource.OccSource;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;

public class RendOccSource implements IRenderer<OccSource> {

    @Override
    public void renderOpaque(GLView view, KB kb, OccSource source) throws Exception {
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, OccSource source) throws Exception {
        // Enable, line and current state are saved so the lighting switch, widths and colors set
        // below are undone at the pop.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_LINE_BIT | GL11.GL_CURRENT_BIT);

        GL11.glDisable(GL11.GL_LIGHTING);

        Point3d[][] bounds = source.getBounds().getFaces();

        GL11.glColor3d(0, 0, 0);
        GL11.glLineWidth(3);

        // Each face is closed into a loop: four vertices give 0-1, 1-2, 2-3 and 3-0. The vertex
        // count of the first face is used for every face, so all faces must share it.
        for (int f = 0; f < bounds.length; f++) {
            for (int v = 0; v < bounds[0].length - 1; v++) {
                lineTo(bounds[f][v], bounds[f][v + 1]);
            }
            lineTo(bounds[f][bounds[0].length - 1], bounds[f][0]);
        }

        if (view.testFilter(RendOccSource$SEGMENTS.class)) {

            OccSource.GeomChoice[] tris = source.getTris();
            if (tris.length > 0) {
                // Triangles are filled at alpha 0.2 in one batch, then outlined.
                GL11.glColor4d(0,1,0, 0.2);
                GL11.glBegin(GL11.GL_TRIANGLES);
                for (OccSource.GeomChoice t : tris) {
                    for (int ii = 0; ii < 3; ii++) {
                        vertex3d(t.geom[ii]);
                    }
                }
                GL11.glEnd();

                GL11.glLineWidth(1);
                GL11.glColor4d(0, 0, 0, 0.8);
                GL11.glBegin(GL11.GL_LINES);
                for (OccSource.GeomChoice t : tris) {
                    for (int ii = 0; ii < 3; ii++) {
                        // Pairs ii with (ii+1)%3, giving edges 0-1, 1-2 and 2-0.
                        vertex3d(t.geom[ii]);
                        vertex3d(t.geom[(ii+1)%3]);
                    }
                }
                GL11.glEnd();
            }


            OccSource.GeomChoice[] segs = source.getLineSegments();
            if (segs.length > 0) {
                GL11.glColor4d(0,1,0, 0.5);
                GL11.glLineWidth(3);
                GL11.glBegin(GL11.GL_LINES);
                for (OccSource.GeomChoice s : segs) {
                    for (int ii = 0; ii < 2; ii++) {
                        // Each segment's two endpoints form one GL_LINES pair.
                        vertex3d(s.geom[ii]);
                    }
                }
                GL11.glEnd();
            }

        }

        GL11.glPopAttrib();
    }

    @Override
    public AABox getBounds(OccSource source) {
        return source.getBounds();
    }

    private void lineTo(Point3d p1, Point3d p2) {
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex3d(p1.x, p1.y, p1.z);
        GL11.glVertex3d(p2.x, p2.y, p2.z);
        GL11.glEnd();
    }
}
