package inferno.sim;

/**
 * Set a flag telling the engine whether to idle.
 */
public class EngineOp$SetForceIdle implements EngineOp {
    private static final long serialVersionUID = 1L;
    
    public final boolean d_flag;
    
    public EngineOp$SetForceIdle(boolean flag) {
        d_flag = flag;
    }

    @Override
    public void run(Engine engine) {
        // The flag is kept in the KB; false turns forced idling off again.
        engine.getKB().setForceIdle(d_flag);
    }
    
}
