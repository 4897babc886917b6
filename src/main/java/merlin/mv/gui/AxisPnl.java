/*
 * Edits the rotation axis of a RotateManip with the three-field VectorPanel, using localized axis
 * labels. The two overrides copy the axis between the manip and the fields, one in each direction.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.manip.RotateManip;

/**
 * Panel for editing the axis of a {@link RotateManip}
 */
class AxisPnl extends VectorPanel<RotateManip>
{
    private static final long serialVersionUID = -1221575794825770050L;
    final RotatePanel rotatePanel;

    public AxisPnl( RotatePanel rotatePanel )
    {
        super( Intl.intl( "Rotate Axis X" ), Intl.intl( "Rotate Axis Y" ),
               Intl.intl( "Rotate Axis Z" ), RotateManip.CANCELLED,
               RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED );
        this.rotatePanel = rotatePanel;
    }

    @Override
    protected void updateToProps( RotateManip xform )
    {
        // getValue returns null when field validation fails, so setRotateAxis can receive null.
        xform.setRotateAxis( getValue() );
    }

    @Override
    protected void updateFromProps( RotateManip xform )
    {
        // A null axis from the manip is shown as (0, 0, 1), because VectorPanel.setValue
        // substitutes that vector.
        setValue( xform.getAxis() );
    }
}
