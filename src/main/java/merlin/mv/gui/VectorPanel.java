/*
 * Edits a three-component vector through three plain numeric fields, arranged one below another
 * with a label beside each. getValue builds a vector from the fields only after validation passes.
 * setValue fills the fields and uses (0, 0, 1) for null. Subclasses bind these to their property
 * objects by overriding updateToProps and updateFromProps.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;

/**
 * Panel for editing a {@link Vector3d}.
 */
public class VectorPanel<T extends MerlinProps>
    extends APropEditPanel<T>
{
    private static final long serialVersionUID = -317060872902275561L;

    /**
     * Plain double fields without units, unlike the unit-aware fields of the location and plane
     * panels.
     */
    private final guiDoubleField d_x = initValueField( new guiDoubleField() );
    private final guiDoubleField d_y = initValueField( new guiDoubleField() );
    private final guiDoubleField d_z = initValueField( new guiDoubleField() );

    /**
     * Ctor.
     * 
     * @param builderArgs arguments understood by {@link APropEditPanel}
     */
    public VectorPanel( Object ... builderArgs )
    {
        // Delegates with the default localized "X", "Y" and "Z" labels.
        this( Intl.intl( "X" ), Intl.intl( "Y" ), Intl.intl( "Z" ), builderArgs );
    }

    /**
     * Ctor.
     * 
     * @param xLabelText remap "X" to this string
     * @param yLabelText remap "Y" to this string
     * @param zLabelText remap "Z" to this string
     * @param builderArgs arguments understood by {@link APropEditPanel}
     */
    public VectorPanel( String xLabelText, String yLabelText, String zLabelText,
                        Object ... builderArgs )
    {
        super( builderArgs );

        // The last row gets no softSp spacing argument, unlike the first two.
        int softSp = 6;
        int y = 0;
        GridBagUtil.add( this, new guiLabel( xLabelText + ":" ), 0, y, 1, 1, 0, 0, softSp,
                        6, 0, 0.0, 0.0, GridBagConstraints.WEST );
        GridBagUtil.add( this, d_x, 1, y, 1, 1, 0, 0, softSp, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        ++y;
        GridBagUtil.add( this, new guiLabel( yLabelText + ":" ), 0, y, 1, 1, 0, 0, softSp,
                        6, 0, 0.0, 0.0, GridBagConstraints.WEST );
        GridBagUtil.add( this, d_y, 1, y, 1, 1, 0, 0, softSp, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        ++y;
        GridBagUtil.add( this, new guiLabel( zLabelText + ":" ), 0, y, 1, 1, 0, 0, 0,
                        6, 0, 0.0, 0.0, GridBagConstraints.WEST );
        GridBagUtil.add( this, d_z, 1, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );

    }

    public Vector3d getValue()
    {
        // Returns null when any field fails validation, so callers must handle null.
        if ( !validateData( false, false ) )
            return null;

        // The Double values are cast and unboxed, so each field must hold a non-null Double once
        // validation passes.
        double x = ( Double ) d_x.getValue();
        double y = ( Double ) d_y.getValue();
        double z = ( Double ) d_z.getValue();
        return new Vector3d( x, y, z );
    }

    public void setValue( Vector3d val )
    {
        // Null is shown as the unit Z vector; getValue never returns null for this reason, only
        // after a validation failure.
        if ( val == null )
            val = new Vector3d( 0, 0, 1 );

        d_x.setValue( val.x );
        d_y.setValue( val.y );
        d_z.setValue( val.z );
    }

}
