/*
 * Saves the dialog's log text to a file the user picks, ignoring the listener it is given. Once
 * the save chooser returns a file, the application's working directory is updated and the text is
 * written as UTF-8; a write failure is only logged.
 */
package merlin.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.FileFilters;

class RunSimDlg$EventLog implements RunSimDlg$EventOp
{
	final RunSimDlg dlg;
	RunSimDlg$EventLog(RunSimDlg d)
	{
		dlg = d;
	}
	
	@Override
	public void fire(RunSimDlg$DlgListener l)
	{
		// fireEvent calls fire once per listener, so this chooser opens once for each registered
		// listener.
		guiJFXFileChooser chooser = new guiJFXFileChooser(
				"log.txt", 
				null, 
				null, 
				false, 
				false, 
				true, 
				FileFilters.EXT_FILTER_TEXT);
		
		File out_file = chooser.showSaveDialog();
		
		if (out_file == null)
		{
			return;
		}
		
		if (Application.getApp() != null)
		{
			Application.getApp().setWorkingDir(out_file.getPath());
		}
		
		try (PrintStream out = new PrintStream(out_file, StandardCharsets.UTF_8))
		{
			dlg.writeLogText(out);
		}
		catch (IOException err)
		{
			TeciLogging.log(RunSimDlg.LOGGER, err);
		}
	}// fire()
}
