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
        // Returns next unwrapped. If next is not a Steer$IPostOp, the cast throws
        // ClassCastException when assertions are off.
        assert next instanceof Steer$IPostOp;
        return (Steer$IPostOp) next;
    }
}
