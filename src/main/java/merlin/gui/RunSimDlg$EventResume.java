/*
 * Command that, when fired, calls actionResume with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$EventResume implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$EventResume(RunSimDlg d)
	{
		dlg = d;
	}
	
	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionResume(dlg);
	}
}
