/*
 * Places an attractor. While the location is not finalized, each room location sets the builder's
 * fixed location. In fixed-location mode, the commit step finalizes the location, then commits and
 * finishes only if the builder is valid.
 */
package merlin.mv.tools.behaviors;

import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.egress.scripting.CreateAttractor.LocationMode;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import thunderheadeng.units.UnitPoint3D;

public class CreateAttractorTool extends BehaviorActionTool<CreateAttractorActionBuilder> {

  public CreateAttractorTool(ModelView view) {

    super(view, new RoomLocFunc<CreateAttractorTool>((tool, occ, norm, loc) -> {
      if (tool.isLocEditing()) {
        final CreateAttractorActionBuilder props = tool.props();
        props.setFixedLoc(occ, norm, new UnitPoint3D(loc, Geometry.LENGTH_UNIT));
      }
    }, (tool, component) -> {
      if (tool.isFixedLocation() && tool.isLocEditing()) {
        tool.<CreateAttractorActionBuilder> props().finalizeLoc();
        final CreateAttractorActionBuilder props = tool.props();
        // If the builder is invalid, nothing is committed and finish is not called, so the tool
        // stays active.
        if (props.isValid()) {
          props.commit(component);
          tool.finish();
        }
      }
    }));
    clearSnapInfo();
  }
  
  private boolean isFixedLocation() {
    return props().getLocationMode() == LocationMode.FIXED_LOCATION;
  }
  
  private boolean isLocEditing() {
    return !props().isLocFinalized();
  }
}
