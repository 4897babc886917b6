package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.BiConsumer;

final class Steer$NoOp implements Steer$IPostOp {
    static final long serialVersionUID = 1;

    @Override
    public void accept(KB t, OccAgent u) {
        // do nothing
    }

    @Override
    public Steer$IPostOp andThen(BiConsumer<? super KB, ? super OccAgent> next) {
        // Returns a post-op next unwrapped; another consumer is wrapped as a post-op, as in
        // Steer$IPostOp.andThen.
        return next instanceof Steer$IPostOp ? (Steer$IPostOp) next : next::accept;
    }
}
