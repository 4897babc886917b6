/*
 * Shows priority, maximum speed and shape rows for the selected occupants, each with an override
 * checkbox. Each field adds its live is-local and value connections to this panel in the
 * constructor before the rows are laid out.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.stat.IUrn;

public class OccEditorPanel$PropsPnl extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = -2372456976652027835L;

    private final OccEditorPanel$PropField<Integer, IUrn<Integer>, guiIntField> d_priority =
            new OccEditorPanel$PropField<>(this,
                    OccProfile.PROP_PRIORITY_LEVEL,
                    (pf, live) -> new SelectionEditorPanel$IntPropConn(OccEditorPanel.translateProp(pf.prop), pf.comp),
                    new guiIntField(IntVR.above(0, true)),
                    Intl.intl("Priority"),
                    Intl.intl("Occupant priority - higher values indicate higher priority")
            );
    private final OccEditorPanel$CurveField d_speed;


    private OccEditorPanel$PropField<OccProfile.OccShape, OccProfile.OccShape, ShapeEditor> d_shapeEditor;

    public OccEditorPanel$PropsPnl(MerlinData data) {
        d_priority.connect(this);

        // Speed uses MerlinUDF kind 5 for the maximum velocity.
        d_speed = new OccEditorPanel$CurveField(this,
                OccProfile.PROP_MAXVEL, 5,
                Intl.intl("Speed"),
                Intl.intl("Maximum velocity"));
        d_speed.connect(this);

        // This uses the IValEditor constructor, so the ShapeEditor serves both as the editor and,
        // through getComponent, as the component passed to ShapePropConn.
        d_shapeEditor = new OccEditorPanel$PropField<>(this, OccProfile.PROP_SHAPE,
                new ShapeEditor(data, 1), (fld, live) -> new OccEditorPanel$ShapePropConn(fld.comp),
                Intl.intl("Shape"),
                guiUtil.encodeToHtmlLabel(Intl.intl("Shape of the occupant.")));
        d_shapeEditor.connect(this);

        GridBagHelper layout = new GridBagHelper(this);
        layout.rowSpace = 2;
        layout.addRow(d_priority.localCB, d_priority.comp, 1., 0);
        layout.addRow(d_speed.localCB, d_speed.comp, 1., 0);
        layout.addRow(d_shapeEditor.localCB, d_shapeEditor.comp, 1., 0);
    }
}
