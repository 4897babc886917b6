/*
 * Writes one CSV row per new simulated time with the sim time, the sim step since the last row,
 * the wall-clock seconds spent on it, and their ratio. open must run before writeHeader or
 * writeFrame, and close ends the output. Wall time comes from System.nanoTime differences between
 * frames, and the serialization hooks carry the elapsed wall time across a save and restore.
 */
package inferno.sim.output;

import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.function.Supplier;

/**
 * Track "wall" time coinciding with simulated time intervals.
 */
public class DtWriter implements Closeable, Serializable {
	static final long serialVersionUID = 1L;
	private final CSVWriter d_out;
	private final SerializedOutputStream d_stream;
	private double d_tSimLast = 0.0;
	/**
	 * Nanoseconds elapsed before a save; writeFrame adds them once, then resets this to zero.
	 */
	private long d_wallAccum = 0l; // Nonzero only after serialization.
	private long d_tWallLast = System.nanoTime();
	
	public DtWriter(KB kb) {
		d_out = new CSVWriter();
		d_stream = new SerializedOutputStream(kb.getParams().out_dt_info);
	}

	/**
	 * 
	 * @param p not used
	 * @throws FileNotFoundException if the stream cannot be opened
	 */
	public void open(Param p) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_stream));
	}
	
	@Override
	public void close() throws IOException {
		d_out.close();
	}

	public void writeHeader(KB kb) {
		// Columns follow enum declaration order, which matches the add order in writeFrame.
		for (Header dt : Header.values()) {
			d_out.add(dt.get());
		}
		d_out.nextRow();
		d_out.flush();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Keep the wall time elapsed so far across serialization.
		d_wallAccum = System.nanoTime() - d_tWallLast;
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The nanoTime origin differs between JVM runs, so timing restarts from the moment of
		// restore.
		d_tWallLast = System.nanoTime();
	}
	
	public void writeFrame(KB kb, double tSim) {
		// A repeated time would make dtSim zero and the ratio divide by zero; because d_tSimLast
		// starts at 0.0, a frame at time 0 is also skipped.
		if (tSim == d_tSimLast) return;
		double dtSim = tSim - d_tSimLast;
		d_tSimLast = tSim;
		
		long tNow = System.nanoTime();
		long dtWallNs = d_wallAccum + tNow - d_tWallLast;
		d_wallAccum = 0l;
		d_tWallLast = tNow;
		double dtWall = 1e-9 * dtWallNs;

		d_out.add(tSim);
		d_out.add(dtSim);
		d_out.add(dtWall); // wall
		// For example, 0.5 s of wall time over a 0.25 s sim step gives 2.0, meaning the run is
		// slower than real time.
		double r = dtWall / dtSim;
		d_out.add(r); // wall/sim
		d_out.nextRow();

		d_out.flush();
	}

	public enum Header implements Supplier<WriterIntl.ColHeaderString> {
		TIME(WriterIntl.intl("Time (s)")),
		SIM_DT(WriterIntl.intl("Sim Dt (s)")),
		WALL_DT(WriterIntl.intl("Wall Dt (s)")),
		PERFORMANCE(WriterIntl.intl("Performance - wall/sim"))
		;
		public final WriterIntl.ColHeaderString val;
		
		private Header(WriterIntl.ColHeaderString s) {
			val = s;
		}
		
		@Override
		public String toString() {
			return val.toString();
		}

		@Override
		public WriterIntl.ColHeaderString get() {
			return val;
		}
	}
}
