/*
 * Builds stairs as corridors with a tread rise and tread run, copies both onto each new
 * EgressStair, and feeds them to the stair boundary generator. By default the stair ends after a
 * fixed step count. Changing the rise rebuilds that step-count criterion, so the stair keeps its
 * number of steps and its ending height moves. Shifts flip the signs of rise and run, and a reset
 * makes both positive.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor$CorridorGeom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

public class StairBuilder extends CorridorBuilder {

    public static final Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED";
    public static final Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED";
    
    /**
     * The property events after which the builder's validity may need checking again.
     */
    public static final Object[] VALIDITY_CHANGES = {
        WIDTH_CHANGED,
        TRISE_CHANGED,
        TRUN_CHANGED,
        POINT_SET,
        TERM_CRITERIA_CHANGED
    };

    /**
     * The defaults are a 7 inch rise and an 11 inch run. Both fields are public, and writing them
     * directly skips the property events that the setters fire.
     */
    public UnitDouble d_treadRise = getDefaultRise();
    public UnitDouble d_treadRun = new UnitDouble(11.0, NonSI.INCH);

    public StairBuilder(MerlinData data, CorridorBuilder.Mode o) {
        // The default ending is 17 steps of the 7 inch default rise, which is 119 inches above the
        // start.
        super(data, o, new StairUtil$StepCountTermCrit(17.0, getDefaultRise().getValue(Geometry.LENGTH_UNIT)));
    }
    
    private static UnitDouble getDefaultRise() {
        return new UnitDouble(7.0, NonSI.INCH);
    }

    @Override
    protected EgressCorridor build(EgressCorridor$CorridorGeom input, IEgressOccupiable srcComp, IEgressOccupiable destComp) {
        // Both tread values are copied onto the new stair, so later builder changes do not touch
        // stairs already built.
        EgressStair cor = new EgressStair(Intl.intl("Stair"), srcComp, destComp, input);
        
        cor.setTreadRise(d_treadRise);
        cor.setTreadRun(d_treadRun);
        
        return cor;
    }

    @Override
    protected String generateNextName(MerlinData data) {
        return data.stairNameGen.nextName();
    }

    @Override
    protected String getActionName() {
        return Intl.intl("New Stair");
    }
    
    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen() {
        // Both tread values are converted to plain doubles in Geometry.LENGTH_UNIT before they
        // reach the generator.
        return new EgressStair.BoundaryGen(
                getTreadRise().getValue(Geometry.LENGTH_UNIT),
                getTreadRun().getValue(Geometry.LENGTH_UNIT)
        );
    }

    public UnitDouble getTreadRise() {
        return d_treadRise;
    }

    public void setTreadRise(UnitDouble treadRise) {
        setProperty(StairBuilder.class, "d_treadRise", treadRise, true, TRISE_CHANGED);
        
        // For example, with 17 steps, a new rise of 6 inches moves the ending height from 119 to
        // 102 inches.
        if( getTermCriteria() instanceof StairUtil$StepCountTermCrit ) {
            // keep current step count, rather than lengths
            StairUtil$StepCountTermCrit crit = (StairUtil$StepCountTermCrit) getTermCriteria();
            setTermCriteria(new StairUtil$StepCountTermCrit(crit.d_numSteps, treadRise.getValue(Geometry.LENGTH_UNIT)));
        }
    }

    public UnitDouble getTreadRun() {
        return d_treadRun;
    }

    public void setTreadRun(UnitDouble treadRun) {
        setProperty(StairBuilder.class, "d_treadRun", treadRun, true, TRUN_CHANGED);
    }
    
    @Override
    protected void resetShifts() {
        super.resetShifts();
        // The run is reset first and then the rise; both end non-negative.
        shiftRun(false);
        shiftRise(false);
    }

    public void shiftRise(boolean b) {
        // Uses the setter, so a step-count criterion is rebuilt with the signed rise.
        UnitDouble r = getTreadRise().abs();
        setTreadRise(b ? r.negate() : r);
    }
    
    public void shiftRun(boolean b) {
        UnitDouble r = getTreadRun().abs();
        setTreadRun(b ? r.negate() : r);
    }
}
