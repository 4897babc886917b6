/*
 * Loads a simulation input file and prepares an Engine for it, all inside the constructor. A .txt
 * file is parsed by ParseTxt and a .pth file is loaded by ParsePth and initialised. The resulting
 * KB and Param are used to build the Engine and an OccTracker, and the engine is then started
 * paused. If loading fails, the status becomes STATUS_NOSTART and the engine stays null.
 */
package prilenor;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccTracker;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;
import inferno.test.ParseTxt;
import inferno.test.Tweaks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.TeciProps;

/**
 * Problem wrapper
 */
public class Prob extends Thread {

	/**
	 * Status codes reported by getStatus; of these, only STATUS_NOSTART is ever assigned in this
	 * class.
	 */
	public static final int STATUS_PASS = 0;
	public static final int STATUS_FAILINTERVALTEST = 1;
	public static final int STATUS_FAILFINALTEST = 2;
	public static final int STATUS_NOSTART = 3;
	public static final int STATUS_FAILTIME = 4;
	public static final int STATUS_FAILINT = 5;
	
	private final TeciProps d_prefs;
	private File d_inputFile;
	private int d_status;
	private Engine d_engine;
	private Tweaks.ITweak d_tweaks;
	
	private OccTracker d_occTracker;
	
	public Prob(TeciProps prefs, String name, File inputFile, Tweaks.ITweak tweaks) throws FileNotFoundException {
		super(name);
		d_prefs = prefs;
		d_inputFile = inputFile;
		// -1 means no failure has been recorded; it stays -1 after a successful load.
		d_status = -1;
		d_engine = null;
		d_tweaks = tweaks;
		init();
	}
	
	private void init() throws FileNotFoundException {
		
		ParseTxt parser = null;
		
		final String fileName = d_inputFile.getName();
		// Takes the text after the last dot; with no dot, lastIndexOf gives -1, so ext is the
		// whole name (e.g. "model" gives "model"), which matches neither branch.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
		
		Param param = null;
		KB kb = null;
		
		// Any other extension skips both branches, leaving kb and param null without setting a
		// status.
		try {
			if(ext.equals("txt")) {
				InputStream is = new BufferedInputStream(new FileInputStream(d_inputFile));
				parser =
					new ParseTxt(is, d_inputFile.getParentFile(), d_inputFile.getName(), d_tweaks);
				parser.run();
				kb = parser.getKB();
				param = kb.getParams();
			} else if(ext.equals("pth")) {
				kb = ParsePth.load(d_inputFile.getPath(), d_inputFile.getParentFile(), d_inputFile.getName(), d_tweaks, 1);
				param = kb.getParams();
				kb.init(EmptyTaskProgress.INSTANCE);
			}
		} catch(Throwable e) {
			System.err.println("error loading: " + d_inputFile);
			if(parser != null)
				System.err.println("parse error [line "+parser.getLastLineN()+"]: "+parser.getLastLine());
			e.printStackTrace();
			d_status = STATUS_NOSTART;
			return;
		}
		
		// With assertions enabled, an unrecognised extension fails here because kb and param are
		// still null.
		assert(param != null && kb != null);
		
		// load native libraries for the 3d view
		if(param != null && param.show_vis) {
			System.loadLibrary("FreeImage");
			System.loadLibrary("Pathfinder_jni");
		}
		
		// Guards the unrecognised-extension case; there d_engine and d_occTracker stay null.
		if(param != null && kb != null) {
			d_engine = new Engine(kb, param, new TimeAccum());
			d_occTracker = new OccTracker(kb);
			// pause comes before run(d_prefs), so the engine is already paused when run starts.
			d_engine.pause();
			d_engine.run(d_prefs);
		}
	}
	
	/**
	 * Get the completion status of this problem
	 * @return status code
	 */
	public int getStatus() { return d_status; }
	
	
	/**
	 * Both return null when loading failed or the extension was not recognised.
	 */
	public Engine getEngine() { return d_engine; }
	public OccTracker getOccTracker() { return d_occTracker; }
}
