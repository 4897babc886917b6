/*
 * Converts a distributed value into a chosen distribution family: constant, uniform, normal,
 * log-normal or discrete urn. Null, DisabledCurve and AutoCurve inputs become zero-valued curves
 * at the given precision, and an input already of the target type is returned unchanged. Urn
 * inputs are reduced to min, max and average through getUrnStats, and any other type throws
 * RuntimeException.
 */
package merlin.data.stat;

import java.util.Collections;

import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.stat.UrnUtil.UrnStats;

/**
 * Utility class to get different distributions' data based on any given distribution.
 */
public class CurveUtil
{
    /**
     * Collapses the distribution to one value: the uniform midpoint, the normal or log-normal
     * average, or the urn average.
     */
    public static ConstantCurve toConstantCurve(IDistributedVal<UnitDouble> curve, int precision)
    {
        // DisabledCurve and AutoCurve extend ConstantCurve, so this check must come before the
        // ConstantCurve branch, or their NaN value would be passed through.
        if (curve == null || curve instanceof DisabledCurve || curve instanceof AutoCurve)
        {
            return new ConstantCurve(SIUS.newud(0.0, precision));
        }
        else if (curve instanceof ConstantCurve)
        {
            return (ConstantCurve) curve;
        }
        else if (curve instanceof UniformCurve)
        {
            var c = (UniformCurve) curve;
            // Midpoint of the range; for example, min 2 and max 10 give (10+2)*0.5 = 6.
            return new ConstantCurve(c.getMax().add(c.getMin()).scale(0.5));
        }
        else if (curve instanceof StdNormCurve)
        {
            var c = (StdNormCurve) curve;
            return new ConstantCurve(c.getAvg());
        }
        else if (curve instanceof LogNormCurve)
        {
            var c = (LogNormCurve) curve;
            return new ConstantCurve(c.getAvg());
        }
        else if (curve instanceof IUrn)
        {
            var c = (IUrn<UnitDouble>) curve;
            return new ConstantCurve(getUrnStats(c, precision).avg);
        }
        else
            throw new RuntimeException("No conversion exists for type " + curve.getClass().getName());
    }

    
    /**
     * Produces a range. A constant uses its max for both bounds, the normal and log-normal curves
     * keep their own bounds, and an urn uses its min and max.
     */
    public static UniformCurve toUniformCurve(IDistributedVal<UnitDouble> curve, int precision)
    {
        if (curve == null || curve instanceof DisabledCurve || curve instanceof AutoCurve)
        {
            return new UniformCurve(SIUS.newud(0.0, precision), SIUS.newud(0.0, precision));
        }
        else if (curve instanceof ConstantCurve)
        {
            var c = (ConstantCurve)(curve);
            // Both bounds come from getMax, so the resulting range has zero width.
            return new UniformCurve(c.getMax(), c.getMax());
        }
        else if (curve instanceof UniformCurve)
            return (UniformCurve) curve;
        else if (curve instanceof StdNormCurve)
        {
            var c = (StdNormCurve) curve;
            return new UniformCurve(c.getMin(), c.getMax());
        }
        else if (curve instanceof LogNormCurve)
        {
            var c = (LogNormCurve) curve;
            return new UniformCurve(c.getMin(), c.getMax());
        }
        else if (curve instanceof IUrn)
        {
            var u = (IUrn<UnitDouble>) curve;
            var stats = getUrnStats(u, precision);
            return new UniformCurve(stats.min, stats.max);
        }
        else
            throw new RuntimeException("No conversion exists for type " + curve.getClass().getName());
    }

    
    /**
     * The constructor arguments are min, max, average and standard deviation, in the same order as
     * the getters used in the log-normal branch.
     */
    public static StdNormCurve toStdNormCurve(IDistributedVal<UnitDouble> curve, int precision)
    {
        if (curve == null || curve instanceof DisabledCurve || curve instanceof AutoCurve)
        {
            var zero = SIUS.newud(0.0, precision);
            return new StdNormCurve(zero, zero, zero, zero);
        }
        else if (curve instanceof ConstantCurve)
        {
            var c = (ConstantCurve)(curve);
            return new StdNormCurve(c.getMax(), c.getMax(), c.getMax(), SIUS.newud(0.0, precision));
        }
        else if (curve instanceof UniformCurve)
        {
            var c = (UniformCurve)(curve);
            // The average is the midpoint and the deviation is a sixth of the width; for example,
            // 2..10 gives an average of 6 and a deviation of 8/6 ≈ 1.33.
            return new StdNormCurve(c.getMin(), c.getMax(), c.getMax().add(c.getMin()).scale(0.5), c.getMax().sub(c.getMin()).scale(1 / 6d));
        }
        else if (curve instanceof StdNormCurve)
            return (StdNormCurve) curve;
        else if (curve instanceof LogNormCurve)
        {
            var c = (LogNormCurve) curve;
            return new StdNormCurve(c.getMin(), c.getMax(), c.getAvg(), c.getStdDev());
        }
        else if (curve instanceof IUrn)
        {
            var u = (IUrn<UnitDouble>) curve;
            var stats = getUrnStats(u, precision);
            return new StdNormCurve(stats.min, stats.max, stats.max.add(stats.min).scale(0.5), stats.max.sub(stats.min).scale(1 / 6d));
        }
        else
            throw new RuntimeException("No conversion exists for type " + curve.getClass().getName());
    }


