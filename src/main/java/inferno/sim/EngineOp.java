/*
 * Unit of work run against an Engine; implementations and their fields must be serializable.
 */
package inferno.sim;

import java.io.Serializable;

public interface EngineOp extends Serializable {
    public void run(Engine engine);
}
