/*
 * Tool property record for planar geometry builder tools, which hands construction and activation
 * to the generic Merlin tool record.
 */
package merlin.mv;

import merlin.gui.APropEditPanel;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.tools.MerlinTool;

class ModelView$GeomToolPropsInfo<T extends merlin.builders.PlanarGeomBuilder> extends ModelView$MerlinToolPropsInfo<T> {
    public ModelView$GeomToolPropsInfo(final ModelView view, final MerlinTool<?> tool,
        final APropEditPanel editor, final IPropsDisplay<T> dispProps, final merlin.builders.PlanarGeomBuilder d_props)
    {
        super(view, tool, editor, dispProps, d_props);
    }

    @Override
    public void activate() {
        super.activate();
    }
}
