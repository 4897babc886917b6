/*
 * Configures the corridor-creation panel for ramps with the given Mode, one extra SlopePanel, and
 * run, rise and length as the three termination choices handed to NewCorridorPanel. SlopePanel
 * lets the user give the incline either as an angle or as a rise/run ratio, and writes just one of
 * the two to the RampBuilder depending on which radio button is selected.
 */
package merlin.mv.gui;

import java.util.Arrays;

import merlin.Intl;
import merlin.builders.CorridorBuilder.Mode;
import merlin.builders.RampBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewRampPanel extends NewCorridorPanel<RampBuilder> {

    private static final long serialVersionUID = 471294793243822709L;

    // ========================================
    // Constructors
    // ========================================
    
    /**
     * Construct new panel.
     */
    public NewRampPanel(Mode mode) {
        
        super(mode
                , Arrays.asList(new SlopePanel())
                , Arrays.asList(new NewCorridorPanel$ATermInfo[]{
                    new NewCorridorPanel$RunTerm(), new NewCorridorPanel$RiseTerm(), new NewCorridorPanel$LengthTerm()
                }));
    }
    
    // ========================================
    // Nested Classes
    // ========================================
    
    static class SlopePanel extends APropEditPanel<RampBuilder> {
        
        private static final long serialVersionUID = -1897801566420627737L;
        
        private final guiRadioButton d_slopeDegBtn
          = initButton(new guiRadioButton(Intl.intl("Incline Angle:")));
        private final guiRadioButton d_slopeBtn
          = initButton(new guiRadioButton(Intl.intl("Incline (rise/run):")));
        /**
         * The defaults are close but not equal: 5 degrees is a rise/run of tan 5° ≈ 0.0875, while
         * the ratio field's 0.08 is about 4.57 degrees. DoubleVR.between confines the angle to the
         * span from -90 to +90 degrees.
         */
        private final guiUnitDoubleField d_slopeDeg
          = initValueField(new MerlinUDF(
                  5.0, DoubleVR.between(-90.0, +90.0, false, false), NonSI.DEGREE_ANGLE
                ));
        
        private final guiDoubleField d_slope
          = initValueField(new guiDoubleField(.08));

        public SlopePanel() {
            super(RampBuilder.SLOPE);
            LinkStatus.link(d_slopeDegBtn, d_slopeDeg);
            LinkStatus.link(d_slopeBtn, d_slope);
            // Grouping makes the two radio buttons mutually exclusive, so at most one mode is
            // selected; whenever the angle button is not selected, updateToProps uses the ratio.
            new guiButtonGroup(d_slopeDegBtn, d_slopeBtn);
            
            GridBagHelper h = new GridBagHelper(this);
            h.addRow(d_slopeDegBtn, d_slopeDeg);
            h.addRow(d_slopeBtn, d_slope);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see merlin.gui.APropEditPanel#updateToProps(java.lang.Object)
         */
        @Override
        protected void updateToProps(RampBuilder v) {
            // Only the active representation is sent: setSlopeAngle gets the field's UnitDouble
            // with its unit, setSlope a bare ratio such as 0.08, meaning 0.08 of rise per unit of
            // run.
            if (d_slopeDegBtn.isSelected())
                v.setSlopeAngle((UnitDouble)d_slopeDeg.getValue());
            else
                v.setSlope((Double)d_slope.getValue());
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see merlin.gui.APropEditPanel#updateFromProps(java.lang.Object)
         */
        @Override
        protected void updateFromProps(RampBuilder v) {
            // The builder's isUsingSlopeAngle picks both the radio button and the one field to
            // refresh; the other field keeps whatever it held before.
            if (v.isUsingSlopeAngle()) {
                d_slopeDegBtn.setSelected(true);
                d_slopeDeg.setValue(v.getSlopeAngle());
            }
            else {
                d_slopeBtn.setSelected(true);
                d_slope.setValue(v.getSlope());
            }
        }
        
    }
}
