/*
 * Turns a vertical travel distance in metres into a travel time in seconds by one of three rules:
 * constant speed, accelerate then cruise, or a table lookup by distance with a constant-speed
 * fallback. The three nested classes share only this interface. Each has final fields, is
 * serializable, and defines equals and hashCode over its parameters, so models with equal settings
 * compare equal. Each also gives a localized model name and a unit-formatted description of its
 * parameters.
 */
package common.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import static merlin.Intl.intl;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public interface IElevatorTimingModel
{
    /**
     * Default rule: 1.2 m/s² up to 2.5 m/s.
     */
    static final AccelModel DEF_MODEL = new AccelModel(1.2, 2.5);
    
    double getTime(double dist);
    String getModelName();
    
    static class VelModel implements IElevatorTimingModel, Serializable
    {
        static final long serialVersionUID = 3;
        
        public final double vel;
        
        public VelModel(double vel) { this.vel = vel;  }
        
        @Override public boolean equals(Object obj)
        {
            if (obj == this) return true;
            // Exact class match is required, so models of different types are never equal even
            // when their numbers match.
            if (obj == null || !obj.getClass().equals(getClass())) return false;
            VelModel other = (VelModel)obj;
            return this.vel == other.vel;
        }
        
        @Override public int hashCode()
        {
            return 0x69823f ^ Objects.hashCode(vel);
        }
        
        @Override
        public double getTime(double dist)
        {
            double d = Math.abs(dist);
            // Direction is ignored, and results below 1e-6 s become exactly 0. Example: vel 2 and
            // dist -10 give 5.
            return (d / vel >= 1e-6 ? (d / vel) : 0.0);
        }
        
        @Override public String getModelName()
        {
            return intl("Velocity");
        }
        
        @Override
        public String toString()
        {
            return String.format(intl("Constant %s"),
                    Global.format(new UnitDouble(vel, SI.METER.divide(SI.SECOND))));
        }
    }
    
    static class AccelModel implements IElevatorTimingModel, Serializable
    {
        static final long serialVersionUID = 2;
        
        public final double accel, maxVel;
        
        public AccelModel(double accel, double maxVel)
        {
            this.accel = accel;
            this.maxVel = maxVel;
        }
        
        @Override public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (obj == null || !obj.getClass().equals(getClass())) return false;
            AccelModel other = (AccelModel)obj;
            return this.accel == other.accel && this.maxVel == other.maxVel;
        }
        
        @Override public int hashCode()
        {
            return 0xfa792345 ^ Objects.hash(accel, maxVel);
        }
        
        @Override
        public double getTime(double dist)
        {
            // Speeding up and slowing down mirror each other, so only the first half is timed and
            // the result is doubled.
            double d = Math.abs(dist) * 0.5;      //only have to go half the distance
            double tmax = maxVel/accel;
            double dMax = 0.5*accel*tmax*tmax;    //distance traveled if max speed reached
            double t;
            // Example with the defaults and dist 20: d is 10, tmax is 2.083 and dMax is 2.604. d
            // exceeds dMax, so t = 7.396/2.5 + 2.083 = 5.042, returning 10.08 s. With dist 2, d is
            // 1, below dMax, so t = sqrt(2/1.2) = 1.291, returning 2.58 s.
            if (d > dMax) t = (d - dMax)/maxVel + tmax;
            else t = Math.sqrt(2*d/accel);
            return (2 * t >= 1e-6 ? 2 * t : 0.0);
        }
        
        @Override public String getModelName()
        {
            return intl("Acceleration");
        }
        
        @Override public String toString()
        {
            return String.format(intl("%1$s up to %2$s"),
                    Global.format(new UnitDouble(accel, SI.METER.divide(SI.SECOND.pow(2)))),
                    Global.format(new UnitDouble(maxVel, SI.METER.divide(SI.SECOND))));
        }
    }
    
    static class DistModel implements IElevatorTimingModel, Serializable
    {
        static final long serialVersionUID = 4;
        
        public final Map<Double, Double> timeMap;
        public final double defaultVel;
        /**
         * Holds the same entries as timeMap but keyed by distance times 10000 truncated to int, so
         * distances within one 1e-4 step share a key. equals and hashCode use this map, not
         * timeMap.
         */
        private final Map<Integer, Double> getTimeMap;
        
        public DistModel(Map<Double, Double> timeMap, double defaultVel)
        {
            getTimeMap = new HashMap<>();
            this.timeMap = timeMap;
            this.defaultVel = defaultVel;
            // If two timeMap keys fall into one step, whichever the iteration visits last keeps
            // the slot.
            for (Map.Entry<Double, Double> entry : timeMap.entrySet())
                getTimeMap.put(toKey(entry.getKey()), entry.getValue());
        }
        
        @Override public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (obj == null || !obj.getClass().equals(getClass())) return false;
            DistModel other = (DistModel)obj;
            return this.defaultVel == other.defaultVel
                    && this.getTimeMap.equals(other.getTimeMap);
        }
        
        @Override public int hashCode()
        {
            return 0xaf983623 ^ Objects.hash(defaultVel, getTimeMap);
        }
        
        private static final double coeff = 10000.0; 
        private int toKey(double d)
        {
            // The cast truncates toward zero: 3.00019 gives 30001 and -0.00005 gives 0. Beyond
            // about 214748 the value saturates at the int limit.
            return (int)(d * coeff); 
        }
        
        @Override public double getTime(double dist)
        {
            // The lookup uses the signed distance, so only the fallback ignores direction.
            // Example: with map {3.0 → 7.5} and defaultVel 1.5, getTime(3) returns 7.5 and
            // getTime(4) returns 2.667.
            Double td = getTimeMap.get(toKey(dist)); 
            if (td != null)
                return td;
            else
                return Math.abs(dist) / defaultVel;
        }
        
        @Override public String getModelName()
        {
            return intl("Legacy Pickup/Discharge");
        }
        
        @Override public String toString()
        {
            return getModelName();
        }
    }
}
