/*
 * Picks the door flow model from the simulation parameters. The choices are a density-based rate,
 * a limited rate equal to specific flow times the effective door width, or an unlimited rate when
 * door queues are off.
 */
package merlin.data.egress.geom;

import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class DoorUtil
{
   public static IEgressFlowrate getFlowrate(SimParams simParams, UnitDouble width)
   {
      // The density flag only matters while door queues are on; without queues the result is
      // UNLIMITED.
      if (simParams.get(SimParams.USE_DOOR_QUEUES) && simParams.get(SimParams.DOOR_FLOW_DENSITY_FLAG))
         return IEgressFlowrate.FROM_DENSITY;

      else if (simParams.get(SimParams.USE_DOOR_QUEUES))
      {
         UnitDouble steeringFlow = null;
         if (simParams.get(SimParams.REACTIVE_STEERING))
            steeringFlow = simParams.get(SimParams.SPECIFIC_FLOW_STEERING);
         else
            steeringFlow = SIUS.newud(1.32,12);

         return new IEgressFlowrate.Limited(getFlowrate(steeringFlow, simParams.get(SimParams.DOOR_BOUNDARY_LAYER), width));
      }

      return IEgressFlowrate.UNLIMITED;
   }
   /** specific flow times the effective width (width less a boundary layer on each side, not below zero) */
   public static UnitDouble getFlowrate(UnitDouble specSteeringFlow, UnitDouble doorBoundaryLayer, UnitDouble width)
{
   // Example: with width 0.9, boundary layer 0.15 and flow 1.32, the result is 1.32 × (0.9 − 0.3)
   // = 0.792. A width of 0.2 would give a negative effective width, which is clamped to zero, so
   // the flow is zero.
   return specSteeringFlow.multiply( UnitDouble.max(width.sub(doorBoundaryLayer.scale(2.0)),
                                         SIUS.newud(0.0, 0)));
   }
}
