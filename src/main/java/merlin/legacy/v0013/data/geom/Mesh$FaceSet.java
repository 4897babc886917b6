/*
 * One serialized group of mesh primitives of a single type, holding vertex indices and optional
 * per-primitive color overrides. Mesh counts the primitives with getNumElements and resolves each
 * one's props with getProps, falling back to defaults.
 */
package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IPrimProps;

public class Mesh$FaceSet implements Serializable {

    static final long serialVersionUID = 1L;

    public byte d_faceType;
    public int[] d_indices;
    public FaceProp[] d_faceProps;

    final int getNumElements() {
        // Integer division drops any leftover indices: 12 indices give 4 triangles but only 3
        // quads.
        switch (d_faceType) {
            case 1: // line segments
                return d_indices.length / 2;
            case 2: // triangles
                return d_indices.length / 3;
            case 3: // quads
                return d_indices.length / 4;
            default: // points
                return d_indices.length;
        }
    }

    /**
     * Given index of primitive, returns its props; defaultProps itself if none are set for it; not necessarily canonical.
     */
    final IPrimProps getProps(int idx, IPrimProps defaultProps) {
        // No overrides at all means every primitive uses the defaults.
        if (d_faceProps == null) {
            return defaultProps;
        }

        // idx must be below the length of d_faceProps, otherwise an ArrayIndexOutOfBoundsException
        // is thrown.
        final FaceProp faceData = d_faceProps[idx];
        if (faceData == null) {
            return defaultProps;
        }
        
        final int optimizeType;
        // Maps the face type to a prim type bit: line segments to edge 2, triangles and quads to
        // face 1, anything else to vertex 4.
        switch (d_faceType) {
            case 1:
                optimizeType = 2; // edge
                break;
            case 2:
            case 3:
                optimizeType = 1; // face
                break;
            default:
                optimizeType = 4; // vertex
                break;
        }
        // Only the color comes from the override; edge width, stipple, point size and options are
        // copied from defaultProps, which must be non-null here.
        return new IPrimProps.GenericProps(faceData.color,
                null, defaultProps.getEdgeWidth(), defaultProps.getEdgeStipple(),
                defaultProps.getPointSize(), defaultProps.getOptions()).optimize(optimizeType);
    }
}
