/*
 * A mesh face together with the side in use. For the negative side, localEu returns a new edge use
 * with reversed orientation, so edge directions match that side's normal.
 */
package merlin.actions.floorextract;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;

class FaceUse {
    public final Face face;
    public final boolean positive;

    public FaceUse(Face face, boolean positive) {
        this.face = face;
        this.positive = positive;
    }

    public EdgeUse localEu(EdgeUse ieu) {
        if (!positive) {
            return new EdgeUse(ieu.edge, !ieu.orient);
        } else {
            return ieu;
        }
    }
}
