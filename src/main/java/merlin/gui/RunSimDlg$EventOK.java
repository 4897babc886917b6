/*
 * Command that, when fired, calls actionOK with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$EventOK implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$EventOK(RunSimDlg d)
	{
		dlg = d;
	}
	
	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionOK(dlg);
	}	
}
