/*
 * Immutable settings for one neighbour query: an id that keys the result, a predicate that agents
 * must pass, a sensing radius and an fov value.
 */
package inferno.sim.steering.inverse;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

public class Senses$AgentFilter
    {
        public final int id;
        public final Predicate<OccAgent> filter;
        public final double radius;
        public final double fov;

        public Senses$AgentFilter( int id, Predicate<OccAgent> filter, double radius, double fov )
        {
            this.id = id;
            this.filter = filter;
            this.radius = radius;
            this.fov = fov;
        }
    }
