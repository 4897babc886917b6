/*
 * Caps occupant walking speed as smoke visibility falls, either by a closed-form linear rule or by
 * a piecewise curve over visibility in metres. Data bundles the chosen Mode with a visibility
 * threshold, a FuncType and the curve. Three presets of Data are built once when Data loads.
 */
package common.data;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import static merlin.Intl.intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PlotData;

/**
 * Holds functions which limit the max speed of occupants based on smoke visibility,
 * data used to generate these functions, and objects used to store configurations
 * as properties.
 */
public class SpeedInSmoke
{
    public static final String PROP_KEY = "speedInSmoke";
    
    /** Max speed as a function of visibility (Fridolf et al, method 3), never below 0.2. */
    public static double vMaxFridolf3(double vMax, double v)
    {
        // Linear in visibility, clamped to [0.2, vMax]. Example: vMax 1.5 and v 1 give 1.5 - 0.68
        // = 0.82, while v 5 would give 2.18 but is capped at 1.5. If vMax is below 0.2, the result
        // is vMax.
        return Math.min(vMax, Math.max(.2, vMax - 0.34 * (3 - v)));
    }
    /**
     * Shared curve instances. The getter methods build a new PlotData on each call, and the Data
     * presets use them, so no preset shares an object with another.
     */
    public static final PlotData CURVE_FRIDOLF = getFridolfM1CurveAsIs();
    static PlotData getFridolfM1CurveAsIs()
    {
        return new PlotData(SI.METER, SI.METER.divide(SI.SECOND), false, new double[] {0, .2, .647, .2, 3, 1, 6, 1});
    }
    public static final PlotData CURVE_FRIDOLF_ASFACTOR = getFridolfM1CurveAsFactor();
    static PlotData getFridolfM1CurveAsFactor()
    {
        // Same numbers as the as-is curve but dimensionless, matching the AS_FACTOR preset that
        // uses it.
        return new PlotData(SI.METER, Unit.ONE, false, new double[] {0, .2, .647, .2, 3, 1, 6, 1});
    }
    
    
    
    
    
    
    /** Determines how to interpret the visibility function */
    public enum FuncType
    {
        AS_GIVEN, 
        AS_FACTOR          
    }
    /** immutable */
    public static final class Data
    {
        /** immutable */
        public static final Data DISABLED, LEGACY_DEFAULT, DEFAULT;
        private static Data newDisabled()
        {
            return new Data(
                Mode.DISABLED,        
                new UnitDouble(3, SI.METER),   
                FuncType.AS_GIVEN,    
                getFridolfM1CurveAsIs());
        }
        private static Data newLegacyDefault()
        {
            return new Data(
                Mode.CUSTOM_VISIBILITY,        
                new UnitDouble(3, SI.METER),   
                FuncType.AS_FACTOR,    
                getFridolfM1CurveAsFactor());
        }
        private static Data newDefault()
        {
            return new Data(
                Mode.FRIDOLF,        
                new UnitDouble(3, SI.METER),   
                FuncType.AS_GIVEN,    
                getFridolfM1CurveAsIs());
        }
        /**
         * Assigns each preset once, at class initialization.
         */
        static
        {
            DISABLED = newDisabled();
            LEGACY_DEFAULT = newLegacyDefault();
            DEFAULT = newDefault();
        }
        
        public final Mode mode;                 
        /**
         * The custom-curve fields are filled even in the DISABLED and FRIDOLF presets, so every
         * preset carries a curve whatever its mode.
         */
        public final UnitDouble customFuncVisThreshold; 
        public final FuncType customFuncVisType; 
        public final PlotData customFuncVis;    
        
        public Data(Mode mode, UnitDouble customFuncVisThreshold, FuncType customFuncVisType, PlotData customFuncVis)
        {
            this.mode = mode;
            this.customFuncVisThreshold = customFuncVisThreshold;
            this.customFuncVisType = customFuncVisType;
            this.customFuncVis = customFuncVis;
        }
    }
    /** Defines function used to determine smoke speed. */
    public enum Mode
    {
        DISABLED                  (intl("Disabled"), intl("Disabled")),
        FRIDOLF                   (intl("Fridolf et al"), intl("Fridolf et al - Method 3")),
        CUSTOM_VISIBILITY         (intl("Custom Function"), intl("Custom Function of Visibility"));
        
        public final String name;
        /**
         * Second, longer localized label; for FRIDOLF it names the method.
         */
        public final String alternateName; 
        Mode(String name, String alternateName)
        {
            this.name =name;
            this.alternateName = alternateName;
        }
    }
}
