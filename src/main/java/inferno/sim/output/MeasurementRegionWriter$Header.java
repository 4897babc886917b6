/*
 * Defines the measurement-region CSV columns: each entry has an optional description, a quantity
 * and a unit for the three header rows, and a getter that pulls its value from a region's data.
 * TIME is the only entry with a description, and the writer uses that to emit it once rather than
 * once per region. The order of the entries fixes the order of each region's columns in both the
 * header and the data rows.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.MeasurementRegion;

import java.util.function.ToDoubleFunction;

public enum MeasurementRegionWriter$Header implements WriterIntl.IColHeader {
	/**
	 * TIME's getter is never used for data rows, because writeFrame writes the time directly and
	 * skips every entry whose description is set.
	 */
	TIME(intl("Time"), intl("Time"), intl("s"), data -> data.time),
	DENSITY(null, intl("Density"), intl("pers/m2"), data -> data.density),
	VELOCITY(null, intl("Velocity"), intl("m/s"), data -> data.velocity),
	SEEKVEL(null, intl("SeekVelocity"), intl("m/s"), data -> data.seekVelocity),
	COUNT(null, intl("Count"), intl("pers"), data -> data.count);
	
	/**
	 * A null description marks the entry as a per-region column, which is labelled by the region
	 * name instead.
	 */
	public final WriterIntl.ColHeaderString desc;
	public final WriterIntl.ColHeaderString quantity;
	public final WriterIntl.ColHeaderString unit;
	/**
	 * writeFrame applies this to each region's data once per frame to produce that region's cell
	 * for this column.
	 */
	public final ToDoubleFunction<MeasurementRegion.Data> getData;
	
	private MeasurementRegionWriter$Header(WriterIntl.ColHeaderString desc, WriterIntl.ColHeaderString quantity,
			WriterIntl.ColHeaderString unit, ToDoubleFunction<MeasurementRegion.Data> getData) {
		this.desc = desc;
		this.quantity = quantity;
		this.unit = unit;
		this.getData = getData;
	}
	
	@Override
	public String toString() {
		return desc().toString();
	}

	@Override
	public final WriterIntl.ColHeaderString desc() {
		// Substitutes an empty header string for a null description, so toString and interface
		// callers never receive null for the per-region entries.
		return desc != null ? desc : new WriterIntl.ColHeaderString();
	}

	@Override
	public WriterIntl.ColHeaderString quantity() {
		return quantity;
	}

	@Override
	public WriterIntl.ColHeaderString unit() {
		return unit;
	}
}
