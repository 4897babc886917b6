/*
 * Defines three menu hooks that open a 2D plot of simulation results: door flow rates, room usage
 * and measurement regions. Each hook runs a Results2DOp configured with a CSV suffix, a function
 * mapping a results root to that CSV, and the plot mode to start in. When run, the op creates a
 * Plot2dDlg whose CSV charset comes from CharsetMap. It then lets the user pick a scenario,
 * resolves a default file for that scenario, opens it and shows the dialog at two thirds of the
 * main frame's size.
 */
package merlin.actions;

import common.io.FileUtil;
import common.io.pfr.PFRFile;
import common.io.pfr.PFRReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;
import merlin.gui.Plot2dDlg$IMode;

public class TimeHistoryPlots {
	/**
	 * Each hook pairs an op with a label built from two translated strings and the shared results
	 * icon.
	 */
	public static final UIHook UI_HOOK_DOOR_FLOW=new UIHook(
			new DoorFlow(),
			Intl.intl("View Door &Flow Rates...")+",-,"+Intl.intl("View Door Flow Rates..."),
			guiUtil.loadMerlinIcon("results2D16.gif")
	);

	public static final UIHook UI_HOOK_ROOM_USAGE=new UIHook(
			new RoomUsage(),
			Intl.intl("View Room &Usage...")+",-,"+Intl.intl("View Room Usage..."),
			guiUtil.loadMerlinIcon("results2D16.gif")
	);

	public static final UIHook UI_HOOK_MEASUREMENT_REGIONS_RATES=new UIHook(
			new MeasurementRegionsRate(),
			Intl.intl("View Measurement Regions...")+",-,"+Intl.intl("View Measurement Regions..."),
			guiUtil.loadMerlinIcon("results2D16.gif")
	);

	static void showDlg(MerlinApp app, Plot2dDlg dlg) {
		JFrame mf=app.getMainFrame();
		// Integer division sizes the dialog, e.g. a 1200x900 frame gives 800x600.
		dlg.setSize(mf.getWidth()*2/3, mf.getHeight()*2/3);
		dlg.setLocationRelativeTo(app.getMainFrame());
		dlg.setVisible(true);
	}

	/**
	 * Chooses the charset for reading a results CSV file: if the matching results
	 * file has a version older than V01, no charset is given; otherwise UTF-8 is used.
	 */
	static class CharsetMap implements Function<File, Optional<Charset>> {
		private final String suffix;

		public CharsetMap(String suffix) {
			this.suffix=suffix;
		}

		@Override
		public Optional<Charset> apply(File t) {
			// For example, "model_doors.csv" with suffix "_doors.csv" gives basename "model", and
			// the results file is looked up beside it. Names without the suffix fall straight
			// through to UTF-8.
			final String name=t.getName();
			if (name.endsWith(suffix)) {
				final String basename=name.substring(0, name.length()-suffix.length());
				File resultsFn=FileUtil.getResultsFn(t.getParentFile(), basename);
				if (resultsFn.exists()) {
					try {
						// The whole results file is read only to get its version; any failure
						// here, including non-IO errors, falls back to UTF-8.
						PFRFile.Version ver=PFRReader.getVersion(PFRReader.read(resultsFn));
						if (ver.compareTo(PFRFile.Version.V01)<0) {
							//legacy results: leave the charset unspecified
							return Optional.empty();
						}
					} catch(Throwable e) {
						//failure - be lenient
					}
				}
			}
			return Optional.of(StandardCharsets.UTF_8);
		}
	}

	static class DoorFlow extends Results2DOp {
		public DoorFlow() {
			// DoorFlow maps a results root to the doors CSV in the same folder and starts in
			// flow-rate mode.
			super("_doors.csv", (File t)->FileUtil.getDoorsFn(t.getParentFile(), t.getName()), (Plot2dDlg dlg)->dlg.getFlowRateMode());
		}
	}

	static class Results2DOp extends AMerlinOp {
		private final String fnSuffix;
		private final Function<File, File> fnMap;
		private final Function<Plot2dDlg, Plot2dDlg$IMode> initMode;

