/*
 * Builds the panel for creating a wall: the shared planar-geometry controls followed by a
 * ThicknessPanel. setProps hands the same WallSubBuilder to both, so the thickness field edits the
 * builder the base panel works with. ThicknessPanel shows the builder's width, which it treats as
 * meters, in Geometry.LENGTH_UNIT and converts edits back to meters before storing them.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Create a new wall in a data object from a single point and specify wall
 * thicknesses.
 */
public class NewWallPanel extends NewPlanarGeomPanel<WallSubBuilder> {

    private static final long serialVersionUID = 1989501070929835832L;
    
    // ========================================
    // Private Fields
    // ========================================
    private ThicknessPanel  d_tPan;

    // ========================================
    // Constructors
    // ========================================
    
    public NewWallPanel(MerlinData data) {
        super(data, 1);
        addSeparator();
        // The thickness panel is added and assigned to d_tPan in one step, so setProps below
        // always finds it set.
        add(d_tPan = new ThicknessPanel(this));
    }

    // ========================================
    // Public Properties
    // ========================================
    
    @Override
    public void setProps(WallSubBuilder p) {
        super.setProps(p);
        // The thickness panel is handed the same builder right after the base panel, so both parts
        // edit one WallSubBuilder.
        d_tPan.setProps(p);
    }

    // ========================================
    // Nested Classes
    // ========================================
    
    static class ThicknessPanel extends APropEditPanel<WallSubBuilder> {

        private static final long serialVersionUID = -2882096448722248174L;

        final NewWallPanel  owner;

        public guiUnitDoubleField d_thicknessFld;

        public ThicknessPanel(NewWallPanel owner) {
            // Passes WallSubBuilder.WIDTH to APropEditPanel; the thickness field itself starts at
            // 0 m.
            super(WallSubBuilder.WIDTH);
            this.owner = owner;
            guiLabel thickLbl = new guiLabel(Intl.intl("Thickness:"));
            d_thicknessFld = initValueField(new MerlinUDF(0, SI.METER));

            GridBagUtil.add(this,
                thickLbl,
                0,
                0,
                1,
                1,
                0,
                6,
                0,
                0,
                GridBagConstraints.NONE,
                0,
                0,
                GridBagConstraints.WEST);
            GridBagUtil.add(this,
                d_thicknessFld,
                1,
                0,
                1,
                1,
                0,
                6,
                0,
                0,
                GridBagConstraints.NONE,
                0,
                0,
                GridBagConstraints.WEST);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see merlin.gui.APropEditPanel#updateFromProps(java.lang.Object)
         */
        @Override
        protected void updateFromProps(WallSubBuilder v) {
            // The builder's width is a plain double taken as meters and re-expressed in
            // Geometry.LENGTH_UNIT for display; a width of 0.2 becomes 0.2 m converted to that
            // unit.
            double d = v.getWidth();
            UnitDouble ud = new UnitDouble(d, SI.METER);
            ud = ud.convert(Geometry.LENGTH_UNIT);
            d_thicknessFld.setValue(ud);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see merlin.gui.APropEditPanel#updateToProps(java.lang.Object)
         */
        @Override
        protected void updateToProps(WallSubBuilder v) {
            // The reverse of updateFromProps: whatever unit the field holds is converted to meters
            // and the bare number is stored, so a field value of 0.2 m stores 0.2.
            UnitDouble ud = (UnitDouble)d_thicknessFld.getValue();
            ud = ud.convert(SI.METER);
            double wt = ud.getValueNoUnit();
            props().setWidth(wt);
        }

    }
}
