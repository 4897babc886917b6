/*
 * Keeps a millisecond total of closed run spans plus the start of the open span, and is driven by
 * the dialog's Timer subclass.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tracks elapsed wall-clock run time across pauses and shows it in the dialog.
 */
class RunSimDlg$WallClockTimerListener implements ActionListener
{
	final RunSimDlg dlg;
	
	private long totalTime;
	private long lastStart;
	
	RunSimDlg$WallClockTimerListener(RunSimDlg d)
	{
		dlg = d;
		totalTime = 0;
		lastStart = System.currentTimeMillis();
	}
		
	public void start()
	{
		lastStart = System.currentTimeMillis();
	}
	
	public void stop()
	{
		totalTime += (System.currentTimeMillis() - lastStart);
	}
	
	public void restart()
	{
		totalTime = 0;
		start();
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Example: 5000 ms accumulated plus 2500 ms since lastStart shows as 7.5 s.
		final double elapsed_seconds = (System.currentTimeMillis() - lastStart + totalTime) / 1E3;
		dlg.setRunTime(elapsed_seconds);
	}
	
}
