/*
 * Remembers each other agent by reference identity, with whether it was visible and when, so that
 * sightings carry over between sensing passes. Senses.senseNearOccs fills the map and then calls
 * expire, which drops records whose time has run out or whose agent is done.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class Senses$Memory implements Serializable
    {
        private static final long serialVersionUID = -8158856231000145852L;

        public boolean isEmpty()
        {
            return occVis.isEmpty();
        }

        /**
         * Agents are compared by reference, so two distinct agents that compare equal still get
         * separate records.
         */
        public final Map<OccAgent, Senses$OccVis> occVis = new IdentityHashMap<>();

        public void expire( KB kb )
        {
            double now = kb.getCurrentSimTime();

            // Removal goes through the iterator because removing through the map during the loop
            // would throw ConcurrentModificationException.
            Iterator<Map.Entry<OccAgent, Senses$OccVis>> iter = occVis.entrySet().iterator();
            while( iter.hasNext() )
            {
                Map.Entry<OccAgent, Senses$OccVis> entry = iter.next();
                Senses$OccVis vis = entry.getValue();
                // A record goes when its expiry time has been reached, or when its agent is done
                // even if the record is still fresh.
                if( vis.isExpired( now ) || entry.getKey().isDone() )
                {
                    iter.remove();
                }
            }
        }

        /**
         * How long an agent with LoS is visible for
         * 
         * @return non-NaN if the agent is remembered and currently visible
         */
        public double getTimeVisible( KB kb, OccAgent oa )
        {
            Senses$OccVis occ = occVis.get( oa );
            if( occ == null )
                return Double.NaN;
            else
                return occ.visible ? kb.getCurrentSimTime() - occ.tDiscovered : Double.NaN;
        }
    }
