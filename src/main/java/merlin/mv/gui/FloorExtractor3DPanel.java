/*
 * Floor extraction editor stacked from three sections: a pick-point location, the slope,
 * head-height and gap limits, and the Extract button. The location section looks up imported
 * geometry at the typed point before it stores the point on the extractor.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.gui.APropEditPanel;

import thunderheadeng.units.UnitPoint3D;

public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D> {
	private static final long serialVersionUID = 6149943644843713312L;
	
	private final LocationPanel<FloorExtractor3D> d_locPanel = new LocationPanel<FloorExtractor3D>(
			6,
			FloorExtractor3D.PICK_POINT_CHANGED) {
		private static final long serialVersionUID = -1339860838336975815L;

		@Override
		protected void updateFromProps(FloorExtractor3D props) {
			setValue(props.getPickPoint());
		}
		@Override
		protected void updateToProps(FloorExtractor3D props) {
			UnitPoint3D pickPoint = this.getPoint();
			MerlinData data = MerlinApp.getApp().getData();
			// Collects imported geometry near the typed point, using 1e-06 as the finder's
			// tolerance argument and skipping geometry marked as ignored in model generation.
			PointGeomFinder<ImportedGeom> finder = new PointGeomFinder<>(
					pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
					1e-06,
					ImportedGeom.class,
					geom -> !geom.isIgnoredInModelGeneration());
			data.geomLocation.getLocator().find(finder.test, finder.result, 0);
			// With no hit, the pick point is stored with a null geometry. With several hits, the
			// first key of the results map is taken, so the choice follows that map's iteration
			// order.
			props.setPickPoint(pickPoint, finder.getResults().isEmpty() ? null : finder.getResults().keySet().iterator().next());
		}
		
	};
	private final PropPanel d_propPanel = new PropPanel();
	private final ExtractPanel d_extractPnl = new ExtractPanel();
	
	public FloorExtractor3DPanel() {
		super();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_propPanel);
		addSeparator();
		addSection(d_extractPnl);
	}

}
