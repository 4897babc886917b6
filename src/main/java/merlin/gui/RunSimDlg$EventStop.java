/*
 * Command that, when fired, calls actionStop with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$EventStop implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$EventStop(RunSimDlg d)
	{
		dlg = d;
	}

	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionStop(dlg);
	}
}
