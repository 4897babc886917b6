/*
 * Rectangle tool for occupant sources whose mouse handling switches between rectangle, door and
 * room modes.
 */
package merlin.mv.tools;

import merlin.mv.ModelView;
import merlin.util.OccSourceProps;

public class OccSourceTool extends NewRectTool<OccSourceProps> {
    
    public OccSourceTool(final ModelView mapView) {
        super(mapView, new OccSourceTool$OccSourceToolFunc());
    }

}
