/*
 * Describes when a waiting occupant may continue, in one of three forms: a single delay curve, a
 * list of trigger times, or an initial delay followed by repeating intervals. toSim turns each
 * form into the simulation's event-time type, and each form converts to the other two while
 * returning itself for its own form. Converting to a list wraps the delay in a constant curve,
 * converting to intervals adds a fixed 5-second interval, and converting from a list keeps only
 * its first entry. The forms hold final fields, and their equality and hashing compare those
 * curves.
 */
package merlin.data.egress.scripting;

import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IEventTime.CycledEventTime;
import inferno.data2.ai.IEventTime.ListedEventTime;
import inferno.data2.ai.IEventTime.SimpleEventTime;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.data.stat.CurveUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public interface IWaitUntilSrc {
        // convert to the simulation version
        IEventTime toSim();
        
        SimpleWaitUntilSrc convertToSimple();
        ListedWaitUntilSrc convertToList();
        CycledWaitUntilSrc convertToIntervals();
        
        public static class SimpleWaitUntilSrc implements Serializable, IWaitUntilSrc {
            static final long serialVersionUID = 1059401209432914162L;

            /**
             * a curve that modifies how long people wait, given the initial presumed time
             */
            public final ICurve d_waitTime;
            
            public SimpleWaitUntilSrc(ICurve waitTime) {
                d_waitTime = waitTime;
            }
            
            @Override
            public int hashCode() {
                int hash = 7;
                hash = 31 * hash + theUtil.hashCode(d_waitTime);
                return hash;
            }
            
            @Override
            public boolean equals(Object obj) {
                // Requires the exact same class, so subclasses never compare equal to this one.
                return obj!=null && getClass()==obj.getClass() &&  d_waitTime.equals(((SimpleWaitUntilSrc)obj).d_waitTime);
            }
            
            @Override
            public IEventTime toSim() {
                // Casts the curve to IDistributedVal. A curve that does not implement it throws a
                // ClassCastException.
                return new SimpleEventTime((IDistributedVal) d_waitTime);
            }

            @Override
            public SimpleWaitUntilSrc convertToSimple() {
                return this;
            }

            @Override
            public ListedWaitUntilSrc convertToList() {
                // Yields a one-element list holding a constant curve built from the wait time by
                // CurveUtil.
                return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal) d_waitTime, 1)));
            }

            @Override
            public CycledWaitUntilSrc convertToIntervals() {
                // Keeps the wait time as the initial delay and adds a constant 5-second interval.
                return new CycledWaitUntilSrc(d_waitTime, new ConstantCurve(new UnitDouble(5.0, SI.SECOND)));
            }
        }
        
        public static class ListedWaitUntilSrc implements Serializable, IWaitUntilSrc {
            static final long serialVersionUID = 1L;
            
            /**
             * the simulation times at which to trigger "Continue"
             */
            public final List<ICurve> d_goTimes;

            public ListedWaitUntilSrc(List<ICurve> goTimes) {
                // Wraps the caller's list in a read-only view. Later changes to the caller's list
                // still show through it.
                d_goTimes = Collections.unmodifiableList(goTimes);
            }

            @Override
            public int hashCode() {
                int hash = 7;
                hash = 31 * hash + theUtil.hashCode(d_goTimes);
                return hash;
            }
            
            @Override
            public boolean equals(Object obj) {
                return obj!=null && getClass()==obj.getClass() && d_goTimes.equals(((ListedWaitUntilSrc)obj).d_goTimes);
            }
            
            @Override
            public IEventTime toSim() {
                return new ListedEventTime(d_goTimes);
            }

            @Override
            public SimpleWaitUntilSrc convertToSimple() {
                // Keeps only the first entry, or 0 seconds when the list is empty. For example, a
                // list of 10 s, 20 s and 30 s becomes a simple wait of 10 s.
                ICurve first = (ICurve)d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
                return new SimpleWaitUntilSrc(first);
            }

            @Override
            public ListedWaitUntilSrc convertToList() {
                return this;
            }

            @Override
            public CycledWaitUntilSrc convertToIntervals() {
                // Uses the first entry, or 0 seconds, as the initial delay with a 5-second
                // interval. The list 10 s, 20 s, 30 s gives an initial delay of 10 s and an
                // interval of 5 s.
                ICurve first = (ICurve)d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
                return new CycledWaitUntilSrc(first, new ConstantCurve(new UnitDouble(5.0, SI.SECOND)));
            }
        }
        
        public static class CycledWaitUntilSrc implements Serializable, IWaitUntilSrc {
            static final long serialVersionUID = 1L;
            
            /**
             * {@link ICurve} for initial delay (if any) before first interval check
             */
            public final ICurve d_initialTime;
            
            /**
             *  amount of simulation time between triggering "Continue"
             */
            public final ICurve d_intervalTime;
            
            public CycledWaitUntilSrc(ICurve initialTime, ICurve interval) {
                d_initialTime = initialTime;
                d_intervalTime = interval;
            }
            
            @Override
            public int hashCode() {
                int hash = 7;
                // Hashes the same two curves that equals compares, so equal instances hash alike.
                hash = 31 * hash + theUtil.hashCode(d_intervalTime);
                hash = 31 * hash + theUtil.hashCode(d_initialTime);
                return hash;
            }
            
            @Override
            public boolean equals(Object obj) {
                return obj!=null && getClass()==obj.getClass() && d_initialTime.equals(((CycledWaitUntilSrc)obj).d_initialTime) && d_intervalTime.equals(((CycledWaitUntilSrc)obj).d_intervalTime);
            }

            @Override
            public IEventTime toSim() {
                // Casts both curves to IDistributedVal, so both must implement it.
                return new CycledEventTime((IDistributedVal)d_initialTime, (IDistributedVal)d_intervalTime);
            }

            @Override
            public SimpleWaitUntilSrc convertToSimple() {
                // Drops the interval and keeps only the initial delay.
                return new SimpleWaitUntilSrc(d_initialTime);
            }

            @Override
            public ListedWaitUntilSrc convertToList() {
                // Keeps the initial delay as a single constant entry and drops the interval.
                return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal) d_initialTime, 1)));
            }

            @Override
            public CycledWaitUntilSrc convertToIntervals() {
                return this;
            }
        }
    }
