/*
 * Holds the immutable settings of a goal that sends an agent to a target chosen at run time by an
 * ITargetPtSupplier, with policies for tracking, arrival distance, no target found and lost
 * target. equals and hashCode use all five settings, and toJson and fromJson convert them to and
 * from a JSON object with matching keys. begin creates a separate DynamicTargetGoal$Instance per
 * agent, which holds all run-time state, so one goal can be shared.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

public class DynamicTargetGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Queried by each instance for a new target, whether a target still qualifies, whether a lost
     * one may return and whether more may appear.
     */
    public final ITargetPtSupplier targetSupplier;
    public final DynamicTargetGoal$Tracking tracking;
    /** If distance from target is at most arrivalDist, end goal. */
    public final double arrivalDist;
    public final DynamicTargetGoal$TargetNotFound targetNotFound;
    public final DynamicTargetGoal$TargetUnreachable targetUnreachable;
    
    public DynamicTargetGoal(ITargetPtSupplier targetSupplier,
            DynamicTargetGoal$Tracking tracking,
            double arrivalDist,
            DynamicTargetGoal$TargetNotFound targetNotFound,
            DynamicTargetGoal$TargetUnreachable targetUnreachable) {
        this.targetSupplier = targetSupplier;
        this.tracking = tracking;
        this.arrivalDist = arrivalDist;
        this.targetNotFound = targetNotFound;
        this.targetUnreachable = targetUnreachable;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || !o.getClass().equals(getClass())) {
            return false;
        } else {
            DynamicTargetGoal g = (DynamicTargetGoal) o;
            // Requires the exact same class, so a subclass instance never equals this one;
            // arrivalDist is compared with ==.
            return g.targetSupplier.equals(targetSupplier)
                    && g.tracking == tracking
                    && g.arrivalDist == arrivalDist
                    && g.targetUnreachable == targetUnreachable
                    && g.targetNotFound == targetNotFound;
        }
    }
    
    @Override
    public int hashCode() {
        // XORs a fixed constant with Objects.hash over the same five fields equals compares.
        int h = 0x47823ab3;
        h ^= Objects.hash(targetSupplier, tracking, arrivalDist,
                targetUnreachable, targetNotFound);
        return h;
    }
    
    /**
     * Enums are written by name and the supplier writes its own nested object under "target";
     * fromJson reads the same keys.
     */
    public JSONObject toJson(KB kb) {
        JSONObject j = new JSONObject();
        j.put("tracking", tracking.name());
        j.put("arrivalDist", arrivalDist);
        j.put("targetNotFound", targetNotFound.name());
        j.put("targetUnreachable", targetUnreachable.name());
        j.put("target", targetSupplier.toJson());
        return j;
    }
    
    /**
     * The "target" object picks its supplier type through
     * ITargetPtSupplier.InputFileInfo.findType, whose parser receives getTag. The enums are read
     * back by name, so a missing or unknown value is left to JsonUtil.
     */
    public static DynamicTargetGoal fromJson(KB kb, JSONObject j,
            Function<String, Tag> getTag
            ) throws IOException {
        JSONObject jt = (JSONObject) j.get("target");
        ITargetPtSupplier targetSupplier = ITargetPtSupplier.InputFileInfo
                .findType(jt).fromJson.get(jt, getTag);
        
        DynamicTargetGoal g = new DynamicTargetGoal(targetSupplier,
                JsonUtil.getEnum(j, "tracking", DynamicTargetGoal$Tracking.class),
                JsonUtil.getDouble(j, "arrivalDist"),
                JsonUtil.getEnum(j, "targetNotFound",
                        DynamicTargetGoal$TargetNotFound.class),
                JsonUtil.getEnum(j, "targetUnreachable",
                        DynamicTargetGoal$TargetUnreachable.class));
                
        return g;
    }
    
    /**
     * Not immediate: the goal lasts over many steps until its instance reports done.
     */
    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new DynamicTargetGoal$Instance(this, kb, agent);
    }
}
