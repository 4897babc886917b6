/*
 * An immediate idle goal that names one occupant property to be reset to its profile value. begin
 * only wraps the goal in an Instance, which does the work through a steering post-op. Equality and
 * hashing depend on the property alone. On read, the key is looked up in
 * OccProfileSim.PROFILE_PROPS_MAP and the final field is assigned reflectively.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class SetOccPropToProfileGoal<T> implements IIdleGoal, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This must also be an IPropertySet.Prop, as the constructor asserts, because writeObject,
     * readObject's lookup and ChangePropOp all treat it as one.
     */
    public final transient OccProfileSim$IOccProp<T> prop;

    public SetOccPropToProfileGoal(OccProfileSim$IOccProp<T> prop) {
        assert prop instanceof IPropertySet.Prop;
        this.prop = prop;
    }

    @Override
    public boolean equals(Object o)
    {
        return o == this || (
                o instanceof SetOccPropToProfileGoal<?> &&
                ((SetOccPropToProfileGoal<?>) o).prop.equals(this.prop));
    }

    @Override
    public int hashCode() {
        // This is consistent with equals, which compares only prop, so equal goals always hash
        // alike.
        return 0xf7a983 ^ this.prop.hashCode();
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    // The property itself is transient; only its key is written and looked up again on read.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The key is written after the default fields, so readObject must read it back in the same
        // position.
        out.writeObject(((IPropertySet.Prop) prop).key);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Object key = in.readObject();
        // A key with no map entry yields null, and the assertions below catch that only when
        // assertions are enabled.
        IPropertySet.Prop prop = OccProfileSim.PROFILE_PROPS_MAP.get(key);
        assert(prop != null);
        assert(prop instanceof OccProfileSim$IOccProp<?>);
        try {
            // Reflection is needed because prop is final. Any failure, including a failed cast, is
            // caught and printed, which leaves prop null.
            theUtil.assignFinalField(
                this,
                SetOccPropToProfileGoal.class,
                "prop",
                (OccProfileSim$IOccProp<?>) prop);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new SetOccPropToProfileGoal$Instance<>(this);
    }

}
