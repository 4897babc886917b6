/*
 * Ends a stair corridor at a horizontal plane set by a step count times the tread rise above the
 * start point.
 */
package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

public class StairUtil$StepCountTermCrit implements CorridorUtil.ITermCriteria {
        final static long serialVersionUID = 1;
        public final double d_numSteps;
        public final double d_treadRise;
                
        public StairUtil$StepCountTermCrit(double numSteps, double treadRise) {
            d_numSteps = numSteps;
            d_treadRise = treadRise;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares only the step count; two criteria with different rises are equal.
            return (obj instanceof StairUtil$StepCountTermCrit)
                    && d_numSteps == ((StairUtil$StepCountTermCrit) obj).d_numSteps;
        }

        @Override
        public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d up) {
            // Only p1.z sets the height; p2 and up do not affect it. For example, p1.z=0, 17 steps
            // and rise 0.1778 give the plane z = 3.0226, written as 0x+0y+1z-3.0226=0.
            double z = d_numSteps * d_treadRise;
            return new Plane3d(0,0,1, -(p1.z + z) );
        }
        
    }
