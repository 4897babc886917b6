/*
 * One dialog command; RunSimDlg.fireEvent hands it each registered listener in turn.
 */
package merlin.gui;

interface RunSimDlg$EventOp
{
	void fire(RunSimDlg$DlgListener l);
}
