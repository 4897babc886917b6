package merlin.mv.tools;

import merlin.data.MerlinData;
import merlin.manip.MirrorManip;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Merlin mirror tool: the library mirror tool with Merlin hooks, plus a TransformToolHelper around
 * a MirrorManip.
 */
public class MirrorTool extends thunderheadeng.scene3d.tools.transform.MirrorTool
{
	private final TransformToolHelper<MirrorManip> d_helper;
	
	public MirrorTool(MerlinData data, ModelView mv, MirrorManip manip, ModelScene root, INativeDisplayProps props)
	{
		super(mv, manip, root, props, new MerlinToolHooks(data));
		d_helper = new TransformToolHelper<>(this, manip);
	}
	
	@Override
	public void activate()
	{
		super.activate();
		// The helper starts after the base tool and stops before it, so it only runs while the
		// base tool is active.
		d_helper.activate();
	}
	
	@Override
	public void deactivate()
	{
		d_helper.deactivate();
		super.deactivate();
	}
	
	@Override
	public boolean cancel()
	{
		// The base cancel is passed in so the helper runs it through tryCancel.
		return d_helper.tryCancel(() -> super.cancel());
	}
	
	@Override
	protected void setTransform(Plane3d mirror)
	{
		MirrorManip manip = d_helper.getProps();
		manip.pause();
		// The base transform is set first and the manip's plane second, both inside one
		// pause/resume pair on the manip.
		super.setTransform(mirror);
		manip.setPlane(mirror);
		manip.resume();
	}
}
