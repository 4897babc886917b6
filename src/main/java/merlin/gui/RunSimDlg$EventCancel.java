/*
 * Command that, when fired, calls actionCancel with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$EventCancel implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$EventCancel(RunSimDlg d)
	{
		dlg = d;
	}
	
	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionCancel(dlg);
	}
}
