/*
 * Kinds of relation between a neighbour's movement and this agent's; flowing is true only for
 * MERGE and FLOW.
 */
package inferno.sim.steering.inverse;

public enum Senses$Flow
    {
        MERGE( true ), FLOW( true ), COUNTER( false ), CROSS( false ), OBSTRUCT( false );

        public final boolean flowing;

        Senses$Flow( boolean flowing )
        {
            this.flowing = flowing;
        }
    }
