package merlin.actions.importgeom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * A file importer registered with Import, which picks the first importer whose file filters list
 * the chosen file's extension.
 */
public interface IImporter {
	
	/**
	 * 
	 * @return the acceptable file filters for this importer
	 */
	public ExtensionFilter[] getFileFilters();
	
	/**
	 * initializes the default options for this importer
	 * 
	 * @param data	the MerlinData
	 * @param filter
	 * @param options	the properties to modify. The properties are initially just holding the
	 * 					default values of a basic ImportOptions object before they are passed to the
	 * 					importer.
	 */
	public void initDefaultOptions(MerlinData data, String filter, IPropertySet options);
	
	/**
	 * 
	 * @param data
	 * @param filter
	 * @return false if this filter should not allow importing into a new file.
	 */
	public boolean getAllowNewFile(MerlinData data, String filter, IPropertySet options);
	
	/**
	 * Gets the UI card to configure the importer.
	 * 
	 * @param options	the options to configure
	 * @return the UI card
	 */
	public AWizardCard<IPropertySet> getCard(IPropertySet options);
	
	/**
	 * Read the specified file with the specified options.
	 * 
	 * @param app
	 * @param inFile
	 * @param options
	 * @return the imported object and any additional objects to store that were not part of the returned object.
	 * @throws IOException
	 * @throws CancelledException
	 */
	public Result read(MerlinApp app, String inFile, IPropertySet options) throws IOException, CancelledException;
	
	/**
	 * Called on model events with this importer's cached options, for each extension it has been
	 * used with.
	 */
	public void update(MerlinData data, Events events, IPropertySet options);
	
	/**
	 * Performs any additional cleanup operations after the dialog is closed.
	 * 
	 * @param properties	the import options
	 */
	public void cleanup(IPropertySet properties);

	/**
	 * container class to enable multiple objects to be returned from an {@code IImporter}
	 *
	 */
	public static class Result {

		/**
		 * Has an empty root and no additional objects, which Import.open treats as nothing to
		 * import.
		 */
		public static final Result EMPTY = new Result(new GeomComposite<>(""));

		public final GeomComposite<?> root;
		public final List<Pair<Composite<?>,ICompElement>> additionalObjs;

		/**
		 * Each pair is a parent composite and an element that Import.open adds to it and then
		 * selects.
		 */
		public Result(GeomComposite<?> root, @SuppressWarnings("unchecked") Pair<Composite<?>,ICompElement>... additionalObjs) {
			this.root = root;
			// Copied into an ArrayList so the list can be changed, unlike the fixed-size view from
			// Arrays.asList.
			this.additionalObjs = new ArrayList<>(Arrays.asList(additionalObjs));
		}
	}
}
