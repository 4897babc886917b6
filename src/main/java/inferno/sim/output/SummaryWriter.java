/*
 * Builds the end-of-run occupant summary from the KB and writes it as aligned text, to the summary
 * file or the log, or as a JSON object to the JSON summary file. Both forms follow the same path:
 * general run info, then completion-time and movement-distance statistics over completed
 * occupants, then trigger and occupant-target usage, door flow rates and room usage. The text form
 * stops before those last sections when a complete summary is not requested. Each grouped table is
 * described by a GroupStatInfo, which getReportingGroups splits into per-group agent lists sorted
 * by label; each group yields one QuantityStats row, and a totals row over every agent comes last.
 * Every method is static, and the JSON values share one number formatter.
 */
package inferno.sim.output;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccStats;
import inferno.sim.OccStats.PerAgentData;
import inferno.sim.OccStats.QuantityStats;
import inferno.sim.OccStats.ValueFunction;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

public class SummaryWriter {
	private static final Logger LOGGER = Logger.getLogger(SummaryWriter.class.getName());

	/** The Constant formatter for pretty printing numbers. */
	private static final NumberFormat formatter = new DecimalFormat("#0.00");

	/** Prints the summary to the summary file. */
	public static void printSummary (KB kb, TimeAccum tin) throws FileNotFoundException {
		// Writes the complete summary (true) to the file named by out_summary; try-with-resources
		// closes the stream even if printing throws.
		try (PrintStream out = Output.openTxtStream(kb.getParams().out_summary)) {
			printSummary(out, kb, true, tin);
		}
	}

