/*
 * Legacy mesh whose face sets all index one shared point array. convertGeom turns each face set
 * into an engine Mesh of the matching poly type and groups them. convertProps walks the same face
 * sets in the same order and adds one props entry per primitive, using the overrides where set and
 * metadata defaults elsewhere.
 */
package merlin.legacy.v0013.data.geom;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.HashPool;

public class Mesh extends Geom3D {

    static final long serialVersionUID = 1L;

    /**
     * Both conversions iterate this array, so a null value throws NullPointerException in each.
     */
    public Mesh$FaceSet[] d_faceSets;

    /**
     * Values match d_faceType; the switches below and in Mesh$FaceSet treat any other value, such
     * as 7, as points.
     */
    public static final byte POLYTYPE_POINTS = 0;
    public static final byte POLYTYPE_LINESEGS = 1;
    public static final byte POLYTYPE_TRIANGLES = 2;
    public static final byte POLYTYPE_QUADS = 3;

    @Override
    protected thunderheadeng.geometry.objs.IGeom convertGeom() {
        final List<thunderheadeng.geometry.objs.IGeom> groupee = new ArrayList<thunderheadeng.geometry.objs.IGeom>(d_faceSets.length);

        for (Mesh$FaceSet faceSet : d_faceSets) {
            // find the appropriate poly type
            final byte polyType;
            switch (faceSet.d_faceType) {
                case 1: // line segments
                    polyType = 1;
                    break;
                case 2: // triangles
                    polyType = 2;
                    break;
                case 3: // quads
                    polyType = 3;
                    break;
                default: // points
                    polyType = 0;
            }
            // Every face set is built over the same d_points, with only its own indices.
            groupee.add(new thunderheadeng.geometry.objs.Mesh(d_points, faceSet.d_indices, polyType));
        }

        return GeomUtil.group(groupee);
    }

    @Override
    protected IPropsSrc convertProps(HashPool<IPrimProps> propsPool, thunderheadeng.geometry.objs.IGeom geom) {
        // Defaults depend on the mask of the whole grouped geometry, so a mesh holding triangles
        // and line segments (mask 3) gets a GenericProps default for every primitive.
        final IPrimProps defProps = super.convertMeta(propsPool, getPrimTypes(geom), false);
        final PropsBuilder builder = new PropsBuilder();

        for (Mesh$FaceSet faceSet : d_faceSets) {
            final int nElems = faceSet.getNumElements();
            for (int i = 0; i < nElems; ++i) {
                // Entries go in face-set order, then by primitive index within each set, the same
                // order convertGeom groups them in.
                builder.add(propsPool.getExisting(faceSet.getProps(i, defProps)));
            }
        }
        return builder.finalizeProps();
    }
}
