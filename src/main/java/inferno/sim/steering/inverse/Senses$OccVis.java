/*
 * Visibility record for one remembered agent: whether it is visible, when that state began, and
 * when the record expires.
 */
package inferno.sim.steering.inverse;

import java.io.Serializable;

class Senses$OccVis implements Serializable
    {
        private static final long serialVersionUID = -2598493284528279304L;

        public Senses$OccVis( double tDiscovered, boolean visible )
        {
            this( visible, calcTExpire( tDiscovered, visible ), tDiscovered );
        }

        public Senses$OccVis( boolean visible, double tExpire, double tDiscovered )
        {
            super();
            this.visible = visible;
            this.tExpire = tExpire;
            this.tDiscovered = tDiscovered;
        }

        public boolean visible;
        public double tExpire;
        public double tDiscovered;

        /**
         * Visible agents stay remembered VISIBLE_MEMORY seconds and hidden ones HIDDEN_MEMORY
         * seconds; with the defaults, a visible sighting at 10 expires at 14 and a hidden one at
         * 10.5.
         */
        private static double calcTExpire( double tDiscovered, boolean visible )
        {
            return visible ? tDiscovered + Senses.VISIBLE_MEMORY : tDiscovered + Senses.HIDDEN_MEMORY;
        }

        public boolean isExpired( double tSim )
        {
            // The >= test means a record counts as expired exactly at tExpire.
            return tSim >= tExpire;
        }

        public void update( double tDiscovered, boolean visible )
        {
            // tDiscovered resets only when visibility flips, so getTimeVisible measures the time
            // since the agent became visible, while the expiry always restarts from the new time.
            if( visible != this.visible )
                this.tDiscovered = tDiscovered;

            this.visible = visible;
            this.tExpire = calcTExpire( tDiscovered, visible );
        }
    }
