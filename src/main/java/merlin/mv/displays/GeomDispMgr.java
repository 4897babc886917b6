/*
 * Builds and refreshes geometry displays for one kind of geometry source, on top of the shared
 * AMerlinDispMgr bookkeeping. Each display is made with the model view's current display
 * properties and the requested visible and selected flags. Event handling first runs the base
 * update, then rebuilds everything when the edge or face error display preferences change. When
 * another GeomDispMgr is the transform target, the preview uses a hook that copies, hides and
 * animates this manager's displays directly.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Function;

import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;

public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.Display> {

	private final ModelView d_mv;

	public GeomDispMgr(MerlinData data, ModelView mv, Class<T> type, ISceneProvider<T> sfp) {
		super(data, type, sfp);
		d_mv = mv;
	}
	
	public ModelView getMV() {
		return d_mv;
	}

	@Override
	protected Display createDisplay(T ter, boolean visible, boolean selected) {
		MerlinDispProps props = d_mv.getDisplayProps();
		Display disp = new Display(props, ter);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;
	}
	
    @Override
	public void update(Events events) {
    	super.update(events);
    	boolean updateAll = false;
    	
    	IEventRecord erec = events.getEvents(MerlinData.class);
    	// These preferences change how every display is drawn, so a change to either one forces
    	// updateAll rather than an update of single objects.
    	if (erec.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR) || erec.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR)) {
    		updateAll = true;
    	}
    	
    	if (updateAll) {
    		updateAll();
    	}
	}
    
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super T> mgr, Collection<? extends T> objsToTransform, boolean rotate) {
		// Only a GeomDispMgr target has Display objects the hook below can cast; any other target
		// gets the base preview.
		if (!(mgr instanceof GeomDispMgr)) {
			return super.getTransformPreview(mgr, objsToTransform, rotate);
		}
		
		return new GeomDispTransformPreview(
				(IDisplayMgr) this, (IDisplayMgr) mgr, (Collection) objsToTransform, rotate,
				new GeomDispTransformPreview.IAppHook() {
					@Override
					public void copyVis(IDisplayMgr src, IDisplayMgr dst, Collection srcToDst) {
						// v1 is the source display and v2 the destination, so the destination
						// takes on the source's visible and selected state.
						for (Pair<Display, Display> srcAndDst : (Collection<Pair<Display, Display>>) srcToDst) {
							srcAndDst.v2.setVisible(srcAndDst.v1.isVisible());
							srcAndDst.v2.setSelected(srcAndDst.v1.isSelected());
						}
					}
					
					@Override
					public void hide(IDisplayMgr mgr, Collection disps) {
						for (Display disp : (Collection<Display>) disps) {
							disp.setVisible(false);
							disp.setSelected(false);
						}
					}

					@Override
					public Display getDisplay(IDisplayMgr dispMgr, Object obj) {
						return (Display) ((GeomDispMgr) dispMgr).getDisplay((IMerlinGeomSrc) obj);
					}

					@Override
					public void transformUpdated(IDisplayMgr mgr) {
					}
					
					@Override
					public void setDispAnim(IDisplayMgr dispMgr, Collection disps, Function f) {
						for (Display disp : (Collection<Display>) disps) {
							disp.setTransformAnim((IPrimTransformAnim) f.apply(disp));
						}
					}
				});
	}

	public static class Display extends GeomDisplay implements IMerlinDisplay {

		private static final long serialVersionUID = -6899524597127125577L;

		public Display(INativeDisplayProps d_props, IDisplayableGeomSrc geom) {
			// A new display starts with the identity animation, so it is drawn untransformed until
			// a preview sets another.
			super(d_props, geom, GeomDispTransformPreview.IDENTITY_ANIM);
		}
	}

}
