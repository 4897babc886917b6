/*
 * Holds the texture origin of a stored planar texture mapping. When converted, it becomes a
 * current planar coordinate mapper that TexMappers builds from that origin.
 */
package merlin.legacy.v0109.data.material;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.material.TexMappers;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.legacy.v13.scene3d.geom.IUVPrim;

public class PlanarCoordMapper implements Serializable, IUVPrim {

    static final long serialVersionUID = 1L;
    
    // ***************************************** //
    // **                fields               ** //
    // ***************************************** //

    private Point3d d_texOrigin;
    
    // ***************************************** //
    // **              operations             ** //
    // ***************************************** //

    public IElemSource<Point2d> convert() {
        // The raw cast drops the generic type, so the caller uses the result as a source of 2D
        // points with no compile-time check.
        return (IElemSource) TexMappers.newPlanarCoordMapper(d_texOrigin);
    }
    
}
