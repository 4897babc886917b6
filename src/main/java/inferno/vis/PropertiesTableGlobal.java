/*
 * Fills a two-column property table with a snapshot of the simulation engine. initModel ignores
 * the reflected fields it is given and takes the row labels from NAMES, and update writes one
 * value per row into column 1. The values must be listed in NAMES order, so row i shows the value
 * named by NAMES[i].
 */
package inferno.vis;

import java.lang.reflect.Field;
import java.util.List;

import inferno.sim.Engine;
import inferno.sim.KB;

import thunderheadeng.util.Global;

/**
 * Lists the state of the whole simulation: its time and time step, whether it runs, and the
 * numbers of occupants.
 */
public class PropertiesTableGlobal extends AbstractPropertiesTable {

	private static final String[] NAMES = {
		"Sim time (s)",
		"Time step",
		"dt (s)",
		"Paused",
		"Finished",
		"Occupants remaining",
		"Occupants total",
	};

	public PropertiesTableGlobal() {
		super();
	}

	@Override
	public void initModel(Field[] fields) {
		d_fields = new Field[0];
		d_properties = NAMES.clone();
	}

	/** Shows the state of the engine that is the first object; null blanks the values. */
	@Override
	public void update(List<Object> objs) {
		// Anything other than an Engine in the first place, and not only null or an empty list,
		// blanks column 1 of every row.
		if ((objs == null) || objs.isEmpty() || !(objs.get(0) instanceof Engine)) {
			for (int i = 0; i < d_table.getRowCount(); i++) {
				d_table.setValueAt("", i, 1);
			}
			return;
		}
		final Engine engine = (Engine) objs.get(0);
		final KB kb = engine.getKB();
		// The seven values fill rows 0 to 6 in the order of NAMES; the times go through
		// Global.format, and the other values are shown as they are.
		final Object[] vals = {
			Global.format(engine.t()),
			engine.getCurrentTimeStep(),
			Global.format(engine.getCurrentDt()),
			engine.isPaused(),
			engine.isFinished(),
			kb.getActiveAgents().size(),
			kb.getAllAgentsEver().size(),
		};
		for (int i = 0; i < vals.length; i++) {
			d_table.setValueAt(vals[i], i, 1);
		}
	}
}
