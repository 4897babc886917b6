/*
 * Builds planar texture-coordinate mappers whose per-material scale comes from a shared size
 * function. MatSizeRetriever turns a Material's width and height into a point in
 * Geometry.LENGTH_UNIT and gives 1 by 1 for any other material. The function is a serializable
 * singleton, so saved mappers come back pointing at the same INSTANCE.
 */
package merlin.data.material;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.Geometry;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

public class TexMappers {
    static final long serialVersionUID = 1L;

    /** Returns a new coordinate mapper. */
    public static PlanarCoordMapper newPlanarCoordMapper(Point3d origo) {
        return new PlanarCoordMapper(MatSizeRetriever.INSTANCE, origo);
    }

    /**
     * Retrieves Material size in {@link Geometry#LENGTH_UNIT}; other materials get a size of 1 by 1.
     * <p>
     * Serializable singleton.
     */
    static class MatSizeRetriever implements Serializable, Function<IMaterial, Point2d> {
        private static final long serialVersionUID = 9036542564056965835L;

        private MatSizeRetriever() {}

        public static final MatSizeRetriever INSTANCE = new MatSizeRetriever();
        
        @Override
        public Point2d apply(IMaterial mat) {
            if (!(mat instanceof Material)) {
                // Non-Material inputs, including null, get a unit size, so texture coordinates
                // stay unscaled.
                return new Point2d(1, 1);
            }
            
            Material m = ((Material)mat);
            // Width becomes x and height becomes y, each converted to Geometry.LENGTH_UNIT.
            return new Point2d(
                    m.getWidth().getValue(Geometry.LENGTH_UNIT),
                    m.getHeight().getValue(Geometry.LENGTH_UNIT));
        }
        
        /** Resolves to the {@link #INSTANCE} field value. */
        private Object readResolve() throws ObjectStreamException {
            // Replaces any deserialized copy with the shared instance, so at most one
            // MatSizeRetriever stays reachable after reading.
            return INSTANCE;
        }
    }
}
