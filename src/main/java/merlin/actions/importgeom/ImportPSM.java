/*
 * Imports PyroSim (.psm) and FDS (.fds, .data) files by passing them to a PyroSim loader jar and
 * then handing the loaded data store to PyroImporter for conversion. read chooses the loader call
 * from the file extension and funnels every failure into either CancelledException or IOException.
 * The loader jar path comes from a system property named by PYRO_LOADER, falling back to a bundled
 * jar. A non-default jar must exist and validate; otherwise the bundled one is used. Each load
 * also gets options that carry the application's name, install directory and active frame.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javafx.stage.FileChooser.ExtensionFilter;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import pyroloader.IPyroDataStore;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;

/**
 * Imports a PSM/FDS file using the PyroSim library.
 */
public class ImportPSM implements IImporter
{

	private static final Logger LOGGER = Logger.getLogger(ImportPSM.class.getName());
	/**
	 * The key doubles as the system property name, and the default is a resource-relative path
	 * resolved through app.getResourceFile.
	 */
	private static final Prop<String> PYRO_LOADER = new Prop<>("pyroloader", "pyrosim-lite/pyrosim.jar");

	@Override
	public ExtensionFilter[] getFileFilters()
	{
		return new ExtensionFilter[] { FileFilters.EXT_FILTER_FDS4,
										FileFilters.EXT_FILTER_FDS6,
										FileFilters.EXT_FILTER_PYROSIM };
	}

	@Override
	public void initDefaultOptions(MerlinData md, String file, IPropertySet options)
	{
		// nothing to do here
	}

	@Override
	public boolean getAllowNewFile(MerlinData md, String file, IPropertySet options)
	{
		return true;
	}

	@Override
	public void update(MerlinData md, Events events, IPropertySet options)
	{
		// nothing to do here
	}

	@Override
	public IImporter.Result read(MerlinApp app, String fileName, IPropertySet options) throws IOException,
																						CancelledException
	{
		try
		{
			final String ext = FilenameManager.getExtension(fileName);
			// Extensions are compared ignoring case. "data" and "fds" take the FDS path, "psm"
			// takes the PyroSim path, and any other extension returns an empty Result without
			// opening the file.
			if (ext.equalsIgnoreCase("data") || ext.equalsIgnoreCase("fds"))
				return importFDS(app, fileName, options);
			else if (ext.equalsIgnoreCase("psm")) return importPSM(app, fileName, options);
			return Result.EMPTY;
		}
		catch (CancelledException e)
		{
			// This is rethrown as is so that the Throwable handler below does not wrap a user
			// cancel as an IOException.
			throw e;
		}
		catch (Throwable th)
		{
			// Only one level is unwrapped. An IOException passes through, an IOException cause is
			// thrown in place of its wrapper, and anything else is wrapped. For example, a
			// RuntimeException whose cause is FileNotFoundException surfaces as that
			// FileNotFoundException.
			if (th instanceof IOException)
				throw (IOException) th;
			else if (th.getCause() instanceof IOException)
				throw (IOException) th.getCause();
			else
				throw new IOException(th);
		}
	}

	private static IImporter.Result importPSM(MerlinApp app, String fileName, IPropertySet options)
																									throws Throwable,
																									CancelledException
	{
		System.out.println("importing PSM file: " + fileName);

		final IPyroDataStore ds;
		try
		{
			// A loader cancel arrives as java.util.concurrent.CancellationException and is turned
			// into CancelledException, which read then passes through unchanged.
			ds = getPyroLoader(app).loadPyroSim(MerlinApp.getApp().getActiveFrame(), fileName, getPyroLoadOptions());
			return PyroImporter.importPyroData(app, fileName, options, ds);
		}
		catch (CancellationException e)
		{
			throw new CancelledException();
		}
	}

	private static Result importFDS(MerlinApp app, String fileName, IPropertySet options) throws Throwable,
																					CancelledException
	{
		System.out.println("importing FDS file: " + fileName);
		final IPyroDataStore ds;

		try
		{
			// Same as the PyroSim path, but calls the loader's FDS entry point.
			ds = getPyroLoader(app).loadFDS(MerlinApp.getApp().getActiveFrame(), fileName, getPyroLoadOptions());
			return PyroImporter.importPyroData(app, fileName, options, ds);
		}
		catch (CancellationException e)
		{
			throw new CancelledException();
		}
	}

	private static PyroLoader getPyroLoader(final MerlinApp app)
	{
		// A value set with -Dpyroloader overrides the bundled jar path.
		final String loaderFile = System.getProperty(PYRO_LOADER.key.toString(), (String) PYRO_LOADER.defVal);
		final String absFile = app.getResourceFile(loaderFile);
		final PyroLoader ret = PyroLoader.get(absFile);

		// With the default path, the loader is returned without any existence check or validation.
		if (loaderFile.equals(PYRO_LOADER.defVal)) return ret;

		// we are using the developer-supplied jar file. Check to see that it is
		// there and that it's valid... if not, then log and fall back to our own
		try
		{
			// A missing override jar, or any exception from validate, is logged, and the bundled
			// jar is loaded instead, so a bad override never stops the import.
			if (!new File(absFile).exists()) throw new FileNotFoundException(absFile);
			ret.validate();
		}
		catch (Exception e)
		{
			TeciLogging.log(LOGGER, "Could not load debug PyroSim jar: "
									+ absFile, e);
			return PyroLoader.get(app.getResourceFile((String) PYRO_LOADER.defVal));
		}

		return ret;
	}

	private static PyroLoadOptions getPyroLoadOptions()
	{
		final PyroLoadOptions opts = new PyroLoadOptions();
		final MerlinApp app = MerlinApp.getApp();
		opts.setApplicationData(app.getAppName(), app.getInstallDir(), app.getActiveFrame());
		// Holes are cut during loading, and the loader is limited to the geometry types
		// PyroGeomConverter reports it can convert.
		opts.setCutHoles(true);
		opts.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
		return opts;
	}

	@Override
	public void cleanup(IPropertySet options)
	{
		// nothing to do here
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet options)
	{
		return null;
	}

}
