/*
 * Lets the user edit the rotation angle of a RotateManip through a single value field beside an
 * "Angle:" label in one grid row. updateFromProps copies the manip's angle into the field, and
 * updateToProps writes the field's value back to the manip.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

/**
 * Editing panel for the angle associated with a {@link RotateManip}
 */
class AnglePanel
    extends APropEditPanel<RotateManip>
{
    private static final long serialVersionUID = -8536934343446714244L;
    private final MerlinUDF d_angleFld = initValueField( new MerlinUDF( 7 ) );
    /**
     * Reference to the owning RotatePanel, set once in the constructor.
     */
    final RotatePanel rotatePanel;

    public AnglePanel( RotatePanel rotatePanel )
    {
        super( RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED );
        this.rotatePanel = rotatePanel;
        guiLabel lbl = new guiLabel( Intl.intl( "Angle:" ) );
        GridBagUtil.add( this, lbl, 0, 0, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
    }

    @Override
    protected void updateToProps( RotateManip xform )
    {
        // The cast needs the field to hold a UnitDouble, the same type that updateFromProps puts
        // into it from getAngle.
        xform.setAngle( ( UnitDouble ) d_angleFld.getValue() );
    }

    @Override
    protected void updateFromProps( RotateManip xform )
    {
        UnitDouble a = xform.getAngle();
        d_angleFld.setValue( a );
    }

}
