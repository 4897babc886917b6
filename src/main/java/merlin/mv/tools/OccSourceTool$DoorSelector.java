/*
 * Restricts picking to doors: on top of the shared picker, it returns a filter that accepts only
 * EgressDoor objects whose geometry type is not flagged as calculated.
 */
package merlin.mv.tools;

import java.util.function.Predicate;

import merlin.data.egress.geom.EgressDoor;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Selects a door, ignoring calculated geometry
 *
 *
 */
public class OccSourceTool$DoorSelector extends Merlin3DSelector  {
    
    public OccSourceTool$DoorSelector(GeomPicker picker) {
        super(picker);
    }

    @Override
    protected IIsectFilter getSelectionFilter(CursorTool tool) {
        // The cast gives the lambda its Predicate<GeomType> target type, so the filter tests each
        // picked geometry type.
        return new DefaultFilter(EgressDoor.class, (Predicate<GeomType>) type -> !type.isCalculated);
        
    }
};
