// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** Access to the pickable objects during one pick; begin and end bracket every use. */
public interface IPickSession {
	boolean isActive();

	void begin();

	void end();

	IPickConfig[] getPickConfigs();

	boolean isVisible(IPickConfig config, Object obj);

	boolean isWireframe(IPickConfig config, Object obj);

	/** Whether hits on obj may be hidden behind other hits (autoSnap: the pick snaps on its own). */
	boolean isOcclusionTarget(Object obj, boolean autoSnap);

	/** Whether faces of obj hide what lies behind them. */
	boolean isOcclusionSource(Object obj);

	/** Orders objects hit at the same place: lower first. */
	int compare(Object o1, Object o2);

	void pickPoints(IPickable geom, IIsectCollector collector, IIsectFilter filter, Point3d ptEye, Vector3d ray,
			double radius, ITest<AABox> boundFilter);

	void pickBox(IPickable geom, IBoxCollector collector, IIsectFilter filter, ConvexHull box);

	/**
	 * Marks the snap targets that belong to no object: the renderer's construction guides. This
	 * stand-in keeps no guides, so nothing is marked.
	 */
	static void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result, Camera camera,
			boolean manipulating, Supplier<?> angledSnapBasis) {
	}
}
