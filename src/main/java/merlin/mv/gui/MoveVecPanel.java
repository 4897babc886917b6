/*
 * Edits the move vector of a TranslateManip as a three-component location. Unlike the rotate
 * panels, it passes the TranslateManip constants to the base class in a different order.
 * updateFromProps shows a missing vector as zero, and updateToProps writes the fields back with
 * setMoveVec.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;

/**
 * Component on panel where user enters the move vector.
 */
class MoveVecPanel extends LocationPanel<TranslateManip>
{
    private static final long serialVersionUID = -5114545946641091222L;

    public MoveVecPanel()
    {
        super( Intl.intl( "Move X" ), Intl.intl( "Move Y" ), Intl.intl( "Move Z" ),
               TranslateManip.TRANSFORM_CHANGED, TranslateManip.CANCELLED,
               TranslateManip.OBJS_TRANSFORMED );
    }

    /**
     * Props-to-UI. Here, copy move vector into fields.
     */
    @Override
    protected void updateFromProps( TranslateManip xform )
    {
        UnitPoint3D mvec = xform.getMoveVec();
        // A manip with no move vector yet is shown as a zero vector in meters, so the fields never
        // stay empty.
        if ( mvec != null )
            setValue( mvec );
        else
            setValue( new UnitPoint3D( 0.0, 0.0, 0.0, SI.METER ) );
    }

    /**
     * UI-to-props.
     */
    @Override
    protected void updateToProps( TranslateManip xform )
    {
        xform.setMoveVec( getValue() );
    }
}
