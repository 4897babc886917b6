/*
 * Links a tool with its property editor and property display through one shared props object.
 * Activation first pushes that object into the tool, the editor and the display, then runs the
 * base activation. The short constructor takes the scene from the view's display manager and asks
 * for the selection to be cleared on activation.
 */
package merlin.mv;

import merlin.gui.APropEditPanel;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.tools.MerlinTool;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * This class stores the associations between tools and the object
 * property editor associated with it.
 */
class ModelView$MerlinToolPropsInfo<PropType extends MerlinProps>
     extends ToolPropsInfo
{
    public final PropType d_props;
    public final IPropsDisplay< ? super PropType > d_propDisp;

    public ModelView$MerlinToolPropsInfo(final ModelView view, final MerlinTool<?> tool, 
        APropEditPanel editor, final IPropsDisplay< ? super PropType> dispProps, MerlinProps props)
    {
        // The props are cast to PropType without a check.
        this(view, view.d_dispMgr.mainScene.scene, tool, editor, dispProps, (PropType)props, true);
    }

    public ModelView$MerlinToolPropsInfo(final ModelView view, final ModelScene mainScene, final MerlinTool<?> tool,
        APropEditPanel editor, final IPropsDisplay< ? super PropType> dispProps, final PropType d_props,
        final boolean d_clearSelOnActivate)
    {
        // A null display wrapper is passed on as a null display.
        super(view, mainScene, tool, editor, dispProps != null ? dispProps.getDisplay() : null, d_clearSelOnActivate);
        this.d_props = d_props;
        this.d_propDisp = dispProps;
    }

    /**
     * Each of the three receivers is optional, and null ones are skipped.
     */
    public void setProps() {
        if(d_tool != null) ((MerlinTool)d_tool).setProps(d_props);
        if(d_editor != null) ((APropEditPanel)d_editor).setProps(d_props);
        if(d_propDisp != null) d_propDisp.setProps(d_props);
    }

    @Override
    public void activate() {
        // Props are set before the base activation runs, so the tool, editor and display already
        // hold the shared object.
        setProps();
        super.activate();
    }

    @Override
    public void deactivate() { super.deactivate(); }

}
