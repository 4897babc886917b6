package inferno.sim;

/** Pauses the engine if it isn't already paused. */
public class EngineOp$PauseEngine implements EngineOp {
    private static final long serialVersionUID = 1L;
    
    @Override
    public void run(Engine engine) {
        // A repeated pause is a no-op.
        if (! engine.isPaused()) {
            engine.pause();
        }
    }
}
