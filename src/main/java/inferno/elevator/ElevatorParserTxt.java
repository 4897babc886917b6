/*
 * Parses text model lines into an ElevatorModel: parse reads the timing-model lines first, then
 * builds one Elevator per discharge line, then attaches levels, floor priorities and links to
 * those elevators by id, and finally calls endInit on each elevator. The order matters because
 * discharge JSON refers to timing models by position, and the level, priority and link lines look
 * up elevators that must already be in the model. parseElevatorGoal works on its own, turning a
 * token list into an ElevatorGoal.
 */
package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.ai.IGoal;
import inferno.parse2.SimpleParser;
import inferno.sim.Param;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Utility class for parsing text model files representing elevator data.
 *
 */
public class ElevatorParserTxt {
  /**
   * dischargeJson is either empty or read at the same index as dischargeData, so when present it
   * needs at least as many lines; an empty list gives every elevator the default settings.
   */
  public static void parse(Param p, ElevatorModel elevatorModel, List<ANode> mappedNodes, 
      List<String> dischargeJson, List<String> dischargeData, List<String> levelData, 
      List<String> prioritySets, List<String> linkedSets, List<String> timingModels) 
      throws IOException {
    Map<Integer, IElevatorTimingModel> timingModelsMap = parseElevatorTimingModels(timingModels);
    for (int i = 0; i < dischargeData.size(); i++) {
      String dischargeJsonLine = dischargeJson.isEmpty() ? null : dischargeJson.get(i);
      parseElevatorDischarge(p, elevatorModel, mappedNodes, timingModelsMap, dischargeData.get(i), dischargeJsonLine);
    }
    for (String s : levelData) {
      parseElevatorLevelData(elevatorModel, mappedNodes, s);
    }
    for (String s : prioritySets) {
      parseElevatorPriority(elevatorModel, s);
    }
    for (String s : linkedSets) {
      parseElevatorLink(elevatorModel, s);
    }
    // endInit runs only after all levels, priorities and links are attached, so it sees each
    // elevator fully assembled.
    for (Elevator e : elevatorModel.getElevators()) {
      e.endInit();
    }
  }

