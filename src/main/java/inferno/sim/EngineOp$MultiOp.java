/*
 * Runs its ops one after another, in list order, against the same engine.
 */
package inferno.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineOp$MultiOp implements EngineOp {
    private static final long serialVersionUID = 1L;

    public final List<EngineOp> ops;
    
    public EngineOp$MultiOp(EngineOp... ops) {
        this.ops = new ArrayList<>(Arrays.asList(ops));
    }

    @Override
    public void run(Engine engine) {
        // The size is read again on each pass, so ops appended during the loop also run.
        for (int i = 0; i < ops.size(); ++i) {
            ops.get(i).run(engine);
        }
    }
}
