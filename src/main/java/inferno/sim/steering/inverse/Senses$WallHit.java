/*
 * Wall contact found by a shape trace: the wall edge, the distance moved before contact and the
 * contact point. A null wall with distance zero marks a trace that returned nothing.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

public class Senses$WallHit implements Serializable
    {
        static final long serialVersionUID = 1L;
        public final double dist;
        public final TriPoint loc;
        public final WingedEdge wall;

        public Senses$WallHit( WingedEdge wall, double dist, TriPoint loc )
        {
            this.wall = wall;
            this.dist = dist;
            this.loc = loc;
        }
    }
