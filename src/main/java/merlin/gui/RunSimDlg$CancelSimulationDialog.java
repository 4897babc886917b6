/*
 * Modal choice shown when cancelling with more than one scenario left. The user picks cancelling
 * every remaining scenario or only the current one, and whether to save progress. The caller reads
 * both answers through choseCancelAll and choseSaveSnapshot after the dialog closes.
 */
package merlin.gui;

import java.awt.Window;

import javax.swing.AbstractButton;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;

class RunSimDlg$CancelSimulationDialog extends guiDialog
{
	private static final long serialVersionUID = 1L;
	private final guiCheckBox d_saveSnaphshotCB;
	private final guiButtonGroup d_cancelAllGroup;
	private final guiRadioButton d_cancelAllRB;
	private final guiRadioButton d_cancelOneRB;
	
	public RunSimDlg$CancelSimulationDialog(Window owner, int scenariosRemaining) 
	{
		super(owner, Intl.intl("Cancel Simulation"), 9);
		
		// The count is formatted in directly: scenariosRemaining 3 gives "Cancel all 3 remaining
		// simulations.".
		d_cancelAllRB = new guiRadioButton(String.format("Cancel all %d remaining simulations.", scenariosRemaining), true);
		d_cancelOneRB = new guiRadioButton(Intl.intl("Cancel only current simulation."));
		d_cancelAllGroup = new guiButtonGroup(new AbstractButton[] {d_cancelAllRB, d_cancelOneRB});
		
		d_saveSnaphshotCB = new guiCheckBox(Intl.intl("Save simulation progress (enables resume)?"), false);
		
		GridBagHelper gbh = new GridBagHelper(getDialogPane());
		gbh.addRow(new Object[] {Intl.intl("Cancel all simulations?"), 0});
		gbh.indent();
		gbh.addRow(new Object[] {d_cancelAllRB, 0});
		gbh.addRow(new Object[] {d_cancelOneRB, 0});
		gbh.unindent();
		gbh.addRow(new Object[] {d_saveSnaphshotCB});
		
		gbh.finalizeRows();
	}
	
	public boolean choseSaveSnapshot()
	{
		// Read after doModal returns; okCancel turns true into a stop event and false into a
		// cancel event.
		return d_saveSnaphshotCB.isSelected();
	}
	
	public boolean choseCancelAll()
	{
		return d_cancelAllRB.isSelected();
	}
}
