/*
 * Edits the base point of a RotateManip with a LocationPanel labelled with localized "Rotate Base"
 * captions. updateFromProps loads the manip's base into the fields, and updateToProps stores the
 * fields' point as the new base.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.manip.RotateManip;

class BasePanel extends LocationPanel<RotateManip>
{
    private static final long serialVersionUID = -2727682185410657540L;
    /**
     * Reference to the owning RotatePanel, set once in the constructor.
     */
    final RotatePanel rotatePanel;

    /**
     * Ctor.
     */
    public BasePanel( RotatePanel rotatePanel )
    {
        super( Intl.intl( "Rotate Base X" ), Intl.intl( "Rotate Base Y" ),
               Intl.intl( "Rotate Base Z" ), RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED,
               RotateManip.TRANSFORM_CHANGED );
        this.rotatePanel = rotatePanel;
    }

    /**
     * UI-to-props.
     */
    @Override
    protected void updateToProps( RotateManip xform )
    {
        xform.setBase( getValue() );
    }

    /**
     * Props-to-UI.
     */
    @Override
    protected void updateFromProps( RotateManip xform )
    {
        setValue( xform.getBase() );
    }
}
