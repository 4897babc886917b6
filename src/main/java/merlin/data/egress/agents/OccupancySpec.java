/*
 * Bundles an occupant count object with an integer spacing code, either OCCSPAC_UNIFORM or
 * OCCSPAC_RANDOM. Equality compares the count with Objects.equals and the spacing code by value,
 * and setData and the copy constructor copy both fields through their setters.
 */
package merlin.data.egress.agents;

import java.util.Objects;

/** Occupant count and spacing of an occupancy */
public class OccupancySpec implements Cloneable {
	public static final int OCCSPAC_UNIFORM = 0;
	public static final int OCCSPAC_RANDOM = 1;
	
	/**
	 * The count object is shared by reference: setData and clone copy the reference, not the
	 * object.
	 */
	private IOccCount d_occType;
	
	private int d_occSpacing;

	public OccupancySpec() {
	}
	
	public OccupancySpec(OccupancySpec clone) {
		setData(clone);
	}
	
	public void setData(OccupancySpec orig) {
		// Skips the copy when the two specs are already equal.
		if (this.equals(orig)) return;

		this.setOccCount(orig.d_occType);
		this.setSpacing(orig.d_occSpacing);
	}
	
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof OccupancySpec)) return false;
		
		OccupancySpec os = (OccupancySpec)o;
		return Objects.equals(d_occType, os.d_occType) &&
			   (d_occSpacing == os.d_occSpacing);
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone and this spec share one count object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException exp) {
			assert(false);
			return null;
		}
	}
	
	public void setOccCount(IOccCount ioc) {
		d_occType = ioc;
	}

	public IOccCount getOccCount() {
		return d_occType;
	}
	
	public void setSpacing(int oss) {
		d_occSpacing = oss;
	}
	
	public int getSpacing() {
		return d_occSpacing;
	}
	
	/**
	 * String keys naming the count, characteristic distribution and spacing settings.
	 */
	public static final Object OCC_COUNT = "OccupancySpec.OCC_COUNT";
	public static final Object OCC_CHAR_DIST = "OccupancySpec.OCC_CHAR_DIST";
	public static final Object OCC_SPACING = "OccupancySpec.OCC_SPACING";
}
