/*
 * Command that, when fired, calls actionResults with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$EventResults implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$EventResults(RunSimDlg d)
	{
		dlg = d;
	}

	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionResults(dlg);
	}
}
