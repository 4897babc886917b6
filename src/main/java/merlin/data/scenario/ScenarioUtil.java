package merlin.data.scenario;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.actions.InfernoUtil;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.property.CompositeProp;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs$ScenarioProps;
import merlin.util.MerlinUtil;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** Collection of utility functions for working with Scenarios */
public class ScenarioUtil {
	
	public static final Comparator<IDisplayProp<?>> PROP_SORTER =
			(a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
	
	/** Canonical way to sort a list of available IDisplayProp's */
	public static List<IDisplayProp<?>> sortAvailableDisplayProps(Set<IDisplayProp<?>> set) {
		// The input set is copied, so the caller's set is left unsorted and unchanged.
		List<IDisplayProp<?>> result = new ArrayList<>(set);
		result.sort(PROP_SORTER);
		return result;
	}
	
	/** Canonical way to get a sorted list of available IDisplayProp's for a component */
	public static List<IDisplayProp<?>> getSortedAvailableDisplayProps(ICompElement comp) {
		return sortAvailableDisplayProps(getSupportedScenarioProps(comp, PropertyDefs$ScenarioProps.DISPLAY));
	}
	
	/** Order Scenario list by default first, then alphabetically */
	public static final Comparator<Scenario> SCENARIO_SORTER = (a, b) -> {
		// The default scenario always sorts ahead of any other.
		if (a.isDefault()) return -1;
		if (b.isDefault()) return 1;
		return ((String) a.getProperty(Scenario.NAME)).compareToIgnoreCase((String) b.getProperty(Scenario.NAME));
	};
	
	/** Is columnHeader a property overridden by the active scenario for comp or one of its children? */
	public static boolean isLabelActiveOverride(MerlinData data, ICompElement comp, Object columnHeader) {
		Scenario activeScenario = data.scenarios.getActive();
		if (activeScenario.isDefault()) return false;
		
		if (comp != null) {
			// A composite header counts as overridden if any of its member props is, checked
			// recursively.
			if (activeScenario.isOverridden(comp, columnHeader)
					|| columnHeader instanceof CompositeProp c
					&& c.props.stream().anyMatch(prop -> isLabelActiveOverride(data, comp, prop))) {
				return true;
			}
		
			// Children are searched recursively, so an override anywhere below comp counts.
			if (comp.isComposite())
				for (IMerlinObj obj : comp.getChildren())
					if (obj instanceof ICompElement child && isLabelActiveOverride(data, child, columnHeader))
						return true;
		}
		
		return false;
	}
	
	/** Is columnHeader a property overridden by the active scenario for any of comps or one of its children? */
	public static boolean isLabelActiveOverride(MerlinData data, Collection<? extends ICompElement> comps, Collection<?> columnHeaders) {
		// The default scenario has no overrides, so the search is skipped.
		if (data.scenarios.getActive().isDefault()) return false;
		
		for (ICompElement comp : MerlinUtil.flatten(comps, ICompElement.class))
			if (getScenariosSupported(comp))
				for (Object columnHeader : columnHeaders)
					if (isLabelActiveOverride(data, comp, columnHeader))
						return true;
		
		return false;
	}
	
	/** Transform possibly composite properties to storage properties */
	public static Stream<? extends IDisplayProp<?>> toStorage(Stream<? extends IDisplayProp<?>> props) {
		// Composites are flattened recursively, so nested composites yield only their leaf props.
		return props.flatMap(prop -> prop instanceof CompositeProp c ? toStorage(c.props.stream()) : Stream.of(prop));
	}
	/** @see #toStorage(Stream) */
	public static Set<IDisplayProp<?>> toStorage(Collection<? extends IDisplayProp<?>> props) {
		// The linked set keeps first-seen order and drops props reached through more than one
		// composite.
		return toStorage(props.stream()).collect(Collectors.toCollection(() -> new LinkedHashSet<>()));
	}
	
	/** Utility method to get supported scenario props for comp */
	public static Set<IDisplayProp<?>> getSupportedScenarioProps(ICompElement comp, PropertyDefs$ScenarioProps kind) {
		return comp.getSupportedScenarioProps(kind);
	}
	
	/** Utility method for testing if obj is an ICompElement and scenarios are supported on obj */
	public static boolean getScenariosSupported(Object obj) {
		return obj instanceof ICompElement c && getScenariosSupported(c);
	}
	
	/** Utility method for testing if scenarios are supported on comp */
	public static boolean getScenariosSupported(ICompElement comp) {
		return comp.getScenariosSupported();
	}
	
	/** Return scenarioProp if obj has the scenario marker.
	 * Note: This does not check to see whether or not this property is supported by target */
	public static Optional<IDisplayProp<?>> asScenarioProp(Object obj) {
		return obj instanceof IDisplayProp<?> prop && prop.testMarker(MerlinData.SCENARIO_MARKER)
				? Optional.of(prop) : Optional.empty();
	}
	
	/** Utility method for getting a scenario copy of type {@code kind} for potentially multiple targets */
	public static Set<IDisplayProp<?>> getSupportedScenarioProps(
			Collection<? extends ICompElement> targets, PropertyDefs$ScenarioProps kind) {
		// The combined set has no defined order.
		return MerlinUtil.flatten(targets, ICompElement.class).stream()
				.flatMap(c -> getSupportedScenarioProps(c, kind).stream())
				.collect(Collectors.toSet());
	}
	
	/** @return The override state of the supported storage props on comps */
	public static MixedOverrideState getScenarioOverrideState(Scenario scenario, Collection<? extends ICompElement> comps) {
		// The default scenario never reports overrides, so it gets the shared empty state.
		if (scenario.isDefault()) return MixedOverrideState.EMPTY;
		
		// Props are counted per comp by identity. A prop overridden on every comp lands only in
		// always, one overridden on none lands only in never, and one overridden on some lands in
		// both.
		IdentityHashSet<IDisplayProp<?>> always = new IdentityHashSet<>();
		IdentityHashSet<IDisplayProp<?>> never  = new IdentityHashSet<>();
		
		for (ICompElement comp : MerlinUtil.flatten(comps, ICompElement.class))
			for (IDisplayProp<?> prop : getSupportedScenarioProps(comp, PropertyDefs$ScenarioProps.STORAGE))
				(scenario.isOverridden(comp, prop) ? always : never).add(prop);
		
		// Overrides hold props overridden on every comp and mixed holds props overridden on some.
		// With comps c1 and c2, where A is overridden on both and B only on c1, the result is
		// overrides {A} and mixed {B}. A prop overridden nowhere is in neither set.
		IdentityHashSet<IDisplayProp<?>> overrides = new IdentityHashSet<>(always);
		overrides.removeAll(never);
		IdentityHashSet<IDisplayProp<?>> mixed = new IdentityHashSet<>(never);
		mixed.retainAll(always);
		
		return new MixedOverrideState(overrides, mixed);
	}
	
	/** Apply scenario override state for comps based on a potentially mixed state */
	public static void applyScenarioOverrideState(
			MerlinData data, Scenario scenario, Collection<? extends ICompElement> comps, MixedOverrideState state) {
		if (scenario.isDefault()) return;
		
		try (WriteLock writeLock = data.lockWrite()) {
			// Build override set mapping one at a time to keep the logic "simpler"
			Collection<ICompElement> targets = MerlinUtil.flatten(comps, ICompElement.class);
			List<Pair<ICompElement, Set<IDisplayProp<?>>>> toClear = new ArrayList<>(targets.size());
			
			for (ICompElement comp : targets) {
				Set<IDisplayProp<?>> props = getSupportedScenarioProps(comp, PropertyDefs$ScenarioProps.STORAGE);
				// A mixed prop keeps whatever the active scenario currently overrides on this
				// comp. A prop in overrides is applied only where this comp supports it.
				Set<IDisplayProp<?>> override = Stream
						// Pick up active overrides that we do not set
						.concat(data.scenarios.streamActiveOverrides(comp).filter(state.mixed()::contains),
								// Add in overrides we set too
								state.overrides().stream().filter(props::contains))
						// Collect results
						.collect(Collectors.toCollection(IdentityHashSet::new));
				
				// Avoid overriding things that already exist on scenario
				if (scenario.streamCustomProps(comp)
						.collect(Collectors.toCollection(IdentityHashSet::new))
						.equals(override)) continue;
				
				toClear.add(new Pair<>(comp, override));
			}
			
			// Returning here still releases the write lock and records no undo step when nothing
			// would change.
			if (toClear.isEmpty()) return; // Nothing to set?
			
			// The action is named after the category only when every changed comp shares one.
			List<String> categoryNames = theUtil.map(toClear, c -> EntryPointFactory.get(c.v1).getCategoryName(data, c.v1));
			String actionName = theUtil.isUniform(categoryNames)
					? String.format(Intl.intl("Edit Scenario Setup for %s"), categoryNames.iterator().next())
					: Intl.intl("Edit Scenario Setup");
			
			// Done, set up overrides
			Undo.begin(actionName);
			toClear.stream()
				.forEach(c -> data.scenarios.setOverrides(data, c.v1, Map.of(scenario, c.v2)));
			Undo.end(data);
		}
	}
	
	/** Activates successive scenarios temporarily calling the consumer as it goes
	 * Handles exceptions from consumer and activates scenario.
	 * If the consumer returns false, it immediately stops consuming scenarios and activates the initial scenario.
	 * 
	 * NOTE: consumer scenario should never be modified! */
	public static <TError extends Throwable, TError2 extends Throwable> void forEachScenarioActivated(
			MerlinData data, Collection<Scenario> scenarios, boolean updateTopology,
			ScenarioConsumer<TError, TError2> consumer)
					throws TError, TError2
	{
		// The starting scenario is captured before any activation so the finally block can restore
		// it.
		Scenario activeScenario;
		try (ReadLock readLock = data.lockRead()) {
			activeScenario = data.scenarios.getActive(); 
		}
		
		try {
			int index = 0;
			for (Scenario scenario : scenarios) {
				// Activation runs through data.ui under the write lock. The consumer itself runs
				// outside that lock.
				data.ui(() -> {
					try (WriteLock writeLock = data.lockWrite()) {
						data.scenarios.setActive(scenario);
						if (updateTopology) data.updateTopology();
					}
				});
				// Scenarios are compared by identity. Index counts from 0, and a false return
				// stops the loop while the finally block still restores the starting scenario.
				if (!consumer.accept(scenario, index++, scenarios.size(), scenario == activeScenario)) break;
			}
		}
		finally {
			// This runs on normal end, early stop or an exception from the consumer.
			data.ui(() -> {
				// Restore active scenario
				try (WriteLock writeLock = data.lockWrite()) {
					data.scenarios.setActive(activeScenario);
					if (updateTopology) data.updateTopology();
				}
			});
		}
	}
	
	/** Helper to give a scenario its directory name */
	public static String scenarioDirectoryName(String scenarioName) {
		return FilenameManager.formatFilename(scenarioName);
	}
	
	/** 
	 * Get a filter to validate scenario names.  Rules are:<br>
	 * <ol>
	 * <li>Name cannot have any characters that FilenameManager would change when formatting a filename.</li>
	 * <li>Scenario name cannot be the same name as the default.</li>
	 * </ol>
	 *
	 * @return a filter allowing or disallowing particular scenario names
	 * 
	 * @see FilenameManager
	 */
	public static Predicate<String> getValidScenarioNamePredicate() {
		// A name is valid only if formatting leaves it unchanged, so the output directory name
		// equals the scenario name. It also must not match the formatted default name.
		return (name) -> FilenameManager.formatFilename(name).equals(name)
			&& !name.equals(FilenameManager.formatFilename(Scenario.DEFAULT_NAME));
	}
	
	/** Fetch a ScenarioOutputDir object from a filename and scenario name, and a scenario count */
	public static ScenarioOutputDir getOutputDir(String filename, String scenarioName, int scenarioCount) throws IOException {
		return new ScenarioOutputDir(filename, scenarioName, scenarioCount);
	}
	
	/** Defines override states of props across a set of targets.
	 * Props overridden on every target are in overrides, props overridden on only some targets are in mixed. */
	public record MixedOverrideState(Set<IDisplayProp<?>> overrides, Set<IDisplayProp<?>> mixed) {

		public static final MixedOverrideState EMPTY = new MixedOverrideState(
				Collections.<IDisplayProp<?>>emptySet(),
				Collections.<IDisplayProp<?>>emptySet());
		
		/** Map from storage representation of this state to display representation */
		public MixedOverrideState toDisplay(Collection<? extends IDisplayProp<?>> availableDisplayProps) {
			// Each child of a composite is mapped to its enclosing composite. Nested composites
			// are explored breadth first, so a nested child maps to its innermost composite. If a
			// prop appears under two composites, the later put wins.
			Map<IDisplayProp<?>, CompositeProp> expansionDefs = new LinkedHashMap<>();
			
			// Figure out how to expand prop back to composite prop
			{
				Deque<IDisplayProp<?>> explorePropLUT = new ArrayDeque<>(availableDisplayProps);
				while (!explorePropLUT.isEmpty()) {
					IDisplayProp<?> prop = explorePropLUT.removeFirst();
					if (prop instanceof CompositeProp d) {
						d.props.forEach(child -> expansionDefs.put(child, d));
						explorePropLUT.addAll(d.props);
					}
				}
			
				// With no composites there is nothing to collapse, so this state is returned as
				// is.
				if (expansionDefs.isEmpty()) return this;
			}
			
			// Reduces input props to display props
			Function<Set<IDisplayProp<?>>, Set<IDisplayProp<?>>> reduceFn = input -> {
				// Collapsing a child into its composite is only correct when all of that
				// composite's children are present together.
				assert input.stream()
						.filter(expansionDefs::containsKey)
						.map(expansionDefs::get)
						.allMatch(c -> input.containsAll(c.props));
				// Composite C with children x and y turns {x, y, z} into {C, z}, and the set
				// merges the duplicate C. Only one level is collapsed per prop.
				return input.stream()
					.map((IDisplayProp<?> p) -> {
						CompositeProp res = expansionDefs.get(p);
						return res != null ? res : p;
					})
					.collect(Collectors.toSet());
			};
			
			return new MixedOverrideState(reduceFn.apply(overrides), reduceFn.apply(mixed));
		}
		
		/** Map from storage representation of this state to nondisplay representation */
		public MixedOverrideState toStorage() {
			return new MixedOverrideState(ScenarioUtil.toStorage(overrides), ScenarioUtil.toStorage(mixed));
		}
	}
	
	/** Interface for consuming a scenario from a collection of them
	 *  @see ScenarioUtil#forEachScenarioActivated(MerlinData, java.util.Collection, boolean, ScenarioConsumer) */
	@FunctionalInterface
	public interface ScenarioConsumer<TError extends Throwable, TError2 extends Throwable> {
		public boolean accept(Scenario scenario, int index, int scenarioCount, boolean startingActive)
				throws TError, TError2;
	}
	
	/** Inner class for getting the output directory where a particular scenario's calculation will
	 * write the results
	 */
	public static class ScenarioOutputDir
	{
		/** full path to the file named */
		public final Path pthFileName;
		
		/** name of the current scenario */
		public final String scenarioName;
		
		/** root filename of the input file, without extension */
		public final Path baseName;
		
		/** Directory path where project file is located */
		public final Path pthParentPath;
		
		/** Path representing the directory to be used for this scenario */
		public final Path outputDirPath;
		
		/** Determine the output directory paths for a scenario. May throw IOExceptions.*/
		ScenarioOutputDir(String inputFilename, String scenarioName, int scenarioCount) throws IOException
		{
			try {
				// An InvalidPathException from any path here is rethrown as an IOException.
				this.pthFileName 	= Path.of(inputFilename);
				this.scenarioName 	= scenarioName;
				this.baseName 		= Path.of(InfernoUtil.rootFn(inputFilename)); // so no extension
				this.pthParentPath 	= this.pthFileName.getParent();

				// establish the output directory name for this scenario
				if (scenarioCount > 1) {
					String dirScenarioName 	= ScenarioUtil.scenarioDirectoryName(scenarioName);
					this.outputDirPath 		= this.pthParentPath.resolve(baseName).resolve(dirScenarioName);
				}
				else {
					// If we're running only 1 scenario, pop it local to the master file; again, don't want extension
					this.outputDirPath = this.pthParentPath.resolve(baseName);
				}
			}
			catch(InvalidPathException exception) {
				throw new IOException(exception);
			}
		}

		/** @return the path to extFilename in the output directory for this scenario */
		public Path getFilePath(Path extFilename) { return this.outputDirPath.resolve(baseName + extFilename.toString()); }
		
		/** @return a Path where the snapshot should be saved for this scenario */
		public Path getSnapshotFilePath() { return this.getFilePath(Path.of(".snapshot")); }
		
		/** @return a Path to where the results file for a specific scenario should be written */
		public Path getResultsFilePath() { return this.getFilePath(Path.of(".pth")); }
		
		/** @return a Path to where the Merlin knowledge base for a scenario should be written (if any) */
		public Path getKBPath() { return this.getFilePath(Path.of(".kb")); }
	}
	
}
