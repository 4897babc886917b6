/*
 * Shows the progress of a run of one or more simulation scenarios and turns button clicks into
 * listener events. A callback from prepareRunCallback receives progress from the simulation side
 * and posts field, title and state updates to the Swing event thread. There, setState switches
 * button labels, enablement and the run-time timer. connect ties the dialog to a run API through
 * one forwarding listener and a thread that waits for the run to end. Hiding the dialog goes
 * through okCancel, which may fire stop, cancel or clear-queue events and can refuse to close.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;

import inferno.sim.Engine;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.RunInferno;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IPropertySet;

public class RunSimDlg extends guiDialog
{
	private static final long serialVersionUID = 8942847620837494893L;
	
	/**
	 * Shared with the log-saving event, which reports write failures through it.
	 */
	static final Logger LOGGER = Logger.getLogger(RunSimDlg.class.getSimpleName());
	/**
	 * Key whose stored "true" or "false" string drives the show-results checkbox through
	 * bindToPref.
	 */
	public static final String PREF_SHOW_RESULTS = "RunSimDlg_show_results";
	public static final String PREF_PAUSE_IF_STUCK = "RunSimDlg_pause_if_stuck";

	/**
	 * The pause button's click handler picks pause or resume by comparing its text with these two
	 * labels, so setState must only ever set one of them.
	 */
	final static String STR_PAUSE = intl(" Pause ");
	final static String STR_RESUME = intl("Resume");
	/**
	 * okCancel branches on whether the OK button reads STR_OK or STR_CANCEL; setState sets STR_OK
	 * only for SIM_FINISHED.
	 */
	private final static String STR_OK = intl("OK");
	private final static String STR_CANCEL = intl("Cancel");
	private final static String STR_RESULTS = intl("Results");
	private final static String STR_LOG = intl("Save Log...");
	private final static String STR_SHOW_VIS =  intl("Debug");
	/**
	 * One decimal place with at least one integer digit: 0 shows as "0.0" and 123.46 as "123.5".
	 */
	private final static DecimalFormat FMT_DBL = new DecimalFormat("#######0.0");

	private JButton d_btOK;
	JButton d_btPause;
	private JButton d_btResults;
	private JButton d_btSaveLog;
	private JButton d_btShowVis;
	
	private guiLabel d_labSimTime;
	private guiLabel d_labRunTime;
	private guiLabel d_labOccsRem;
	private guiLabel d_labOccsTotal;
	private guiLabel d_labDTGMax;
	private guiLabel d_labDTGAvg;
				
	private guiField d_fldSimTime;
	private guiField d_fldRunTime;
	private guiField d_fldOccsRem;
	private guiField d_fldOccsTotal;
	private guiField d_fldDTGMax;
	private guiField d_fldDTGAvg;
	private guiCheckBox d_ckShowResults;
	private guiCheckBox d_ckPauseIfStuck;
	
	private guiLabel d_stuckLbl;
	
	/**
	 * Drives the run-time field; the overrides built in the constructor make its start, stop and
	 * restart also update the wall-clock listener's totals.
	 */
	private Timer d_runTime;
	
	ScrollingConsole d_log;
		
	/**
	 * fireEvent notifies these in registration order; connect keeps at most one run-API listener
	 * here, but addListener can add more.
	 */
	private List<RunSimDlg$DlgListener> d_listeners;
	/**
	 * Set once by markCompleted and never cleared here; it decides whether results are shown on
	 * finish and whether cancelling may close the dialog.
	 */
	private boolean d_anyCompleted;
	/**
	 * Kept current by the run callback; okCancel offers the cancel-options dialog only when this
	 * exceeds 1.
	 */
	private int d_scenariosRemaining;
	
	/**
	 * Starts null so the first setState call always applies its state.
	 */
	private RunInferno.RunState d_state = null;
	
	/**
	 * The listener registered by the latest connect call, kept so the next connect can remove it.
	 */
	private RunSimDlg$DlgListener d_runApiListener = null;
	private RunInferno.IRunApi d_runApi = null;
	/**
	 * Stuck flag from the previous update, so the automatic pause fires only when the flag goes
	 * from false to true.
	 */
	private boolean d_lastStuckStatus = false;
	
	/**
	 * Builds the buttons, statistics fields, log area and options panel, wires button events to
	 * listeners and sets up the run-time timer. getFieldPanel has to run before the setX calls at
	 * the end, because it creates the fields they write to.
	 */
	public RunSimDlg(JFrame frame)
	{
		super(frame, intl("Run Simulation"), 1);
		setResizable(true);
		
		d_anyCompleted = false;
		
		// Starts as a disabled Cancel button; setState enables it in SIM_RUNNING, SIM_PAUSED and
		// SIM_FINISHED.
		d_btOK = getButton(1);
		d_btOK.setText(STR_CANCEL);
		d_btOK.setEnabled(false);	
		
		d_btPause = new JButton(STR_PAUSE);
		
		d_btResults = new JButton(STR_RESULTS);
		
		d_btSaveLog = new JButton(STR_LOG);
		
		d_btShowVis = new JButton(STR_SHOW_VIS);
		
		setButtons(new JButton[] {d_btShowVis, d_btResults, d_btPause, d_btOK});
		
		d_log = new ScrollingConsole();
		d_log.setPreferredSize(new Dimension(450, 150));
		
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(getFieldPanel(), BorderLayout.NORTH);
		getDialogPane().add(d_log, BorderLayout.CENTER);
		getDialogPane().add(getLowerPanel(), BorderLayout.SOUTH);
		
		d_listeners = new Vector<>();
		
		connectToEvent(d_btOK, new RunSimDlg$EventOK(this));
		connectToEvent(d_btSaveLog, new RunSimDlg$EventLog(this));
		connectToEvent(d_btResults, new RunSimDlg$EventResults(this));
		connectToEvent(d_btShowVis, new RunSimDlg$ShowVisAction(this));
		
		// This button is not routed through connectToEvent because it raises two different events
		// depending on its label.
		d_btPause.addActionListener(new ActionListener()
		{				
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Disabled at once so a second click cannot fire before the run reports its new
				// state; setState re-enables it on SIM_RUNNING or SIM_PAUSED.
				d_btPause.setEnabled(false);
				
				if (d_btPause.getText().equals(STR_PAUSE))
				{
					fireEvent(new RunSimDlg$EventPause(RunSimDlg.this));
				}
				else if (d_btPause.getText().equals(STR_RESUME))
				{
					fireEvent(new RunSimDlg$EventResume(RunSimDlg.this));
				}
				else
				{
					assert(false);
				}
			}
		});
		
		// One listener instance is shared by the Timer and its overrides, so each tick reads the
		// same totals that start and stop update.
		final RunSimDlg$WallClockTimerListener listener = new RunSimDlg$WallClockTimerListener(this);
		d_runTime = new Timer(100, listener)
		{
			
			private static final long serialVersionUID = -8329484171124712280L;

			@Override
			public void start()
			{
				super.start();
				listener.start();
			}
			
			@Override
			public void stop()
			{
				super.stop();
				listener.stop();
			}
			
			@Override
			public void restart()
			{
				super.restart();
				listener.restart();
			}
		};
		
		// Timer(100, ...) also sets a 100 ms initial delay; this raises only the first tick to 1
		// s, and later ticks stay 100 ms apart.
		d_runTime.setInitialDelay(1000); // 1 second
		
		// Fills all six fields with zeros, so the dialog opens showing "0.0" and "0" rather than
		// blanks.
		setSimTime(0);
		setRunTime(0);
		setOccsRem(0);
		setOccsTotal(0);
		setDTGMax(0);
		setDTGAvg(0);
	}
	
	/**
	 * Methods that touch the dialog post that work through invokeOnEventQueue, so they can be
	 * called from any thread; report does not post and runs on the caller's thread.
	 */
	public RunInferno.IRunCallback prepareRunCallback()
	{
		return new RunInferno.IRunCallback()
		{
			
			@Override
			public void update(IPropertySet meta)
			{
				// Metadata is read and unboxed on the calling thread and copied into finals, so
				// the posted task never reads meta itself.
				final double time = (double)meta.get(Engine.META_TIME_SIM);
				final int remaining = (int)meta.get(Engine.META_OCCS_REM);
				final int total = (int)meta.get(Engine.META_OCCS_TOTAL);
				final double dtgmax = (double)meta.get(Engine.META_DTG_MAX);
				final double dtgavg = (double)meta.get(Engine.META_DTG_AVG);
				final double dtgmin = (double)meta.get(Engine.META_DTG_MIN);
				final boolean stuck = (boolean)meta.get(Engine.META_STUCK_STATUS);
				
				// Every field of one update is set in a single posted task, so they change
				// together.
				invokeOnEventQueue(() -> {
					setSimTime(time);
					setOccsRem(remaining);
					setOccsTotal(total);
					setDTGMax(dtgmax);
					setDTGAvg(dtgavg);
					setDTGMin(dtgmin);
					setStuckStatus(stuck);
				});
			}	
			
			@Override
			public void setState(RunInferno.RunState state)
			{
				invokeOnEventQueue(() -> {
					RunSimDlg.this.setState(state);
				});
			}

			@Override
			public void setScenariosRemaining(int remain)
			{
				invokeOnEventQueue(() -> {
					RunSimDlg.this.setScenariosRemaining(remain);
				});
			}

			@Override
			public void completed()
			{
				invokeOnEventQueue(() -> {
					RunSimDlg.this.markCompleted();
				});
			}

			@Override
			public void report(Throwable cause)
			{
				// Only one level of cause is unwrapped; the CrashCatcher branch logs the full
				// chain separately.
				Throwable throwable = (cause.getCause() != null) ? cause.getCause() : cause;

				Thread.UncaughtExceptionHandler gueh = Thread.getDefaultUncaughtExceptionHandler();
				// With a CrashCatcher as default handler, the error is shown with this dialog as
				// parent; otherwise it is rethrown wrapped in a RuntimeException on the reporting
				// thread.
				if (gueh instanceof CrashCatcher)
				{
					RunInferno.logExceptionChain(cause);
					String description = String.format(intl("An error occurred during the simulation."));
					((CrashCatcher)gueh).report(RunSimDlg.this, description, Thread.currentThread(), throwable);
				}
				else
				{
					throw new RuntimeException(throwable);
				}
			}

			@Override
			public void finished()
			{
			}

			@Override
			public void nextSim(String scenario_path, int idx, int count, Engine engine)
			{
				// Engine values are read before posting, so the Swing task uses only the copied
				// scenario text and agent count.
				final String scenario_msg = engine.getKB().getParams().scenario;
				final int agentCount = engine.getAgentCount();
				invokeOnEventQueue(() -> {
					RunSimDlg.this.setTitleFromPath(scenario_path, scenario_msg, idx, count);
					RunSimDlg.this.setOccsTotal(agentCount);
					RunSimDlg.this.printToLog("running simulation");
				});
			}
		};
	}
	
	/**
	 * Ties the dialog to one run. It registers a listener that forwards dialog commands to runApi,
	 * ignores actionOK and changeState, and sends results requests to actionResults. It then
	 * starts a thread that waits for the run to end and shows results or hides the dialog as
	 * requested.
	 */
	public void connect(final RunInferno.IRunApi runApi, final boolean close_on_finish, final Runnable actionResults)
	{	
		// Removing the previous run's listener stops commands from also reaching an earlier run
		// API.
		if (d_runApiListener != null)
		{
			deleteListener(d_runApiListener);
			d_runApiListener = null;
		}
		
		d_runApi = runApi;
		
		d_runApiListener = new RunSimDlg$DlgListener()
		{						
			@Override
			public void changeState(RunSimDlg dlg, int state)
			{
			}

			@Override
			public void actionOK(RunSimDlg dlg)
			{				
			}

			@Override
			public void actionCancel(RunSimDlg dlg)
			{
				runApi.cancel();
			}

			@Override
			public void actionStop(RunSimDlg dlg)
			{
				runApi.stop();
			}

			@Override
			public void actionPause(RunSimDlg dlg)
			{
				runApi.pause();
			}

			@Override
			public void actionResume(RunSimDlg dlg)
			{
				runApi.resume();	
			}

			@Override
			public void actionResults(RunSimDlg dlg)
			{
				actionResults.run();
			}
			
			@Override
			public void actionShowVis(RunSimDlg dlg)
			{
				runApi.showDebugView(dlg);
			}

			@Override
			public void actionClearQueue(RunSimDlg dlg)
			{
				runApi.clearQueue();
			}
		};
		
		addListener(d_runApiListener);
		
		// Each connect call starts its own watcher thread, which blocks in runApi.join(0) off the
		// Swing thread and then posts the finish handling.
		new Thread(() -> {
			runApi.join(0);
			invokeOnEventQueue(() -> {
				// If the user already closed the dialog, neither results nor hiding happen.
				if (!isShowing())
				{
					return;
				}
				
				// Results are shown only when the checkbox is set and at least one scenario
				// completed.
				if (getResultsOnFinish() && anyCompleted())
				{
					actionResults.run();
				}
				
				// This goes through the overridden setVisible, so okCancel runs and may keep the
				// dialog open.
				if (close_on_finish)
				{
					setVisible(false);					
				}
			});
		}).start();
	}
	
	/**
	 * Runs r at once when already on the Swing event thread, otherwise queues it; queued tasks run
	 * in the order they were posted.
	 */
	static void invokeOnEventQueue(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			EventQueue.invokeLater(r);
		}
	}

	/**
	 * The untranslated pattern reorders its arguments: path "runs/model.dat", scenario "A", idx 0
	 * and count 3 give "Run Simulation - 1/3 A - model.dat".
	 */
	public void setTitleFromPath(String path, String scenario, int idx, int count)
	{
		setTitle(String.format(
				intl("Run Simulation - %3$d/%4$d %2$s - %1$s"),
				getName(path), scenario, idx+1, count));
	}//setTitleFromPath
	
	private static String getName(String path)
	{
		return new File(path).getName();
	}
	
	@Override
	public void setVisible(boolean b)
	{
		// Only hiding a visible dialog is intercepted; showing it, or hiding one already hidden,
		// goes straight to the base class.
		if (!b && isVisible())
		{
			// Hiding a running dialog first asks how to cancel.
			if (!okCancel())
			{
				return;
			}
		}
		
		super.setVisible(b);
	}// setVisible()
	
	/**
	 * Returns whether the dialog may hide. With the OK label it fires an OK event and allows
	 * hiding. With the Cancel label it asks how to cancel, fires the matching events, and allows
	 * hiding only when everything left is cancelled and nothing has completed.
	 */
	private boolean okCancel()
	{
		boolean result = true;
		
		if (d_btOK.getText().equals(STR_OK))
		{
			fireEvent(new RunSimDlg$EventOK(this));
		}
		else if (d_btOK.getText().equals(STR_CANCEL))
		{
			// Example: with 3 scenarios left the options dialog appears; with 1 or 0 a
			// yes/no/cancel prompt asks only about saving progress.
			if (d_scenariosRemaining > 1)
			{
				RunSimDlg$CancelSimulationDialog csd = new RunSimDlg$CancelSimulationDialog(this, d_scenariosRemaining);
				// Any doModal result other than 1 leaves the run untouched and keeps the dialog
				// open.
				if (csd.doModal() == 1)
				{
					if (csd.choseCancelAll())
					{
						// The queue is cleared before the current run is stopped or cancelled.
						fireEvent(new RunSimDlg$EventClearQueue(this));
					}
					// Saving progress maps to a stop event, and discarding it maps to a cancel
					// event.
					if (csd.choseSaveSnapshot())
					{
						fireEvent(new RunSimDlg$EventStop(this));
					}
					else
					{
						fireEvent(new RunSimDlg$EventCancel(this));
					}
					// Cancelling only the current scenario always keeps the dialog open.
					if (csd.choseCancelAll())
					{
						result = !anyCompleted();
					}
					else
					{
						result = false;
					}
				}
				else
				{
					result = false;
				}
			}
			else
			{
				// Yes stops the run and saves progress, No cancels it without saving; both also
				// stop the run-time timer here.
				int ret = JOptionPane.showConfirmDialog(
						this, 
						Intl.intl("Save simulation progress (enables resume)?"), 
						Intl.intl("Cancel"), 
						JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (ret == JOptionPane.YES_OPTION)
				{					
					fireEvent(new RunSimDlg$EventStop(this));
					d_runTime.stop();
					result = !anyCompleted();
				}
				else if (ret == JOptionPane.NO_OPTION)
				{
					fireEvent(new RunSimDlg$EventCancel(this));
					d_runTime.stop();
					
					// Do not allow exit if something has already been
					// completed.
					result = !anyCompleted();
				}
				else
				{
					// The prompt's Cancel button, or closing the prompt, changes nothing and keeps
					// the dialog open.
					result = false;
				}
			}				
		}
		else
		{
			assert(false);
		}
		
		return result;
	}
		
	/**
	 * Every click fires the same op instance to all listeners.
	 */
	private void connectToEvent(JButton b, RunSimDlg$EventOp op)
	{
		b.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				fireEvent(op);
			}
		});
	}
		
	/**
	 * Called by the log-saving event to write the console text out.
	 */
	public void writeLogText(PrintStream out)
	{
		d_log.writeText(out);
	}
	
	/**
	 * Creates the six read-only statistics fields and their labels; the setX methods write to
	 * these fields, so this must run before any of them.
	 */
	private guiPanel getFieldPanel()
	{
		guiPanel panel = new guiPanel(new GridBagLayout());
		
		d_labSimTime = new guiLabel(intl("Sim Time (s):"));
		d_labRunTime = new guiLabel(intl("Run Time (s):"));
		d_labOccsRem = new guiLabel(intl("Occs Rem:"));
		d_labOccsTotal = new guiLabel(intl("Occs Total:"));
		d_labDTGMax = new guiLabel(intl("DTG Max (m):"));
		d_labDTGAvg = new guiLabel(intl("DTG Avg (m):"));
		
		d_fldSimTime = new guiTextField();
		d_fldRunTime = new guiTextField();
		d_fldOccsRem = new guiIntField();
		d_fldOccsTotal = new guiIntField();
		d_fldDTGMax = new guiTextField();
		d_fldDTGAvg = new guiTextField();
		
		fixField(d_fldSimTime);
		fixField(d_fldRunTime);
		fixField(d_fldOccsRem);
		fixField(d_fldOccsTotal);		
		fixField(d_fldDTGMax);
		fixField(d_fldDTGAvg);
		
		GridBagUtil.add(panel, d_labSimTime, 0, 0, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldSimTime, 1, 0, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(panel, d_labRunTime, 2, 0, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldRunTime, 3, 0, 1, 1, 0, 0, 12, 0);
		
		GridBagUtil.add(panel, d_labOccsRem, 0, 1, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldOccsRem, 1, 1, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(panel, d_labOccsTotal, 2, 1, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldOccsTotal, 3, 1, 1, 1, 0, 0, 12, 0);
		
		GridBagUtil.add(panel, d_labDTGMax, 0, 2, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldDTGMax, 1, 2, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(panel, d_labDTGAvg, 2, 2, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldDTGAvg, 3, 2, 1, 1, 0, 0, 12, 0);
		
		GridBagUtil.addGlue(panel);
		
		return panel;
	}
	
	public guiPanel getLowerPanel()
	{
		guiPanel panel = new guiPanel(new GridBagLayout());
		
		d_ckShowResults = new guiCheckBox(intl("Show results when finished"));
		// Show-results state is loaded from and saved to preferences; pause-if-stuck always starts
		// checked and is not stored.
		bindToPref(d_ckShowResults, RunSimDlg.PREF_SHOW_RESULTS, true);
		
		d_ckPauseIfStuck = new guiCheckBox(intl("Pause if occupants appear to be stuck"));
		d_ckPauseIfStuck.setSelected(true);

		d_stuckLbl = new guiLabel(intl("Warning: Occupants appear to be stuck."));
		d_stuckLbl.setForeground(Color.RED);
		
		GridBagUtil.add(panel, d_ckShowResults, 	0, 0, 4, 1,  12, 0, 0, 0);
		GridBagUtil.add(panel, d_ckPauseIfStuck,	0, 1, 4, 1,  6,  0, 0, 0);
		GridBagUtil.add(panel, d_stuckLbl, 			0, 2, 4, 1,  6,  0, 0, 0);
		
		GridBagUtil.addGlue(panel);
	
		// The preferred size is fixed while the warning label is still visible, so hiding it below
		// and showing it later does not resize the panel.
		panel.setPreferredSize(panel.getPreferredSize());
		
		d_stuckLbl.setVisible(false);
		
		return panel;
	}
	
	/**
	 * Sets the button from a stored boolean preference and saves each later toggle.
	 */
	public static void bindToPref(final JToggleButton button, final String prefKey, final boolean default_value)
	{
		Application app = Application.getApp();
		// Without an application the default is applied and no listener is added, so toggles are
		// not saved.
		if (app == null)
		{
			button.setSelected(default_value);
			return;
		}

		final String pref = Application.getApp().getPreference(prefKey);
		
		// A missing preference uses default_value; otherwise Boolean.parseBoolean applies, so only
		// a case-insensitive "true" reads as true.
		final boolean value = (pref == null) ? default_value : Boolean.parseBoolean(pref);
		
		// The resolved value is written back at once, so the key exists even before the first
		// toggle.
		Application.getApp().setPreference(prefKey, Boolean.toString(value));		
		button.setSelected(value);
		
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Application.getApp().setPreference(prefKey, Boolean.toString(button.isSelected()));
			}
		});
	}
	
	public boolean anyCompleted()
	{
		return d_anyCompleted;
	}
	
	/**
	 * Reached on the Swing thread from the run callback's completed().
	 */
	public void markCompleted()
	{
		d_anyCompleted = true;
	}
	
	public boolean getResultsOnFinish()
	{
		return d_ckShowResults.isSelected();
	}
	
	/**
	 * Maps each run state to button labels, enablement and the run-time timer; a null state throws
	 * NullPointerException. Results stays enabled in every state except SIM_PRE, and OK/Cancel is
	 * enabled only in SIM_RUNNING, SIM_PAUSED and SIM_FINISHED.
	 */
	public void setState(RunInferno.RunState state)
	{
		Objects.requireNonNull(state);
		
		// A repeated state is ignored, so duplicate notifications neither restart the timer nor
		// reset the buttons.
		if (state == d_state)
		{
			return;
		}
		
		d_state = state;
												
		switch (state)
		{
		case SIM_FINISHED:
			d_btResults.setEnabled(true);
			d_btPause.setText(STR_PAUSE);
			d_btPause.setEnabled(false);
			d_btShowVis.setEnabled(false);
			d_btOK.setText(STR_OK);
			d_btOK.setEnabled(true);
			d_runTime.stop();
			break;
		case SIM_PAUSED:
			d_btResults.setEnabled(true);
			d_btPause.setText(STR_RESUME);
			d_btPause.setEnabled(true);
			d_btOK.setText(STR_CANCEL);
			d_btOK.setEnabled(true);
			d_runTime.stop();
			break;
		case SIM_RUNNING:
			d_btResults.setEnabled(true);
			d_btPause.setText(STR_PAUSE);
			d_btPause.setEnabled(true);
			d_btOK.setText(STR_CANCEL);
			d_btOK.setEnabled(true);
			// Starting the timer resumes counting on top of the total kept across pauses.
			d_runTime.start();
			break;
		case SIM_PRE:
			d_btResults.setEnabled(false);
			d_btPause.setText(STR_PAUSE);
			d_btPause.setEnabled(false);
			d_btOK.setText(STR_CANCEL);
			d_btOK.setEnabled(false);
			d_runTime.stop();
			break;
			
		case SIM_NEXT:
			d_btResults.setEnabled(true);
			d_btPause.setText(STR_PAUSE);
			d_btPause.setEnabled(false);
			d_btOK.setText(STR_CANCEL);
			d_btOK.setEnabled(false);
			// restart zeroes the accumulated run time, so each scenario's clock starts from zero.
			d_runTime.restart();
			break;
		}	
		
		return;
	}
	
	/**
	 * Makes a field display-only: not editable, right-aligned and skipped by focus traversal.
	 */
	private void fixField(guiField field)
	{
		field.setEditable(false);
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		field.setFocusable(false);
	}
	
	public void printToLog(String msg)
	{
		d_log.addLine(msg);
	}//printToLog
			
	/**
	 * Returns a logging Handler that copies record messages into the log console, using the
	 * warning style for WARNING and above and the default style otherwise.
	 */
	public Handler createLogHandler()
	{
		return new Handler()
		{				
			@Override
			public void publish(LogRecord record)
			{
				// A new Handler's level is Level.ALL, so nothing is dropped until setLevel is
				// called on it.
				if (record.getLevel().intValue() < getLevel().intValue()){ return; } // Obey log level
				
				AttributeSet style =
						record.getLevel().intValue() >= Level.WARNING.intValue()
						? ScrollingConsole.STYLE_WARN
						: ScrollingConsole.STYLE_DEFAULT;
				// getMessage returns the raw message text, so parameters and resource-bundle
				// lookups are not applied.
				d_log.addLine(style, record.getMessage());
			}
			
			@Override
			public void flush()
			{
			}
			
			@Override
			public void close() throws SecurityException
			{
			}
		};
	}
		
	public void setSimTime(double t)
	{
		d_fldSimTime.setText(FMT_DBL.format(t));
	}
	
	/**
	 * Shows the warning label whenever stuck is true and, with the checkbox on, pauses only on a
	 * false-to-true change: updates false, true, true, false, true pause on the second and fifth.
	 */
	public void setStuckStatus(boolean stuck)
	{
		d_stuckLbl.setVisible(stuck);
		
		// With the checkbox off, the else branch still records the flag, so switching it on while
		// stuck does not pause until the flag clears and sets again.
		if (!d_lastStuckStatus && stuck && d_ckPauseIfStuck.isSelected())
		{
			d_lastStuckStatus = stuck;
			
			// Pause simulation and display warning.
			fireEvent(new RunSimDlg$EventPause(this));
			
			// The modal message appears only after the pause event has been fired to the
			// listeners.
			JOptionPane.showMessageDialog(
					MerlinApp.getApp().getMainFrame(),
					intl("The occupants appear to be stuck. Simulation paused.\n\n"
							+ "Please help us prevent this problem in the future by\n"
							+ "contacting support@thunderheadeng.com and explaining\n"
							+ "the situation prior to this error or sharing your model."), 
					intl("Simulation Stuck"), 
					JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			d_lastStuckStatus = stuck;
		}
	}
	
	public void setRunTime(double t)
	{
		d_fldRunTime.setText(FMT_DBL.format(t));
	}
	
	public void setOccsRem(int n)
	{
		d_fldOccsRem.setText(Integer.toString(n));
	}
	
	public void setOccsTotal(int count)
	{
		d_fldOccsTotal.setText(Integer.toString(count));
	}
	
	public void setDTGMax(double d)
	{
		d_fldDTGMax.setText(FMT_DBL.format(d));
	}
	
	public void setDTGAvg(double d)
	{
		d_fldDTGAvg.setText(FMT_DBL.format(d));
	}
	
	public void setDTGMin(double d)
	{
	}
	
	/**
	 * Calls op.fire for each listener in order; a listener that adds or removes listeners inside
	 * its callback makes the Vector iterator throw ConcurrentModificationException.
	 */
	final void fireEvent(RunSimDlg$EventOp op)
	{
		for (RunSimDlg$DlgListener l : d_listeners)
		{
			op.fire(l);
		}
	}
	
	/**
	 * Removes the first equal entry; a listener that is not registered is ignored.
	 */
	public void deleteListener(RunSimDlg$DlgListener l)
	{
		d_listeners.remove(l);
	}
	
	public void addListener(RunSimDlg$DlgListener l)
	{
		d_listeners.add(l);
	}

	public void setScenariosRemaining(int i)
	{
		d_scenariosRemaining = i;
	}
	
}// RunSimDlg
