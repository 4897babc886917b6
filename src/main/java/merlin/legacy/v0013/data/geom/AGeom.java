/*
 * Base for legacy serialized geometry that converts into the current scene model. fromLegacy calls
 * the subclass's convertGeom first, because convertProps needs that result to choose props. It
 * then wraps both in a DisplayGeom inside an ImportedGeom named after this object, and applies the
 * stored transform and visibility last. Default props come from d_meta's color, line width and
 * point size, chosen by the prim types the converted geometry holds; a null d_meta yields shared
 * white defaults.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.Meta;

public abstract class AGeom extends NamedMerlinObj implements java.io.Serializable, IGeom {

    static final long serialVersionUID = 1L;

    public boolean d_visible = true;
    public Matrix4d d_localToWorldXform = null;
    /**
     * May be null; convertMeta and convertMetaToSrc then return the static defaults.
     */
    public Meta d_meta;

    protected abstract thunderheadeng.geometry.objs.IGeom convertGeom();

    protected IPropsSrc convertProps(HashPool<IPrimProps> propsPool, thunderheadeng.geometry.objs.IGeom geom) {
        final int primTypes = getPrimTypes(geom);
        // A geometry with no points, edges or faces gets the empty display props rather than a
        // uniform entry.
        if (primTypes == 0) {
            return DisplayGeom.EMPTY.props;
        }
        // The prim type bit mask is passed on as a single type, so geometry with both faces and
        // edges (mask 3) falls to the GenericProps case in convertMeta.
        return convertMetaToSrc(propsPool, primTypes);
    }

    public ICompElement fromLegacy(HashPool<IPrimProps> propsPool) {
        final thunderheadeng.geometry.objs.IGeom geom = convertGeom();
        final IPropsSrc props = convertProps(propsPool, geom);
        return fromLegacy(new ImportedGeom(getName(), new DisplayGeom(GeomNodeUtil.newNode(geom), props)));
    }

    /** Applies the legacy {@link #d_localToWorldXform} and {@link #d_visible} settings to the imported geometry. */
    protected <T extends IMerlinGeomSrc> T fromLegacy(T imported) {
        // A null matrix, or one equal to IDENTITY4d, leaves the imported geometry untransformed.
        if (d_localToWorldXform != null && !d_localToWorldXform.equals(GeomConstants.IDENTITY4d)) {
            imported.transform(new TransformInfo(d_localToWorldXform));
        }
        imported.setVisible(d_visible);
        return imported;
    }

    /**
     * White, edge width 1, default stipple, point size 1, options 0; returned as is, without going
     * through the pool.
     */
    private static final IPrimProps s_defProps = new IPrimProps.GenericProps(Color.WHITE, null, 1d, IPrimProps.DEF_STIPPLE, 1d, 0);
    private static final IPropsSrc s_defPropsSrc = new UniformProps(s_defProps);

    protected IPrimProps convertMeta(HashPool<IPrimProps> propsPool, int primType, boolean isDoubleSided) {
        if (d_meta == null) {
            return s_defProps;
        }

        // Each value is null when its key is absent; an entry of another type makes the cast throw
        // ClassCastException.
        final Color c = (Color) d_meta.get(GeomMeta.COLOR);
        final Double ew = (Double) d_meta.get(GeomMeta.LINE_WIDTH);
        final Double ps = (Double) d_meta.get(GeomMeta.POINT_SIZE);

        Object key;
        // Cases 1, 2 and 4 match the single-bit prim types from getPrimTypes; any mixed mask gets
        // GenericProps carrying all three attributes.
        switch (primType) {
            case 1:
                // Option 2 marks double-sided faces, 0 single-sided.
                key = new IPrimProps.Face(c, null, isDoubleSided ? 2 : 0);
                break;
            case 2:
                key = new IPrimProps.Edge(c, ew, IPrimProps.DEF_STIPPLE, 0);
                break;
            case 4:
                key = new IPrimProps.Vertex(c, ps);
                break;
            default:
                key = new IPrimProps.GenericProps(c, null, ew, IPrimProps.DEF_STIPPLE, ps, 0);
                break;
        }

        return (IPrimProps) ((HashPool) propsPool).getExisting(key);
    }

    protected IPropsSrc convertMetaToSrc(HashPool<IPrimProps> propsPool, int primType) {
        if (d_meta == null) {
            return s_defPropsSrc;
        }
        // Always single-sided, since false is passed for isDoubleSided.
        return new UniformProps(convertMeta(propsPool, primType, false));
    }

    /**
     * Returns the prim types (1, 2, 4) of which the geometry has at least one prim, OR'd together;
     * 0 means there are no prims and thus no props.
     */
    protected static int getPrimTypes(thunderheadeng.geometry.objs.IGeom iGeom) {
        final int[] primTypes = new int[]{1, 2, 4};
        int propTypes = 0;
        for (int type : primTypes) {
            // For example, triangles plus line segments give 1 | 2 = 3, while points alone give 4.
            final int count = iGeom.getNumPrims(type);
            if (count > 0)
            {
                propTypes |= type;
            }
        }
        return propTypes;
    }
}
