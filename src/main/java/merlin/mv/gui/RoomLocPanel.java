package merlin.mv.gui;

import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.QuadConsumer;

/**
 * Manages a property whose value is the location of an {@link IEgressOccupiable}, as well as a
 * position on that occupiable. 
 */
public class RoomLocPanel<T extends MerlinProps> extends LocationPanel<T>
{
    private static final long serialVersionUID = 1L;
    private final QuadConsumer<T, IEgressOccupiable, Vector3d, UnitPoint3D> d_setLocation;
    private final Function<T, UnitPoint3D> d_getLocation;

    /**
     * Ctor.
     * 
     * @param setLocation method that's called when a location is picked. The occupiable is null
     *            if no room can be found (e.g. outside building.)
     * @param builderArgs arguments understood by {@link APropEditPanel}
     */
    public RoomLocPanel( QuadConsumer<T, IEgressOccupiable, Vector3d, UnitPoint3D> setLocation,
                         Function<T, UnitPoint3D> getLocation,
                         Object ... builderArgs )
    {
        super( 1, builderArgs );
        d_setLocation = setLocation;
        d_getLocation = getLocation;
    }

    /**
     * Casts a vertical segment downward to find the room under the entered point. If a room is
     * found, the hit point and face normal are passed. Otherwise the room is null, the normal is
     * +Z, and the entered point is passed unchanged.
     */
    @Override
    protected void updateToProps( T props )
    {
        UnitPoint3D p = getValue();
        Point3d pt = p.getPoint3dValue( Geometry.LENGTH_UNIT );
        // search downward from just above the entered point to below the model bounds
        pt.z += 1e-06;
        AABox bounds = MerlinApp.getApp().getData().geomLocation.getBounds();
        // Goes 1e-06 below the lowest model Z so the segment passes the bottom-most geometry.
        Point3d bottomPt = new Point3d( pt.x, pt.y, bounds.getMinZ() - 1e-06 );
        FindResult findInfo = GeomUtil.findRoom( MerlinApp.getApp().getData(), pt, bottomPt, 1 );
        IEgressOccupiable room = ( findInfo != null ) ? findInfo.room : null;
        Vector3d faceNormal =
            ( findInfo != null ) ? findInfo.faceNormal : GeomConstants.VEC3D_ZPOS;
        // The entered location is replaced by the found point, so the stored value can differ from
        // what was typed.
        p = ( findInfo != null ) ? new UnitPoint3D( findInfo.p, Geometry.LENGTH_UNIT ) : p;
        d_setLocation.accept( props, room, faceNormal, p );
    }

    @Override
    protected void updateFromProps( T props )
    {
        UnitPoint3D loc = d_getLocation.apply( props );
        setValue( loc );
    }

}
