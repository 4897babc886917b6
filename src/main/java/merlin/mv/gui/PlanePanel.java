/*
 * Edits a Plane3d in the form a·x + b·y + c·z + w = 0, either as an axis-aligned plane (an axis
 * and an offset) or as four custom coefficients. Three radio buttons in one exclusive group choose
 * the mode, and the hidden third button stands for no plane. getValue builds the plane from the
 * selected mode. setValue recognizes planes whose normal is a unit axis and fills the axis fields,
 * and it always fills all four custom fields.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Panel for editing a {@link Plane3d}.
 */
public class PlanePanel<T extends MerlinProps>
    extends APropEditPanel<T>
{
    private static final long serialVersionUID = 8348213351773815097L;

    private final guiRadioButton d_aaBtn;
    private final guiRadioButton d_customBtn;
    /**
     * Never added to the layout; selecting it deselects both visible buttons, which makes getValue
     * return null.
     */
    private final guiRadioButton d_dummyBtn = new guiRadioButton();
    private final guiComboBox<String> d_axisCB;
    private final MerlinUDF d_axisValFld;
    private final MerlinUDF d_x;
    private final MerlinUDF d_y;
    private final MerlinUDF d_z;
    private final MerlinUDF d_w;
    
    /**
     * Combo-box items are these exact instances, which lets getValue compare the selected item
     * with ==.
     */
    private static final String X = Intl.intl( "X" );
    private static final String Y = Intl.intl( "Y" );
    private static final String Z = Intl.intl( "Z" );

    /**
     * Ctor.
     * 
     * @param builderArgs arguments understood by {@link APropEditPanel}
     */
    public PlanePanel( String title, Object ... builderArgs )
    {
        // Delegates with the default localized "X", "Y", "Z" and "W" coefficient labels.
        this( title, Intl.intl( "X" ), Intl.intl( "Y" ), Intl.intl( "Z" ), Intl.intl( "W" ), builderArgs );
    }

    /**
     * Ctor
     * 
     * @param xLabelText remap "X" to this text
     * @param yLabelText remap "Y" to this text
     * @param zLabelText remap "Z" to this text
     * @param wLabelText remap "W" to this text
     */
    public PlanePanel( String title,
                       String xLabelText, String yLabelText, String zLabelText, String wLabelText,
                       Object ... builderArgs )
    {
        super( builderArgs );

        // axis-aligned components
        d_aaBtn = initButton( new guiRadioButton( Intl.intl( "Axis-aligned" ) ) );
        d_axisCB = initComboBox( new guiComboBox<>( new String[] { X, Y, Z } ) );
        guiLabel l = new guiLabel( "=" );
        d_axisValFld = initValueField( new MerlinUDF( 0 ) );
        LinkStatus.link( d_aaBtn, new Component[] { d_axisCB, l, d_axisValFld } );

        // custom components
        d_customBtn = initButton( new guiRadioButton( Intl.intl( "Custom" ) ) );
        guiLabel xl = new guiLabel( xLabelText + ":" );
        guiLabel yl = new guiLabel( yLabelText + ":" );
        guiLabel zl = new guiLabel( zLabelText + ":" );
        guiLabel wl = new guiLabel( wLabelText + ":" );
        d_x = initValueField( new MerlinUDF( 0 ) );
        d_y = initValueField( new MerlinUDF( 0 ) );
        d_z = initValueField( new MerlinUDF( 0 ) );
        // The custom fields start as (0, 0, 1, 0), which is the plane z = 0.
        d_z.setValue( new UnitDouble( 1.0, Geometry.LENGTH_UNIT ) );
        d_w = initValueField( new MerlinUDF( 0 ) );
        LinkStatus.link( d_customBtn, new Component[] { xl, d_x, yl, d_y, zl, d_z, wl, d_w } );

        // make a button group out of the radio buttons; the hidden dummy button stands for "no plane"
        new guiButtonGroup( new AbstractButton[] { d_dummyBtn, d_aaBtn, d_customBtn } );

        // layout panels
        int y = 0;
        int softSp = 6;

        // axis-aligned panel
        guiPanel p = new guiPanel( new GridBagLayout() );
        GridBagUtil.add( p, d_axisCB, 0, 0, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p, l, 1, 0, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p, d_axisValFld, 2, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );

        // custom panel
        guiPanel p2 = new guiPanel( new GridBagLayout() );
        GridBagUtil.add( p2, xl, 0, 1, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p2, d_x, 1, 1, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p2, yl, 2, 1, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p2, d_y, 3, 1, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p2, zl, 4, 1, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p2, d_z, 5, 1, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p2, wl, 6, 1, 1, 1, 0, 0, 0, softSp, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( p2, d_w, 7, 1, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );

        // layout all label/text fields
        if ( null != title )
            GridBagUtil.add( this, new guiLabel( title ), 0, y, 2, 1, 0, 0, 0,
                            softSp, 0, 0.0, 0.0, GridBagConstraints.WEST );
        // Row 0 holds the optional title, row 1 holds the axis-aligned button and sub-panel, and
        // row 2 holds the custom button and sub-panel.
        GridBagUtil.add( this, d_aaBtn, 0, ++y, 1, 1, 3, 12, 0,
                        softSp, 0, 0.0, 0.0, GridBagConstraints.WEST );
        GridBagUtil.add( this, p, 1, y, 1, 1, 3, 0, 0, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );
        GridBagUtil.add( this, d_customBtn, 0, ++y, 1, 1, 3, 12, 0,
                        softSp, 0, 0.0, 0.0, GridBagConstraints.WEST );
        GridBagUtil.add( this, p2, 1, y, 1, 1, 3, 0, 0, 0, 0, 0.0, 0.0,
                        GridBagConstraints.WEST );

    }

    public Plane3d getValue()
    {
        // The hidden dummy button is selected, so no plane is defined.
        if ( !( d_aaBtn.isSelected() || d_customBtn.isSelected() ) )
            return null;

        // Returns null rather than a plane built from invalid field contents.
        if ( !validateData( false, false ) )
            return null;

        if ( d_aaBtn.isSelected() )
        {
            // The entered offset becomes -w. For example, axis Y with value 2.5 gives Plane3d(0,
            // 1, 0, -2.5), which is y = 2.5.
            double val =
                ( ( UnitDouble ) d_axisValFld.getValue() ).getValue( Geometry.LENGTH_UNIT );
            String axis = ( String ) d_axisCB.getSelectedItem();
            // The comparison is by identity, and any item other than X or Y is treated as Z.
            if ( axis == X )
                return new Plane3d( 1, 0, 0, -val );
            else if ( axis == Y )
                return new Plane3d( 0, 1, 0, -val );
            else
                return new Plane3d( 0, 0, 1, -val );
        }
        else
        {
            // All four coefficients are read in Geometry.LENGTH_UNIT and passed straight through,
            // without normalizing.
            double x = ( ( UnitDouble ) d_x.getValue() ).getValue( Geometry.LENGTH_UNIT );
            double y = ( ( UnitDouble ) d_y.getValue() ).getValue( Geometry.LENGTH_UNIT );
            double z = ( ( UnitDouble ) d_z.getValue() ).getValue( Geometry.LENGTH_UNIT );
            double w = ( ( UnitDouble ) d_w.getValue() ).getValue( Geometry.LENGTH_UNIT );
            return new Plane3d( x, y, z, w );
        }
    }

    /**
     * True when val is ±1 and the other two components are 0, each within 1e-06.
     */
    private static boolean isConformingPlane( double val, double other1, double other2 )
    {
        return theUtil.eq( Math.abs( val ), 1.0, 1e-06 )
               && theUtil.eq0( other1, 1e-06 )
               && theUtil.eq0( other2, 1e-06 );
    }

    public void setValue( Plane3d val )
    {
        // For null, only the hidden button is selected; the field contents are left unchanged.
        if ( val == null )
        {
            d_dummyBtn.setSelected( true );
            return;
        }

        // NaN marks that no axis matched; the axis components are checked in the order x, y, then
        // z.
        double d = Double.NaN;
        if ( isConformingPlane( val.x, val.y, val.z ) )
        {
            d_axisCB.setSelectedItem( X );
            // The offset is read from the sign of the normal. (1, 0, 0, -3) gives -(-3) = 3, and
            // (-1, 0, 0, 3) gives 3, so both are x = 3.
            d = ( val.x < 0.0 ) ? val.w : -val.w;
        }
        else if ( isConformingPlane( val.y, val.x, val.z ) )
        {
            d_axisCB.setSelectedItem( Y );
            d = ( val.y < 0.0 ) ? val.w : -val.w;
        }
        else if ( isConformingPlane( val.z, val.x, val.y ) )
        {
            d_axisCB.setSelectedItem( Z );
            d = ( val.z < 0.0 ) ? val.w : -val.w;
        }
        
        // For a non-axis-aligned plane, the axis field keeps its previous value.
        if (!Double.isNaN( d ))
            d_axisValFld.setValue( new UnitDouble( d, Geometry.LENGTH_UNIT ) );

        // The custom fields are filled even for axis-aligned planes. For a non-null plane, which
        // radio button is selected is not changed here.
        d_x.setValue( new UnitDouble( val.x, Geometry.LENGTH_UNIT ) );
        d_y.setValue( new UnitDouble( val.y, Geometry.LENGTH_UNIT ) );
        d_z.setValue( new UnitDouble( val.z, Geometry.LENGTH_UNIT ) );
        d_w.setValue( new UnitDouble( val.w, Geometry.LENGTH_UNIT ) );
    }
}
