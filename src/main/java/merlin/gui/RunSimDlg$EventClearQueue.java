/*
 * Command that, when fired, calls actionClearQueue with its stored dialog.
 */
package merlin.gui;

class RunSimDlg$EventClearQueue implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	
	RunSimDlg$EventClearQueue(RunSimDlg d)
	{
		dlg = d;
	}
	
	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		l.actionClearQueue(dlg);
	}
}
