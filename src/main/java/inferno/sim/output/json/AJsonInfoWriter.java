/*
 * Base for the JSON output writers: each instance pairs the simulation KB with its own JSONWriter,
 * which the constructor flag builds pretty-printed or compact. Subclasses point the writer at a
 * file in open, hand it maps through getWriter().add from writeFrame or consolidate, and close
 * releases it. The static helpers shape values before they are added.
 */
package inferno.sim.output.json;

import inferno.io.JSONWriter;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.ListMap;
import thunderheadeng.util.theMath;

public abstract class AJsonInfoWriter implements Closeable, Serializable {
	static final long serialVersionUID = 1;
	
	private KB d_kb;
	private JSONWriter d_out;
	
	public AJsonInfoWriter(KB kb,  boolean prettyFormat) {
		d_kb = kb;
		d_out = new JSONWriter(prettyFormat);
	}
	
	protected KB getKb() {
		return d_kb;
	}
	
	protected JSONWriter getWriter() {
		return d_out;
	}

	/**
	 * Infinities pass through unchanged and NaN becomes null, so only finite values reach
	 * theMath.round with the given precision.
	 */
	protected static Double formatDouble(final double number, final int precision) {
		if (number == Double.POSITIVE_INFINITY) {
			return Double.POSITIVE_INFINITY;
		}
		else if (number == Double.NEGATIVE_INFINITY) {
			return Double.NEGATIVE_INFINITY;
		}
		else if (Double.isNaN(number)) {
			return null;
		}
		
		return theMath.round(number, precision);
	}

	@SuppressWarnings("unchecked")
	protected static ListMap<String, Object> convertToMapWithUnits(final Unit<?> unit, final Object value) {
		// Both keys are always present: a null unit is written as the string None and a null value
		// as an empty list.
		ListMap<String, Object> dataMap = new ListMap<>();

		if (unit != null)
			dataMap.put("unit", unit.toString());
		else 
			dataMap.put("unit", "None");

		if (value != null) 
			dataMap.put("data", value);

		else 
			dataMap.put("data", new ArrayList<>());

		return dataMap;
	}


	abstract public void open(final double time, final Param param) throws IOException;

	@Override
	public void close() {
		d_out.close();
	}

	abstract public void writeFrame(final double time);

	abstract public void consolidate();
}
