/*
 * Receiver of the dialog's commands: each event object calls one method, passing the dialog that
 * raised it.
 */
package merlin.gui;

public interface RunSimDlg$DlgListener
{	
	public void actionOK(RunSimDlg d);
	
	public void actionClearQueue(RunSimDlg d);
	
	public void actionCancel(RunSimDlg d);
	
	public void actionStop(RunSimDlg d);
	
	public void actionPause(RunSimDlg d);
	
	public void actionResume(RunSimDlg d);
	
	public void actionResults(RunSimDlg d);
	
	public void actionShowVis(RunSimDlg d);
	
	public void changeState(RunSimDlg d, int state);
}
