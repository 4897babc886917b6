/*
 * Shows three rows, colour, 3D model and initial orientation, each with an override checkbox
 * beside its editor. Each field adds its live is-local and value connections to this panel before
 * the rows are laid out.
 */
package merlin.mv.gui;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.gui.AvatarEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.util.stat.IUrn;

public class OccEditorPanel$ExtraPnl extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 3102895775937067288L;

    /**
     * Created in the field initializer, so it exists before the constructor body calls connect on
     * it.
     */
    private final OccEditorPanel$PropField<Point3f, Point3f, ColorButton> d_color = new OccEditorPanel$PropField<>(this,
            OccProfile.PROP_COLOR,
            (pf, live) -> new OccEditorPanel$ColorPropConn(pf.comp), new ColorButton(1),
            Intl.intl("Color"), Intl.intl("Color used to draw occupants"));
    private final OccEditorPanel$PropField<IAvatar, IUrn<IAvatar>, AvatarEditor> d_model;
    private final OccEditorPanel$CurveField d_orient;

    public OccEditorPanel$ExtraPnl() {
        d_color.connect(this);
        d_model = new OccEditorPanel$PropField<>(this, OccProfile.PROP_OCCMODEL,
                (pf, live) -> new OccEditorPanel$ModelPropConn<>(pf.comp),
                new AvatarEditor(2, ResourceAvatar.Type.OCCUPANT),
                Intl.intl("3D Model"), Intl.intl("3D model used to show this occupant."));
        d_model.connect(this);

        // Orientation uses MerlinUDF kind 7 and, as its label says, is measured in degrees
        // counter-clockwise from the positive x axis.
        d_orient = new OccEditorPanel$CurveField(this,
                OccProfile.PROP_INIT_ORIENT, 7,
                Intl.intl("Orientation"),
                Intl.intl("Initial orientation in degrees from positive x axis counter-clockwise"));
        d_orient.connect(this);

        GridBagHelper helper = new GridBagHelper(this);
        // Adds 2 as the helper's row spacing between the three rows.
        helper.rowSpace = 2;
        helper.addRow(d_color.localCB, d_color.comp, 1., 0);
        helper.addRow(d_model.localCB, d_model.comp, 1., 0);
        helper.addRow(d_orient.localCB, d_orient.comp, 1., 0);
    }
}
