// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.File;
import java.util.Locale;

/** Accepts folders and the files with a given extension (either case). */
public class ExampleFileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter
{
	private final String d_extension;

	public ExampleFileFilter(final String extension)
	{
		d_extension = extension.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean accept(final File f)
	{
		return f.isDirectory() || FilenameManager.getExtension(f.getName()).toLowerCase(Locale.ROOT).equals(d_extension);
	}

	@Override
	public String getDescription()
	{
		return "*." + d_extension;
	}
}
