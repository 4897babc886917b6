/*
 * Command that, when fired, calls actionShowVis with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$ShowVisAction implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$ShowVisAction(RunSimDlg d)
	{
		dlg = d;
	}
	
	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionShowVis(dlg);
	}
}
