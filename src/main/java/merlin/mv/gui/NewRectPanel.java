/*
 * Builds the panel for creating a rectangle from two corner points typed into four coordinate
 * fields. It stacks the shared planar-geometry controls, a LocationPanel, any extra panels the
 * caller supplies, and last a Create button. Pressing Create reads the four fields of that same
 * LocationPanel, converts them to Geometry.LENGTH_UNIT, sets both corners on the RectBuilder and
 * then asks the builder to complete. In the other direction, LocationPanel copies the builder's P1
 * and P2 back into its fields.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Create a new rectangle in a data object from two corner points.
 */
public class NewRectPanel extends NewPlanarGeomPanel<RectBuilder> {

    private static final long serialVersionUID = 6143036172886668792L;

    // ========================================
    // Private Fields
    // ========================================
    
    private LocationPanel   d_locPan;

    /**
     * Button panel that shares d_locPan with this panel and reads corner coordinates from its
     * fields rather than from the builder.
     */
    private CreateBtnPanel  d_createPan;

    // ========================================
    // Constructors
    // ========================================
    
    /**
     * Create a panel for creating rectangular geometry by entering 2 pts.
     */
    public NewRectPanel(MerlinData data, guiPanel... panels) {
        super(data, 1);
        addSeparator();
        // The location section is added and assigned in one statement, so d_locPan exists before
        // CreateBtnPanel is given it below.
        addSection(d_locPan = new LocationPanel());
        // Extra panels keep the order they were passed in, each preceded by a separator; with no
        // varargs the array is empty and nothing extra is added.
        if (panels.length > 0)
            for (guiPanel panel : panels) {
                addSeparator();
                addSection(panel);
            }
        // Created and added last, so the Create button comes after every other section.
        d_createPan = new CreateBtnPanel(this, d_locPan);
        addSection(d_createPan);
    }
    
    // ========================================
    // Nested Classes
    // ========================================
    
    static class CreateBtnPanel extends guiPanel {

        private static final long serialVersionUID = 5951364972544355455L;

        /**
         * Lets the Create command reach owner.props(), the builder the outer panel edits.
         */
        final NewRectPanel owner;

        private JButton   d_createBtn;

        /**
         * Same LocationPanel instance the outer panel added; the command reads its package-private
         * fields directly.
         */
        LocationPanel     d_locPan;

        public CreateBtnPanel(NewRectPanel owner, LocationPanel locPan) {
            super(new GridBagLayout());
            this.owner = owner;
            d_locPan = locPan;

            // The button is prepared by the outer panel's initButton together with the command
            // below, and the result is cast back to JButton.
            d_createBtn = (JButton)owner.initButton(new JButton(Intl.intl("Create")),
                    new IPropEditCommand() {
                        @Override
                        public void updateProp(Component c, boolean isActionEvt) {
                            // Each field value is read as a UnitDouble and converted with
                            // getValue(Geometry.LENGTH_UNIT), so both corners reach the builder in
                            // the geometry length unit whatever unit each field holds.
                            double x1 = ((UnitDouble)d_locPan.d_x1.getValue())
                                    .getValue(Geometry.LENGTH_UNIT);
                            double y1 = ((UnitDouble)d_locPan.d_y1.getValue())
                                    .getValue(Geometry.LENGTH_UNIT);
                            double x2 = ((UnitDouble)d_locPan.d_x2.getValue())
                                    .getValue(Geometry.LENGTH_UNIT);
                            double y2 = ((UnitDouble)d_locPan.d_y2.getValue())
                                    .getValue(Geometry.LENGTH_UNIT);
                            // Both corners are set before complete(c), so the builder holds the
                            // whole rectangle when asked to complete; c is the component that
                            // fired the command.
                            owner.props().setP1(new Point2d(x1, y1), true);
                            owner.props().setP2(new Point2d(x2, y2), true);

                            owner.props().complete(c);
                        }
                    });

            GridBagUtil
                    .add(this,
                            d_createBtn,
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
        }

    }

    public static class LocationPanel extends APropEditPanel<RectBuilder> {

