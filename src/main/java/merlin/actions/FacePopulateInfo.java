/*
 * Immutable holder that pairs a model and one of its faces with a matrix and a rectangle, all set
 * once by the constructor.
 */
package merlin.actions;

import java.awt.geom.Rectangle2D;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

class FacePopulateInfo
{
    public final Model model;
    public final Face face;
    public final Matrix4d gridToFaceXform;
    public final Rectangle2D localFaceBounds;

    public FacePopulateInfo(Model model, Face face, Matrix4d gridToFaceXform, Rectangle2D localFaceBounds)
    {
        // Each argument is stored as the same object, so later changes to the passed matrix or
        // rectangle show through these fields.
        this.model = model;
        this.face = face;
        this.gridToFaceXform = gridToFaceXform;
        this.localFaceBounds = localFaceBounds;
    }
}
