/*
 * Records how many occupants each room holds at each frame, along with running totals of exited
 * and remaining agents, then regroups these into time series. The constructor builds a fixed list
 * of usage elements, sorted by name, once. Each writeFrame walks that list, summing exits and
 * reading occupant counts. consolidate regroups the stored frames so that each series maps time
 * strings to values.
 */
package inferno.sim.output.json;

import inferno.data2.ANode;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.output.RoomUsageWriter.CompositeNodeUsage;
import inferno.sim.output.RoomUsageWriter.IUsageElement;
import inferno.sim.output.RoomUsageWriter.NodeUsage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class RoomUsageWriterJson extends AJsonInfoWriter {

    private final List<IUsageElement> d_sortedNodes;
    private int d_initialOccupants;

    public static boolean isWriterEnabled(KB kb) {
        // The writer is always enabled, whatever the model contains.
        return true;
    }

    public RoomUsageWriterJson(KB kb) {
        super(kb, true);

        List<IUsageElement> nodes = new ArrayList<>(kb.getNodes().size());

        // Door nodes and elevator rooms are left out of the plain room list; the set is an
        // identity set, so a node matches only the same object, not an equal one.
        Set<ANode> removeSet = new IdentityHashSet<>(kb.getDoorNodes());
        removeSet.addAll(kb.getElevatorModel().getAllElevatorRooms());

        for (ANode node : kb.getNodes()) {
            if (removeSet.contains(node)) continue;
            nodes.add(new NodeUsage(node));
        }

        // Each elevator becomes one composite element, built from its traveling node and the
        // pickup node of every level, so it appears as a single room.
        for (Elevator e : kb.getElevatorModel().getElevators()) {
            ANode traveling = e.getTravelingNode();
            List<ANode> levels = new ArrayList<>(e.getLevels().size());
            for (ElevatorLevel el : e.getLevels()) {
                levels.add(el.pickupNode);
            }

            nodes.add(new CompositeNodeUsage(traveling, levels));
        }

        // Sorting by name, ignoring case, fixes the key order of the rooms map in every frame, for
        // example "lobby" before "Office".
        Collections.sort(nodes, new Comparator<IUsageElement>() {
            public int compare(IUsageElement e1, IUsageElement e2) {
                return e1.getName().compareToIgnoreCase(e2.getName());
            }
        });

        d_sortedNodes = nodes;

        d_initialOccupants = kb.getAgents().size();
    }

    @Override
    public void open(double simTime, Param param) throws IOException {
        getWriter().open(simTime, new File(param.out_rooms_json));
    }

    @Override
    public void writeFrame(double time) {
        LinkedHashMap<String, Object> json = new LinkedHashMap<>();

        int exitedAgentsSum = 0;
        LinkedHashMap<String, Integer> rooms = new LinkedHashMap<>();
        for (IUsageElement node : d_sortedNodes) {
            // The exit counts from every element are added up to give the total number of agents
            // that have exited.
            exitedAgentsSum += node.getExitedVia();
            rooms.put(node.getName(), node.getNumOccupants());
        }

        json.put(RoomUsageWriterJsonKeys.TIME.get(), time);
        // Remaining is every agent ever created minus those that have exited; for example, 50
        // agents ever and 12 exited gives 38.
        json.put(
            RoomUsageWriterJsonKeys.REMAINING.get()
            , getKb().getAllAgentsEver().size() - exitedAgentsSum);
        json.put(
            RoomUsageWriterJsonKeys.EXITED.get()
            , exitedAgentsSum);
        json.put(RoomUsageWriterJsonKeys.ROOMS.get(), rooms);

        getWriter().add(json);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void consolidate() {
        // The output holds a "remaining" series and an "exited" series, then one series per room
        // name, each keyed by String.valueOf(time); for example, "2.0" maps to 38.0.
        LinkedHashMap<String, Object> consolidate = new LinkedHashMap<>();

        ArrayList<Map<String, Object>> parsedJson = getWriter().readTempJsonData();
        for (Map<String, Object> frame : parsedJson) {
            double time = (double) frame.get(RoomUsageWriterJsonKeys.TIME.get());
            double remaining =
                (double) frame.get(RoomUsageWriterJsonKeys.REMAINING.get());
            double exited =
                (double) frame.get(RoomUsageWriterJsonKeys.EXITED.get());
            Map<String, Object> rmUsages =
                (Map<String, Object>) frame.get(
                    RoomUsageWriterJsonKeys.ROOMS.get());

            theUtil.mapPutSubObject(
                consolidate
                , RoomUsageWriterJsonKeys.REMAINING.get()
                , String.valueOf(time)
                , remaining);
            theUtil.mapPutSubObject(
                consolidate
                , RoomUsageWriterJsonKeys.EXITED.get()
                , String.valueOf(time)
                , exited);

            for (Map.Entry<String, Object> entry : rmUsages.entrySet()) {
                theUtil.mapPutSubObject(
                    consolidate
                    , entry.getKey()
                    , String.valueOf(time)
                    , entry.getValue());
            }
        }

        getWriter().add(consolidate);
    }
}
