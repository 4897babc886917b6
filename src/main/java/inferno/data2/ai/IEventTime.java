/*
 * Each implementation of IEventTime works out an event time in seconds of simulation time, usually
 * by sampling one or more distributed values with the caller's Random. InputFileInfo ties each
 * implementation to a JSON "type" key and to a writer and reader pair. The JSON stores
 * distributions only as integer indices: the writer gets each index from distSaver, and the reader
 * turns it back into a distribution with distReader. getDistributions reports the same
 * distributions that the writers save, so a caller can collect them before saving.
 */
package inferno.data2.ai;

import inferno.sim.KB;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Source of the time when some task starts.
 */
public interface IEventTime{
	/**
	 * The file type used when outputing this object.
	 */
	IEventTime.InputFileInfo getInputFileInfo();

	/**
	 * Get the evaluated event time.
	 * @return Wait time in seconds.  Number of seconds in the environment based on kb.getCurrentSimTime().
	 */
	double getEventTime(KB kb, Random rand);

	/**
	 * Passes each distributed value that this event time samples to out. Auto passes nothing, and
	 * ListedEventTime passes every curve in list order.
	 */
	void getDistributions(Consumer<? super IDistributedVal<?>> out);

	/**
	 * Rebuilds an event time from its JSON object, mapping the stored integer indices back to
	 * distributions with distReader.
	 */
	public static interface FromJson<T extends IEventTime>{
		T get(JSONObject info, IntFunction<IDistributedVal<UnitDouble>> distReader);
	}
	/**
	 * Writes an event time to JSON, storing the integer that distSaver returns for each
	 * distribution in place of the distribution itself.
	 */
	public static interface ToJson<T extends IEventTime>{
		JSONObject get(T thisVal, ToIntFunction<IDistributedVal<UnitDouble>> distSaver);
	}

	public static enum InputFileInfo{

		/**
		 * Auto holds no state, so its JSON carries only the type key and reading it always yields
		 * the shared INSTANCE.
		 */
		AUTO("IWaitUntilSrc.AUTO", IEventTime.Auto.class,
			(obj,d)->obj.getInputFileInfo().newJsonObj(),
			(obj,d)->Auto.INSTANCE
		),
		/**
		 * Occurs a delay after the current simulation time.
		 */
		DELAY("IWaitUntilSrc.DELAY", IEventTime.Delay.class,
			(obj, distSaver)->{
				// Every writer starts from newJsonObj, so each output carries the "type" key that
				// findType reads back.
				final JSONObject jsonObj=obj.getInputFileInfo().newJsonObj();
				jsonObj.put("value", distSaver.applyAsInt(obj.value));
				return jsonObj;
			},
			(info, distReader)->new IEventTime.Delay(distReader.apply(JsonUtil.getInt(info, "value")))
		),
		SIMPLE("IWaitUntilSrc.SIMPLE", IEventTime.SimpleEventTime.class,
			(obj, distSaver)->{
				final JSONObject jsonObj=obj.getInputFileInfo().newJsonObj();
				jsonObj.put("waitTime", distSaver.applyAsInt(obj.d_waitTime));
				return jsonObj;
			},
			(info, distReader)->new IEventTime.SimpleEventTime(distReader.apply(JsonUtil.getInt(info, "waitTime")))
		),
		CYCLE("IWaitUntilSrc.CYCLE", IEventTime.CycledEventTime.class,
			(obj,distSaver)->{
				final JSONObject jsonObj=obj.getInputFileInfo().newJsonObj();
				jsonObj.put("initTime", distSaver.applyAsInt(obj.d_initialTime));
				jsonObj.put("intervalTime", distSaver.applyAsInt(obj.d_intervalTime));
				return jsonObj;
			},
			(info,distReader)->new IEventTime.CycledEventTime(distReader.apply(JsonUtil.getInt(info, "initTime")), distReader.apply(JsonUtil.getInt(info, "intervalTime")))
		),
		/**
		 * LIST saves one index per curve in a "times" array, keeping list order because
		 * ListedEventTime depends on that order.
		 */
		LIST("IWaitUntilSrc.LIST", IEventTime.ListedEventTime.class,
			(obj,distSaver)->{
				final JSONObject jsonObj=obj.getInputFileInfo().newJsonObj();

				final JSONArray times=new JSONArray();
				for(ICurve t : obj.d_goTimes){
					times.add(distSaver.applyAsInt(t));
				}
				jsonObj.put("times", times);
				return jsonObj;
			},
			(info,distReader)->{
				final JSONArray timesJson=(JSONArray)info.get("times");
				final List<ICurve> times=new ArrayList<>();
				for(Object o : timesJson){
					// Each value that distReader returns is cast to ICurve, so a stored index must
					// refer to a curve, or a ClassCastException follows.
					times.add((ICurve)distReader.apply(JsonUtil.getNum(o).intValue()));
				}
				return new IEventTime.ListedEventTime(times);
			}
		),
		;

