/*
 * Shows a wait-until source as one clickable HTML link and edits it in a modal dialog. Clicking
 * the link calls editValue, which fills a WaitSrcEditorPnl with the current value and stores the
 * edited value through setValue only when the dialog returns 1. loadValue then redraws the link
 * text from the value via guiWaitSrcUtil.format.
 */
package merlin.mv.gui.behaviors;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.APopupValEditor;

public class WaitUntilSrcPnl extends APopupValEditor<IWaitUntilSrc>
{
	private static final long serialVersionUID = 1L;
	private final String d_name;
	private final JEditorPane d_editor;
	
	public WaitUntilSrcPnl(String name)
	{
		super(IWaitUntilSrc.class);
		
		d_name = name;

		//clicking the link opens the editor dialog
		d_editor = guiUtil.getHtmlLabel("", (evt) -> editValue());
		
		GridBagHelper helper = new GridBagHelper(this, false);
		helper.addRow(d_editor);
		helper.finalizeRows();

		// Draws the link for the starting value right away; a null value formats to an empty
		// string because none of the formatter's instanceof checks match null.
		loadValue(getValue());
	}
	
	@Override
	public boolean isLive() { return true; }
	
	@Override
	public String formatNonLiveValue() { return ""; }
	
	@Override
	public void add(GridBagHelper cons) {}
	
	public boolean editValue()
	{		
		WaitSrcEditorPnl editor = new WaitSrcEditorPnl(1);
		
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, 9);
		applyButtonLabels(dlg);
		
		GridBagHelper dlgHelper = new GridBagHelper(dlg.getDialogPane());
		dlgHelper.addRow(editor);
		dlgHelper.finalizeRows();

		// The editor is filled only after it is laid out in the dialog, and the panel's own value
		// stays untouched unless the dialog result is 1.
		editor.setValue(getValue());
		
		if(dlg.doModal() == 1)
		{
			setValue((IWaitUntilSrc)editor.getValue());
			return true;
		}
		
		return false;
		
	}
	
	@Override
	protected void loadValue(IWaitUntilSrc src)
	{
		FontMetrics fmetrics = d_editor.getFontMetrics(d_editor.getFont());
		String full = format(src, true);
		String shortened = thunderheadeng.gui.guiUtil.shorten(full, 100, fmetrics);
		
		String html = "<html><a href=\"blank\">" + shortened + "</a></html>";
		d_editor.setText(html);
		
		// A tooltip with the full text is set only when shortening changed it; otherwise any
		// tooltip left from an earlier value is cleared.
		if(!full.equals(shortened))
			d_editor.setToolTipText(full);
		else d_editor.setToolTipText(null);
		
		setModified(true);
		revalidate();
	}
	
	@Override
	protected IWaitUntilSrc saveValue(Mediator context) {	return getValue(); }
	
	public static String format(IWaitUntilSrc src, boolean full)
	{
		return guiWaitSrcUtil.format(src, full);
	}

}
