/*
 * Creates n randomized copies of a saved model for each selected scenario and writes them as
 * numbered files, plus batch scripts, into a new "_variations" folder beside the input. generate
 * loads the model and strips it down to its default scenario. For each selected scenario it writes
 * that scenario's custom values onto the shared model, then randomizes agent profiles, positions,
 * profile and orientation seeds, and occupant source seeds. It writes each variation, then puts
 * the backed-up values back before the next scenario. Path filters, matched against an agent's
 * slash-joined hierarchy names, decide which agents each kind of randomization touches.
 */
package montecarlo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.actions.OccGenerator;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOIS$DecisionMaker;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.IUrnSampler;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class CreateCases {
	/**
	 * Defaults to SAME, so each agent is placed again within the room it started in.
	 */
	public RoomRule roomRule = RoomRule.SAME;
	public DistPos distPosRule = DistPos.RANDOM;
	/**
	 * The default urn holds only the empty name, which randomizeAgentProfiles treats as "keep the
	 * current profile".
	 */
	public ProfileRng profRng = new ProfileRng();
	
	/**
	 * Each sequence puts the general INCLUDE/EXCLUDE pair before one type-specific pair; getAgents
	 * keeps an agent only if every filter in the sequence that is set passes.
	 */
	private static PathFilterType[] FILTER_PROPS_SEQ = new PathFilterType[] {PathFilterType.INCLUDE,PathFilterType.EXCLUDE,PathFilterType.INCLUDE_PROPS,PathFilterType.EXCLUDE_PROPS};
	private static PathFilterType[] FILTER_POS_SEQ = new PathFilterType[] {PathFilterType.INCLUDE,PathFilterType.EXCLUDE,PathFilterType.INCLUDE_POS,PathFilterType.EXCLUDE_POS};
	private static PathFilterType[] FILTER_PROFS_SEQ = new PathFilterType[] {PathFilterType.INCLUDE,PathFilterType.EXCLUDE,PathFilterType.INCLUDE_PROFS,PathFilterType.EXCLUDE_PROFS};
	/**
	 * A type with no entry counts as an unset filter and is skipped by getAgents.
	 */
	public Map<PathFilterType, PathFilter> filters = new HashMap<>();
	/**
	 * When null, the install folder is found from where this class was loaded.
	 */
	public File installFolderOverride = null;
	private final File pthFile;
	private final int n;
	private final List<String> scenarios;

	/**
	 * Seeds the one Random that generate creates; it stays 0 unless the caller sets it.
	 */
	public long d_rseed;
	
	private final static Logger LOGGER=Logger.getLogger(CreateCases.class.getName());

	public CreateCases(File pthFile, int n, List<String> scenarios) {
		this.pthFile = pthFile;
		this.n = n;
		this.scenarios = scenarios;
	}
	
	/**
	 * Output folder example: for "model.pth" it tries "model_variations", then
	 * "model_variations1", then "model_variations2", because count starts at 1 and is incremented
	 * after each existing name.
	 */
	public void generate() throws IOException, ClassNotFoundException {
		// The regex removes only the last extension, so "a.b.pth" becomes "a.b".
		String name = pthFile.getName().replaceFirst("[.][^.]+$", ""); //file name w/o ending
		String folderName = name +"_variations";
		File folder = new File(pthFile.getParentFile(), folderName);
		int count = 1;
		while (folder.exists()) {
			folder = new File(pthFile.getParentFile(), folderName+count);
			++count;
		} 
		// mkdir creates one level only; if it fails, a message is printed and nothing is written,
		// without an exception.
		if (!folder.mkdir()) {
			System.err.println("Unable to create output folder: "+folder.getPath());
			return;
		}
		
		MerlinData data = new MerlinData(false);
		try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(pthFile)),false,pthFile.getPath(),(d,s)->{})){
			MerlinOIS$DecisionMaker dm = new MerlinOIS$DecisionMaker();
			dm.pre104UseNewDefaults = ()->false;
			data.loadFrom( ois.readModel(dm) );
		}
		
		// Scenarios are resolved before the next step removes the non-default ones from the model;
		// the Scenario objects kept here are still used to apply values later.
		Collection<Scenario> scenInfo = findScenarios(data, scenarios);
		//Flatten out scenarios, keeping only the default
		data.scenarios.setActive( data.scenarios.getDefault() );
		// After this, written files contain only the default scenario, and each selected
		// scenario's values are written directly onto the default objects.
		data.scenarios.removeAll( data.scenarios.flatten(Scenario.class, e->!e.isDefault()).stream().toList() );
		
		//Identify agents in rooms for each scenario separately, and cache them independent of runs
		Map<Scenario,Map<IEgressOccupiable,Set<EgressAgent>>> scenAgentsMap = new IdentityHashMap<>();
		// Rooms are grouped once, before any randomization moves agents, so SAME and UNION always
		// refer to the starting rooms and not to rooms from an earlier run.
		for(Scenario scenario : scenInfo) {
			Map<ICompElement,Map<Object,Object>> oldScen = tempApplyScenario(data, scenario);
			
			Collection<EgressAgent> posAgents = getAgents(data, filters, FILTER_POS_SEQ);
			Map<IEgressOccupiable,Set<EgressAgent>> roomAgents = new LinkedHashMap<>();
			for (EgressAgent a : posAgents) {
				// Linked collections keep member order, so rooms are visited, and random values
				// drawn, in the same order on every execution.
				roomAgents.putIfAbsent(a.getRoom(), new LinkedHashSet<>());
				roomAgents.get(a.getRoom()).add(a);
			}
			scenAgentsMap.put(scenario, roomAgents);
			
			// Restoring here means the next scenario's backup records default values rather than
			// this scenario's values.
			restoreDefaultScenario(data, oldScen);
		}
		
		// One generator serves all scenarios, so a later scenario's files depend on how many
		// values earlier scenarios drew.
		Random rng = new Random(d_rseed);
		
		for (Scenario scen : scenInfo) {
			Map<ICompElement,Map<Object,Object>> oldScen = tempApplyScenario(data, scen);

			//Output folder for this scenario
			Path dataPath = folder.toPath();
			// A subfolder per scenario is used only when more than one scenario name was given;
			// with an empty list, the default scenario's files go straight into the folder.
			if (scenarios.size()>1) dataPath = folder.toPath().resolve(ScenarioUtil.scenarioDirectoryName(scen.getName()));
			dataPath.toFile().mkdirs();
			
			//Select base agents
			Collection<EgressAgent> profileAgents = getAgents(data, filters, FILTER_PROFS_SEQ);
			Collection<EgressAgent> posAgents = getAgents(data, filters, FILTER_POS_SEQ);
			Collection<EgressAgent> propAgents = getAgents(data, filters, FILTER_PROPS_SEQ);
			Map<IEgressOccupiable,Set<EgressAgent>> roomAgents = scenAgentsMap.get(scen);
			
			printSummary(data, filters);
			
			//If reading an SMV via external reference, update the reference to be absolute.
			if ((boolean)data.simParams.get(SimParams.SMV_DATA_ENABLE) && data.simParams.get(SimParams.SMV_DATA_FILE_NAME)!=null) {
				File fileTest = new File(data.simParams.get(SimParams.SMV_DATA_FILE_NAME));
				if (!fileTest.isAbsolute()) {
					File fileTestParent = pthFile.getAbsoluteFile().getParentFile();
					if (fileTestParent!=null) fileTest = fileTestParent.toPath().resolve(data.simParams.get(SimParams.SMV_DATA_FILE_NAME)).toFile();
				}
				if (!fileTest.exists()) {
					throw new FileNotFoundException(String.format(Intl.intl("The SMV file used in the original model cannot be found.\nSearched for \"%s\" based on original path \"%s\""), fileTest.getAbsolutePath(),data.simParams.get(SimParams.SMV_DATA_FILE_NAME)));
				}
				data.simParams.set(SimParams.SMV_DATA_FILE_NAME, fileTest.toString());
				System.out.println(String.format(Intl.intl("Updated SMV file reference to Absolute Path: \"%s\""), fileTest));
			}
			
			// The model is not reloaded between runs, so each run starts from the state left by
			// the previous run. If n is 0 or less, no models are written, but the scripts still
			// are.
			for (int i=1;i<=n;++i) {
				// Profiles are randomized first, so position sizing (through profile parents) and
				// orientation checks use the newly assigned profiles.
				randomizeAgentProfiles(data, profRng.profilesUrn, rng, profileAgents);
				randomizeAgentPosition(data, rng, roomRule, distPosRule, roomAgents, posAgents);

				randomizeAgentProfileData(data, rng, propAgents);
				randomizeAgentSourceObjs(data, rng, data.occSources.flatten(OccSourceObj.class));
				MerlinIO.writeModel(dataPath.resolve(name+"_"+i+".pth").toFile().getPath(), data);
			}
			// Per-scenario scripts get an empty list, so their {SCENARIOS} placeholder becomes
			// "%ROOT%" in quotes.
			writeRunnerScript(dataPath.resolve("_run.bat"), Collections.emptyList());
			writeResultsScript(dataPath.resolve("_make_plots.bat"), Collections.emptyList());
			restoreDefaultScenario(data, oldScen);
		}
		// With several scenarios, top-level scripts list each scenario's subfolder name.
		if (scenInfo.size()>1) {
			//Write a runner script too that runs all scenarios
			List<String> scenIds = scenInfo.stream().map(i->ScenarioUtil.scenarioDirectoryName(i.getName())).toList();
			writeRunnerScript(folder.toPath().resolve("_run.bat"), scenIds);
			writeResultsScript(folder.toPath().resolve("_make_plots.bat"), scenIds);
		}
	}

	/**
	 * With no names given, it returns the default scenario(s). Otherwise it looks up each name
	 * exactly, throws IllegalArgumentException for an unknown one and sorts the result by name,
	 * whatever order the input had. Duplicate scenario names in the model make toMap throw
	 * IllegalStateException.
	 */
	private static Collection<Scenario> findScenarios(MerlinData data, Collection<String> scenariosIn) {
		Map<String,Scenario> allScenarios = data.scenarios.flatten(Scenario.class).stream().collect(Collectors.toMap(NamedMerlinObj::getName, e->e));
		if (scenariosIn.isEmpty()) return allScenarios.values().stream().filter(i->i.isDefault()).toList();
		return scenariosIn.stream().map(id->{
			Scenario out = allScenarios.get(id);
			if (out==null) throw new IllegalArgumentException(String.format(Intl.intl("Unknown scenario %s"),id));
			return out;
		}).sorted(Comparator.comparing(NamedMerlinObj::getName)).toList();
	}

	/**
	 * Returns the original value of each property it overwrites, keyed by element identity, for
	 * use by restoreDefaultScenario. The default scenario returns an empty map, so restoring it
	 * does nothing.
	 */
	private static Map<ICompElement,Map<Object,Object>> tempApplyScenario(MerlinData data, Scenario sc) {
		if (sc.isDefault()) return Collections.emptyMap(); //default scenario is already fully applied
		
		Map<ICompElement,Map<Object,Object>> backup = new IdentityHashMap<>();
		for (ICompElement elem : sc.getCustomizedObjects()) {
			sc.streamCustomVals(elem).forEach(p->{
				IDisplayProp prop = (IDisplayProp) p.v1;
				// Only the first overwrite of a property is backed up. If the property is
				// customized twice, the backup keeps the original value and not the first custom
				// value.
				if (!backup.containsKey(elem) || !backup.get(elem).containsKey(prop)) { //first time 
					final Object val = elem.getProperty(prop);
					backup.compute(elem,(k,v)->{
						if (v==null) v = new HashMap<>();
						v.put(prop, val);
						return v;
					});
				}
				elem.setProp((Prop) prop, p.v2);
			});
		}
		return backup;
	}
	
	/**
	 * Writes each backed-up value back; properties that were never overwritten stay as they are.
	 */
	private static void restoreDefaultScenario(MerlinData data, Map<ICompElement,Map<Object,Object>> oldScen) {
		for (Entry<ICompElement,Map<Object,Object>> d : oldScen.entrySet()) {
			for (Entry<Object,Object> prop : d.getValue().entrySet()) {
				d.getKey().setProp((Prop)prop.getKey(), prop.getValue());
			}
		}
	}

	/**
	 * Reads the template resource line by line, which turns every line ending into "\n". It then
	 * replaces {INSTALL_FOLDER}, {JAVA_FOLDER} and {SCENARIOS}; for ["a","b"], {SCENARIOS} becomes
	 * "a" and "b", each quoted and separated by a space.
	 */
	private void writeRunnerScript(Path scriptFile, List<String> scenarios) throws IOException {
		StringBuilder resultStr = new StringBuilder();
		InputStream template = CreateCases.class.getResourceAsStream("runner.bat.template");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(template, StandardCharsets.UTF_8))) {
			String nextLine = br.readLine();
			while(nextLine!=null) {
				resultStr.append(nextLine).append("\n");
				nextLine = br.readLine();
			}
		}
		String installFolder = installFolderOverride != null ? installFolderOverride.getPath() : findInstallFolder();
		String jreFolder = findJreFolder(installFolder);
		
		String scenariosRplc = "\"%ROOT%\"";
		if (!scenarios.isEmpty()) {
			scenariosRplc = scenarios.stream().map(s->"\""+s+"\"").collect(Collectors.joining(" "));
		}
		byte[] bytes = resultStr.toString().replace("{INSTALL_FOLDER}", installFolder).replace("{JAVA_FOLDER}", jreFolder).replace("{SCENARIOS}", scenariosRplc).getBytes(StandardCharsets.UTF_8);
		Files.write(scriptFile, bytes);
	}
	
	/**
	 * Same template substitution as writeRunnerScript, using the results template instead.
	 */
	private void writeResultsScript(Path scriptFile, List<String> scenarios) throws IOException {
		StringBuilder resultStr = new StringBuilder();
		InputStream template = CreateCases.class.getResourceAsStream("results.bat.template");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(template, StandardCharsets.UTF_8))) {
			String nextLine = br.readLine();
			while(nextLine!=null) {
				resultStr.append(nextLine).append("\n");
				nextLine = br.readLine();
			}
		}
		String installFolder = installFolderOverride != null ? installFolderOverride.getPath() : findInstallFolder();
		String jreFolder = findJreFolder(installFolder);
		
		String scenariosRplc = "\"%ROOT%\"";
		if (!scenarios.isEmpty()) {
			scenariosRplc = scenarios.stream().map(s->"\""+s+"\"").collect(Collectors.joining(" "));
		}
		byte[] bytes = resultStr.toString().replace("{INSTALL_FOLDER}", installFolder).replace("{JAVA_FOLDER}", jreFolder).replace("{SCENARIOS}", scenariosRplc).getBytes(StandardCharsets.UTF_8);
		Files.write(scriptFile, bytes);
	}

	/** looks for a "jre" subfolder, or a first-level subfolder starting with "jre" */
	private static String findJreFolder(String installFolder) {
		// The exact "jre" folder wins. Otherwise the first matching child in listFiles order,
		// which the library leaves unspecified, is used. If there is none, the "jre" path is
		// returned even though it does not exist.
		File f = new File(installFolder);
		File forMessage = new File(f,"jre");
		if (forMessage.exists()) return forMessage.getPath(); //default
		for(File child : f.isDirectory() ? f.listFiles() : new File[0]) {
			if (child.isDirectory() && child.getName().startsWith("jre")) return child.getPath();
		}
		return forMessage.getPath();
	}
	
	private static String findInstallFolder() {
		// The code source location is URL-encoded, so it is decoded; if decoding fails, only the
		// stack trace is printed and the raw path is kept.
		String path = CreateCases.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			path = URLDecoder.decode(path, "UTF-8" );
		}catch(UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		
		//Path is to the installed location of this jar file, or to the classes folder if running from source
		if (path.endsWith(".jar")) { //Packaged as jar
			path = new File(path).getParent();
		}else {
			// From source, for example ".../classes/" + "montecarlo/CreateCases" has the parent
			// ".../classes/montecarlo", where the walk upward starts.
			path = path + CreateCases.class.getName().replace('.', '/');
			path = new File(path).getParent();
		}
		File findTestFile = new File(path);
		// Walks up until a folder holding testsim.bat is found; the starting folder if none is found.
		while(findTestFile != null) {
			File test1 = new File(findTestFile,"testsim.bat");
			if (test1.exists()) return findTestFile.getPath();
			findTestFile = findTestFile.getParentFile();
		}
		return path;
	}
	
	/**
	 * The urn is made finite with one slot per selected agent, and one name is drawn per selected
	 * agent in member order. An empty name leaves that agent's profile unchanged. Names are
	 * matched ignoring case, and an unknown name throws IllegalArgumentException. Two profiles
	 * whose names differ only in case make toMap throw.
	 */
	private static void randomizeAgentProfiles(MerlinData data, IUrn<String> profileRng, Random rng, Collection<EgressAgent> agentFilter) {
		Collection<EgressAgent> agents = data.agents.getDeepMembers(EgressAgent.class);
		Map<String,OccProfile> profiles = data.profiles.flatten(OccProfile.class).stream().collect(Collectors.toMap(e->e.getName().toLowerCase(),f->f));
		
		IUrnSampler<String> sampler = UrnUtil.makeFinite(profileRng, agentFilter.size()).getSampler(rng);
		for (EgressAgent ea : agents) {
			if (!agentFilter.contains(ea)) continue;
			String profName = sampler.sampleNext();
			if (profName.isEmpty()) continue;
			OccProfile prof = profiles.get(profName.toLowerCase());
			if (prof == null) throw new IllegalArgumentException("Unknown profile: " + profName);
			ea.setProfileParent( prof );
		}
	}
	
	private static void randomizeAgentProfileData(MerlinData data, Random rng, Collection<EgressAgent> agentFilter) {
		// An empty selection returns before drawing anything, so the generator's sequence is not
		// advanced.
		if (agentFilter.isEmpty()) return;
		for (EgressAgent ea : data.agents.getDeepMembers(EgressAgent.class)) {
			if (!agentFilter.contains(ea)) continue;
			// Each selected agent consumes two rng values, in member order, and one more for each
			// orientation that overlaps geometry.
			ea.setProfileSeed(rng.nextLong());
			// Up to 400 orientation seeds are tried per agent.
			int it = 400;
			for (int t = 0; t < it; ++t) {
				final long oseed = rng.nextLong();
				UnitDouble ators = ea.getProfile().toOccValue(OccProfile.PROP_INIT_ORIENT, 0L, oseed);
				if (ea.isValidOrient(ators)) {
					// The orient seed is replaced only when the orientation it yields is valid;
					// if none of the draws is, the previous seed stays and a warning is logged.
					ea.setOrientSeed(oseed);
					break;
				}
				if (t + 1 == it) {
					LOGGER.log(Level.WARNING, String.format("Unable to reorient %s due to overlapping geometry", ea));
					break;
				}
			}
		}
	}
	
	/**
	 * Saves each selected agent's location and orientation seed, then places agents using the
	 * rooms chosen by roomRule. If any placement reports failure, every selected agent is
	 * reverted, including rooms already placed under SAME. Profile parents are collected so the
	 * generator can size agents by the largest diameter.
	 */
	private static void randomizeAgentPosition(MerlinData data, Random rng, RoomRule roomRule, DistPos distPosRule, Map<IEgressOccupiable,Set<EgressAgent>> roomAgents, Collection<EgressAgent> agentFilter) {
		if (agentFilter.isEmpty()) return;
		// A set of the selected agents' profile parents, without repeats.
		Set profs = new LinkedHashSet<>();
		Map<EgressAgent,OccLocation> old_locs = new LinkedHashMap<>();
		Map<EgressAgent,Long> old_oseeds = new LinkedHashMap<>();
		for (EgressAgent ag : agentFilter) {
			profs.add(ag.getProfile().getProfParent());
			old_locs.put(ag, ag.getLocation());
			old_oseeds.put(ag, ag.getOrientSeed());
		}
		// Only enabled rooms that allow occupants are candidates; this set is used only by the ANY
		// rule.
		Set<IEgressOccupiable> validRooms = new LinkedHashSet<>(data.floors.flatten(IEgressOccupiable.class,k->k.isEnabled() && k.getOccupantsAllowed()));
		
		BiFunction<Set<IEgressOccupiable>,Collection<EgressAgent>,Boolean> attemptRandomize = (rooms,agents) -> {
			// A new generator is built for each call, each with the shared random source and the
			// given rooms.
			OccGenerator gen = new OccGenerator(data, rng, OccGenerator.getModels(rooms), OccGenerator.getMaxDiam(profs), new UnitDouble(1.0 / 8.0, SI.SECOND), 400, null, null);
			switch (distPosRule) {
				// The two rules differ only in the second argument passed to generate: 1 for
				// RANDOM, 0 for UNIFORM.
				case RANDOM:  return gen.generate(agents.size(), 1, 2, agents);
				case UNIFORM: return gen.generate(agents.size(), 0, 2, agents);
				default:	assert(false);
							throw new RuntimeException("Unrecognized distPosRule: "+distPosRule); 
			} 
		};
		
		boolean success = true;
		if (RoomRule.ANY == roomRule) {
			success &= attemptRandomize.apply(validRooms, agentFilter);
		} else if (RoomRule.UNION == roomRule) {
			success &= attemptRandomize.apply(roomAgents.keySet(), agentFilter);
		} else if (RoomRule.SAME == roomRule) {
			// SAME calls the generator once per starting room with only that room's agents, so
			// room populations stay fixed.
			for (Entry<IEgressOccupiable,Set<EgressAgent>> en : roomAgents.entrySet()) {
				success &= attemptRandomize.apply(Collections.singleton(en.getKey()), en.getValue());
				// Stops at the first failure, since the revert below restores every selected agent
				// anyway.
				if (!success) break;
			}
		} else {
			assert(false);
			throw new RuntimeException("Unrecognized roomRule: "+roomRule); 
		}
		if (!success) {
			//revert
			System.out.println("Pathfinder was unable to randomize occupants' positions without overlap.");
			System.out.println("Occupant positions reverted.");
			for (EgressAgent ag : agentFilter) {
				ag.setLocation(old_locs.get(ag));
				ag.setOrientSeed(old_oseeds.get(ag));
			}
		} 
	}

	private static void randomizeAgentSourceObjs(MerlinData data, Random d_random, Collection<OccSourceObj> occSource) {
		// Each source gets a fresh seed, drawn in collection order from the shared generator.
		for (OccSourceObj so : occSource) {
			so.set(OccSourceObj.PROP_SEED, theUtil.randomSeed(d_random));
		}
	}
	
	/**
	 * With no types given, every agent passes; printSummary uses this to list all agents. Example:
	 * the path "Floor/Group A/Occ 1" passes INCLUDE ["Group A"] but is rejected by EXCLUDE_POS
	 * ["Occ 1"].
	 */
	private static Collection<EgressAgent> getAgents(MerlinData data, Map<PathFilterType,PathFilter> filters, PathFilterType...types) {
		return data.agents.flatten(EgressAgent.class, a->{
			String path = getPath(data,a);
			for (PathFilterType p : types) {
				if (!filters.containsKey(p)) continue; //Un-set filter
				PathFilter filter = filters.get(p);
				if (filter.include) {
					if (!pathContainsFilterTest(path,filter.patterns)) return false;
				} else {
					if (pathContainsFilterTest(path,filter.patterns)) return false;
				}
			}
			return true;
		});
	}
	/**
	 * A plain case-sensitive substring test. An empty pattern list returns false, so an include
	 * filter with no patterns rejects every agent.
	 */
	private static boolean pathContainsFilterTest(String path, ArrayList<String> patterns) {
		for (String d : patterns) {
			if (path.contains(d)) return true;
		}
		return false;
	}
	
	private static String getPath(MerlinData data, EgressAgent ea) {
		// Joins the names along the agent's hierarchy path with "/"; getAgents matches filter
		// patterns against this string.
		return Arrays.stream(data.hierarchy.getPath(ea,data,false)).map(o->((INamed)o).getName()).collect(Collectors.joining("/"));
	}

	/**
	 * Prints one row per agent, showing which selections it falls into; the Include column uses
	 * only the general filters.
	 */
	private void printSummary(MerlinData data, Map<PathFilterType,PathFilter> filters) {		
		if (RoomRule.ANY == roomRule) System.out.print("\n"+"\n"+"Occupant positions will be distributed between all rooms.\n");
		if (DistPos.UNIFORM == distPosRule) System.out.print("\n"+"\n"+"Occupant position distribution will be uniform.\n");
		
		Collection<EgressAgent> agentsAll = getAgents(data, filters);
		Collection<EgressAgent> agentsIncl = getAgents(data, filters,PathFilterType.INCLUDE,PathFilterType.EXCLUDE);
		Collection<EgressAgent> agentsProfs = getAgents(data, filters, FILTER_PROFS_SEQ);
		Collection<EgressAgent> agentsPos = getAgents(data, filters, FILTER_POS_SEQ);
		Collection<EgressAgent> agentsProps = getAgents(data, filters, FILTER_PROPS_SEQ);
		
		System.out.printf("%n%-50s %-10s %-10s %-10s %-10s %n", "Id", "Include", "Profile", "Position", "Properties");
		for (EgressAgent ea : agentsAll) {
			System.out.printf("%-50s %-10s %-10s %-10s %-10s %n",getPath(data,ea),agentsIncl.contains(ea)?"yes":"no",agentsProfs.contains(ea)?"yes":"no",agentsPos.contains(ea)?"yes":"no",agentsProps.contains(ea)?"yes":"no");
		}
	}

	/** Rules for selecting the rooms that agent positions are drawn from */
	public enum RoomRule {
		/** Same rooms that occupants were defined in */
		SAME,
		/** Distribute occupants among all rooms that held the selected occupants */
		UNION,
		/** Any room except those disabled or set to not allow occupants */
		ANY;
	}

	/**
	 * Picks the second argument that randomizeAgentPosition passes to the generator.
	 */
	public enum DistPos {
		RANDOM,
		UNIFORM
		;
	}

	/**
	 * Holds the urn from which profile names are drawn; the empty name DEFAULT means "keep the
	 * current profile".
	 */
	public static class ProfileRng {
		public static final String DEFAULT = "";
		public final IUrn<String> profilesUrn;
		public ProfileRng() {
			profilesUrn = (IUrn) new InfiniteUrn(new String[] {DEFAULT}); //default profile
		}
		private ProfileRng(IUrn<String> profilesUrn) {
			this.profilesUrn = profilesUrn;
		}
		
		/**
		 * Example: "30/Child:20/Adult" gives Child 0.3 and Adult 0.2, and the remaining 0.5 goes
		 * to DEFAULT. If the percentages reach 100 or more, no DEFAULT entry is added. An entry
		 * without '/' makes substring throw StringIndexOutOfBoundsException.
		 */
		public static ProfileRng parse(String str) {
			//parse XX/Profile:YY/ProfileB
			String[] entries = str.split(":");
			
			double remaining = 1.;
			Map<String,Double> probs = new HashMap<>();
			for (String e : entries) {
				int f = e.indexOf('/');
				String numStr = e.substring(0, f);
				String name = e.substring(f + 1);
				double p = Double.parseDouble(numStr) / 100.;
				probs.put(name, p);
				remaining -= p;
			}
			
			if (remaining > 0) {
				probs.put(DEFAULT, remaining);
			}
			
			return new ProfileRng(thunderheadeng.util.stat.UrnUtil.newUrn(probs));
		}
		@Override
		public String toString() {
			return "ProfileRng [profilesUrn=" + profilesUrn + "]";
		}
	}

	/**
	 * INCLUDE and EXCLUDE apply to every selection; each other pair narrows only properties,
	 * positions or profiles.
	 */
	public enum PathFilterType {
		INCLUDE,
		EXCLUDE,
		INCLUDE_PROPS,
		EXCLUDE_PROPS,
		INCLUDE_POS,
		EXCLUDE_POS,
		INCLUDE_PROFS,
		EXCLUDE_PROFS
		;

	}

	/**
	 * Include filters require at least one pattern to occur in the agent path; exclude filters
	 * reject any agent whose path contains one.
	 */
	public static class PathFilter{
		public final boolean include;
		public final ArrayList<String> patterns;
		public PathFilter(boolean include, ArrayList<String> patterns){
			this.include = include;
			this.patterns = patterns;
		}
		
	}
}
