/*
 * Assembles the move editor: after the base-class setup, it adds a separator, the move-vector
 * section and the completion panel, and it names the operation "Move".
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

/**
 * Specialized property panel for editing a {@link TranslateManip}
 */
public class TranslatePanel
    extends ATransformPanel<TranslateManip>
{
    private static final long serialVersionUID = 5852514131150857287L;

    /**
     * Created by the field initializer, so it is ready before the constructor calls addSection.
     */
    private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();

    /**
     * Ctor.
     */
    public TranslatePanel( MerlinData data )
    {
        super( data, Integer.MAX_VALUE );
        addSeparator();
        addSection( d_moveVecPanel );
        addCompletionPanel();
    }

    @Override
    protected String getXformName()
    {
        return Intl.intl( "Move" );
    }
}
