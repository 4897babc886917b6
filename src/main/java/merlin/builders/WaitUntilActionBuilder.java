/*
 * Builds a WaitUntil behavior action from a wait source, by default a simple source with a
 * constant 10 second time. The setter stores a new source only while it holds the builder's lock,
 * fires TRIGGER_TIME_CHANGED and then releases the lock.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

public class WaitUntilActionBuilder extends ABehaviorActionBuilder {

    public static final Object TRIGGER_TIME_CHANGED = "WaitUntilActionBuilder.TRIGGER_TIME_CHANGED";

    /**
     * The default source wraps a constant 10 second distribution.
     */
    private IWaitUntilSrc d_waitSrc =
            new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve<>(new UnitDouble(10.0, SI.SECOND)));

    public WaitUntilActionBuilder(MerlinData data) {
        super(data);
    }

    public IWaitUntilSrc getWaitSrc() {
        return d_waitSrc;
    }

    public void setWaitSrc(IWaitUntilSrc waitSrc) {
        // When the lock is unavailable, the call is ignored: the source is unchanged and no event
        // fires.
        if (!lock()) {
            return;
        }

        d_waitSrc = waitSrc;
        firePropChanged(TRIGGER_TIME_CHANGED);
        release();
    }

    @Override
    protected IBehaviorAction create(MerlinData session) {
        // The action gets the current source object.
        return new WaitUntil(d_waitSrc);
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected String getName(MerlinData data) {
        // Builds a throwaway WaitUntil action to get its name.
        return create(data).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        // Delegates to the action built from the current source.
        return create(data).mustBeLast();
    }
}
