/*
 * Translate tool that links a TranslateManip to the scene translate tool through a
 * TransformToolHelper, which forwards activation and guards cancellation. Activation runs the
 * superclass first and then the helper, and deactivation runs them in reverse. Each transform
 * update writes the move vector to the manip.
 */
package merlin.mv.tools;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.units.UnitPoint3D;

public class TranslateTool extends thunderheadeng.scene3d.tools.transform.TranslateTool {

	

	private final TransformToolHelper<TranslateManip> d_helper;
	
	public TranslateTool(
		MerlinData dom, 
		ModelView view, 
		TranslateManip manip, 
		ModelScene mgr, 
		INativeDisplayProps props) {
		super(view, manip, mgr, props, new MerlinToolHooks(dom));
		
		d_helper = new TransformToolHelper<>(this, manip);
		
	}
	
	@Override
	public void activate() {
		super.activate();
		d_helper.activate();
	}
	
	@Override
	public void deactivate() {
		d_helper.deactivate();
		super.deactivate();
	}
	
	@Override
	public boolean cancel() {
	  // If a cancel is already in progress, the helper's semaphore is taken, so this call returns
	  // false without calling the superclass cancel.
	  return d_helper.tryCancel(() -> super.cancel());
	}
	
	@Override
	protected void setTransform(Vector3d t) {
	  TranslateManip d_props = d_helper.getProps();
		// The manip is paused while both the move vector, in Geometry.LENGTH_UNIT, and the
		// superclass transform are set, and resumed only after both.
		d_props.pause();
		d_props.setMoveVec(new UnitPoint3D(t, Geometry.LENGTH_UNIT));
		super.setTransform(t);
		d_props.resume();
	}
	
}
