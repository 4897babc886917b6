/*
 * Describes the two kinds of door flow rate limit: Limited holds a fixed maximum value, and
 * FromDensity is a stateless marker whose shared instance is FROM_DENSITY. Both are serializable
 * and compare by value, so equal settings are equal objects.
 */
package merlin.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** 
 * Flow rate limit of door nodes.
 */
public interface IEgressFlowrate {
	
	/**
	 * The unbounded case is a Limited with a positive-infinite maximum rather than a separate
	 * type.
	 */
	public static Limited UNLIMITED = new Limited(SIUS.newud(Double.POSITIVE_INFINITY, 13));
	
	public static class Limited implements Serializable, IEgressFlowrate {
		private static final long serialVersionUID = 1L;

		/** Max value*/
		public final UnitDouble maxVal;
		
		public Limited(UnitDouble maxVal) {
			this.maxVal = maxVal;
		}
		
		@Override
		public int hashCode() {
			// Combines a fixed constant with the hash of maxVal, matching equals, which compares
			// maxVal; a null maxVal throws here.
			return 0xf3243fa ^ maxVal.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this
					|| (obj instanceof Limited && ((Limited)obj).maxVal.equals(maxVal));
		}

		@Override
		public String toString() {
			return Global.format(maxVal);
		}
	}
	
	public static class FromDensity implements Serializable, IEgressFlowrate {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Replaces each deserialized copy with FROM_DENSITY, so loaded objects share the one
		 * instance.
		 */
		private Object readResolve() throws ObjectStreamException {
			return FROM_DENSITY;
		}

		@Override
		public int hashCode() {
			return 0x23234ff3;
		}

		@Override
		public boolean equals(Object obj) {
			// Any FromDensity equals any other, since the class carries no state.
			return obj == this
					|| (obj instanceof FromDensity);
		}

		@Override
		public String toString() {
			return "From Density";
		}
	}
	
	/** The shared instance of FromDensity; deserialization resolves to it.*/
	public static FromDensity FROM_DENSITY = new FromDensity();
	
}
