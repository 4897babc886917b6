/*
 * Turns a status request into JSON text. procArgs parses selector switches into an EnumMap, and
 * each get method walks one list from the engine's KB, skips entries that fail any given selector
 * and emits an array of objects. getNoArg works without a loaded engine; the others call
 * engine.getKB() and need a non-null engine. Rooms, doors and stairs share nodes, where an id is a
 * list position, while agents, obscurations and blockages are matched on their own id fields.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Obscuration;
import inferno.elevator.Elevator;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The answers to the status command, as JSON text. Selectors are ANDed; a null selector matches
 * everything. Ids are the positions in the KB's lists.
 */
public class Status
{
    /** Reads the selector switches; a switch given as the last token is an error. */
    public static Map<Status$StatusArg, Object> procArgs(List<String> args) throws Api$ApiException
    {
        // The EnumMap holds one value per selector, so a switch given twice keeps its last value;
        // tokens that are not switches are skipped silently.
        Map<Status$StatusArg, Object> argMap = new EnumMap<>(Status$StatusArg.class);
        int i = 0;
        try
        {
            for (; i < args.size(); ++i)
            {
                String arg = args.get(i);
                // Each switch consumes its value tokens by advancing i, and the loop's ++i then
                // steps past them; e.g. [-id, 3, -name, A] yields ID=3 and NAME=A.
                if      (arg.equalsIgnoreCase(Status$StatusArg.NAME.argSwitch)) {argMap.put(Status$StatusArg.NAME, args.get(++i));}
                else if (arg.equalsIgnoreCase(Status$StatusArg.ROOM.argSwitch)) {argMap.put(Status$StatusArg.ROOM, args.get(++i));}
                else if (arg.equalsIgnoreCase(Status$StatusArg.ID.argSwitch))   {argMap.put(Status$StatusArg.ID, Integer.parseInt(args.get(++i)));}
                else if (arg.equalsIgnoreCase(Status$StatusArg.SPHERE.argSwitch))
                {
                    // The four sphere numbers are read in the order cx, cy, cz, r; too few tokens
                    // throw IndexOutOfBoundsException partway through.
                    double x = Double.parseDouble(args.get(++i));
                    double y = Double.parseDouble(args.get(++i));
                    double z = Double.parseDouble(args.get(++i));
                    double r = Double.parseDouble(args.get(++i));
                    argMap.put(Status$StatusArg.SPHERE, new Status$SphereData(x, y, z, r));
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // The message quotes the last token of the whole list; e.g. for "-sphere 1 2" it
            // quotes 2.
            throw new Api$ApiException(String.format("Missing argument after %s%n", args.get(args.size()-1)));
        }
        catch (NumberFormatException e)
        {
            // This covers the values of -id and -sphere, and the parser's own message is passed
            // on.
            throw new Api$ApiException(String.format("Bad number: %s%n", e.getMessage()));
        }
        return argMap;
    }

    /** The simulation's state, time and agent counts. */
    @SuppressWarnings("unchecked")
    public static String getNoArg(Engine engine)
    {
        // The state key is always present; with a null engine it is the only key, and its value is
        // UNLOADED.
        JSONObject o = new JSONObject();
        o.put("state", ServerState.get(engine).toString());
        if (engine != null)
        {
            KB kb = engine.getKB();
            o.put("time", kb.getCurrentSimTime());
            o.put("active_agents", kb.getActiveAgents().size());
            o.put("total_agents", kb.getAllAgentsEver().size());
        }
        return o.toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static String getAgents(Engine engine, String name, Integer id, String room, Status$SphereData sphere)
    {
        JSONArray arr = new JSONArray();
        // Only agents still active are listed; an agent's location supplies both its point and its
        // room, through its triangle's node.
        for (OccAgent agent : engine.getKB().getActiveAgents())
        {
            Point3d p = agent.getLoc().p;
            String roomName = agent.getLoc().tri.node.name;
            if (id != null && id != agent.getOcc().id) continue;
            if (name != null && !name.equals(agent.getOcc().name)) continue;
            if (room != null && !room.equals(roomName)) continue;
            // Agents are tested at their exact position, unlike rooms, which are tested by their
            // bounding box.
            if (sphere != null && !sphere.contains(p)) continue;
            JSONObject o = new JSONObject();
            o.put("id", agent.getOcc().id);
            o.put("name", agent.getOcc().name);
            o.put("room", roomName);
            o.put("x", p.x);
            o.put("y", p.y);
            o.put("z", p.z);
            arr.add(o);
        }
        return arr.toJSONString();
    }

    public static String getDoors(Engine engine, String name, Integer id)
    {
        // Doors and stairs ignore any sphere selector, since null is passed.
        return nodes(engine.getKB().getDoorNodes(), name, id, null);
    }

    public static String getStairs(Engine engine, String name, Integer id)
    {
        return nodes(engine.getKB().getStairNodes(), name, id, null);
    }

    public static String getRooms(Engine engine, String name, Integer id, Status$SphereData sphere)
    {
        return nodes(engine.getKB().getNodes(), name, id, sphere);
    }

    @SuppressWarnings("unchecked")
    private static String nodes(List<ANode> nodes, String name, Integer id, Status$SphereData sphere)
    {
        JSONArray arr = new JSONArray();
        // An id is a position in the list passed in, so a door's id counts among doors only, not
        // among all nodes.
        for (int i = 0; i < nodes.size(); ++i)
        {
            ANode node = nodes.get(i);
            // Here id is unboxed and compared with the int i by value.
            if (id != null && id != i) continue;
            if (name != null && !name.equals(node.name)) continue;
            // A room matches when its geometry bounds touch the sphere, so a room is listed when
            // its box touches the sphere even if its shape does not.
            if (sphere != null && !sphere.intersects(node.getGeometryBounds())) continue;
            JSONObject o = new JSONObject();
            o.put("id", i);
            o.put("name", node.name);
            o.put("occupants", node.getNumOccupants());
            // Only doors get a closed field; other nodes leave it out.
            if (node.isDoor()) o.put("closed", node.isPhysicallyClosed());
            arr.add(o);
        }
        return arr.toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static String getElevators(Engine engine, Integer id)
    {
        JSONArray arr = new JSONArray();
        List<Elevator> elevators = engine.getKB().getElevatorModel().getElevators();
        for (int i = 0; i < elevators.size(); ++i)
        {
            // Elevators take only an id selector, which is their position in the elevator model's
            // list.
            if (id != null && id != i) continue;
            Elevator e = elevators.get(i);
            JSONObject o = new JSONObject();
            o.put("id", i);
            o.put("name", e.getName());
            // String.valueOf turns a null state into the text "null" instead of failing.
            o.put("state", String.valueOf(e.getState()));
            o.put("open", e.isOpen());
            arr.add(o);
        }
        return arr.toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static String getObscuration(Engine engine, String name, Integer id)
    {
        JSONArray arr = new JSONArray();
        // The name selector is compared with the obscuration's floor name.
        for (Obscuration obsc : engine.getKB().getObscurations())
        {
            if (id != null && id != obsc.id) continue;
            if (name != null && !name.equals(obsc.floorName)) continue;
            JSONObject o = new JSONObject();
            o.put("id", obsc.id);
            o.put("floor", obsc.floorName);
            o.put("density", obsc.density);
            o.put("active", obsc.active);
            arr.add(o);
        }
        return arr.toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static String getBlockages(Engine engine, String name, Integer id, Status$SphereData sphere)
    {
        JSONArray arr = new JSONArray();
        KB kb = engine.getKB();
        for (Blockage b : kb.getBlockages())
        {
            if (id != null && id != b.id) continue;
            if (name != null && !name.equals(b.name)) continue;
            // A blockage matches the sphere through its triangles; see touches.
            if (sphere != null && !touches(kb, b, sphere)) continue;
            JSONObject o = new JSONObject();
            o.put("id", b.id);
            o.put("name", b.name);
            o.put("active", b.isActive());
            o.put("speed_factor", b.getSpeedModifier().value);
            arr.add(o);
        }
        return arr.toJSONString();
    }

    /** @return true if the center of one of the blockage's triangles lies in the sphere. */
    private static boolean touches(KB kb, Blockage b, Status$SphereData sphere)
    {
        // Each index in b.tris picks a triangle of the KB mesh. The first center inside the sphere
        // ends the search, and a blockage with no triangles never matches.
        for (int t : b.tris)
            if (sphere.contains(kb.getMesh().getTris()[t].getCenter())) return true;
        return false;
    }
}