    /**
     * Mirrors toStdNormCurve, but returns a LogNormCurve and passes a StdNormCurve's four
     * parameters across unchanged.
     */
    public static LogNormCurve toLogNormCurve(IDistributedVal<UnitDouble> curve, int precision)
    {
        if (curve == null || curve instanceof DisabledCurve || curve instanceof AutoCurve)
        {
            var zero = SIUS.newud(0.0, precision);
            return new LogNormCurve(zero, zero, zero, zero);
        }
        else if (curve instanceof ConstantCurve)
        {
            var c = (ConstantCurve)(curve);
            return new LogNormCurve(c.getMax(), c.getMax(), c.getMax(), SIUS.newud(0.0, precision));
        }
        else if (curve instanceof UniformCurve)
        {
            var c = (UniformCurve)(curve);
            // Same midpoint and width/6 rule as the uniform-to-normal case.
            return new LogNormCurve(c.getMin(), c.getMax(), c.getMax().add(c.getMin()).scale(0.5), c.getMax().sub(c.getMin()).scale(1 / 6d));
        }
        else if (curve instanceof StdNormCurve)
        {
            var c = (StdNormCurve) curve;
            return new LogNormCurve(c.getMin(), c.getMax(), c.getAvg(), c.getStdDev());
        }
        else if (curve instanceof LogNormCurve)
        {
            return (LogNormCurve) curve;
        }
        else if (curve instanceof IUrn)
        {
            var u = (IUrn<UnitDouble>) curve;
            var stats = getUrnStats(u, precision);
            // The urn's own average is not used; the average and deviation are derived from its
            // min and max, as for a uniform range.
            return new LogNormCurve(stats.min, stats.max, stats.max.add(stats.min).scale(0.5), stats.max.sub(stats.min).scale(1 / 6d));
        }
        else
            throw new RuntimeException("No conversion exists for type " + curve.getClass().getName());
    }

    /**
     * A non-urn input is collapsed through toConstantCurve and wrapped as a single-entry urn with
     * weight 1.0, so a null input becomes an urn holding zero.
     */
    @SuppressWarnings("unchecked")
    public static IUrn<UnitDouble> toDiscreteCurve(IDistributedVal<UnitDouble> curve, int precision)
    {
        if (curve instanceof IUrn)
            return (IUrn<UnitDouble>) curve;
        else
            return UrnUtil.newUrn(Collections.singletonMap(toConstantCurve(curve, precision).getAvg(), 1.0));
    }

    /**
     * The supplier provides a UrnStats whose min, max and average are all zero at the given
     * precision, for UrnUtil to use.
     */
    public static UrnStats getUrnStats(IUrn<UnitDouble> urn, int precision)
    {
        return UrnUtil.getUrnStats(urn, () -> new UrnStats(SIUS.newud(0.0, precision), SIUS.newud(0.0, precision), SIUS.newud(0.0, precision)));
    }
}
