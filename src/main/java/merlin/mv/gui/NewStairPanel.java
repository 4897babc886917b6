/*
 * Configures the corridor-creation panel for stairs with the given Mode, a RiseRunPanel for tread
 * size, and four termination choices: step count first, then run, rise and length. RiseRunPanel
 * keeps tread rise and run in step with the StairBuilder in both directions. StepTerm turns a step
 * count plus the builder's current tread rise into a StairUtil$StepCountTermCrit and reads the
 * count back when loading one.
 */
package merlin.mv.gui;

import java.util.Arrays;

import merlin.Intl;
import merlin.builders.CorridorBuilder.Mode;
import merlin.builders.StairBuilder;
import merlin.builders.StairUtil$StepCountTermCrit;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewStairPanel extends NewCorridorPanel<StairBuilder> {

    private static final long serialVersionUID = 6455894077367713841L;

    public NewStairPanel(Mode newMode) {
        super(newMode
                , Arrays.asList(new RiseRunPanel())
                , Arrays.asList(new NewCorridorPanel$ATermInfo[]{
                    new StepTerm(), new NewCorridorPanel$RunTerm(), new NewCorridorPanel$RiseTerm(), new NewCorridorPanel$LengthTerm()}));
    }
    
    // ========================================
    // Nested Classes
    // ========================================

    static class RiseRunPanel extends APropEditPanel<StairBuilder> {
        
        private static final long serialVersionUID = 2284278508270651555L;
        
        /**
         * Tread fields start at 7 inches of rise and 11 inches of run.
         */
        private final guiUnitDoubleField d_rise
          = initValueField(new MerlinUDF(7.0, NonSI.INCH));
        private final guiUnitDoubleField d_run
          = initValueField(new MerlinUDF(11.0, NonSI.INCH));

        public RiseRunPanel() {
            super(StairBuilder.TRISE_CHANGED, StairBuilder.TRUN_CHANGED);
            GridBagHelper h = new GridBagHelper(this);
            h.addRow(new Object[]{ Intl.intl("Tread Rise:"), d_rise });
            h.addRow(new Object[]{ Intl.intl("Tread Run:"), d_run });
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see merlin.gui.APropEditPanel#updateToProps(java.lang.Object)
         */
        @Override
        protected void updateToProps(StairBuilder v) {
            // Both tread setters are bracketed by pause and resume on the builder; keep any
            // further setter inside the pair and every pause matched by a resume.
            v.pause();
            v.setTreadRise((UnitDouble)d_rise.getValue());
            v.setTreadRun((UnitDouble)d_run.getValue());
            v.resume();
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see merlin.gui.APropEditPanel#updateFromProps(java.lang.Object)
         */
        @Override
        protected void updateFromProps(StairBuilder v) {
            d_rise.setValue(v.getTreadRise());
            d_run.setValue(v.getTreadRun());
        }
        
    }
    
    static class StepTerm extends NewCorridorPanel$ATermInfo<StairUtil$StepCountTermCrit, guiDoubleField> {
        
        public StepTerm() {
            // The count field starts at 17.0 and is limited by DoubleVR.above to values over 0;
            // setColumns(6) only sets its display width.
            super(StairUtil$StepCountTermCrit.class
                    , new guiDoubleField(17.0, DoubleVR.above(0.0, false))
                    , Intl.intl("Step Count:"));
            getComponent().setColumns(6);
        }
        
        @Override
        public void load(StairUtil$StepCountTermCrit term) {
            // Only the criterion's d_numSteps is copied back; the tread rise it holds is not shown
            // anywhere.
            getComponent().setValue(term.d_numSteps);
        }
        
        @Override
        public StairUtil$StepCountTermCrit save(NewCorridorPanel<?> gui) {
            // save requires the panel's builder to be a StairBuilder, since props() is cast; the
            // tread rise is read at save time in Geometry.LENGTH_UNIT, so with defaults it passes
            // 17.0 and 7 inches expressed in that unit.
            return new StairUtil$StepCountTermCrit(
                    (Double)getComponent().getValue()
                    , ((StairBuilder)gui.props()).getTreadRise().getValue(Geometry.LENGTH_UNIT));
        }
    }
}
