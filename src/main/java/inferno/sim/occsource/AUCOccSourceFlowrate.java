/*
 * Turns a flow-rate curve into whole occupant releases. It integrates the curve from time zero to
 * the end of the step and releases the rounded difference between that integral and the running
 * total already released. Because the total carries across calls, fractional people are not lost:
 * they are released in a later step once the integral rounds higher. JSON stores only a type tag
 * and an index into a shared function table.
 */
package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

/**
 * Flow rate based on area under a curve; this can result in fractional
 * people flowing, which accumulate.
 *
 */
public class AUCOccSourceFlowrate implements IOccSourceFlowrate, Serializable {
    private static final long serialVersionUID = 1L;
    public final IFunction1d flowrateFunc;
    /**
     * Running total returned by releaseOccs so far; since every call adds to it, calls must come
     * in increasing time order.
     */
    private int d_numReleasedOccs=0;

    public AUCOccSourceFlowrate(IFunction1d flowrateFunc) {
        this.flowrateFunc = flowrateFunc;
    }

    @Override
    public int releaseOccs(KB kb, double dt) {
        double time = kb.getCurrentSimTime();
        double auc = flowrateFunc.getAUC(0, time + dt);
        // Example: an integral of 2.6 with 2 already released gives round(0.6) = 1 and a total of
        // 3, so a later integral of 3.4 gives round(0.4) = 0.
        int targetOccs = (int)Math.round(auc - d_numReleasedOccs);
        d_numReleasedOccs += targetOccs;
        return targetOccs;
    }

    @Override
    public int getMaxCount(double time) {
        double auc = flowrateFunc.getAUC(0, time);
        return (int)Math.round(auc);
    }

    @Override
    public boolean isFlowing(KB kb) {
        return flowrateFunc.get(kb.getCurrentSimTime()) > 0;
    }

    @Override
    public double getEndTime(KB kb) {
        return flowrateFunc.getEndX();
    }

    @Override
    public void getFunctions(Consumer<? super IFunction1d> funcConsumer) {
        funcConsumer.accept(flowrateFunc);
    }

    @Override
    public JSONObject toJson(ToIntFunction<IFunction1d> getFuncIx) {
        JSONObject jobj = new JSONObject();
        jobj.put("type", "auc");
        jobj.put("function", getFuncIx.applyAsInt(flowrateFunc));
        return jobj;
    }

    public static AUCOccSourceFlowrate fromJson(JSONObject jobj, IntFunction<IFunction1d> getFuncAtIx) throws Exception {
        // Rejects objects written by other flow-rate kinds; the function index is resolved through
        // the caller's table.
        if (!jobj.get("type").equals("auc"))
            throw new Exception();
        IFunction1d flowrateFn = getFuncAtIx.apply(JsonUtil.getInt(jobj, "function"));
        return new AUCOccSourceFlowrate(flowrateFn);
    }
}
