package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

/**
 * How many occupants an occupant source releases over time.
 */
public interface IOccSourceFlowrate extends Serializable {

	/**
	 * Number of occupants to release during the next dt seconds from the current simulation time
	 */
	int releaseOccs(KB kb, double dt);

	/** Most occupants the source can have released by the given time */
	int getMaxCount(double time);

	/** True if the source is releasing occupants at the current simulation time */
	boolean isFlowing(KB kb);

	/** Time after which no more occupants are released */
	double getEndTime(KB kb);

	/** Passes each function this flow rate is made of to funcConsumer */
	void getFunctions(Consumer<? super IFunction1d> funcConsumer);

	/**
	 * The flow rate as written to the simulator's JSON input
	 * @param getFuncIx index of a function in the input's function list
	 */
	JSONObject toJson(ToIntFunction<IFunction1d> getFuncIx);
}
