/*
 * Assembles the rotate editor from three sections: base point, axis and angle. Separators go
 * between them, and a completion panel comes last. Each section receives this panel as its owner.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.RotateManip;

/**
 * Specialized property panel for editing a {@link RotateManip}
 */
public class RotatePanel
    extends ATransformPanel<RotateManip>
{
    private static final long serialVersionUID = -7001468233547839179L;

    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so the sections exist when addSection is called.
     */
    private final BasePanel d_locPanel = new BasePanel( this );
    private final AxisPnl d_axisPanel = new AxisPnl( this );
    private final AnglePanel d_anglePanel = new AnglePanel( this );

    public RotatePanel( MerlinData data )
    {
        super( data, Integer.MAX_VALUE );
        addSeparator();
        addSection( d_locPanel );
        addSeparator();
        addSection( d_axisPanel );
        addSeparator();
        addSection( d_anglePanel );
        addCompletionPanel();
    }

    @Override
    protected String getXformName()
    {
        return Intl.intl( "Rotate" );
    }
}