		public Results2DOp(String fnSuffix, Function<File, File> fnMap, Function<Plot2dDlg, Plot2dDlg$IMode> initMode) {
			this.fnSuffix=fnSuffix;
			this.fnMap=fnMap;
			this.initMode=initMode;
		}

		/**
		 * The path is reduced to its root name, then fnMap turns it into the CSV for this op in
		 * the same directory; a null name gives a null file.
		 */
		private File getDefaultFile(String fn) {
			if (fn!=null) {
				File f=new File(fn);
				String root=InfernoUtil.rootFn(f.getPath());
				return fnMap.apply(new File(f.getParentFile(), root));
			} else {
				return null;
			}

		}

		private File pickScenarioDefaultFile(MerlinApp app, MerlinData data) {
			try {
				// An unsaved model has no output directory, so there is no default file.
				if (data.filename==null) {
					return null;
				}
				// The flattened list is sorted so the picker is ordered; its size is also passed
				// to getOutputDir when resolving the directory.
				List<Scenario> scenarios=new ArrayList<>(data.scenarios.flatten(Scenario.class));
				scenarios.sort(ScenarioUtil.SCENARIO_SORTER);
				Scenario pickScenario=ResultsUtil.pickScenario(data, app.getMainFrame(), scenarios, (s)->s.getName(), data.scenarios.getActive(), Intl.intl("Plot results for scenario:"));
				if (pickScenario==null) {
					return null;
				}
				ScenarioUtil.ScenarioOutputDir dir=ScenarioUtil.getOutputDir(data.filename, pickScenario.getName(), scenarios.size());
				Path p=dir.getResultsFilePath();
				// The fallback is offered only with a single scenario, when the expected CSV is
				// missing but one exists beside the PTH file. Declining yields no default file
				// rather than the missing expected one.
				if (scenarios.size()==1 && !getDefaultFile(p.toString()).exists() && getDefaultFile(dir.pthFileName.toString()).exists()) {
					/* check if user wants to show the .pth-based results instead */
					int answer=JOptionPane.showConfirmDialog(app.getMainFrame(), Intl.intl("Results files were not found in the expected location. However, some existing results were found in the same directory as the PTH file. Do you want to show these results?"), Intl.intl("Current Results Not Found"), JOptionPane.YES_NO_OPTION);
					if (answer==JOptionPane.YES_OPTION) {
						return getDefaultFile(dir.pthFileName.toString());
					} else {
						return null;
					}
				} else {
					return getDefaultFile(p.toString());
				}
			} catch (IOException e) {
				guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Failed to resolve output directory."), e);
				return null;
			}
		}

		@Override
		public void run(MerlinApp app, MerlinData data) {
			// The suffix lets CharsetMap pick the charset for this op's CSV files.
			Plot2dDlg dlg=new Plot2dDlg(new CharsetMap(fnSuffix));
			app.addFrame(dlg);
			// The default file may be null. With none, or one that fails to load, the dialog shows
			// this op's plot type.
			File f=pickScenarioDefaultFile(app, data);
			// open is evaluated first, so it runs even when f is null; the mode is set afterwards
			// only in the fallback cases.
			if (!dlg.open(app, data, f) || f==null) dlg.setMode(initMode.apply(dlg));
			showDlg(app, dlg);
		}
	}

	static class RoomUsage extends Results2DOp {
		public RoomUsage() {
			// RoomUsage maps to the nodes CSV and starts in count mode.
			super("_rooms.csv", (File t)->FileUtil.getNodesFn(t.getParentFile(), t.getName()), (Plot2dDlg dlg)->dlg.getCountMode());
		}
	}

	static class MeasurementRegionsRate extends Results2DOp {
		public MeasurementRegionsRate() {
			// MeasurementRegionsRate maps to the regions CSV and starts in velocity mode.
			super("_measurement-regions.csv", (File t)->FileUtil.getRegionsFn(t.getParentFile(), t.getName()), (Plot2dDlg dlg)->dlg.getVelocityMode());
		}
	}
}