        private static final long serialVersionUID = -6905484214077923529L;

        /**
         * Four coordinate fields, each starting at 0 in Geometry.LENGTH_UNIT; they are
         * package-private so CreateBtnPanel can read them.
         */
        final guiUnitDoubleField d_x1 = initValueField(new MerlinUDF(
                0, Geometry.LENGTH_UNIT));

        final guiUnitDoubleField d_y1 = initValueField(new MerlinUDF(
                0, Geometry.LENGTH_UNIT));

        final guiUnitDoubleField d_x2 = initValueField(new MerlinUDF(
                0, Geometry.LENGTH_UNIT));

        final guiUnitDoubleField d_y2 = initValueField(new MerlinUDF(
                0, Geometry.LENGTH_UNIT));

        public LocationPanel() {
            // Passes the P1_SET and P2_SET keys to APropEditPanel; updateFromProps below reads
            // just those two points.
            super(RectBuilder.P1_SET, RectBuilder.P2_SET);
            final guiLabel l1 = new guiLabel(Intl.intl("X1:"));
            final guiLabel l2 = new guiLabel(Intl.intl("Y1:"));
            final guiLabel l3 = new guiLabel(Intl.intl("X2:"));
            final guiLabel l4 = new guiLabel(Intl.intl("Y2:"));

            // Labels and fields are laid out in their own panel p, which is then added to this
            // panel as a single component at the end.
            final guiPanel p = new guiPanel();
            p.setLayout(new GridBagLayout());

            GridBagUtil.add(p,
                    l1,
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
            GridBagUtil.add(p,
                    d_x1,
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
            GridBagUtil.add(p,
                    l2,
                    2,
                    0,
                    1,
                    1,
                    0,
                    12,
                    0,
                    0,
                    GridBagConstraints.NONE,
                    0,
                    0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(p,
                    d_y1,
                    3,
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

            GridBagUtil.add(p,
                    l3,
                    0,
                    1,
                    1,
                    1,
                    6,
                    6,
                    0,
                    0,
                    GridBagConstraints.NONE,
                    0,
                    0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(p,
                    d_x2,
                    1,
                    1,
                    1,
                    1,
                    6,
                    6,
                    0,
                    0,
                    GridBagConstraints.NONE,
                    0,
                    0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(p,
                    l4,
                    2,
                    1,
                    1,
                    1,
                    6,
                    12,
                    0,
                    0,
                    GridBagConstraints.NONE,
                    0,
                    0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(p,
                    d_y2,
                    3,
                    1,
                    1,
                    1,
                    6,
                    6,
                    0,
                    0,
                    GridBagConstraints.NONE,
                    0,
                    0,
                    GridBagConstraints.WEST);

            GridBagUtil.add(this,
                    p,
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

        /**
         * Update fields from new props.
         */
        @Override
        protected void updateFromProps(RectBuilder p) {
            // A corner the builder has not set yet is null and is skipped, leaving its two fields
            // at their current values, initially 0.
            if (p.getP1() != null) {
                // Builder coordinates are plain doubles, wrapped here as UnitDouble in
                // Geometry.LENGTH_UNIT; a P1 of (3, 4) shows X1 = 3 and Y1 = 4 in that unit.
                d_x1.setValue(new UnitDouble(p.getP1().x, Geometry.LENGTH_UNIT));
                d_y1.setValue(new UnitDouble(p.getP1().y, Geometry.LENGTH_UNIT));
            }

            if (p.getP2() != null) {
                d_x2.setValue(new UnitDouble(p.getP2().x, Geometry.LENGTH_UNIT));
                d_y2.setValue(new UnitDouble(p.getP2().y, Geometry.LENGTH_UNIT));
            }
        }

        /**
         * @param editEnabled whether or not the X/Y fields are edit enabled
         */
        public void setEditable(boolean editEnabled) {
            // One flag is applied to all four fields, so the two corners are always locked or
            // unlocked together.
            d_x1.setEditable(editEnabled);
            d_y1.setEditable(editEnabled);
            d_x2.setEditable(editEnabled);
            d_y2.setEditable(editEnabled);
        }
    }
}
