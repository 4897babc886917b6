/*
 * Presents the occupant colour, which the profile stores as a Point3f of red, green and blue
 * components, as an AWT Color. For example, pure red is stored as (1, 0, 0) and read back as
 * Color(1f, 0f, 0f).
 */
package merlin.mv.gui;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3f;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;

class OccEditorPanel$ColorProp implements CompElementActions.IObjectProp<ICompElement, Color> {
    private final CompElementActions.IObjectProp<ICompElement, Point3f> d_baseProp = OccEditorPanel.translateProp(OccProfile.PROP_COLOR);

    public OccEditorPanel$ColorProp() {
    }

    @Override
    public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
        return d_baseProp.filterObjs(objs);
    }

    @Override
    public void set(MerlinData data, Collection<? extends ICompElement> objs, Color val) {
        float[] comps = new float[3];
        // Reads the red, green and blue components as floats between 0 and 1; alpha is dropped.
        val.getColorComponents(comps);
        Point3f color = new Point3f(comps);
        d_baseProp.set(data, objs, color);
    }

    @Override
    public Object get(MerlinData data, Collection<? extends ICompElement> objs) {
        Object color = d_baseProp.get(data, objs);
        if (color instanceof Point3f) {
            Point3f c = (Point3f) color;
            // The float Color constructor requires each component to lie between 0 and 1 and
            // throws IllegalArgumentException otherwise.
            return new Color(c.x, c.y, c.z);
        }
        return color;
    }
}
