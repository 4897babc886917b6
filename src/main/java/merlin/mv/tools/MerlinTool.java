/*
 * Base for Merlin tools bound to a MerlinProps type. Props are held in a weak reference built with
 * this tool, and the tool is an Observer whose update forwards the observed props and argument to
 * the two-argument hook. setProps calls the one-argument hook only when the reference reports a
 * change.
 */
package merlin.mv.tools;

import java.util.Observable;
import java.util.Observer;

import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;

public class MerlinTool<PropType extends MerlinProps> extends AMerlinTool
	implements Observer
{
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<>(this);
	
	protected void propsChanged(PropType props)
	{
	}
	
	protected void propsChanged(PropType props, Object arg)
	{
	}
	
	public MerlinTool(ModelView mv)
	{
		this(mv, null);
	}
	
	public MerlinTool(ModelView mv, IToolFunction<? extends CursorTool> toolSwapper)
	{
		super(mv, toolSwapper);
		setSnapInfo(SnapMode.ANY, null); // default snaps
	}
	
	public void setProps(PropType props)
	{
		// The hook runs only when set reports that the stored props changed.
		if(d_props.set(props))
			propsChanged(props);
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		// Unchecked cast: only props of PropType may notify this tool.
		propsChanged((PropType)o, arg);
	}
	
	public PropType props()
	{
		return d_props != null ? d_props.val() : null;
	}
	
	protected boolean isOrthoView()
	{
		// Reads the camera of this tool's own view, not the model view's main view.
		return getView().getCamera() instanceof OrthoCamera;
	}
}
