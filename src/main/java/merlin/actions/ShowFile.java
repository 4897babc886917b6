package merlin.actions;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JOptionPane;

import common.io.FileUtil;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Opens a file derived from the model's filename in the desktop's default application; the two
 * hooks differ only in their IFilename.
 */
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

	private final IFilename d_filename;

	public ShowFile( IFilename filename )
	{	d_filename = filename;
	}


	/**
	 * Null while the model has no filename; otherwise the file is looked up in the model's folder
	 * by its root name.
	 */
	private File getDefaultFile( MerlinData data )
	{	if( data.filename != null )
		{	File file = new File (data.filename);
			String rootFn = InfernoUtil.rootFn(file.getPath());
			return d_filename.get( file.getParentFile(), rootFn );
		}
		return null;
	}

	@Override
	public void run( MerlinApp app, MerlinData data )
	{	File summaryFile = getDefaultFile(data);

		// A null or missing file gets the message instead, since Desktop.open cannot open a file
		// that does not exist.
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


	interface IFilename
	{
		public File get( File file, String rootFn );
	}
}
