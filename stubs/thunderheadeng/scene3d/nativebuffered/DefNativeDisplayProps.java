// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Display options: which objects are drawn as wireframe, the tessellation errors, and the
 * materials registered with the renderer.
 */
public class DefNativeDisplayProps implements INativeDisplayProps {
	private final Predicate<Object> d_wireframe;
	private double d_curveError;
	private double d_faceError;
	private final Set<IMaterial> d_materials = new LinkedHashSet<>();

	/** wireframe tells which objects are drawn as wireframe. */
	public DefNativeDisplayProps(Predicate<Object> wireframe) {
		d_wireframe = wireframe;
	}

	@Override
	public boolean isWireframe(Object geomObj) {
		return d_wireframe != null && d_wireframe.test(geomObj);
	}

	@Override public double getCurveError() { return d_curveError; }

	@Override public double getFaceError() { return d_faceError; }

	public void setCurveError(double e) { d_curveError = e; }

	public void setFaceError(double e) { d_faceError = e; }

	/** Makes mat known to the renderer. */
	protected synchronized void registerMat(IMaterial mat) {
		d_materials.add(mat);
	}

	/** Tells the renderer mat is gone. */
	protected synchronized void removeMat(IMaterial mat) {
		d_materials.remove(mat);
	}

	/** Tells the renderer mat changed. */
	protected synchronized void updateMat(IMaterial mat) {
		d_materials.add(mat);
	}
}
