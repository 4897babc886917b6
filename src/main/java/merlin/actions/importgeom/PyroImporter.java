/*
 * Converts a loaded PyroSim data store into one composite named after the imported file. A "Grids"
 * sub-composite is added only when the converter returns grids, followed by the converted objects
 * under "Model". The store's revision and summary are printed to standard output along the way.
 * The converter gets both the import options and the data store, and the finished composite is
 * wrapped in a Result.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.ImportedGeom;

import pyroloader.IPyroDataStore;

import thunderheadeng.util.IPropertySet;

public class PyroImporter
{

	public static IImporter.Result importPyroData(final MerlinApp app,
													final String fileName,
													final IPropertySet options,
													final IPyroDataStore ds)
	{
		System.out.println("PyroSim Revision: " + ds.getPyroSimRevision());
		ds.printSummary(System.out);

		final PyroGeomConverter conv = new PyroGeomConverter(options, ds);

		final GeomComposite comp =
										new GeomComposite<>(new File(fileName).getName());

		final List<merlin.data.ICompElement> pattachGrids = conv.convertGrids();
		if (!pattachGrids.isEmpty())
		{
			final GeomComposite gridsComp = new GeomComposite<>(Intl.intl("Grids"));
			gridsComp.addAll(pattachGrids);
			comp.add(gridsComp);
		}

		final merlin.data.ICompElement comp2 = conv.convertObjects(Intl.intl("Model"));
		comp.add(comp2);

		System.out.println("success!!!");
		return new IImporter.Result(comp);
	}

}
