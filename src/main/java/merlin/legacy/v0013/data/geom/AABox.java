/*
 * Legacy axis-aligned box that converts to an AABoxGeom and builds one face props entry per box
 * side, each colored from its own metadata key or, if that key is absent, from the general
 * metadata color.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple4f;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.HashPool;

public class AABox extends AGeom {

    static final long serialVersionUID = 1L;

    public static final Integer COLOR_MINX = 100;
    public static final Integer COLOR_MAXX = 101;
    public static final Integer COLOR_MINY = 102;
    public static final Integer COLOR_MAXY = 103;
    public static final Integer COLOR_MINZ = 104;
    public static final Integer COLOR_MAXZ = 105;

    /**
     * The builder receives props in this array's order: min then max for x, then y, then z.
     */
    private static final Serializable[] s_colorKeys = new Serializable[]{COLOR_MINX, COLOR_MAXX, COLOR_MINY, COLOR_MAXY,
        COLOR_MINZ, COLOR_MAXZ};

    public thunderheadeng.geometry.AABox d_box;
    public Point3d center; // not used by the conversion

    @Override
    protected thunderheadeng.geometry.objs.IGeom convertGeom() {
        return new AABoxGeom(d_box);
    }

    @Override
    protected IPropsSrc convertProps(HashPool<IPrimProps> propsPool, thunderheadeng.geometry.objs.IGeom geom) {
        // With assertions off, a null d_meta fails with a NullPointerException on the next line
        // instead.
        assert d_meta != null;
        Color defColor = (Color) d_meta.get(GeomMeta.COLOR);

        final PropsBuilder builder = new PropsBuilder();
        for(int i=0;i<s_colorKeys.length;i++){
            final Tuple4f box = (Tuple4f) d_meta.get(s_colorKeys[i]);
            // Color's float constructor takes components in 0 to 1 and throws
            // IllegalArgumentException outside that range; defColor is null when the metadata has
            // no COLOR entry.
            final Color color = box != null ? new Color(box.x, box.y, box.z, box.w) : defColor;
            // Option 0 here, while AGeom.convertMeta uses 2 for double-sided faces.
            builder.add(propsPool.getExisting(new IPrimProps.Face(color, null, 0)));
        }
        return builder.finalizeProps();
    }
}
