/*
 * Function giving the time to travel a length inside one triangle.
 */
package inferno.sim.steering.inverse;

import inferno.data2.Tri;

interface Senses$IGetTime
    {
        double apply( Tri tri, double len );
    }
