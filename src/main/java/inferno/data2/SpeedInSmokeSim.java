/*
 * Holds the speed-in-smoke settings used by the simulation. It is built either field by field or
 * from a SpeedInSmoke.Data record whose packed custom function is turned into a
 * PiecewiseFunction1d. Instances are compared and hashed by value over all four fields, and
 * DEFAULT is the conversion of SpeedInSmoke.Data.DEFAULT.
 */
package inferno.data2;

import common.data.SpeedInSmoke;

import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;

/** Add-on data for speed in smoke simulation model.
 */
public class SpeedInSmokeSim implements Serializable {

    /** For serialization */
    private static final long serialVersionUID = 1;

    // These fields mirror SpeedInSmoke$Data
    public final SpeedInSmoke.Mode mode;
    public final UnitDouble customFuncVisThreshold;
    public final SpeedInSmoke.FuncType customFuncVisType;
    public final IFunction1d customFuncVis;

    /** Default object. */
    public static final SpeedInSmokeSim DEFAULT =
        new SpeedInSmokeSim(SpeedInSmoke.Data.DEFAULT);

    /**
     * Stores the given values without checks; customFuncVis may be null, which equals and hashCode
     * handle through Objects.
     */
    public SpeedInSmokeSim(SpeedInSmoke.Mode mode,
                           UnitDouble customFuncVisThreshold,
                           SpeedInSmoke.FuncType customFuncVisType,
                           IFunction1d customFuncVis)
    {
        this.mode = mode;
        this.customFuncVisThreshold = customFuncVisThreshold;
        this.customFuncVisType = customFuncVisType;
        this.customFuncVis = customFuncVis;
    }

    public SpeedInSmokeSim(SpeedInSmoke.Data siSmokeData){
        this.mode = siSmokeData.mode;
        this.customFuncVisThreshold = siSmokeData.customFuncVisThreshold;
        this.customFuncVisType = siSmokeData.customFuncVisType;
        // A missing packed function stays null rather than becoming an empty function; otherwise
        // the packed xy values and the extrapolate flag are passed to
        // PiecewiseFunction1d.fromPacked.
        this.customFuncVis =
            siSmokeData.customFuncVis != null
            ? PiecewiseFunction1d.fromPacked(
                siSmokeData.customFuncVis.xyValues,
                siSmokeData.customFuncVis.extrapolate)
            : null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(customFuncVis, customFuncVisThreshold,
            customFuncVisType, mode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means an instance of a subclass never equals a plain
        // SpeedInSmokeSim, even with the same fields.
        if (getClass() != obj.getClass())
            return false;
        SpeedInSmokeSim other = (SpeedInSmokeSim) obj;
        // The two enum fields are compared by identity and the function and threshold by
        // Objects.equals, matching the four fields hashed above.
        return Objects.equals(customFuncVis, other.customFuncVis) &&
            Objects.equals(customFuncVisThreshold,
                other.customFuncVisThreshold) &&
            customFuncVisType == other.customFuncVisType &&
            mode == other.mode;
    }

    @Override
    public String toString(){
        return "SpeedInSmokeSim [mode=" + mode
                + ", customFuncVisThreshold=" + customFuncVisThreshold
                + ", customFuncVisType=" + customFuncVisType
                + ", customFuncVis=" + customFuncVis + "]";
    }
}
