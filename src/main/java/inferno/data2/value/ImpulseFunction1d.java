package inferno.data2.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.theUtil;

/**
 * A constant default value with pulses laid over it. indexOf binary-searches the pulse starts, so
 * entries must be sorted by x. The list is kept as passed in, not copied.
 */
public class ImpulseFunction1d implements IFunction1d, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public final double defaultValue;
	public final List<Pulse> entries;
	
	/**
	 * An empty list is rejected here, so indexOf's non-empty precondition holds for lists built
	 * through this constructor.
	 */
	public ImpulseFunction1d(double defaultValue, List<Pulse> entries) {
		if (entries.isEmpty()) {
			throw new IllegalArgumentException();
		}
		this.defaultValue = defaultValue;
		this.entries = entries;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (other == null || !other.getClass().equals(this.getClass())) {
			return false;
		} else {
			ImpulseFunction1d v = (ImpulseFunction1d)other;
			return this.defaultValue == v.defaultValue
				&& this.entries.equals(v.entries);
		}
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.defaultValue, this.entries);
	}
	
	/** Find a simpler expression of this function */
	public ImpulseFunction1d optimize() {
		// merge adjacent pulses of equal height
		ArrayList<Pulse> entries = new ArrayList<>(this.entries.size());
		// A run continues while each pulse starts within 1e-12 of the previous end and has exactly
		// the same height. For example, (x 0, dur 1, y 5) and (x 1, dur 2, y 5) become (x 0, dur
		// 3, y 5).
		for (int i=0; i<this.entries.size();) {
			
			// what is the first pulse in this sequence?
			Pulse firstPulse = this.entries.get(i);
			
			// look for the last pulse in the sequence
			double y = firstPulse.y;
			int pulseCount = 1;
			Pulse lastPulse = firstPulse;
			int j = i + 1;
			for (; j<this.entries.size(); j++) {
				Pulse pulse = this.entries.get(j);
				
				// are the two pulses close enough?
				if (!theUtil.eq(lastPulse.getX2(), pulse.x, 1e-12)) {
					break;
				}
				
				// are the heights the same?
				if (pulse.y != y) {
					break;
				}
				
				pulseCount += 1;
				lastPulse = pulse;
			}
			
			// if there's no redundancy, use the pulse verbatim
			if (pulseCount == 1) {
				entries.add(this.entries.get(i));
			} else {
				// otherwise, consolidate the run of [i,j) into a single pulse
				firstPulse = this.entries.get(i);
				lastPulse = this.entries.get(i + pulseCount - 1);
				entries.add(new Pulse(firstPulse.x, lastPulse.getX2() - firstPulse.x, y));
			}
			
			// skip past the pulses just handled
			if (pulseCount == 1) {
				i += 1;
			} else {
				i += pulseCount;
			}
		}
		// Each merge removes at least one entry, so an unchanged size means nothing merged.
		if (entries.size() == this.entries.size()) {
			// optimizations didn't do anything
			return this;
		}
		entries.trimToSize();
		
		return new ImpulseFunction1d(this.defaultValue, entries);
	}

	@Override
	public double getEndX() {
		
		// the default value extends to infinity
		if (defaultValue != 0.0) {
			return Double.POSITIVE_INFINITY;
		}
		
		// otherwise, find the latest non-zero pulse
		for (int i=entries.size() - 1; i >= 0; i--) {
			Pulse pulse = entries.get(i);
			if (pulse.y != 0.0) {
				return pulse.getX2();
			}
		}
		
		// all pulses are zero-valued and thus redundant
		return 0.0;
	}
	
	@Override
	public double get(double x) {
		if (entries.isEmpty()) {
			return defaultValue;
		}
		int i = indexOf(x);
		return i >= 0
			? entries.get(i).y
			: defaultValue;
	}
	
	/**
	 * Find the index of the pulse which "covers" x. Result is -1 if x is below all pulses.
	 * If x is past the end of pulse i but not covered by another pulse, the result is -(i + 2).
	 * Otherwise, the index of the covering pulse is returned.
	 */
	public int indexOf(double x) {
		assert !entries.isEmpty();
		
		// On a miss, -i - 2 is the last pulse starting below x. For example, with starts [0, 5]
		// and x 3, the search returns -2, giving pulse 0.
		int i = Collections.binarySearch(theUtil.map(entries, p -> p.x), x);
		if (i >= 0) {
			return i;
		}
		i = -i - 2;
		if (i < 0) {
			return -1; // below all
		}
		// The end point x + duration counts as covered.
		if (x > entries.get(i).getX2()) {
			return -(i + 1) - 1; // between pulses
		}
		return i;
	}

	@Override
	public double getAUC(double x1, double x2) {
		if (entries.isEmpty()) {
			return defaultValue*(x2 - x1);
		}
		assert x1 <= x2;
		
		// ignore the trivial case of an empty domain
		if (x1 == x2) {
			return 0.0;
		}
		
		int i1 = indexOf(x1);
		int i2 = indexOf(x2);
		double auc = 0.0;
		
		// x1 is outside any pulse?
		if (i1 < 0) {
			
			// x1 and x2 are between the same pulses?
			if (i1 == i2) {
				return defaultValue*(x2 - x1);
			}
			
			// otherwise, only interested in the pulses above x1 to the pulse below x2
			i1 = -i1 - 1;
			assert i1 < entries.size();
			Pulse pulse1 = entries.get(i1);
			assert pulse1.x >= x1;
			
			// add in the default value from x1 to the first pulse
			auc += defaultValue*(pulse1.x - x1);
			x1 = pulse1.x;
		}
		// x2 is outside any pulse?
		if (i2 < 0) {
			// This turns -(k + 2) into k, the last pulse ending before x2. It cannot be -1 here,
			// since that forces i1 to -1 and the early return.
			i2 = -i2 - 2;
			assert i2 >= 0;
			Pulse pulse2 = entries.get(i2);
			assert x2 >= pulse2.getX2();
			
			// add in the default value from the last pulse to x2
			auc += defaultValue*(x2 - pulse2.getX2());
			x2 = pulse2.getX2();
		}
		
		// walk the pulses from i1 up to i2
		for (int i=i1; i<i2; i++) {
			Pulse pulse = entries.get(i);
			
			// add the area of this pulse
			auc += (pulse.getX2() - x1)*pulse.y;
			x1 = pulse.getX2();
			
			// add the area of the default value until the next pulse
			Pulse pulseNext = entries.get(i + 1);
			auc += (pulseNext.x - x1)*defaultValue;
			x1 = pulseNext.x;
		}
		
		// add in the area of the last pulse
		Pulse pulse2 = entries.get(i2);
		auc += (x2 - x1)*pulse2.y;
		
		return auc;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", "impulse");
		
		JSONArray pulsesJson = new JSONArray();
		for (Pulse pulse : entries) {
			JSONObject pulseJson = new JSONObject();
			pulseJson.put("x", pulse.x);
			pulseJson.put("duration", pulse.duration);
			pulseJson.put("y", pulse.y);
			pulsesJson.add(pulseJson);
		}
		json.put("defaultVal", defaultValue);
		json.put("pulses", pulsesJson);
		
		return json;
	}
	
	public static ImpulseFunction1d parse(JSONObject json) {
		double defaultVal = JsonUtil.getDouble(json, "defaultVal");
		JSONArray pulsesJson = (JSONArray)json.get("pulses");
		List<Pulse> pulses = new ArrayList<>(pulsesJson.size());
		// Non-object elements are skipped. An empty pulses array makes the constructor throw.
		for (JSONObject pulseJson : theUtil.filter(pulsesJson, JSONObject.class)) {
			double x = JsonUtil.getDouble(pulseJson, "x");
			double duration = JsonUtil.getDouble(pulseJson, "duration");
			double y = JsonUtil.getDouble(pulseJson, "y");
			pulses.add(new Pulse(x, duration, y));
		}
		return new ImpulseFunction1d(defaultVal, pulses);
	}
	
	public static class Pulse implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public final double x;
		public final double duration;
		public final double y;
		
		public Pulse(double x, double duration, double y) {
			this.x = x;
			this.duration = duration;
			this.y = y;
		}
		
		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			} else if (other == null || !other.getClass().equals(this.getClass())) {
				return false;
			} else {
				Pulse that = (Pulse)other;
				return this.x == that.x
					&& this.duration == that.duration
					&& this.y == that.y;
			}
		}
		
		@Override
		public int hashCode() {
			return 0xaf793 ^ Objects.hash(this.x, this.duration, this.y);
		}
		
		public double getX2() {
			return x + duration;
		}
		
		public double getArea() {
			return duration*y;
		}
	}
}
