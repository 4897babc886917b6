/*
 * Releases occupants at times scattered uniformly within each pulse of an impulse function. On
 * entering a pulse it draws round(duration × rate) times from a seeded Random and sorts them; each
 * step then counts the sorted times at or before the step end. Pulses skipped entirely between
 * calls add their rounded counts at once, as do uncounted times left in the pulse being left.
 * State is the current pulse index, its sorted times and the index of the last time already
 * counted.
 */
package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.data2.value.ImpulseFunction1d;
import inferno.data2.value.ImpulseFunction1d.Pulse;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

public class RandomizedOccSourceFlowrate implements IOccSourceFlowrate, Serializable {
    private static final long serialVersionUID = 1L;
    public final ImpulseFunction1d function;
    public final long occSourceSeed;
    /**
     * Integer.MAX_VALUE marks that no pulse has been entered; negative values come from
     * function.indexOf and are decoded as -ix - 1.
     */
    private int d_currPulseIx = Integer.MAX_VALUE;
    private List<Double> d_releaseTimes = Collections.emptyList();
    /**
     * Index into d_releaseTimes of the last time already counted; -1 means none.
     */
    private int d_prevReleaseIx = -1;
    private final Random d_random;

    public RandomizedOccSourceFlowrate(ImpulseFunction1d function, long occSourceSeed) {
        assert function.defaultValue == 0;
        this.function = function;
        this.occSourceSeed = occSourceSeed;
        long seed = occSourceSeed ^ 0xaf9732L;
        d_random = new Random(seed);
    }

    @Override
    public int releaseOccs(KB kb, double dt) {
        double endTime = kb.getCurrentSimTime() + dt;
        // Must run first, since it may replace the release list and reset the counted index before
        // the search below.
        int newSpawns = initPulse(kb, endTime);
        if (d_releaseTimes.isEmpty())
            return newSpawns;
        // When absent, -ix - 2 is the last time below endTime. Example: times [1.0, 2.5, 4.0] with
        // endTime 3 give -3, so releaseIx = 1; if d_prevReleaseIx was 0, one release is returned.
        int releaseIx = Collections.binarySearch(d_releaseTimes, endTime);
        if (releaseIx < 0) {
            releaseIx = -releaseIx - 2;
            // No time in this pulse has been reached yet.
            if (releaseIx < 0) {
                return newSpawns;
            }
        }
        int releaseCount = releaseIx - d_prevReleaseIx;
        d_prevReleaseIx = releaseIx;
        return releaseCount + newSpawns;
    }

    private int initPulse(KB kb, double endTime) {
        int pulseIx = function.indexOf(endTime);
        // Still in the same pulse or gap, so the current times stay in use.
        if (d_currPulseIx == pulseIx)
            return 0;
        int numExceptedSpawns = 0;
        // On the first call no earlier pulse exists, so there is nothing to catch up.
        if (d_currPulseIx != Integer.MAX_VALUE) {
            if (d_currPulseIx >= 0) {
                assert !d_releaseTimes.isEmpty();
                // Leaving a pulse: its uncounted times are released now, and counting of skipped
                // pulses starts after it.
                numExceptedSpawns += d_releaseTimes.size() - 1 - d_prevReleaseIx;
                ++d_currPulseIx;
            } else {
                // Previously in a gap: decode to the first pulse after that gap.
                d_currPulseIx = -d_currPulseIx - 1;
            }
            /* iterate from previous pulse index to new pulse index and calculate total spawns */
            int endIx = pulseIx < 0 ? -pulseIx - 1 : pulseIx;
            for (int i = d_currPulseIx; i < endIx; ++i) {
                Pulse pulse = function.entries.get(i);
                // Uses the same rounding as the sample count below, so a skipped pulse releases as
                // many as a sampled one would.
                int spawnCount = (int) Math.round(pulse.duration * pulse.y);
                numExceptedSpawns += spawnCount;
            }
        }
        d_currPulseIx = pulseIx;
        d_releaseTimes = Collections.emptyList();
        d_prevReleaseIx = -1;
        // Between pulses there is nothing to sample.
        if (d_currPulseIx < 0)
            return numExceptedSpawns;
        Pulse pulse = function.entries.get(pulseIx);
        int spawnCount = (int) Math.round(pulse.duration * pulse.y);
        if (spawnCount == 0)
            return numExceptedSpawns;
        d_releaseTimes = new ArrayList<>(spawnCount);
        for (int i = 0; i < spawnCount; ++i) {
            // Times are uniform over [x, x + duration); sorting them afterwards is what lets
            // binarySearch count releases.
            double releaseTime = pulse.x + d_random.nextDouble() * pulse.duration;
            d_releaseTimes.add(releaseTime);
        }
        Collections.sort(d_releaseTimes);
        return numExceptedSpawns;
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
        jobj.put("type", "randomized");
        jobj.put("function", getFuncIx.applyAsInt(function));
        jobj.put("seed", occSourceSeed);
        return jobj;
    }

    public static RandomizedOccSourceFlowrate fromJson(JSONObject jobj, IntFunction<IFunction1d> getFuncAtIx) throws Exception {
        if (!jobj.get("type").equals("randomized"))
            throw new Exception();
        ImpulseFunction1d flowrateFn = (ImpulseFunction1d) getFuncAtIx.apply(JsonUtil.getInt(jobj, "function"));
        long seed = JsonUtil.getLong(jobj, "seed");
        return new RandomizedOccSourceFlowrate(flowrateFn, seed);
    }
}