  /**
   * Parses an elevator discharge line and adds an {@link Elevator} to the elevator model.
   *
   * @param s discharge line containing X, Y, Angle, and Bounding Box data
   */
  public static void parseElevatorDischarge(Param p, ElevatorModel elevatorModel, List<ANode> mappedNodes, Map<Integer, IElevatorTimingModel> timingModels, String s, String moreJson)
      throws IOException {
    // Token layout is discharge node index into mappedNodes, then x, y, angle and minimum z.
    String[] parts = SimpleParser.getTokens(s, true);
    ANode dischargeNode = mappedNodes.get(Integer.parseInt(parts[0]));
    double x = Double.parseDouble(parts[1]);
    double y = Double.parseDouble(parts[2]);
    double angle = Double.parseDouble(parts[3]);
    double minZ = Double.parseDouble(parts[4]);
    // These defaults stand when there is no JSON line: empty name, EVAC type, call distance from
    // the sim parameters, start at the discharge node, default timing model.
    String name = "";
    String type = ElevatorType.EVAC.name();
    boolean doubleDeck = false;
    double callDistance = p.elevator_call_distance;
    ANode initNode = dischargeNode;
    IElevatorTimingModel timing = IElevatorTimingModel.DEF_MODEL;
    if (moreJson != null) {
      try {
        JSONObject moreJsonObj = SimpleParser.getJsonLine(moreJson, false);
        // Only "type" has a fallback, so name, double_deck, call_distance and initial_floor must
        // be present; json-simple gives integers as Long, hence the cast through long, and
        // call_distance must be written as a decimal to cast to Double.
        name = (String) moreJsonObj.get("name");
        type = (String) moreJsonObj.getOrDefault("type", ElevatorType.EVAC.name());
        doubleDeck = (boolean) moreJsonObj.get("double_deck");
        callDistance = (double) moreJsonObj.get("call_distance");
        int initFloor = (int) ((long) moreJsonObj.get("initial_floor"));
        if (moreJsonObj.containsKey("timing_model")) {
          // timing_model is the 0-based position of a line in the timing-model list, matching the
          // keys built by parseElevatorTimingModels.
          timing = timingModels.get((int) ((long) moreJsonObj.get("timing_model")));
        }
        // initial_floor indexes mappedNodes, just like the discharge node index in the first
        // token.
        initNode = mappedNodes.get(initFloor);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // valueOf needs the exact enum constant name; any other type string throws
    // IllegalArgumentException.
    elevatorModel.addElevator(new Elevator(name, ElevatorType.valueOf(type), dischargeNode, x, y, angle, minZ, initNode, callDistance, doubleDeck, timing));
  }

  /**
   * Parses an elevator level data line and adds the level to the corresponding
   * elevator in the elevator model
   *
   * @param s elevator data line
   */
  public static void parseElevatorLevelData(ElevatorModel elevatorModel, List<ANode> mappedNodes, String s)
      throws IOException {
    // Tokens are elevator id, pickup node index, level id, optionally boarding and alighting
    // delays, then maximum intended occupancy.
    String[] parts = SimpleParser.getTokens(s, false);
    int elevatorId = Integer.parseInt(parts[0]);
    ANode pickupNode = mappedNodes.get(Integer.parseInt(parts[1]));
    int levelId = Integer.parseInt(parts[2]);
    int i = 3;
    double boardingDelay = 0, alightingDelay = 0;
    // With six or more tokens the delays come from tokens 3 and 4 and occupancy from token 5; for
    // example "0 12 2 1.5 2.0 10" gives delays 1.5 and 2.0 with occupancy 10, while "0 12 2 10"
    // keeps both delays at 0 and reads occupancy 10 from token 3.
    if (parts.length >= 6) {
      boardingDelay = Double.parseDouble(parts[i++]);
      alightingDelay = Double.parseDouble(parts[i++]);
    }
    double maxIntendedOccupancy = Double.parseDouble(parts[i++]);
    // An occupancy of Infinity (parseDouble accepts that text) marks the level as having no
    // specific limit.
    boolean isMaxIntendedOccupancySpecific = maxIntendedOccupancy != Double.POSITIVE_INFINITY;
    Elevator e = elevatorModel.getElevator(elevatorId);
    ElevatorLevel level = new ElevatorLevel(levelId, pickupNode, boardingDelay, alightingDelay, maxIntendedOccupancy, isMaxIntendedOccupancySpecific);
    // The node keeps a back-reference to its level, which getDefaultDischargeLevel relies on to
    // get from a traveling node to its level.
    pickupNode.setElevatorLevel(level);
    e.addLevel(level);
  }

  /**
   * Every token of a link line is an elevator id, and the whole group is passed to linkElevators
   * in line order.
   */
  public static void parseElevatorLink(ElevatorModel elevatorModel, String s)
      throws IOException {
    String[] parts = SimpleParser.getTokens(s, false);
    Deque<Elevator> linkedElevators = new ArrayDeque<>();
    for (String part : parts) {
      linkedElevators.add(elevatorModel.getElevator(Integer.parseInt(part)));
    }
    elevatorModel.linkElevators(linkedElevators);
  }

  /**
   * Each timing line is keyed by its 0-based position: "acc" takes values [acceleration, max
   * velocity], "vel" takes [velocity], and "leg" takes a list of numeric pairs; any other type
   * adds nothing, leaving that position unmapped.
   */
  public static HashMap<Integer, IElevatorTimingModel> parseElevatorTimingModels(List<String> jsons)
      throws IOException {
    HashMap<Integer, IElevatorTimingModel> timingModels = new HashMap<>();
    for (int i = 0; i < jsons.size(); i++) {
      JSONObject json = SimpleParser.getJsonLine(jsons.get(i), true);
      JSONArray values = (JSONArray) json.get("values");
      String type = json.get("type").toString();
      if (type.equals("acc")) {
        double a = (double) values.get(0);
        double maxVel = (double) values.get(1);
        timingModels.put(i, new IElevatorTimingModel.AccelModel(a, maxVel));
      } else if (type.equals("vel")) {
        double vel = (double) values.get(0);
        timingModels.put(i, new IElevatorTimingModel.VelModel(vel));
      } else if (type.equals("leg")) {
        Map<Double, Double> map = new HashMap<>();
        for (int j = 0; j < values.size(); j++) {
          JSONArray pair = (JSONArray) values.get(j);
          // Both members of each pair must be JSON decimals to cast to Double.
          map.put((Double)pair.get(0), (Double)pair.get(1));
        }
        // Without def_vel, the default is the largest key divided by its value; pairs
        // [[3.0,2.0],[12.0,6.0]] give 12.0 / 6.0 = 2.0.
        double defVel = json.containsKey("def_vel") ? (double) json.get("def_vel") : Collections.max(map.keySet()) / map.get(Collections.max(map.keySet()));
        timingModels.put(i, new IElevatorTimingModel.DistModel(map, defVel));
      }
    }
    return timingModels;
  }
  
  /**
   * Parses an elevator priority data line and sets the floor priority of the
   * corresponding elevator in the elevator model
   * 
   * @param s elevator priority data line
   */
  public static void parseElevatorPriority(ElevatorModel elevatorModel, String s) {
    String[] parts = SimpleParser.getTokens(s, false);
    Elevator e = elevatorModel.getElevator(Integer.parseInt(parts[0]));
    // SCAN elevators ignore any listed floors and sort by closeness to the elevator instead.
    if (e.getType().equals(ElevatorType.SCAN)) {
      e.setFloorPriority(new ClosestSorter(e));
    }
    else {
      // Tokens after the elevator id are level ids in priority order; PrioritySorter ranks listed
      // levels in that order ahead of unlisted ones, which it orders from highest z down.
      List<Integer> priorityFloors = new ArrayList<>();
      for (int i = 1; i < parts.length; i++) {
        priorityFloors.add(Integer.parseInt(parts[i]));
      }
      e.setFloorPriority(new PrioritySorter(priorityFloors));
    }
  }
  
  /**
   * Accepts "GOTO ELEVATOR ANY level" or "GOTO ELEVATOR id... level", where the last token is the
   * target level; the asserts are checked only when assertions are enabled.
   */
  public static IGoal parseElevatorGoal(ElevatorModel elevatorModel, List<String> tokens) {
    // Should be "GOTO"
    assert (tokens.size() > 2);
    assert ("GOTO".equalsIgnoreCase(tokens.get(0)));
    
    // Should be "Elevator"
    assert ("ELEVATOR".equalsIgnoreCase(tokens.get(1)));
    
    // Third token may be "Any" or an (0-indexed) elevator ID
    List<String> elevatorIdTokens = tokens.subList(2, tokens.size());
    if ("ANY".equalsIgnoreCase(elevatorIdTokens.get(0))) {
      // ANY targets every elevator in the model and reads the level from the token right after it,
      // so later tokens are ignored.
      return new ElevatorGoal(true, elevatorModel.getElevators(), Integer.parseInt(elevatorIdTokens.get(1)));
    }
    
    // Collect each listed elevator; the last token is the target level
    List<Elevator> targetElevators = new ArrayList<>();
    for (int i = 0; i < elevatorIdTokens.size() - 1; i++) {
      int id = Integer.parseInt(elevatorIdTokens.get(i));
      assert (0 <= id && id < elevatorModel.getNumElevators());
      targetElevators.add(elevatorModel.getElevator(id));
    }
    // For tokens GOTO ELEVATOR 0 2 5, elevators 0 and 2 are targeted at level 5, and the flag is
    // true only if the model holds exactly two elevators.
    boolean allElevators = (elevatorModel.getNumElevators() == targetElevators.size());
    
    return new ElevatorGoal(
        allElevators, 
        Collections.unmodifiableList(targetElevators),
        Integer.parseInt(elevatorIdTokens.get(elevatorIdTokens.size() - 1)));
  }
}
