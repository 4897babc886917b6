/*
 * Pairs a geometry display of a source with a text label, both drawn through the same TextRenderer
 * set-up. Visibility applies to both, but selection only highlights the geometry. update refreshes
 * the geometry, then sets the label from getLabelText, then lets the subclass place it through
 * updateTextLocation.
 */
package merlin.mv.displays;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;

public abstract class ACirclePointDisplay<T extends IDisplayableGeomSrc> implements IMerlinDisplay
{
    /** Raw display */
    protected final GeomDispMgr.Display   d_geom;
    /** Label text */
    protected final StringRenderer d_text;

    public ACirclePointDisplay(MerlinDispProps dispProps, TextRenderer textRenderer, T src)
    {
        d_geom = new GeomDispMgr.Display(dispProps, src);
        d_text = new StringRenderer();

        d_text.setRenderer(textRenderer);
    }

    @Override
    public IDisplayable[] getDisplayObjs()
    {
        return new IDisplayable[] { d_geom, d_text };
    }

    @Override
    public void setSelected(boolean b)
    {
        d_geom.setSelected(b);
    }

    @Override
    public void setVisible(boolean visible)
    {
        d_geom.setVisible(visible);
        d_text.setVisible(visible);
    }

    @Override
    public void update()
    {
        d_geom.update();
        d_text.setString(getLabelText());
        updateTextLocation();
    }

    public abstract String getLabelText();

    public abstract void updateTextLocation();
}