		public final String key;
		public final Class<?> clazz;

		/**
		 * These fields use raw types so callers can apply them to any IEventTime; the object
		 * passed must be an instance of this constant's clazz.
		 */
		public final IEventTime.ToJson toJson;
		public final IEventTime.FromJson fromJson;

		<T extends IEventTime> InputFileInfo(String key, Class<T> clazz, IEventTime.ToJson<T> toJson, IEventTime.FromJson<T> fromJson){
			this.key=key;
			this.clazz=clazz;
			this.toJson=toJson;
			this.fromJson=fromJson;
		}

		private JSONObject newJsonObj(){
			final JSONObject jsonObj=new JSONObject();
			jsonObj.put("type", key);
			return jsonObj;
		}

		/**
		 * Matches the "type" string without regard to case, in declaration order; a missing type
		 * is null and matches no key, so it ends in the IOException.
		 */
		public static InputFileInfo findType(JSONObject jsonObj) throws IOException{
			final String type=(String)jsonObj.get("type");
			final Optional<InputFileInfo> match=Stream.of(InputFileInfo.values()).filter(a->a.key.equalsIgnoreCase(type)).findFirst();
			if(match.isEmpty()){
				throw new IOException(String.format("Unknown event time type: %s", type));
			}
			return match.get();
		}

	}

	/**
	 * IWaitUntilSrc that always occurs after a delay.
	 */
	public static class Delay implements IEventTime, Serializable{
		private static final long serialVersionUID=1L;

		/**
		 * Time until something happens
		 */
		public final IDistributedVal<UnitDouble> value;

		public Delay(IDistributedVal<UnitDouble> value){
			this.value=value;
		}

		@Override
		public boolean equals(Object obj){
			if(obj==this){
				return true;
			}else if(obj==null || !obj.getClass().equals(getClass())){
				return false;
			}else{
				final Delay b=(Delay)obj;
				return b.value.equals(value);
			}
		}

		@Override
		public int hashCode(){
			// Depends only on value, as equals does, so equal delays always hash alike.
			return 0x07F89234 ^ value.hashCode();
		}

		@Override
		public String toString(){
			return String.format("Delay: %s", value.toString());
		}

		@Override
		public double getEventTime(KB kb, Random rand){
			// Draws a fresh sample on each call and adds it to the current time, so at sim time 30
			// a 5 s sample gives 35.
			final UnitDouble v=value.getValue(rand);
			return kb.getCurrentSimTime()+v.get(SI.SECOND);
		}

		@Override
		public InputFileInfo getInputFileInfo(){
			return InputFileInfo.DELAY;
		}

		@Override
		public void getDistributions(Consumer<? super IDistributedVal<?>> out){
			out.accept(value);
		}


	}

	/**
	 * Time that starts at fixed time and repeats for fixed time.
	 */
	public static class CycledEventTime implements IEventTime, Serializable{
		static final long serialVersionUID=1L;
		public final IDistributedVal<UnitDouble> d_initialTime;
		public final IDistributedVal<UnitDouble> d_intervalTime;

		public CycledEventTime(IDistributedVal<UnitDouble> initialTime, IDistributedVal<UnitDouble> intervalTime){
			d_initialTime=initialTime;
			d_intervalTime=intervalTime;
		}

		@Override
		public double getEventTime(KB kb, Random rand){
			final double simTime=kb.getCurrentSimTime();
			final double initialTime=d_initialTime.getValue(rand).get(SI.SECOND);

			//Event hasn't occured yet.
			if(simTime<initialTime){
				return initialTime;
			}else{
				final double interval=d_intervalTime.getValue(rand).get(SI.SECOND);
				final double elapsed=simTime-initialTime;
				final double wholeIntervalsElapsed=Math.ceil(elapsed/interval);
				return initialTime+wholeIntervalsElapsed*interval;
			}
		}

		@Override
		public InputFileInfo getInputFileInfo(){
			return InputFileInfo.CYCLE;
		}

