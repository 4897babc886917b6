/*
 * A constant function returns val for every x and gives its area as val times the interval width,
 * serializing to JSON tagged "const".
 */
package inferno.data2.value;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class ConstFunction1d implements IFunction1d, Serializable {
	
	static final long serialVersionUID = 1L;
	
	public final double val;
	
	public ConstFunction1d(double val) {
		this.val = val;
	}
	
	@Override
	public double get(double x) {
		return this.val;
	}
	
	@Override
	public boolean equals(Object o) {
		return o == this
			|| (o instanceof ConstFunction1d && ((ConstFunction1d)o).val == this.val);
	}
	
	@Override
	public int hashCode() {
		return 0xea3283f ^ Double.hashCode(this.val);
	}
	
	@Override
	public double getEndX() {
		// Only a zero value ends the function at 0; any other value extends to infinity.
		return this.val == 0 ? 0 : Double.POSITIVE_INFINITY;
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", "const");
		json.put("val", this.val);
		return json;
	}

	@Override
	public double getAUC(double x1, double x2) {
		assert x2 >= x1;
		// For example, val 2 over [1, 4] gives 6.
		return this.val*(x2 - x1);
	}
}
