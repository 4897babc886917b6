/*
 * Writes one CSV of measurement-region results: three header rows (names, quantities, units), then
 * one row per frame. Each row is the time followed by, for each region in turn, its density,
 * velocity, optional seek velocity and count. Calls must go constructor, open, writeHeader, then
 * writeFrame for each step, then close. writeHeader and writeFrame apply the same filter
 * (description null, SEEKVEL only when enabled) in the same enum and region order, which keeps the
 * data cells under their headers. For example, two regions with seek speed off give 1 + 2×3 = 7
 * columns.
 */
package inferno.sim.output;

import inferno.data2.MeasurementRegion;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * MeasurementRegionWriter is responsible for writing the data output for all the measurement
 * regions in the {@link KB} at each time step.
 */
public class MeasurementRegionWriter implements Closeable, Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Holds the target file until open wraps it in a text stream.
	 */
	private SerializedOutputStream d_stream;
	private final CSVWriter d_out;
	private boolean d_seekSpeed;
	
	public MeasurementRegionWriter(Param param) {
		String fileName = String.format("%s_measurement-regions.csv", param.out_snapshot_base);
		d_stream = new SerializedOutputStream(fileName);
		d_out = new CSVWriter();
		// Read once at construction, so the header and every frame agree on whether the seek
		// velocity column exists.
		d_seekSpeed = param.measurement_region_seekspeed;
	}
	
	public void open() throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_stream));
	}
	
	public void close() throws IOException {
		d_out.close();
	}
	
	public void writeHeader(KB kb) {
		List<MeasurementRegionWriter$Column> cols = new ArrayList<>();
		// The time column comes first and is added once, outside the region loop.
		cols.add(new MeasurementRegionWriter$Column(MeasurementRegionWriter$Header.TIME));
		kb.getDensityRegions().forEach(region -> {
			for (MeasurementRegionWriter$Header header : MeasurementRegionWriter$Header.values()) {
				if (header == MeasurementRegionWriter$Header.SEEKVEL && !d_seekSpeed)
					continue;
				// Skips TIME, which is the only entry with a description, so it is not repeated
				// for each region.
				if (header.desc != null)
					continue;
				// Each region's columns all carry the region name in the first row, and the
				// quantity row below tells them apart.
				cols.add(new MeasurementRegionWriter$Column(region.name, header));
			}
		});
		for (MeasurementRegionWriter$Column col : cols)
			d_out.add(col.name);
		d_out.nextRow();
		for (MeasurementRegionWriter$Column col : cols)
			d_out.add(col.header.quantity.fileStr);
		d_out.nextRow();
		for (MeasurementRegionWriter$Column col : cols)
			d_out.add(col.header.unit.fileStr);
		d_out.nextRow();
		d_out.flush();
	}
	
	public void writeFrame(KB kb, double t) {
		d_out.add(t, 2);
		// The column list is rebuilt on every frame with the same filter as writeHeader, so it
		// matches the header's per-region columns.
		List<MeasurementRegionWriter$Header> headers = Stream.of(MeasurementRegionWriter$Header.values())
				.filter(header -> header.desc == null && (d_seekSpeed || header != MeasurementRegionWriter$Header.SEEKVEL))
				.collect(Collectors.toList());
		// The regions must come back in the same order as in writeHeader; otherwise values land
		// under another region's name.
		for (MeasurementRegion region : kb.getDensityRegions()) {
			headers.stream()
					.mapToDouble(header -> header.getData.applyAsDouble(region.data))
					.forEach(value -> d_out.add(value, 2));
		}
		d_out.nextRow();
		d_out.flush();
	}
}
