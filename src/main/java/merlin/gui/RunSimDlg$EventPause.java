/*
 * Command that, when fired, calls actionPause with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$EventPause implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$EventPause(RunSimDlg d)
	{
		dlg = d;
	}
	
	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionPause(dlg);
	}
}
