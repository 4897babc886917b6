package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.BiConsumer;

/**
 * Operation applied to an occupant after its steer has been carried out. Post-ops are kept in the
 * KB with the steer, so they are serializable.
 */
public interface Steer$IPostOp extends BiConsumer<KB, OccAgent>, Serializable {

    /**
     * Chains next after this op: this runs first, then next.
     */
    @Override
    default Steer$IPostOp andThen(BiConsumer<? super KB, ? super OccAgent> next) {
        // A post-op is chained as it is; another consumer is wrapped as a post-op, so the chain
        // stays serializable when the consumer is.
        return new Steer$AndThenOp(this, next instanceof Steer$IPostOp ? (Steer$IPostOp) next : next::accept);
    }
}
