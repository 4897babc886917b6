package inferno.data2.value;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * A function of one variable, y = f(x), as the simulator uses it (flow rates, speeds, fundamental
 * diagrams).
 */
public interface IFunction1d extends Serializable {

	/** The value at x */
	double get(double x);

	/** The x after which the function adds nothing more (infinite if it never ends) */
	double getEndX();

	/** Area under the curve between x1 and x2, x1 <= x2 */
	double getAUC(double x1, double x2);

	/** The function as written to the simulator's JSON input */
	JSONObject toJson();
}
