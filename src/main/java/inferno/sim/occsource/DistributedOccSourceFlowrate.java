/*
 * Releases occupants one at a time at random instants, pulse by pulse along an impulse function
 * whose y values are release rates fed to an interval distribution. The Random is seeded from the
 * source seed, so the same seed and function repeat the same release sequence. State is a pulse
 * cursor plus the previous and next release times. releaseOccs keeps asking testReleaseNext
 * whether the pending release falls inside the step, and each yes consumes one release.
 * getMaxCount reports the rounded integral of the function, not the sampled count.
 */
package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.data2.value.ImpulseFunction1d;
import inferno.data2.value.ImpulseFunction1d.Pulse;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.stat.ProbabilityDistributions;

/**
 * Flowrate that generates individual occ release events across time.
 */
public class DistributedOccSourceFlowrate implements IOccSourceFlowrate, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * An impulse function, where the 'y' value of each pulse is the release
     * rate passed to the interval distribution.
     */
    public final ImpulseFunction1d function;
    /**
     * The generator is seeded from this value XORed with a fixed constant, so the same seed
     * reproduces the same releases.
     */
    public final long occSourceSeed;
    public final Distribution dist;
    /**
     * Pulse holding the next release; equals the entry count once all pulses are used up.
     */
    private int d_currPulseIx = 0;
    private double d_prevReleaseTime = Double.NaN;
    /**
     * NaN means nothing has been scheduled yet; positive infinity means no further release will
     * occur.
     */
    private double d_nextReleaseTime = Double.NaN;
    private final Random d_rand;

    public DistributedOccSourceFlowrate(ImpulseFunction1d function, long occSourceSeed, Distribution dist) {
        assert function.defaultValue == 0;
        this.function = function;
        this.occSourceSeed = occSourceSeed;
        this.dist = dist;
        long rseed = occSourceSeed ^ 0xaf783234098L;
        d_rand = new Random(rseed);
    }

    @Override
    public int releaseOccs(KB kb, double timeDelta) {
        int numReleased = 0;
        double timeLimit = kb.getCurrentSimTime() + timeDelta;
        // Several releases can fall in one step; each loop pass consumes exactly one scheduled
        // time no later than the step end.
        while (testReleaseNext(kb, timeLimit)) {
            ++numReleased;
        }
        return numReleased;
    }

    private boolean testReleaseNext(KB kb, double timeLimit) {
        // Samples the delay until the next release for the given pulse,
        // using the pulse's 'y' value.
        IntToDoubleFunction getSpawnDelay = pIx -> {
            Pulse entry = function.entries.get(pIx);
            return dist.dist.nextInterval(entry.y, d_rand.nextDouble());
        };
        // Advances to the pulse that should have the next release time.
        Runnable advanceNextRelease = () -> {
            d_nextReleaseTime = Double.POSITIVE_INFINITY;
            while (d_currPulseIx < function.entries.size()) {
                Pulse currPulse = function.entries.get(d_currPulseIx);
                double nextDelay = getSpawnDelay.applyAsDouble(d_currPulseIx);
                double nextReleaseTime = d_prevReleaseTime + nextDelay;
                // A sampled time past the pulse's end is dropped, not carried over. Example: for
                // pulse [0,10] with previous release 8, a delay of 3 gives 11 > 10, so the cursor
                // moves on and sampling restarts from the next pulse's start.
                if (nextReleaseTime <= currPulse.getX2()) {
                    d_nextReleaseTime = nextReleaseTime;
                    break;
                }
                // reset the next previous for future pulses to be the start
                // of the next xvalue
                if (d_currPulseIx < function.entries.size() - 1) {
                    Pulse nextPulse = function.entries.get(d_currPulseIx + 1);
                    d_prevReleaseTime = nextPulse.x;
                }
                ++d_currPulseIx;
            }
        };

        // On the first call, sampling starts at the first pulse's start; an empty function leaves
        // the next time at infinity, so nothing is ever released.
        if (Double.isNaN(d_nextReleaseTime)) {
            d_nextReleaseTime = Double.POSITIVE_INFINITY;
            if (!function.entries.isEmpty()) {
                d_prevReleaseTime = function.entries.get(0).x;
                advanceNextRelease.run();
            }
        }
        // A release exactly at the step end counts as inside this step.
        if (timeLimit < d_nextReleaseTime) {
            return false;
        }
        // The consumed release becomes the base for the next sampled delay, so intervals chain
        // within a pulse.
        d_prevReleaseTime = d_nextReleaseTime;
        advanceNextRelease.run();
        return true;
    }

    @Override
    public int getMaxCount(double time) {
        return (int) Math.round(function.getAUC(0, time));
    }

    @Override
    public boolean isFlowing(KB kb) {
        return function.get(kb.getCurrentSimTime()) > 0;
    }

    @Override
    public double getEndTime(KB kb) {
        return function.getEndX();
    }

    @Override
    public void getFunctions(Consumer<? super IFunction1d> funcConsumer) {
        funcConsumer.accept(function);
    }

    @Override
    public JSONObject toJson(ToIntFunction<IFunction1d> getFuncIx) {
        JSONObject jobj = new JSONObject();
        jobj.put("type", "distributed");
        jobj.put("distribution", dist.name());
        jobj.put("function", getFuncIx.applyAsInt(function));
        jobj.put("seed", occSourceSeed);
        return jobj;
    }

    public static DistributedOccSourceFlowrate fromJson(JSONObject jobj, IntFunction<IFunction1d> getFuncAtIx) throws Exception {
        if (!jobj.get("type").equals("distributed"))
            throw new Exception();
        ImpulseFunction1d flowrateFn = (ImpulseFunction1d) getFuncAtIx.apply(JsonUtil.getInt(jobj, "function"));
        Distribution dist = Distribution.valueOf((String) jobj.get("distribution"));
        long seed = JsonUtil.getLong(jobj, "seed");
        return new DistributedOccSourceFlowrate(flowrateFn, seed, dist);
    }

    /**
     * Maps a uniform random double to a waiting time for a given rate.
     */
    public static interface IIntervalDistribution {
        /**
         *
         * @param rate release rate
         * @param random random double from Random.nextDouble()
         * @return interval until the next release
         */
        double nextInterval(double rate, double random);
    }
    
    public static enum Distribution {
        /**
         * Delegates to the library's Poisson inter-arrival delay sampler.
         */
        POISSON(ProbabilityDistributions::nextPoissonInterarrivalDelay);
        public final IIntervalDistribution dist;
        private Distribution(IIntervalDistribution dist) { this.dist = dist; }
    }
}
