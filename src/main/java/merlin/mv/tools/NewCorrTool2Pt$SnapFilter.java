/*
 * Snap filter for the corridor tool that keeps non-face geometry of egress-occupiable objects,
 * excluding existing corridors.
 */
package merlin.mv.tools;

import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;

class NewCorrTool2Pt$SnapFilter extends DefaultFilter
{
    NewCorrTool2Pt$SnapFilter(NewCorrTool2Pt tool)
    {
    }

    @Override
    public boolean acceptGeomType(Object obj, GeomType c)
    {
        return c != GeomType.FACE;
    }

    @Override
    public boolean acceptPickObjType(Class ourObjectClass)
    {
        // A class passes only if it implements IEgressOccupiable and is not an EgressCorridor or
        // subclass.
        return IEgressOccupiable.class.isAssignableFrom(ourObjectClass) && !EgressCorridor.class.isAssignableFrom(ourObjectClass);
    }
}