		@Override
		public void getDistributions(Consumer<? super IDistributedVal<?>> out){
			out.accept(d_initialTime);
			out.accept(d_intervalTime);
		}

	}

	/**
	 * Event time that is chosen automatically; getEventTime() returns NaN.
	 */
	public static class Auto implements IEventTime, Serializable{
		private static final long serialVersionUID=1L;

		/**
		 * The instance.
		 */
		public static final IEventTime.Auto INSTANCE=new IEventTime.Auto();
		/**
		 * The private constructor, together with readResolve, keeps INSTANCE the only instance
		 * even after deserialization.
		 */
		private Auto(){
			super();
		}

		private Object readResolve() throws ObjectStreamException{
			return INSTANCE;
		}

		@Override
		public String toString(){
			return "Automatic";
		}

		@Override
		public double getEventTime(KB kb, Random rand){
			// NaN tells the caller that no time was chosen here.
			return Double.NaN;
		}

		@Override
		public InputFileInfo getInputFileInfo(){
			return InputFileInfo.AUTO;
		}

		@Override
		public void getDistributions(Consumer<? super IDistributedVal<?>> out){
			//Do nothing.
		}

	}



	public static class SimpleEventTime implements IEventTime, Serializable{
		static final long serialVersionUID=1059401209432914162L;

		public final IDistributedVal<UnitDouble> d_waitTime;

		public SimpleEventTime(IDistributedVal<UnitDouble> waitTime){
			d_waitTime=waitTime;
		}

		@Override
		public double getEventTime(KB kb, Random rand){
			// Returns the sample as is, not offset by the current sim time as Delay does.
			return d_waitTime.getValue(rand).get(SI.SECOND);
		}

		@Override
		public InputFileInfo getInputFileInfo(){
			return InputFileInfo.SIMPLE;
		}

		@Override
		public void getDistributions(Consumer<? super IDistributedVal<?>> out){
			out.accept(d_waitTime);
		}

	}

	/**
	 * An IWaitUntilSrc chosen from a list of times.  It uses the first time whose maximum has not passed yet, or the last one.
	 * This assumes that times are increasing.
	 */
	public static class ListedEventTime implements IEventTime, Serializable{
		static final long serialVersionUID=1L;

		/**
		 * The listed event times.
		 */
		public final List<ICurve> d_goTimes;

		/**
		 * This is the maximum possible simulation time (in seconds) for each entry of {@link #d_goTimes},
		 * materialized for binary search.
		 */
		private transient double[] d_maxTimes;

		public ListedEventTime(List<ICurve> curves){
			// d_maxTimes is transient and starts null, so it is rebuilt lazily, including after
			// deserialization.
			d_goTimes=Collections.unmodifiableList(curves);
		}

		/**
		 * Synchronized so that concurrent first calls share a single built array. Each entry is
		 * the maximum of its curve in seconds, and the binary search assumes these entries are in
		 * ascending order.
		 */
		private synchronized double[] getMaxTimes(){
			if(d_maxTimes!=null){
				return d_maxTimes;
			}
			final double[] maxTimes=new double[d_goTimes.size()];
			for(int j=0;j<d_goTimes.size();++j){
				maxTimes[j]=d_goTimes.get(j).getMax().get(SI.SECOND);
			}
			d_maxTimes=maxTimes;
			return d_maxTimes;
		}

		@Override
		public double getEventTime(KB kb, Random rand){
			//Find the first time whose maximum is not before the current time; fall back to the last one.
			final double simTime=kb.getCurrentSimTime();

			//Use binary search cuz that's faster than linear!!

			int i=Arrays.binarySearch(getMaxTimes(), simTime);
			// A miss returns -(insertion point)-1, which turns into the first index whose maximum
			// is at least simTime. For example, with maxima [10,20,30], sim time 15 gives -2 and
			// then index 1. Sim time 35 gives index 3, which is clamped to the last entry, 2.
			if(i<0){
				i=-i-1;
			}
			if(i>=d_goTimes.size()){
				i=d_goTimes.size()-1;
			}

			// The chosen curve is sampled and its value returned in seconds, with no offset by the
			// current time.
			return d_goTimes.get(i).getValue(rand).getValue(SI.SECOND);
		}

		@Override
		public InputFileInfo getInputFileInfo(){
			return InputFileInfo.LIST;
		}

		@Override
		public void getDistributions(Consumer<? super IDistributedVal<?>> out){
			// Each curve is handed to out in list order.
			d_goTimes.stream().forEach(out);
		}

	}

}
