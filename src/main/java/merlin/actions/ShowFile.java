/*
 * Opens an output file from a simulation run in the desktop's default application. The two shared
 * hooks differ only in the IFilename strategy that builds the name: one asks FileUtil for the
 * summary file, the other for the performance file. run resolves the file through getDefaultFile,
 * which turns the model's filename, the active scenario's name and the scenario count into an
 * output folder and base name, then hands both to the strategy. A file that is null or absent on
 * disk produces a message dialog instead of an attempt to open it.
 */
package merlin.actions;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import common.io.FileUtil;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;

public class ShowFile extends AMerlinOp
{	public static final UIHook SHOW_SUMMARY_HOOK = new UIHook( new ShowFile(new IFilename()
	{	@Override
		public File get( File inputFile, String rootFn )
		{	return FileUtil.getSummaryFn(inputFile, rootFn);
		}
	}), Intl.intl( "Show Summary File" ));
	public static final UIHook SHOW_PERFORMANCE_HOOK = new UIHook( new ShowFile(new IFilename()
	{	@Override
		public File get( File inputFile, String rootFn )
		{	return FileUtil.getPerformanceFn(inputFile, rootFn);
		}
	}), Intl.intl( "Show Performance File" ));

	/**
	 * Strategy fixed per instance that maps an output folder and base name to the file to open.
	 */
	private final IFilename d_filename;

	public ShowFile( IFilename filename )
	{	d_filename = filename;
	}


	/**
	 * Null while the model has no filename or its output folder cannot be named; otherwise the
	 * file is looked up by its root name in the active scenario's output folder, where the
	 * simulator writes it.
	 */
	File getDefaultFile( MerlinData data )
	{	if( data.filename != null )
		{	try
			{	ScenarioUtil.ScenarioOutputDir dir = ScenarioUtil.getOutputDir( data.filename, data.scenarios.getActive().getName(), data.scenarios.flatten(Scenario.class).size() );
				return d_filename.get( dir.outputDirPath.toFile(), dir.baseName.toString() );
			}
			catch( IOException e )
			{	e.printStackTrace();
			}
		}
		// Reached when the model has no filename or getOutputDir threw; run treats this null the
		// same as a file that does not exist.
		return null;
	}

	@Override
	public void run( MerlinApp app, MerlinData data )
	{	File summaryFile = getDefaultFile(data);

		// exists() is checked because a name can be computed even when no simulation has written
		// the file yet.
		if( summaryFile == null || !summaryFile.exists() )
		{	String msg = Intl.intl("Unable to locate file. Have you run the simulation?");
			JOptionPane.showMessageDialog( app.getMainFrame(), msg );
		}
		else
		{	try
			{	Desktop.getDesktop().open( summaryFile );
			}
			catch( Throwable t )
			{	t.printStackTrace();
	}	}	}


	/**
	 * Receives the scenario's output folder and base file name and returns the expected file; run
	 * performs the existence check.
	 */
	interface IFilename
	{
		public File get( File file, String rootFn );
	}
}
