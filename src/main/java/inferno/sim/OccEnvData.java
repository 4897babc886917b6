/*
 * Tracks, per occupant, fire-simulation values sampled at head height, plus a derived obstruction
 * flag and an accumulated fractional effective dose (FED). init builds an unmodifiable catalogue
 * of quantities from the sensor list. It adds a synthetic obstruction entry and, only when CO2, CO
 * and O2 are all present, a synthetic FED entry. It then registers every agent. update selects
 * occupants whose reaction time has passed since their last sample, queries all their points in
 * one call and copies each row into that occupant's map. Occupants that are done have their
 * sampled values zeroed once and are skipped afterwards.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.fdsout.KbLink;
import inferno.io.fdsout.KbLink.SensorInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class OccEnvData implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static String FDS_CO2 = "CARBON DIOXIDE VOLUME FRACTION",
						     FDS_CO = "CARBON MONOXIDE VOLUME FRACTION",
						     FDS_O2 = "OXYGEN VOLUME FRACTION",
						     FDS_SOOT_VIS = "SOOT VISIBILITY",
						     FDS_FED_TOTAL = "*FED_TOTAL*",
						     FDS_OBSTRUCTED = "*OBSTRUCTED*";
	
	/**
	 * the fractional effective dose at which the human subject is expected to be incapacitated
	 */
	public final static double FED_CRITICAL_DOSE = 0.3;
	
	/**
	 * Catalogue keyed by FDS name. Insertion order fixes iteration order, and the map is wrapped
	 * unmodifiable at the end of init, so it must be filled before then.
	 */
	private Map<String, QInfo> d_fdsNameToQuantity = new LinkedHashMap<>();
	
	/**
	 * Per-occupant values. QInfo does not override equals, so lookups must use the same QInfo
	 * instances held in the catalogue.
	 */
	private Map<Occupant, Map<QInfo, Double>> d_values = new LinkedHashMap<>();
	/**
	 * Time of the last FED update, with NaN meaning never sampled. It only advances when FED is
	 * tracked, so without FED every occupant that is not done is sampled on each update.
	 */
	private Map<Occupant, Double> d_lastUpdate = new HashMap<>();
	
	/**
	 * This set contains occupants with zero-ed data. They are finalized so they no longer need to be queried.
	 */
	private Set<Occupant> d_finalized = new HashSet<>();

	public void init(KB kb) {
		KbLink dataLink = kb.getFdsOutputData();
		if (dataLink == null) return;
		for (SensorInfo sensorInfo : dataLink.getSensors()) {
			// Column of this quantity within each row returned by the output query.
			int ix = dataLink.getQuanityIndex(sensorInfo.quantity);
			QInfo qInfo = new QInfo(ix, sensorInfo.quantity.fdsName, sensorInfo.label,
					sensorInfo.quantity.unit);
			d_fdsNameToQuantity.put(sensorInfo.quantity.fdsName, qInfo);
		}
		
		// Obstruction takes the column after the entries added so far; with four sensor names it
		// gets index 4.
		QInfo qInfo = new QInfo(d_fdsNameToQuantity.size(), FDS_OBSTRUCTED, "OBSTRUCTED", "");
		d_fdsNameToQuantity.put(FDS_OBSTRUCTED, qInfo);
		
		if (d_fdsNameToQuantity.keySet()
				.containsAll(Arrays.asList(FDS_CO2, FDS_CO, FDS_O2)))
		{
			// Index -1 marks a synthetic quantity that is computed here rather than read from a
			// query row.
			qInfo = new QInfo(-1, FDS_FED_TOTAL, "FED", "");
			d_fdsNameToQuantity.put(FDS_FED_TOTAL, qInfo);
		}
		
		d_fdsNameToQuantity = Collections.unmodifiableMap(d_fdsNameToQuantity);
		
		for (OccAgent occAgent : kb.getAllAgentsEver()) {
			addOccupant(occAgent.getOcc(), kb.getCurrentSimTime());
		}
	}
	
	/**
	 * Starts every catalogued quantity at 0 and the last update at NaN, so the next update samples
	 * this occupant with a zero dose increment. Calling it again for the same occupant resets its
	 * data, including the accumulated FED.
	 */
	public void addOccupant(Occupant occ, double currentTime) {
		Map<QInfo, Double> emptyData = new HashMap<>();
		
		for (QInfo q : d_fdsNameToQuantity.values()) {
			emptyData.put(q, 0.0);
		}
		
		d_values.put(occ, emptyData);
		d_lastUpdate.put(occ, Double.NaN);
	}

	/**
	 * Zeroes every read quantity, including obstruction, but keeps the accumulated FED, which has
	 * index -1.
	 */
	private void finalizeAgentData(Occupant occ) {
		Map<QInfo, Double> occData = d_values.get(occ);
		for (QInfo q : d_fdsNameToQuantity.values()) {
			if (q.index != -1) { // skip synthetic quantities
				occData.put(q, 0.0);
			}
		}
	}
	
	public void update(KB kb, double currentTime) {
		KbLink outputData = kb.getFdsOutputData();
		if (kb.getFdsOutputData() == null || kb.getActiveAgents().isEmpty()) return;
		
		List<Occupant> occs = new ArrayList<>();
		
		
		for (Occupant occ : d_values.keySet()) {
			if (!occ.isDone()) {
				double lastUpdateTime = d_lastUpdate.get(occ);
				// Eligible when never sampled or when the reaction time has elapsed, within a 1e-6
				// tolerance; with a last update of 10.0 and reacTime 0.5, it is eligible from
				// 10.5.
				if (Double.isNaN(lastUpdateTime) || theUtil.ge(currentTime, lastUpdateTime + occ.reacTime, 1.0e-6)) {
					occs.add(occ);
				}
			} else {
				if (!d_finalized.contains(occ)) {
					finalizeAgentData(occ);
					d_finalized.add(occ);
				}
			}
		}
		
		if (occs.isEmpty()) return;
		List<Point3d> points = new ArrayList<>(); 
		for (Occupant occ : occs) {
			// Samples 90% of body height above the occupant's location, e.g. 1.62 m up for a 1.8 m
			// body.
			points.add(Util3D.add(occ.loc, new Vector3d(0, 0, 0.9 * occ.bodyShape.getHeight())));
		}

		// Row ix of the result corresponds to position ix in occs, which is why ix advances in
		// step with the loop below.
		double[][] valuesAtTime = outputData.query(currentTime, points);
		
		QInfo qFedTotal = d_fdsNameToQuantity.get(FDS_FED_TOTAL);
		QInfo qObstruction = d_fdsNameToQuantity.get(FDS_OBSTRUCTED);
		QInfo qCO = d_fdsNameToQuantity.get(FDS_CO), qCO2 = d_fdsNameToQuantity.get(FDS_CO2),
				qO2 = d_fdsNameToQuantity.get(FDS_O2);
			
		int ix = 0;
		for (Occupant occ : occs) {
			Map<QInfo, Double> occData = d_values.get(occ);
			
			// copy data
			for (QInfo q : d_fdsNameToQuantity.values()) {
				if (q.index != -1) { // skip synthetic quantities
					occData.put(q, valuesAtTime[ix][q.index]);
				}
			}
			
			// a queried value of 1 means not obstructed
			double obstructed = theUtil.eq(valuesAtTime[ix][qObstruction.index], 1.0, 1.0e-6) ? 0.0 : 1.0;
			// Replaces the raw column value copied above with 0 (clear) or 1 (obstructed).
			occData.put(qObstruction, obstructed);
			
			// compute FED if needed
			double lastUpdateTime = d_lastUpdate.get(occ);
			// The first sample contributes no dose because there is no previous time to measure
			// from.
			double deltaTime = Double.isNaN(lastUpdateTime) ? 0.0 : currentTime - lastUpdateTime;
			if (qFedTotal != null) {
				assert occData.containsKey(qCO);
				assert occData.containsKey(qCO2);
				assert occData.containsKey(qO2);
				double fedIncrease = calcFedIncrease(deltaTime,
						occData.get(qCO), occData.get(qCO2), occData.get(qO2),
						kb.getParams().smvHypoxiaLimit, obstructed);
				occData.put(qFedTotal, occData.get(qFedTotal) + fedIncrease);
				d_lastUpdate.put(occ, currentTime);
			}
			++ix;
		}
	}
	
	/**
	 * Calculates and returns additional total Fractional Effective Dose
	 * @param deltaTimeSec delta t in seconds
	 * @param obstructed obstruction level (0 = no obstruction, 1 = full obstruction)
	 */
	private static double calcFedIncrease(double deltaTimeSec,
			     double CO, double CO2, double O2, double smvHypoxiaLimit, double obstructed) {
		// No dose accrues for zero or negative elapsed time, any NaN gas value, or any obstruction
		// not equal to zero.
		if (deltaTimeSec <= 0.0 || Double.isNaN(CO) ||
				Double.isNaN(CO2) || Double.isNaN(O2) || !theUtil.eq0(obstructed, 1.0e-6)) return 0.0;
		
		double VE = 25.0 /* L/min */;
		double RMV = 30.0 /* L/min */;
		double Fvco2_carbonMonoxide = 3.317E-5;
		double vco2_carbonMonoxide = 1.036;
		double Kco2_CO = 0.1903;
		double Bco2_CO = 2.0004;
		double T1 = 8.13, T2 = 0.54, T4 = 20.9;
		
		// CO uptake term: 3.317e-5 times ppm CO raised to the power 1.036, scaled by the
		// ventilation ratio 25/30.
		double Fco2 = Fvco2_carbonMonoxide * Math.pow(ppm(CO), vco2_carbonMonoxide) * VE / RMV;
		double Fo2 = 0.0;
		
		// oxygen contribution only below the hypoxia limit
		if (O2 < smvHypoxiaLimit) {
			Fo2 = 1 / Math.exp(T1 - T2 * (T4 - pct(O2)));
		}
		
		// The CO term is multiplied by the CO2 hyperventilation factor exp(0.1903*%CO2 +
		// 2.0004)/7.1, which is about 1.04 at 0% CO2. The O2 term is then added, giving a dose per
		// minute.
		double DeltaFEDmin = Fco2 * (Math.exp(Kco2_CO * pct(CO2) + Bco2_CO) / 7.1) + Fo2;
		
		// Converts to the dose for the elapsed interval; 30 s multiplies the per-minute rate by
		// 0.5.
		return DeltaFEDmin * minutes(deltaTimeSec);
	}
	
	private static double ppm(double volFrac) {
		return volFrac * 1.0E6;
	}
	
	/**
	 * percentage
	 */
	private static double pct(double v) {
		return v * 100;
	}
	
	private static double minutes(double seconds) {
		return seconds / 60;
	}
	
	/**
	 * @return map of FDS quantity to metadata about it (output label, FDS name, unit)
	 */
	public Map<String, QInfo> getSupportedQuantities() {
		// After init this is the unmodifiable view, so callers cannot alter the catalogue.
		return d_fdsNameToQuantity;
	}
	
	public Map<QInfo, Double> getValues(Occupant occ) {
		// Returns the live map that update writes into, or null for an occupant never added.
		return d_values.get(occ);
	}

	/**
	 * Quantity info describes one human-readable FDS quantity
	 */
	public static class QInfo implements Serializable {
		private static final long serialVersionUID = 7597824456220467788L;
		/**
		 * Index of the quantity in FDS output
		 */
		public final int index;
		/**
		 * The official FDS name of the quantity
		 */
		public final String fdsName;
		/**
		 * User-assigned label for the output
		 */
		public final String outputLabel;
		/**
		 * The unit of the quantity
		 */
		public final String unit;
		
		public QInfo(int index, String fdsName, String outputLabel, String unit) {
			this.index = index;
			this.fdsName = fdsName;
			this.outputLabel = outputLabel;
			this.unit = unit;
		}
	}
}