	/**
	 * Renders the short summary, without the usage and timing sections, into memory and emits it
	 * as a single log record.
	 */
	public static void logSummary(Logger logger, KB kb, TimeAccum tin) throws FileNotFoundException, UnsupportedEncodingException, IOException {
      try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        String encoding = "UTF-8";
        // The same charset is used to encode here and to decode below, so non-ASCII names and
        // localized headers survive the round trip.
        PrintStream out = new PrintStream(baos, false, encoding);
        printSummary(out, kb, false, tin);
        // Pushes any characters still held inside the PrintStream into the byte buffer before its
        // bytes are read.
        out.flush();
      
        LOGGER.info(new String(baos.toByteArray(), encoding));
      }
	}
	
	/** Prints the summary to a print stream. */
	public static void printSummary (PrintStream out, KB kb, boolean printCompleteSummary, TimeAccum tin) {
    OccStats occStats = kb.getOccStats();
    
		// Define an auxiliary mapping function from OccAgents to printable Strings. 
		Function <OccAgent, String> printAgent = a -> (a != null ? "\"" + printAgent(a) + "\"" : "");

		//---------------- GENERAL ----------------
		out.println();
		out.println(Headers.SUMMARY);
		out.println();
		out.printf(Intl.intl("Simulation:         %s%n"), getBaseName(kb));
		out.printf(Intl.intl("Scenario:           %s%n"), getScenarioName(kb));
		out.printf(Intl.intl("Version:            %s%n"), "2024.2.1224");
		out.printf(Intl.intl("Mode:               %s%n"), getModeDesc (kb));
		// This count comes from getOccs, while the completion check below compares against
		// getAllAgentsEver.
		out.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());
		out.println();
    //---------------- COMPLETED OCCUPANTS ----------------
		
    Collection completionTags = kb.getCompletionTags();
    // Filter out occupants who did not complete.
    Collection<OccAgent> completedOccs = theUtil.map(kb.getCompletedOccs(), e -> e.v1);
    // The completed and not-completed counts are printed only when someone did not complete; if
    // every agent completed, neither line appears.
    if (completedOccs.size() < kb.getAllAgentsEver().size()) {
      int completedN = completedOccs.size();
      int didntCompleteN = kb.getAllAgentsEver().size() - completedN;
      
      // Print a warning about the number of occupants who didn't complete.    
      out.printf(Intl.intl("  Completed:          %d%n"), completedN);
      out.printf(Intl.intl("  Did not Complete:   %d (excluded from summary tables)%n"), didntCompleteN);
    }
    out.println();
    
    //---------------- COMPLETION TIMES ----------------
    // Compute completion times.
    ValueFunction<OccAgent> getCompletionTime = o -> kb.getTagTime(o, completionTags);
    // Completion statistics cover only completed occupants; each value is the occupant's time for
    // the KB's completion tags.
    QuantityStats<OccAgent> stats = QuantityStats.getStats(completedOccs, getCompletionTime);
    
    out.printf("%s%n", Headers.COMPLETION_TIMES_ALL_OCCS);
    out.printf(Intl.intl("  Min:              %5.1f %s%n"), stats.min, 
        printAgent.apply(stats.minElement));
    out.printf(Intl.intl("  Max:              %5.1f %s%n"), stats.max, 
        printAgent.apply(stats.maxElement));
    out.printf(Intl.intl("  Average:          %5.1f%n"), stats.avg);
    out.printf(Intl.intl("  StdDev:           %5.1f%n"), stats.stddev);
    out.println();
    
    //--------------- COMPLETION TIMES BY BEHAVIOR -------------------
    Function<OccAgent, Collection<BehaviorSim>> getBehaviors = a -> Collections.singleton(a.getOcc().behavior);
    
    out.println(Headers.COMPLETION_TIMES_BY_BEHAVIOR);
    // The totals row uses the same completion time, so it matches the all-occupants figures
    // printed above.
    printTsvReport(out, new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedOccs, getBehaviors, b -> b.name, 
        (a, b) -> getCompletionTime.getValue(a), getCompletionTime),
        Intl.intl("Behavior"));

    //---------------- COMPLETION TIMES BY PROFILE ----------------
    Function<OccAgent, Collection<OccProfileSim>> getProfiles = a -> Collections.singleton(a.getOcc().parentProfile);
    
    out.println(Headers.COMPLETION_TIMES_BY_PROFILE);
    printTsvReport(out, new GroupStatInfo<>(Intl.intl("*all profiles*"), completedOccs, getProfiles, p -> p.getName(), 
        (a, p) -> getCompletionTime.getValue(a), getCompletionTime),
        Intl.intl("Profile"));
    
    //---------------- TRAVEL DISTANCE ----------------
    // Compute travel distances.
    stats = occStats.getTravelDistanceStats(kb);
    
    out.printf("%s%n", Headers.TRAVEL_DISTANCE_ALL_OCCS);
    out.printf(Intl.intl("  Min:              %5.1f %s%n"), stats.min, 
        printAgent.apply(stats.minElement));
    out.printf(Intl.intl("  Max:              %5.1f %s%n"), stats.max, 
        printAgent.apply(stats.maxElement));
    out.printf(Intl.intl("  Average:          %5.1f%n"), stats.avg);
    out.printf(Intl.intl("  StdDev:           %5.1f%n"), stats.stddev);
    out.println();
    
    //---------------- MOVEMENT DISTANCE BY BEHAVIOR ----------------
    // Compute total movement distances by behavior.
    ValueFunction<OccAgent> getMovementDistance = a -> a.getOcc().totalDistanceMeters;
    out.printf("%s%n", Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR);
    printTsvReport(out, new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedOccs, getBehaviors, b -> b.name, 
        (a, b) -> getMovementDistance.getValue(a), getMovementDistance), 
        Intl.intl("Behavior"));

    //---------------- MOVEMENT DISTANCE BY PROFILE ----------------
    out.printf("%s%n", Headers.MOVEMENT_DISTANCE_BY_PROFILE);
    printTsvReport(out, new GroupStatInfo<>(Intl.intl("*all profiles*"), completedOccs, getProfiles, p -> p.getName(), 
        (a, p) -> getMovementDistance.getValue(a), getMovementDistance), 
        Intl.intl("Profile"));
    
    // The log summary passes false and ends here, so it never reaches the timing, trigger, target,
    // door or room sections.
    if (!printCompleteSummary) {
			return;
		}
    
    //---------------- FINAL INFO ----------------
		double startupTime = tin.getTime("STARTUP");
		double cpuTime = tin.getTime("SIMULATION");

		// Print details about simulation setup.
		out.printf(Intl.intl("[Components] All:   %d%n"),kb.getNodes().size());
		out.printf(Intl.intl("[Components] Doors: %d%n"),kb.getDoorNodes().size());
		out.printf(Intl.intl("Triangles:          %d%n"),kb.getMesh().getTris().length);
		
		// Timing is only printed when enabled in the system preferences.
		if(SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
			out.printf(Intl.intl("Startup Time:       %1.1fs%n"), startupTime);
    		out.printf(Intl.intl("CPU Time:           %1.1fs%n"), cpuTime);
		}
    out.println();
    
    //---------------- TRIGGER USAGE ----------------
		if (!kb.getRootAttractors().isEmpty()) {
			out.println();
      out.println(Headers.ATTRACTOR_USAGE_TIME);
      printTsvReport(out, getAttrGroupStatInfo(kb), Intl.intl("Trigger"));
			out.println();
		}
		
		//---------------- OCCUPANT TARGET USAGE ----------------
		if (!kb.getOccTargets().getAll().isEmpty()) {
      out.println();
      out.println(Headers.OCCUPANT_TARGET_ACTIVE_USAGE_TIMES);
      printTsvReport(out, getActiveOccTargetGroupStats(kb), Intl.intl("Occupant Target"));
      out.println();
      out.println(Headers.OCCUPANT_TARGET_RESERVED_TIMES);
      printTsvReport(out, getReservedOccTargetGroupStats(kb), Intl.intl("Occupant Target"));
      out.println();
    }

		//---------------- DOOR USAGE ----------------
		out.println(Headers.DOOR_FLOW_RATES);
		
    TsvOutput doorOutput = new TsvOutput();
    doorOutput.addRow(Intl.intl("Door"), Intl.intl("First_In"), Intl.intl("Last_Out"),
        Intl.intl("Last_Out_Name"), Intl.intl("Total_Use"), Intl.intl("Flow_Avg"));
    // A second row gives the units under each column header.
    doorOutput.addRow("", "(s)", "(s)", "", "(pers)", "(pers/s)");
		
		String doorFlow = "";
		for(ANode a : kb.getDoorNodes()) {
			double firstPersonEntered = a.getTimeFirstPersonEntered();
			double lastPersonExited = a.getTimeLastPersonExited();
			String lastPersonExitedName = a.getNameLastPersonExited();
			int totalUsage = a.getTotalUsage();

			// Average flow is total uses divided by the span from first entry to last exit, e.g.
			// 30 uses from 10.0 s to 30.0 s gives 1.50 pers/s.
			double flow = totalUsage / (lastPersonExited - firstPersonEntered);
			double t = lastPersonExited - firstPersonEntered;
			
			// Flow is shown only when the span exceeds one second; shorter or empty spans get nine
			// spaces, the same width as the "%9.2f" value.
			if(1 < t) {
				doorFlow = String.format("%9.2f", flow);
			} else {
				doorFlow = "         ";
			}
			
			doorOutput.addRow(a.annotatedName,
				String.format("%.1f", firstPersonEntered),
				String.format("%.1f", lastPersonExited),
				(lastPersonExitedName != null) ? lastPersonExitedName : "     ",
       Integer.toString(totalUsage),
				doorFlow);
		}
		out.println(doorOutput.toString());
		
		//---------------- ROOM USAGE ----------------
		out.println(Headers.ROOM_USAGE);

    TsvOutput roomOutput = new TsvOutput();
    roomOutput.addRow(Intl.intl("Room"), Intl.intl("First_In"), Intl.intl("Last_Out"),
        Intl.intl("Last_Out_Name"), Intl.intl("Total_Use"));
    roomOutput.addRow("", "(s)", "(s)", "", "(pers)");
    
		for(ANode a : kb.getNodes()) {
			//Don't print out information for doors. They are handled elsewhere.
			if(a.isDoor()) continue;
			
			double firstPersonEntered = a.getTimeFirstPersonEntered();
			double lastPersonExited = a.getTimeLastPersonExited();
			int totalUsage = a.getTotalUsage();
			String lastPersonExitedName = a.getNameLastPersonExited();
			
      roomOutput.addRow(a.annotatedName,
				String.format("%.1f", firstPersonEntered),
				String.format("%.1f", lastPersonExited),
        (lastPersonExitedName != null) ? lastPersonExitedName : "     ",
       Integer.toString(totalUsage));
		}
		out.println(roomOutput.toString());
	}
	
  /**
   * Builds group statistics from a per-agent map of element to accumulated time, where the groups
   * are the map keys. An agent with an empty map goes into the single null group, labeled noneName
   * and valued by its existence time. The population is every agent that ever existed, not only
   * completed ones.
   */
  private static <T> GroupStatInfo<T> getGroupStatInfoFromTimeMap(KB kb,
      String allName, String noneName, 
      Function<PerAgentData, Map<T, Double>> getTimeMap, Function<T, String> nameFunc) {
	  BiFunction<OccAgent, T, Double> getValue = (a, e) -> {
	    if (e == null) {
	      return kb.getOccStats().getExistanceTime(kb, a);
	    } else {
        // A key that is missing from this agent's map counts as 0.0 seconds.
        return getTimeMap.apply(a.getStats()).getOrDefault(e, 0.0);
	    }
	  };
	  // An agent with several keys joins several groups, e.g. times {A: 3.0, B: 4.5} put it in
	  // both the A and B rows.
	  Function<OccAgent, Collection<T>> groupFunc = a -> getTimeMap.apply(a.getStats()).isEmpty() 
          ? Collections.singleton(null) : getTimeMap.apply(a.getStats()).keySet();
	  Function<T, String> formatter = e -> e != null ? nameFunc.apply(e) : noneName;
	  // The totals row sums the agent's whole map, so {A: 3.0, B: 4.5} gives 7.5, and an agent
	  // with an empty map gives 0.
	  ValueFunction<OccAgent> getAllStats = a -> getTotalTime(getTimeMap.apply(a.getStats()));
	  
	  return new GroupStatInfo<>(allName, kb.getAllAgentsEver(), groupFunc, formatter, getValue, getAllStats);
  }
	
	private static double getTotalTime(Map<?, Double> timeMap) {
	  // Adds every value in the map; an empty map sums to 0.0.
	  return timeMap.values().stream().mapToDouble(t -> t).sum();
	}
	
	private static GroupStatInfo<AttractorSim> getAttrGroupStatInfo(KB kb) {
	  return getGroupStatInfoFromTimeMap(kb, Intl.intl("*all used triggers*"), Intl.intl("*no triggers*"), 
	      c -> c.attractorTime, a -> a.name);
	}
	
	private static GroupStatInfo<OccTarget> getActiveOccTargetGroupStats(KB kb) {
	  return getOccTargetGroupStats(kb, c -> c.occTargetTimeActive);
	}

	private static GroupStatInfo<OccTarget> getReservedOccTargetGroupStats(KB kb) {
	  return getOccTargetGroupStats(kb, c -> c.occTargetTimeReserved);
	}
	
	private static GroupStatInfo<OccTarget> getOccTargetGroupStats(KB kb, 
	    Function<PerAgentData, Map<OccTarget, Double>> timeMapFunc) {
	  return getGroupStatInfoFromTimeMap(kb, Intl.intl("*all used occupant targets*"), 
        Intl.intl("*no occupant targets*"), timeMapFunc, a -> a.name);
	}
	
	/**
	 * Prints the statistical report in a tab-delimited format using the statistics derived from a mapping
	 * of group to agents. A special group is included and printed last that captures all agents
	 * regardless of their group names.
	 */
	private static <GroupT> void printTsvReport(PrintStream out, GroupStatInfo<GroupT> data, String groupName) {
	  // Same quoting rule as in printSummary: a null min or max agent becomes an empty cell.
	  Function <OccAgent, String> printAgent = a -> (a != null ? "\"" + printAgent(a) + "\"" : "");
	  
	  String[] headers = new String[] {
	      groupName, 
	      Intl.intl("Count"), 
	      Intl.intl("Min"), 
	      Intl.intl("Min_Name"), 
	      Intl.intl("Max"), 
	      Intl.intl("Max_Name"), 
	      Intl.intl("Avg"), 
	      Intl.intl("StdDev")};
	  
    // The groups come back ordered by label, with the null group last, so the table rows follow
    // that order.
    Map<GroupT, Collection<OccAgent>> groupStatsMap = getReportingGroups(data.agents, data.groupFunc, 
        data.groupFormatter);

    TsvOutput output = new TsvOutput();
    output.addRow(headers); // Headers
    // Every row, including the totals row, uses the same eight columns as the header, so the rows
    // stay aligned.
    TriConsumer<String, Collection<OccAgent>, QuantityStats<OccAgent>> addRow = (label, agents, stats) -> {
      output.addRow(label, Integer.toString(agents.size()),
        String.format("%.1f", stats.min),
        printAgent.apply(stats.minElement),
        String.format("%.1f", stats.max),
        printAgent.apply(stats.maxElement),
        String.format("%.1f", stats.avg),
        String.format("%.1f", stats.stddev));
      if (stats.min == 0) {
        LOGGER.log(Level.INFO, "...");
      }
    };
	  
	  for (Map.Entry<GroupT, Collection<OccAgent>> groupEntry : groupStatsMap.entrySet()) {
	    GroupT group = groupEntry.getKey();
      Collection<OccAgent> agents = groupEntry.getValue();
      // Collect and print the group statistics.
	    QuantityStats<OccAgent> stats = QuantityStats.getStats(agents, 
	        a -> data.valueFunc.apply(a, group));
  	  addRow.accept(data.groupFormatter.apply(group), agents, stats);
	  }
	  
    // Next collect and print the total statistics of all agents.
	  QuantityStats<OccAgent> allStats = QuantityStats.getStats(data.agents, data.getAllStats);
	  addRow.accept(data.allName, data.agents, allStats);
    
    out.println(output.toString());
	}
	
	public static void printSummaryJson (KB kb, TimeAccum tin) throws FileNotFoundException {
		// Writes the JSON built by getSummaryAsJson as a single line to the out_summary_json file
		// and closes the stream afterwards.
		try (PrintStream out = Output.openTxtStream(kb.getParams().out_summary_json)) {
			out.println(getSummaryAsJson(kb, tin).toJSONString());
		}
	}
	
	/** Returns the agent's name, or an empty string if there is no agent. */
	private static String printAgent(OccAgent oa) {
		// Reports the agent's name, or an empty string when the agent is null.
		return (oa != null) ? oa.getName() : "";
	}
	
	/** Returns the summary as a json. */
	public static JSONObject getSummaryAsJson(KB kb, TimeAccum tin) {
		JSONObject obj = new JSONObject();
		obj.put("simulation", getBaseName(kb));
		obj.put("scenario", getScenarioName(kb));
		obj.put("version", "2024.2.1224");
		obj.put("mode", getModeDesc(kb));
		obj.put("total_occupants", kb.getOccs().size());
		obj.put("components_all", kb.getNodes().size());
		obj.put("components_doors", kb.getDoorNodes().size());
		obj.put("triangles", kb.getMesh().getTris().length);
		
		// Unlike the text output, both timings are always included, as strings with one decimal
		// place.
		obj.put("startup_time", String.format("%1.1f", tin.getTime("STARTUP")));
		obj.put("cpu_time", String.format("%1.1f", tin.getTime("SIMULATION")));

		//---------------- COMPLETION TIMES ----------------
		Collection completionTags = kb.getCompletionTags();
		// Filter out occupants who did not complete.
		Collection<OccAgent> completedOccs = theUtil.map(kb.getCompletedOccs(), e -> e.v1);		
		// These two keys are present only when some agent did not complete, so a reader must treat
		// them as optional.
		if (completedOccs.size() < kb.getAllAgentsEver().size()) {
			int completedN = completedOccs.size();
			int didntCompleteN = kb.getAllAgentsEver().size() - completedN;
			// Record the number of occupants who didn't complete.		
			obj.put("Completed", completedN);
			obj.put("Did not Complete", didntCompleteN);
		}
		
		// Compute completion times.
		ValueFunction<OccAgent> getCompletionTime = o -> kb.getTagTime(o, completionTags);
		QuantityStats<OccAgent> stats = QuantityStats.getStats(completedOccs, getCompletionTime);
		addStatsReportJson(obj, kb, "completion_times_all", "time", stats);
		
		//--------------- COMPLETION TIMES BY BEHAVIOR -------------------
    Function<OccAgent, Collection<BehaviorSim>> getBehaviors = a -> Collections.singleton(a.getOcc().behavior);
    addGroupStatsReportJson(obj, new StatsKeys("completion_times_behavior", "behavior", "time"), 
        new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedOccs, getBehaviors, 
        b -> b.name, (a, b) -> getCompletionTime.getValue(a), getCompletionTime));
    
		//---------------- COMPLETION TIMES BY PROFILE ----------------
		Function<OccAgent, Collection<OccProfileSim>> getProfiles = a -> Collections.singleton(a.getOcc().parentProfile);
    addGroupStatsReportJson(obj, new StatsKeys("completion_times_profile", "profile", "time"), 
        new GroupStatInfo<>(Intl.intl("*all profiles*"), completedOccs, getProfiles, 
        p -> p.getName(), (a, p) -> getCompletionTime.getValue(a), getCompletionTime));
    
		//---------------- MOVEMENT DISTANCES ----------------
    stats = kb.getOccStats().getTravelDistanceStats(kb);
		addStatsReportJson(obj, kb, "movement_distances_all", "distance", stats);
		
		//---------------- MOVEMENT DISTANCE BY BEHAVIOR ----------------
    ValueFunction<OccAgent> getMovementDistance = a -> a.getOcc().totalDistanceMeters;
    addGroupStatsReportJson(obj, new StatsKeys("movement_distances_behavior", "behavior", "distance"), 
        new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedOccs, getBehaviors, b -> b.name, 
        (a, b) -> getMovementDistance.getValue(a), getMovementDistance));

    //---------------- MOVEMENT DISTANCE BY PROFILE ----------------
    addGroupStatsReportJson(obj, new StatsKeys("movement_distance_profile", "profile", "distance"), 
        new GroupStatInfo<>(Intl.intl("*all profiles*"), completedOccs, getProfiles, p -> p.getName(), 
        (a, p) -> getMovementDistance.getValue(a), getMovementDistance)); 
    
		//---------------- TRIGGER USAGE ----------------
		if(!kb.getRootAttractors().isEmpty()) {
      // The trigger key is added only when root attractors exist, matching the text summary.
      addGroupStatsReportJson(obj, new StatsKeys("trigger_usage_time", "trigger", "time"), getAttrGroupStatInfo(kb));
		}
		
		//---------------- OCCUPANT TARGET USAGE ----------------
		if (!kb.getOccTargets().getAll().isEmpty()) {
  		addGroupStatsReportJson(obj, new StatsKeys("occupant_locations_active_usage_time", 
  		    "occupant_location", "time"), getActiveOccTargetGroupStats(kb));
  		addGroupStatsReportJson(obj, new StatsKeys("occupant_locations_reserved_time", 
        "occupant_location", "time"), getReservedOccTargetGroupStats(kb));
    }
		
		//---------------- DOOR USAGE ----------------
		JSONArray doorFlowRatesArray = new JSONArray();
		
		String doorFlow = "";
		for(ANode a : kb.getDoorNodes()) {
			double firstPersonEntered = a.getTimeFirstPersonEntered();
			double lastPersonExited = a.getTimeLastPersonExited();
			String lastPersonExitedName = a.getNameLastPersonExited();
			int totalUsage = a.getTotalUsage();

			double flow = totalUsage / (lastPersonExited - firstPersonEntered);
			double t = lastPersonExited - firstPersonEntered;
			
			// The same one-second rule as in the text table applies; a short span gives an empty
			// flow_avg string instead of a number.
			if(1 < t) {
				doorFlow = formatter.format(flow);
			} else {
				doorFlow = "";
			}
			
			JSONObject doorObject = new JSONObject();
			doorObject.put("door", a.annotatedName);
			doorObject.put("first_in", formatter.format(firstPersonEntered));
			doorObject.put("last_out", formatter.format(lastPersonExited));
			doorObject.put("last_out_name", (lastPersonExitedName != null) ? lastPersonExitedName : "");
			doorObject.put("total_use", totalUsage);
			doorObject.put("flow_avg", doorFlow);
			
			doorFlowRatesArray.add(doorObject);
		}
		obj.put("door_flow_rates", doorFlowRatesArray);

		//---------------- ROOM USAGE ----------------
		JSONArray roomUsageArray = new JSONArray();
		
		// Rooms are every non-door node, each with two-decimal string times and an integer
		// total_use.
		for(ANode a : kb.getNodes()) {
			//Don't print out information for doors. They are handled elsewhere.
			if(a.isDoor()) continue;
			
			double firstPersonEntered = a.getTimeFirstPersonEntered();
			double lastPersonExited = a.getTimeLastPersonExited();
			int totalUsage = a.getTotalUsage();
			String lastPersonExitedName = a.getNameLastPersonExited();

			JSONObject roomUsage = new JSONObject();
			roomUsage.put("room", a.annotatedName);
			roomUsage.put("first_in", formatter.format(firstPersonEntered));
			roomUsage.put("last_out", formatter.format(lastPersonExited));
			// When nobody has exited the room, last_out_name holds five spaces.
			roomUsage.put("last_out_name", (lastPersonExitedName != null) ? lastPersonExitedName : "     ");
			roomUsage.put("total_use", totalUsage);
			
			roomUsageArray.add(roomUsage);
		}
		obj.put("room_usage", roomUsageArray);
		return obj;
	}
	
  /**
   * Adds a single entry under statsKey shaped as {min: {quantity, name}, max: {quantity, name},
   * average, stdDev}; the one-entry maps are merged in with putAll, and the final putAll replaces
   * any existing entry with the same key.
   */
  private static void addStatsReportJson(JSONObject report, KB kb, String statsKey,
      String quantityName, QuantityStats<OccAgent> stats) {
    JSONObject statsObject = new JSONObject();
    
    JSONObject quantityObject = new JSONObject();
    JSONObject minObject = new JSONObject();
    JSONObject minTime = new JSONObject();
    minTime.put(quantityName, formatter.format(stats.min));
    minTime.put("name", printAgent(stats.minElement));
    minObject.put("min", minTime);
    quantityObject.putAll(minObject);

    JSONObject maxObject = new JSONObject();
    JSONObject maxTime = new JSONObject();
    maxTime.put(quantityName, formatter.format(stats.max));
    maxTime.put("name", printAgent(stats.maxElement));
    maxObject.put("max", maxTime);
    quantityObject.putAll(maxObject);

    quantityObject.put("average", formatter.format(stats.avg));
    quantityObject.put("stdDev", formatter.format(stats.stddev));
    
    statsObject.put(statsKey, quantityObject);
    report.putAll(statsObject);
  }
  
  /**
   * Adds a JSON array under keys.category holding one object per group in sorted order, with the
   * all-agents object last; each object labels itself under keys.groupType.
   */
  private static <GroupT> void addGroupStatsReportJson(JSONObject report, StatsKeys keys,
      GroupStatInfo<GroupT> data) {
    JSONArray groupStatsArray = new JSONArray();
    
    Map<GroupT, Collection<OccAgent>> groups = getReportingGroups(data.agents, data.groupFunc, 
        data.groupFormatter);
    
    TriConsumer<String, Collection<OccAgent>, QuantityStats<OccAgent>> addGroupStats = (label, agents, stats) -> {
      JSONObject minTime = new JSONObject();
      minTime.put(keys.quantityName, formatter.format(stats.min));
      minTime.put("name", printAgent(stats.minElement));

      JSONObject maxTime = new JSONObject();
      maxTime.put(keys.quantityName, formatter.format(stats.max));
      maxTime.put("name", printAgent(stats.maxElement));
      
      JSONObject groupStats = new JSONObject();
      groupStats.put(keys.groupType, label);
      groupStats.put("count", agents.size());
      groupStats.put("min", minTime);
      groupStats.put("max", maxTime);
      groupStats.put("avg", formatter.format(stats.avg));
      groupStats.put("stdDev", formatter.format(stats.stddev));
      
      groupStatsArray.add(groupStats);
    };
    
    for (Map.Entry<GroupT, Collection<OccAgent>> groupEntry : groups.entrySet()) {
      GroupT group = groupEntry.getKey();
      Collection<OccAgent> agents = groupEntry.getValue();
      QuantityStats<OccAgent> stats = QuantityStats.getStats(agents, 
          a -> data.valueFunc.apply(a, group));
      
      String groupLabel = data.groupFormatter.apply(group);
      addGroupStats.accept(groupLabel, agents, stats);
    }
    
    // As in the text report, the totals entry is computed over all agents with the total-value
    // function.
    QuantityStats<OccAgent> allStats = QuantityStats.getStats(data.agents, data.getAllStats);
    addGroupStats.accept(data.allName, data.agents, allStats);
    
    report.put(keys.category, groupStatsArray);
  }
  
	/**
	 * Splits agents into lists per group and returns them ordered by label, with the null group
	 * last.
	 */
	private static <GroupT> Map<GroupT, Collection<OccAgent>> getReportingGroups(Collection<OccAgent> agents, 
	    Function<OccAgent, Collection<GroupT>> getGroups, Function<GroupT, String> groupFormatter) {
	  // Groups are matched by reference, so two distinct group objects with equal labels give two
	  // rows. IdentityHashMap also accepts the null group.
	  Map<GroupT, List<OccAgent>> map = new IdentityHashMap<>();
	  
	  for (OccAgent a : agents) {
	    for (GroupT g : getGroups.apply(a)) {
        List<OccAgent> group = map.computeIfAbsent(g, elem -> new ArrayList<>());
        group.add(a);
	    }
	  }
	  
	  List<GroupT> groups = new ArrayList<>(map.keySet());
	  // Example: groups labeled "B", null and "A" sort to "A", "B", null. The null checks come
	  // first so the formatter is never called with null.
	  Collections.sort(groups, (group1, group2) -> {
	    if (group1 == group2) {
        return 0;
      } else if (group1 == null) {
        return 1; // Put null values last.
      } else if (group2 == null) {
        return -1; // Put non-null values earlier.
      } else {
        return groupFormatter.apply(group1).compareTo(groupFormatter.apply(group2));
      }
	  });   
	  
	  Map<GroupT, Collection<OccAgent>> groupedMap = new LinkedIdentityHashMap<>();
	  for (GroupT g : groups) {
	    // Each list is moved into the result map in sorted order, so the caller's iteration
	    // follows the sorted labels.
	    groupedMap.put(g, map.remove(g));
	  }
	  return groupedMap;
	}
	
	private static String getBaseName(KB kb) {
		String out_snapshot_base = kb.getParams().out_snapshot_base;
		
		// Keeps only the text after the last file separator, e.g. "runs/demo" with "/" gives
		// "demo". With no separator, lastIndexOf gives -1, so the whole string is kept.
		return out_snapshot_base.substring(out_snapshot_base.lastIndexOf(
        System.getProperty("file.separator"))+1);
	}
	
	private static String getScenarioName(KB kb) {
		return kb.getParams().scenario;
	}
	
	private static String getModeDesc (KB kb) {
		Param params = kb.getParams();
		if (params.reactive_steering) {
			// Steering is called flow-limited only when the number of queuing doors equals the
			// number of door nodes.
			if (kb.getQueuingDoors().size() == kb.getDoorNodes().size()) {
				return Intl.intl("Steering (Flow-limited)");
			}
			else {
				return Intl.intl("Steering");
			}
		}
		else {
			// Without reactive steering, the mode depends only on whether collision handling is
			// on.
			return params.handle_collisions ? Intl.intl("SFPE (Prevent Collisions)") : Intl.intl("SFPE (Basic)");
		}
	}

  /**
   * A container of information used to compute group statistics across multiple occupants.
   */
  static class GroupStatInfo<GroupT> {
    /**
     * Label of the totals row that ends every grouped table or array.
     */
    public final String allName;
    /**
     * Population being grouped; the totals row is computed over this whole collection.
     */
    public final Collection<OccAgent> agents;
    /**
     * Groups an agent belongs to; a collection may hold several groups or a single null.
     */
    public final Function<OccAgent, Collection<GroupT>> groupFunc;
    /**
     * Turns a group into its row label, which is also the sort key for the rows.
     */
    public final Function<GroupT, String> groupFormatter;
    /**
     * Value of an agent within one given group, used for that group's statistics.
     */
    public final BiFunction<OccAgent, ? super GroupT, Double> valueFunc;
    /**
     * Value of an agent for the totals row.
     */
    public final ValueFunction<OccAgent> getAllStats;
    
    public GroupStatInfo(String allName, Collection<OccAgent> agents, Function<OccAgent, Collection<GroupT>> groupFunc, 
        Function<GroupT, String> groupFormatter, BiFunction<OccAgent, ? super GroupT, Double> valueFunc, 
        ValueFunction<OccAgent> getAllStats) {
      super();
      this.allName = allName;
      this.agents = agents;
      this.groupFunc = groupFunc;
      this.groupFormatter = groupFormatter;
      this.valueFunc = valueFunc;
      this.getAllStats = getAllStats;
    }
  }

  /**
   * A list of summary file headers.
   */
  public enum Headers {
    ATTRACTOR_USAGE_TIME(Intl.intl("Trigger Usage Times (s):")),
    COMPLETION_TIMES_ALL_OCCS(Intl.intl("Completion Times for All Occupants (s):")),
    COMPLETION_TIMES_BY_BEHAVIOR(Intl.intl("Completion Times by Behavior (s):")),
    COMPLETION_TIMES_BY_PROFILE(Intl.intl("Completion Times by Profile (s):")),
    DISTANCE(Intl.intl("Distance (m)")),
    DOOR_FLOW_RATES(Intl.intl("Door Flow Rates:")),
    MOVEMENT_DISTANCE_BY_BEHAVIOR(Intl.intl("Movement Distance by Behavior (m):")),
    MOVEMENT_DISTANCE_BY_PROFILE(Intl.intl("Movement Distance by Profile (m):")),
    OCCUPANT_TARGET_ACTIVE_USAGE_TIMES(Intl.intl("Occupant Target Active Usage Times (s):")),
    OCCUPANT_TARGET_RESERVED_TIMES(Intl.intl("Occupant Target Reserved Times (s):")),
    ROOM_USAGE(Intl.intl("Room Usage:")),
    SUMMARY(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***")),
    TIME(Intl.intl("Time (s)")),
    TRAVEL_DISTANCE_ALL_OCCS(Intl.intl("Travel Distances for All Occupants (m):"));
    
    private String text;
    
    Headers(String text) {
      this.text = text;
    }
    
    @Override
    public String toString() {
      // Returns the localized header text, so printing a constant prints its text rather than its
      // enum name.
      return text;
    }
  }

  /**
   * A container for JSON keys. 
   */
  static class StatsKeys {
    /**
     * Top-level JSON key under which the array of group objects is stored.
     */
    public final String category;
    /**
     * Key inside each group object that holds the group's label.
     */
    public final String groupType;
    /**
     * Key inside the min and max objects that holds the value, e.g. "time" or "distance".
     */
    public final String quantityName;
    
    public StatsKeys(String category, String groupType, String quantityName) {
      this.category = category;
      this.groupType = groupType;
      this.quantityName = quantityName;
    }
  }
}
