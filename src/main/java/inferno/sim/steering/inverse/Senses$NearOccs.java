/*
 * Holds the agents that one AgentFilter accepted in a sensing pass; the no-argument constructor
 * starts an empty growable list that senseNearOccs appends to.
 */
package inferno.sim.steering.inverse;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Senses$NearOccs implements Serializable
    {
        static final long serialVersionUID = 1L;

        public Senses$NearOccs()
        {
            this( new ArrayList<>() );
        }

        public Senses$NearOccs( List<OccAgent> occs )
        {
            super();
            this.occs = occs;
        }

        public final List<OccAgent> occs;
    }
