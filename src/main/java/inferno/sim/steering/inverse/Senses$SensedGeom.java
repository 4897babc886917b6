/*
 * Result of Senses.senseGeom, cached once per Senses object: nearby wall edges in EdgeDist's
 * order, and whether impeding triangles lie within hazard range.
 */
package inferno.sim.steering.inverse;

import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.List;

class Senses$SensedGeom implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public Senses$SensedGeom( List<WingedEdge> walls, boolean hasHazards )
        {
            this.walls = walls;
            this.hasHazards = hasHazards;
        }

        public final List<WingedEdge> walls;
        public final boolean hasHazards;
    }
