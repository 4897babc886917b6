/*
 * Builds a Wait behavior action from a wait-time distribution, by default a constant 10 seconds.
 * The setter changes the value only while it holds the builder's lock, fires WAIT_TIME_CHANGED and
 * then releases the lock.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class WaitActionBuilder extends ABehaviorActionBuilder {

    public static final Object WAIT_TIME_CHANGED = "WaitActionBuilder.WAIT_TIME_CHANGED";

    /**
     * The default is a constant distribution that always yields 10 seconds.
     */
    private IDistributedVal<UnitDouble> d_waitTime = new ConstantCurve<>(new UnitDouble(10.0, SI.SECOND));

    public WaitActionBuilder(MerlinData data) {
        super(data);
    }
    
    public void setWaitTime(IDistributedVal<UnitDouble> d_waitTime) {

        // If the lock cannot be taken, the new value is dropped without notice and no event fires.
        if (!lock()) {
            return;
        }

        this.d_waitTime = d_waitTime;
        // The event fires while the lock is still held, and release follows it.
        firePropChanged(WaitActionBuilder.WAIT_TIME_CHANGED);
        release();
    }

    public IDistributedVal<UnitDouble> getWaitTime() {
        return d_waitTime;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected IBehaviorAction create(MerlinData session) {
        // The action is given the current distribution object.
        return new Wait(d_waitTime);
    }

    @Override
    public void reset() {
    }

    @Override
    protected String getName(MerlinData data) {
        // Builds a throwaway Wait action to get its name.
        return create(data).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        return create(data).mustBeLast();
    }
}
