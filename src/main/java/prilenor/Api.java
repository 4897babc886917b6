/*
 * Command dispatcher for a simulation server. invoke splits a text message and calls the public
 * method named by its first token, with server, packet and the remaining tokens. Each command
 * returns a code/message pair, with -1 meaning failure. State is one loaded problem (d_prob), plus
 * id maps for controlled agents and for looked-up NPCs, which stop clears. Commands either change
 * the KB directly inside an engine pause/resume pair, or queue EngineOps with pushOp for the
 * engine to run. Query commands go through invokeOperation, which always sends a binary response
 * through the server.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.elevator.ITimeEstimate;
import inferno.sim.CameraAgent;
import inferno.sim.CameraAgent$AimAt;
import inferno.sim.CameraAgent$PTZModifier;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.EngineOp$AddBlockage;
import inferno.sim.EngineOp$AddRelation;
import inferno.sim.EngineOp$Leave;
import inferno.sim.EngineOp$RemoveBlockage;
import inferno.sim.EngineOp$RemoveRelation;
import inferno.sim.EngineOp$SetForceIdle;
import inferno.sim.IRelation;
import inferno.sim.IRelation$AssistedBy;
import inferno.sim.IRelation$Assisting;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.Sphere;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

public class Api {
    private Config d_config;
    private TeciProps d_appPrefs;
    private Prob d_prob;
    /**
     * Occupant id to agent for agents created through add_agent. It is package-private because
     * Api$AddAgent fills it.
     */
    Map<Integer, OccAgent> d_controlledIdToAgentMap = new HashMap<Integer, OccAgent>();
    /**
     * Cache filled lazily by getAgentById for agents not created through this Api.
     */
    private Map<Integer, OccAgent> d_npcIdToAgentMap = new HashMap<Integer, OccAgent>();
    private IServer d_asyncServer;

    public Api(Config config, TeciProps appPrefs, IServer asyncServer) {
        d_config = config;
        d_appPrefs = appPrefs;
        d_asyncServer = asyncServer;
    }

    /**
     * Any public method with the (IServer, IPacket, List) signature is reachable as a command by
     * its exact, case-sensitive name.
     */
    public Pair<Integer, String> invoke(IServer server, IPacket packet) {
        // Tokens are split on spaces, with double quotes as the quote character, so a quoted name
        // can contain spaces.
        List<String> vals = CSVLineParser.parse(packet.getMsg(), " ", "\"");
        if ( vals.isEmpty() )
            return new Pair<Integer, String>(0, ""); //blank line
        String func = vals.get(0);
        // The remaining tokens become the command's args list. Several commands rely on it being
        // mutable.
        vals.remove(0);

        try {
            Method method;
            try {
                method = Api.class.getMethod(func, IServer.class, IPacket.class, List.class);
            } catch (NoSuchMethodException e) {
                return new Pair<Integer, String>(-1,  "Unknown Command: " + func);
            }

            // Any exception from the command is unwrapped from InvocationTargetException, and its
            // stack trace is returned as the -1 message. Runtime exceptions rethrown by
            // getErrorResult end up here.
            return (Pair<Integer, String>) method.invoke(this, server, packet, vals);
        } catch (Throwable t) {
            Throwable ex = t;
            if (ex instanceof InvocationTargetException) {
                ex = ((InvocationTargetException) ex).getCause();
            }
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            return new Pair<Integer, String>(-1, sw.toString());
        }
    }

    public Pair<Integer, String> quit(IServer server, IPacket packet, List<String> args) {
        System.exit(0);
        return null;
    }

    public Pair<Integer, String> load(IServer server, IPacket packet, List<String> args) {
        // Only one problem at a time. stop clears d_prob so another can be loaded.
        if ( null != d_prob)
            return new Pair<Integer, String>(-1, "Problem already loaded.");

        // The model path defaults to the PTH_FILE config entry. The first argument overrides it.
        String pathFile = d_config.getString("PTH_FILE");
        if ( !args.isEmpty() ) {
            pathFile = args.get(0);
        }
        File file = new File(pathFile);
        if ( !file.exists() )
            return new Pair<Integer, String>(-1, "File not found: " + pathFile);

        try {
            d_prob = new Prob(d_appPrefs, "acme-prob", file, new RealTimeTweak());
        } catch (Throwable t) {
            return new Pair<Integer, String>(-1, "Error loading model: "
                    + t.getClass().getName() + ": " + t.getMessage());
        }
        // A Prob without an engine counts as a failed load, and d_prob is reset so a retry is
        // allowed.
        if ( d_prob.getEngine() == null ) {
            d_prob = null;
            return new Pair<Integer, String>(-1, "Unable to load model: " + file.getName());
        }

        // Registers the async update callback with the engine at time 0. It pushes updates to the
        // async server that scheduleCallbackNotification calls elsewhere trigger.
        AsyncUpdates asyncUpdates = new AsyncUpdates(d_prob.getEngine(), d_asyncServer, d_prob.getOccTracker());
        d_prob.getEngine().setTimedCallback(0, asyncUpdates);

        return new Pair<Integer, String>(0, "Loaded model: " + file.getName());
    }

    public Pair<Integer, String> get_blockages_csv(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetBlockagesCSV());
    }

    public Pair<Integer, String> get_num_blockages(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetNumBlockages());
    }

    /**
     * The position is looked up here because the operation only serialises it. A non-numeric or
     * missing id throws out of this method to invoke's catch.
     */
    public Pair<Integer, String> get_agent_position(IServer server, IPacket packet, List<String> args) {
        Point3d agentPosition = null;
        if (d_prob != null) {
            int agentId = Integer.parseInt(args.get(0));
            OccAgent agent = d_controlledIdToAgentMap.get(agentId);
            if (agent != null) {
                agentPosition = agent.getPos();
            }
        }
        return invokeOperation(server, packet, args, new Api$GetAgentPosition(agentPosition));
    }

    public Pair<Integer, String> get_blockage(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetBlockage());
    }

    /**
     * Expects a type, as 0/1/2 or a damage_* name, followed by "-sphere cx cy cz r". Example: "1
     * -sphere 0 0 3 2" queues a moderate-damage region of radius 2 around (0,0,3).
     */
    public Pair<Integer, String> create_appearance_mod(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();

            Api$TokenIterator st = new Api$TokenIterator(args);
            AppearanceMod.Type type;
            try {
                int itype = st.nextInt();
                switch (itype) {
                    case 0: type = AppearanceMod.Type.DAMAGE_SLIGHT; break;
                    case 1: type = AppearanceMod.Type.DAMAGE_MODERATE; break;
                    case 2: type = AppearanceMod.Type.DAMAGE_SEVERE; break;
                    default: throw new IOException(String.format("Unknown appearance modification: %d", itype));
                }
            } catch (NumberFormatException e) {
                // nextInt already advanced past the token before parsing failed, so the token is
                // stepped back and read again as a name.
                st.rewind(1); // push back token
                String stype = st.next();
                if (stype.equalsIgnoreCase("damage_slight")) {type = AppearanceMod.Type.DAMAGE_SLIGHT;}
                else if (stype.equalsIgnoreCase("damage_moderate")) {type = AppearanceMod.Type.DAMAGE_MODERATE;}
                else if (stype.equalsIgnoreCase("damage_severe")) {type = AppearanceMod.Type.DAMAGE_SEVERE;}
                else { throw new IOException(String.format("Unknown appearance modification: %s", stype)); }
            }

            // Only the tokens after the type are passed to the status argument parser, which
            // extracts the sphere.
            Status$SphereData spdata = ((Status$SphereData) Status.procArgs(args.subList(st.tix, args.size())).get(Status$StatusArg.SPHERE));
            if (spdata != null) {
                Sphere sphere = new Sphere(new Point3d(spdata.x, spdata.y, spdata.z), spdata.r);
                Api$CreateAppearanceModOp op = new Api$CreateAppearanceModOp(type, Arrays.asList(sphere));
                prob.getEngine().pushOp(op);
                return new Pair<Integer, String>(1,  "Queued new appearance modification.");
            } else {
                throw new IOException("Region for appearance modification must be specified with \"-sphere cx cy cz r\"");
            }
        } catch (Exception e) {
            // Checked exceptions become a -1 result with their message. Runtime ones propagate,
            // see getErrorResult.
            return getErrorResult(e);
        }
    }

    public Pair<Integer, String> delete_appearance_mod(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();
            Api$TokenIterator st = new Api$TokenIterator(args);

            int appId = st.nextInt();
            Api$DeleteAppearanceModOp op = new Api$DeleteAppearanceModOp(appId);
            prob.getEngine().pushOp(op);
            return new Pair<Integer, String>(0,  "Queued appearance modification deletion");
        } catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Args: floor name, red, green, blue, density, initial state. Fewer tokens throw
     * IndexOutOfBoundsException, which reaches invoke's catch.
     */
    public Pair<Integer, String> create_obscuration(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();

            int i = 0;
            String floorName = args.get(i++);
            int ri = Integer.parseInt(args.get(i++));
            int gi = Integer.parseInt(args.get(i++));
            int bi = Integer.parseInt(args.get(i++));
            // AWT rejects components outside 0–255 with IllegalArgumentException.
            Color color = new Color(ri, gi, bi);
            double density = Double.parseDouble(args.get(i++));
            // Any text other than "true" (any case) yields false.
            boolean initState = Boolean.parseBoolean(args.get(i++));

            Api$CreateObscurationOp op = new Api$CreateObscurationOp(floorName, color, density, initState);
            prob.getEngine().pushOp(op);

            return new Pair<Integer, String>(1,  "Queued new obscuration.");
        } catch (Exception e) {
            return getErrorResult(e);
        }
    }

    public Pair<Integer, String> delete_obscuration(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();

            int i = 0;
            int id = Integer.parseInt(args.get(i++));

            Api$DeleteObscurationOp op = new Api$DeleteObscurationOp(id);
            prob.getEngine().pushOp(op);

            return new Pair<Integer, String>(0,  "Queued obscuration deletion");
        } catch (Exception e) {
            return getErrorResult(e);
        }
    }

    public Pair<Integer, String> set_obscuration_active(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();

            int i = 0;
            int id = Integer.parseInt(args.get(i++));
            // Any value other than "true" deactivates the obscuration.
            boolean active = Boolean.parseBoolean(args.get(i++));

            Api$ActivateObscurationOp op = new Api$ActivateObscurationOp(id, active);
            prob.getEngine().pushOp(op);

            return new Pair<Integer, String>(1, "Setting obscuration active.");
        } catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Always sets both colour and density. Args: id, red, green, blue, density.
     */
    public Pair<Integer, String> set_obscuration_params(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();

            int i = 0;
            int id = Integer.parseInt(args.get(i++));
            int ri = Integer.parseInt(args.get(i++));
            int gi = Integer.parseInt(args.get(i++));
            int bi = Integer.parseInt(args.get(i++));
            Color color = new Color(ri, gi, bi);
            double density = Double.parseDouble(args.get(i++));

            Api$SetObscurationParamsOp op = new Api$SetObscurationParamsOp(id, color, density);
            prob.getEngine().pushOp(op);

            return new Pair<Integer, String>(1, "Setting obscuration params.");
        } catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Sets one pan/tilt/zoom weight and keeps the other two from the current modifier. Example: an
     * existing PTZ (0.5, 0, 1) with "tilt 0.2" becomes (0.5, 0.2, 1). Any axis name other than pan
     * or tilt sets zoom.
     */
    public Pair<Integer, String> mod_cam(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();
            CameraAgent cam = getCameraByName(prob.getEngine().getKB(), args.get(0));
            String axis = args.get(1);
            double wt = Double.parseDouble(args.get(2));

            double[] wts;
            if (cam.getModifier() instanceof CameraAgent$PTZModifier) {
                CameraAgent$PTZModifier ptz = (CameraAgent$PTZModifier)cam.getModifier();
                wts = new double[] {ptz.panWt, ptz.tiltWt, ptz.zoomWt};
            } else {
                // A camera without a PTZ modifier starts from all-zero weights.
                wts = new double[] {0, 0, 0};
            }

            int index;
            if (axis.equalsIgnoreCase("pan")) { index = 0; }
            else if (axis.equalsIgnoreCase("tilt")) { index = 1; }
            else { index = 2; } // default zoom

            wts[index] = wt;
            System.out.printf("%g %g %g%n", wts[0], wts[1], wts[2]);
            // The modifier is replaced directly on the camera, outside any engine op or pause.
            cam.setModifier(new CameraAgent$PTZModifier(wts[0], wts[1], wts[2]));

            return new Pair<Integer, String>(0, "");
        } catch (Exception e) {
            return getErrorResult(e);
        }
    }

    public Pair<Integer, String> camera_to(IServer server, IPacket packet, List<String> args) {
        try {
            Prob prob = getProblem();
            CameraAgent cam = getCameraByName(prob.getEngine().getKB(), args.get(0));
            double wx = Double.parseDouble(args.get(1));
            double wy = Double.parseDouble(args.get(2));
            double wz = Double.parseDouble(args.get(3));

            // Aims the camera at the world point given by args 1–3.
            cam.setModifier(new CameraAgent$AimAt(new Point3d(wx, wy, wz)));
            return new Pair<Integer, String>(0, "");
        } catch (Exception e) {
            return getErrorResult(e);
        }
    }

    private static CameraAgent getCameraByName(KB kb, String camName) throws IOException {
        // An unquoted argument is tried first as an index into the camera list. An out-of-range
        // index fails immediately, while non-numeric text falls through to the name lookup.
        if (!camName.startsWith("\"") && !camName.endsWith("\"")) {
            try {
                int camId = Integer.parseInt(camName);
                if (0 <= camId && camId < kb.getCameraAgents().size()) {
                    return kb.getCameraAgents().get(camId);
                }
                throw new IOException(String.format("Invalid camera id: %d", camId));
            } catch (NumberFormatException e) {}
        } else if (camName.startsWith("\"") && camName.endsWith("\"")) {
            // Strips the surrounding quotes from "Lobby" to give Lobby. A token quoted on one side
            // only is matched as it is.
            camName = camName.substring(1, camName.length()-1);
        }
        for (CameraAgent cam : kb.getCameraAgents()) {
            // The first camera whose name property matches exactly is returned.
            if (cam.getCamera().get(Camera.PROP_NAME).equals(camName)) {
                return cam;
            }
        }
        throw new IOException(String.format("Invalid camera name: %s", camName));
    }

    protected Pair<Integer, String> getErrorResult(Exception ex) {
        // Runtime exceptions are rethrown so invoke reports their stack trace. Only checked
        // exceptions become a plain -1 message here.
        if (ex instanceof RuntimeException) { throw (RuntimeException)ex; }
        return new Pair<Integer, String>(-1, ex.getLocalizedMessage());
    }

    /**
     * Used by invokeOperation and the op-based commands to fail with a client-facing message when
     * nothing is loaded.
     */
    protected Prob getProblem() throws Api$ApiException {
        if (d_prob == null) {
            throw new Api$ApiException("No problem loaded.");
        }
        return d_prob;
    }

    public Pair<Integer,String> pause(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$Pause());
    }

    public Pair<Integer, String> stop(IServer server, IPacket packet, List<String> args) {
        if (null == d_prob)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.stop().");
        Engine engine = d_prob.getEngine();
        // A finished problem is still unloaded and its maps cleared, but the reply is -1.
        if (engine.isFinished()) {
            d_prob = null;
            d_controlledIdToAgentMap.clear();
            d_npcIdToAgentMap.clear();
            return new Pair<Integer, String>(-1, "problem already finished");
        }
        // Cancels, then waits for the engine to finish, passing 100 to waitUntilFinished.
        // Execution failures are rethrown as runtime exceptions.
        engine.cancel();
        try {
            engine.waitUntilFinished(100);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The agent maps hold agents of the old problem, so they are cleared together with d_prob.
        d_prob = null;
        d_controlledIdToAgentMap.clear();
        d_npcIdToAgentMap.clear();

        return new Pair<Integer, String>(0, "simulation stopped");
    }

    public Pair<Integer, String> resume(IServer server, IPacket packet, List<String> args) {
        if (null == d_prob)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.resume().");
        Engine e = d_prob.getEngine();
        if (e.isFinished()) {
            return new Pair<Integer, String>(-1, "problem already finished");
        }
        e.resume();
        return new Pair<Integer, String>(0, "simulation resumed");
    }


    public Pair<Integer, String> status(IServer server, IPacket packet, List<String> args) {
        if (null == d_prob) {
            return new Pair<Integer, String>(-1, "No problem loaded - Api.status().");
        }
        return invokeOperation(server, packet, args, new Api$GetStatus());
    }

    /**
     * The async port from config is sent as one int on the request's server, not through
     * invokeOperation.
     */
    public Pair<Integer, String> get_event_port(IServer server, IPacket packet, List<String> args) {
        int p = d_config.getInt("PORT_ASYNC");
        Api$MessageStream str = new Api$MessageStream();
        DataOutputStream ds = new DataOutputStream(str);
        try {
            ds.writeInt(p);
            ds.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        str.asyncSend(server, packet);
        return new Pair<Integer, String>(0, "Event port: " + p);
    }

    public Pair<Integer, String> get_animated_nodes(IServer server, IPacket packet,
            List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetAnimatedNodes());
    }

    public Pair<Integer, String> get_active_agents(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetActiveAgents());
    }

    public Pair<Integer, String> request_async_update(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$RequestAsyncUpdate());
    }

    public Pair<Integer, String> add_agent(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$AddAgent());
    }

    /**
     * Fresh map per call, so each add_agent parse can add LOC or DOOR without touching the
     * defaults.
     */
    static Map<Api$AgentProp, Object> getDefaultOccProps() {
        Map<Api$AgentProp, Object> props = new HashMap<Api$AgentProp, Object>();
        for (Api$AgentProp prop : Api$AgentProp.values()) {
            if ( prop.defVal != null )
                props.put(prop, prop.defVal);
        }
        return props;
    }

    /**
     * Each argument is a controlled-agent id, and agents are finished in order while the engine is
     * paused.
     */
    public Pair<Integer, String> remove_agent(IServer server, IPacket packet, List<String> args) {
        if (null == d_prob)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.remove_agent().");
        Engine engine = d_prob.getEngine();
        engine.pause(true);
        try {
            for (String strId : args) {
                int id = Integer.parseInt(strId);
                OccAgent a = d_controlledIdToAgentMap.get(id);
                if ( null == a )
                    return new Pair<Integer, String>(-1, "Agent not found.");
                a.finishNoExit(engine.getKB());
            }
        } finally {
            engine.resume();
        }
        // Reached only when every id was found. The early return skips the notification.
        engine.scheduleCallbackNotification();
        return new Pair<Integer, String>(0, "Removed: " + args.toString());
    }

    /**
     * Args: id, optional velocity x y z, optional time. With only an id, the direction is random
     * in the horizontal plane.
     */
    public Pair<Integer, String> move(IServer server, IPacket packet, List<String> args) {
        if (null == d_prob)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.move().");
        int id = Integer.parseInt(args.get(0));
        OccAgent a = d_controlledIdToAgentMap.get(id);
        if ( null == a )
            return new Pair<Integer, String>(-1, "Agent not found.");

        double x, y, z;
        Vector3d d = new Vector3d();
        if ( 4 <= args.size() ) {
            x = Double.parseDouble(args.get(1));
            y = Double.parseDouble(args.get(2));
            z = Double.parseDouble(args.get(3));
            d.x = x; d.y = y; d.z = z;
        } else {
            // Each component lies in [-1, 1), with z fixed at 0.
            d.x = 2 * Math.random() - 1;
            d.y = 2 * Math.random() - 1;
            d.z = 0;
        }

        double time = 0;
        if ( d.lengthSquared() > 0 ) {
            // The vector is not normalised first, so its length becomes its original length times
            // the returned max velocity. For example, (0.5,0,0) with a result of 2 gives 1 m/s.
            d.scale(OccAgent.getMaxVel(d_prob.getEngine().getKB(), a.getOcc(), 0, d));
        }
        IRelation$Assisting assisting = (IRelation$Assisting)a.getRelation(IRelation$Assisting.class);
        // Example: a velocity of length 2.5 with a helped agent's maxVel of 1.2 is rescaled to
        // length 1.2 in the same direction.
        if ( null != assisting) {  //if assisting, limit velocity to assisted-agent velocity
            double maxVel = assisting.agentBeingHelped.getOcc().maxVel;
            if ( maxVel < d.length() ) {
                d.normalize();
                d.scale(maxVel);
            }
        }

        if ( 5 <= args.size() ) {
            time = Double.parseDouble(args.get(4));
            // The parsed time is doubled before it is passed to impell. Without a fifth argument,
            // time stays 0.
            time *= 2;
        }
        a.impell(d_prob.getEngine().getKB(), d, time);
        return new Pair<Integer, String>(0, "");
    }

    public Pair<Integer, String> get_results_path(IServer server, IPacket packet,
            List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetResultsPath());
    }

    public Pair<Integer, String> get_state(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetState());
    }

    public Pair<Integer, String> get_time(IServer server, IPacket packet, List<String> args) {
        return invokeOperation(server, packet, args, new Api$GetTime());
    }

    /**
     * Resolves a door argument to door nodes, trying a numeric animation id first and then an
     * exact name match.
     */
    static Collection<ANode> getDoorNodeByName(KB kb, String name) {
        // try to parse door id; return immediately if found. Otherwise fall back to doorName lookup
        try {
            final int animId = Integer.parseInt(name);
            ANode doorNode = kb.getAnimatedNode(animId);
            // A numeric value that is not a door's id falls through to the name lookup.
            if (doorNode != null && doorNode.isDoor()) {
                return Arrays.asList(doorNode);
            }
        } catch (NumberFormatException e) {}

        // Names are not unique, so several doors can be returned, and callers decide whether that
        // is allowed.
        final Collection<ANode> ret = new ArrayDeque<>();

        Collection<ANode> doorNodes = kb.getDoorNodes();
        for (ANode n : doorNodes) {
            if (n.name.equals(name)) { ret.add(n); }
        }
        return ret;
    }

    /**
     * The door list is resolved before anything is queued, so one unknown name rejects the whole
     * command.
     */
    public Pair<Integer, String> open_door(IServer server, IPacket packet, List<String> args) {
        if (d_prob == null) { return new Pair<Integer, String>(-1, "No problem loaded - Api.open_door()."); }

        Engine engine = d_prob.getEngine();

        try {
            final Collection<ANode> doors = getDoorsFromArgs(args);
            engine.pushOp(new EngineOp() {
                private static final long serialVersionUID = 1L;
                @Override
                public void run(Engine engine) {
                    KB kb = engine.getKB();
                    for (ANode door : doors) {
                        // A null closed time opens the door. The mesh is marked dirty per door, so
                        // navigation sees the change.
                        door.setClosed(null);
                        kb.markMeshDirty();
                    }
                    engine.scheduleCallbackNotification();
                }
            });
        } catch (IOException e) {
            return new Pair<Integer, String>(-1, e.getLocalizedMessage());
        }

        return new Pair<>( 0,  String.format("Scheduled Open: %s", args.toString()));
    }

    public Pair<Integer, String> close_door(IServer server, IPacket packet, List<String> args) {
        if (d_prob == null) { return new Pair<Integer, String>(-1, "No problem loaded - Api.close_door()."); }

        Engine engine = d_prob.getEngine();

        try {
            final Collection<ANode> doors = getDoorsFromArgs(args);
            engine.pushOp(new EngineOp() {
                private static final long serialVersionUID = 1L;
                @Override
                public void run(Engine engine) {
                    KB kb = engine.getKB();
                    for (ANode door : doors) {
                        // FOREVER keeps the door closed with no reopening time.
                        door.setClosed(ITimeEstimate.FOREVER);
                        kb.markMeshDirty();
                    }
                    engine.scheduleCallbackNotification();
                }
            });
        } catch (IOException e) {
            return new Pair<>( -1, e.getLocalizedMessage());
        }

        return new Pair<>( 0,  String.format("Scheduled Closed: %s", args.toString()));
    }

    private Collection<ANode> getDoorsFromArgs(List<String> args) throws IOException {
        // A lone "*" selects every door node with a non-negative animation id.
        if (args.size() == 1 && args.get(0).equals("*")) {
            Predicate<ANode> animatedPredicate = new Predicate<ANode>() {
                @Override
                public boolean test(ANode node) { return node.getAnimationId() >= 0; }
            };
            return theUtil.filter(d_prob.getEngine().getKB().getDoorNodes(), animatedPredicate);
        } else {
            List<ANode> doors = new ArrayList<>(args.size());
            KB kb = d_prob.getEngine().getKB();
            for (String doorName : args) {
                // Each name may add several same-named doors. Any unmatched name aborts with
                // IOException before anything is queued.
                Collection<ANode> doorNodes = getDoorNodeByName(kb, doorName);
                if (doorNodes.isEmpty()) { throw new IOException( String.format("Door not found: %s", doorName)); }
                doors.addAll(doorNodes);
            }
            return doors;
        }
    }

    public Pair<Integer, String> init_client_data(IServer server, IPacket packet, List<String> args) {
        // not supported
        return new Pair<Integer, String>(-1, "");
    }

    public Pair<Integer, String> update_client_data(IServer server, IPacket packet, List<String> args) {
        // not supported
        return new Pair<Integer, String>(-1, "");
    }

    /**
     * Each argument is a blockage name. Every blockage under that name is queued for addition, and
     * unknown names are logged and skipped.
     */
    public Pair<Integer, String> add_blockage(IServer server, IPacket packet, List<String> args) {
        if (d_prob == null)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.add().");
        Engine engine = d_prob.getEngine();
        final KB kb = engine.getKB();
        engine.pause(true);
        int addCt = 0;
        try {
            for (String bname : args) {
                List<Blockage> blockage = kb.getBlockages(bname);
                if (blockage.isEmpty()) {
                    System.err.println("[add] Ignoring unknown blockage: " + bname);
                    continue;
                }
                for (Blockage block : blockage) {
                    engine.pushOp(new EngineOp$AddBlockage(block));
                }
                // Counts names, not blockages, so one name covering three blockages counts as 1.
                addCt++;
            }
        } finally {
            engine.resume();
        }
        if ( 0 < addCt)
            return new Pair<Integer, String>(0, "Added " + addCt + " blockages.");
        else
            return new Pair<Integer, String>(-1, "No blockage added");
    }

    /**
     * Mirrors add_blockage but queues removals. The count is again per name.
     */
    public Pair<Integer, String> remove_blockage(IServer server, IPacket packet, List<String> args) {
        if (d_prob == null)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.remove().");
        Engine engine = d_prob.getEngine();
        final KB kb = engine.getKB();
        engine.pause(true);
        int remCt = 0;
        try {
            for (String bname : args) {
                List<Blockage> blockage = kb.getBlockages(bname);
                if (blockage.isEmpty()) {
                    System.err.println("[add] Ignoring unknown blockage: " + bname);
                    continue;
                }
                for (Blockage block : blockage) {
                    engine.pushOp(new EngineOp$RemoveBlockage(block));
                }
                remCt++;
            }
        } finally {
            engine.resume();
        }
        if ( 0 < remCt)
            return new Pair<Integer, String>(0, "Removed " + remCt + " blockage(s).");
        else
            return new Pair<Integer, String>(-1, "No blockage added");
    }

    /**
     * Looks in controlled agents, then cached NPCs, then scans all KB agents and caches a hit. An
     * unknown id throws IllegalArgumentException, which propagates to invoke.
     */
    private OccAgent getAgentById(final KB kb, int id) {
        if ( d_controlledIdToAgentMap.containsKey(id) )
            return d_controlledIdToAgentMap.get(id);
        if ( d_npcIdToAgentMap.containsKey(id) )
            return d_npcIdToAgentMap.get(id);
        for (OccAgent occ : kb.getAgents()) {
            if (occ.getOcc().id == id) {
                d_npcIdToAgentMap.put(id, occ);
                return occ;
            }
        }
        throw new IllegalArgumentException(String.format("Agent id=%d not found.", id));
    }

    /**
     * Expects a keyword and a partner id, for example "ASSISTING 7". An unknown keyword returns
     * null, which the callers report as a parse failure.
     */
    private IRelation parseRelation(final KB kb, List<String> args) {
        int i=0;
        String str = args.get(i++);
        if ( str.equalsIgnoreCase("ASSISTED_BY") ) {
            OccAgent agent = getAgentById(kb, Integer.parseInt(args.get(i++)));
            return  new IRelation$AssistedBy(agent);
        }
        if ( str.equalsIgnoreCase("ASSISTING") ) {
            OccAgent agent = getAgentById(kb, Integer.parseInt(args.get(i++)));
            return  new IRelation$Assisting(agent);
        }
        return null;
    }

    public Pair<Integer, String> add_relation(IServer server, IPacket packet,
            List<String> args) {
        if (d_prob == null)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.add_relation().");
        Engine engine = d_prob.getEngine();
        final KB kb = engine.getKB();
        // Pauses without waiting and queues the relation change. The finally block resumes,
        // including on the early parse-failure return.
        engine.pause();
        try {
            int i=0;
            OccAgent agent = getAgentById(kb, Integer.parseInt(args.get(i++)));
            IRelation relation =
                    parseRelation(kb, args.subList(i, args.size()));
            if (relation == null)
                return new Pair<Integer, String>(-1, "[Api.add_relation()] Unable to parse relation.");
            engine.pushOp(new EngineOp$AddRelation(agent, relation));
        } finally {
            engine.resume();
        }
        return new Pair<Integer, String>(0, "Relation added to Occupant " + args.get(0));
    }

    public Pair<Integer, String> remove_relation(IServer server, IPacket packet,
            List<String> args) {
        if (d_prob == null)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.remove_relation().");
        Engine engine = d_prob.getEngine();
        final KB kb = engine.getKB();
        engine.pause();
        try {
            int i=0;
            OccAgent agent = getAgentById(kb, Integer.parseInt(args.get(i++)));
            IRelation relation =
                    parseRelation(kb, args.subList(i, args.size()));
            if (relation == null)
                return new Pair<Integer, String>(-1, "[Api.remove_relation()] Unable to parse relation.");
            engine.pushOp(new EngineOp$RemoveRelation(agent, relation));
        } finally {
            engine.resume();
        }
        return new Pair<Integer, String>(0, "Relation removed from Occupant " + args.get(0));
    }

    /**
     * Args: occupant id and a door id or name. The door must resolve to exactly one exit door, and
     * the leave is queued as an engine op.
     */
    public Pair<Integer, String> leave(IServer server, IPacket packet, List<String> args) {
        if (d_prob == null) { return new Pair<Integer, String>(-1, "No problem loaded - Api.leave()."); }

        Engine engine = d_prob.getEngine();
        KB kb = engine.getKB();
        engine.pause();
        try {
            Api$TokenIterator st = new Api$TokenIterator(args);

            int occId = st.nextInt();
            String doorName = st.next();

            OccAgent agent = getAgentById(kb, occId);

            Collection<ANode> doorNodes = getDoorNodeByName(kb, doorName);

            // An ambiguous name is rejected in favour of a numeric door id, which matches at most
            // one node.
            if (doorNodes.isEmpty()) {
                throw new IllegalArgumentException(String.format("Door, %s, not found.", doorName));
            } else if (doorNodes.size() > 1) {
                throw new IllegalArgumentException(String.format("%s refers to multiple doors. Use a door ID instead.", doorName));
            } else {

                String str;
                ANode doorNode = doorNodes.iterator().next();
                if (doorNode != null) {
                    if (!doorNode.isExitDoor()) {
                        throw new IllegalArgumentException(String.format("Door, %s, is not an exit door.", doorName));
                    }
                    str = String.format("Occupant %d left via door %s.", occId, doorNode.name);
                } else {
                    str = String.format("Occupant %d left the simulation.", occId);
                }

                engine.pushOp(new EngineOp$Leave(agent, doorNodes.iterator().next()));
                return new Pair<Integer, String>(0, str);
            }
        } finally {
            engine.resume();
        }
    }

    /**
     * Unlike the other invokeOperation commands, a missing problem is reported here before the
     * operation is created.
     */
    public Pair<Integer, String> set_ai(IServer server, IPacket packet, List<String> args) {
        if (d_prob == null)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.set_ai().");
        return invokeOperation(server, packet, args, new SetAi.Operation());
    }

    /**
     * "on" or "off" (any case) queues forcing idle on or off. Any other word returns -1. The
     * engine is resumed in every case.
     */
    public Pair<Integer, String> idle(IServer server, IPacket packet, List<String> args) {
        if (d_prob == null)
            return new Pair<Integer, String>(-1, "No problem loaded - Api.idle().");
        Engine engine = d_prob.getEngine();
        engine.pause(true);
        try {
            if ( args.get(0).equalsIgnoreCase("on") ) {
                engine.pushOp(new EngineOp$SetForceIdle(true));
            } else if ( args.get(0).equalsIgnoreCase("off") ) {
                engine.pushOp(new EngineOp$SetForceIdle(false));
            } else {
                return new Pair<Integer, String>(-1, "Invalid command: " + args.get(0));
            }
        } finally {
            engine.resume();
        }
        return new Pair<Integer, String>(0, "Idle set to: " + args.get(0));
    }

    /**
     * Runs op against the loaded problem. On failure it substitutes the op's error response and
     * returns the error result. The finally block still serialises whichever result exists and
     * sends it, so the client always gets a payload in the shape it expects.
     */
    protected <T> Pair<Integer, String> invokeOperation(IServer server, IPacket packet,
            List<String> args, Api$IOperation<T> op) {
        T res = null;
        Pair<Integer, String> ret;
        try {
            res = op.performOp(this, server, packet, args, getProblem());
        } catch (Exception ex) {
            // The error payload is written by the finally block. The pair returned is the error
            // result, or a runtime exception propagates after the send.
            res = op.getErrorResponse(server, packet, args);
            return getErrorResult(ex);
        } finally {
            // the response is always sent, also on error
            Api$MessageStream stream = new Api$MessageStream();
            try {
                // Response bytes are buffered in full and sent only if writing succeeds. A write
                // failure sends nothing and replaces the result with -1.
                ret = op.writeResponse(this, res, stream);
                stream.asyncSend(server, packet);
            } catch (IOException e) {
                e.printStackTrace();
                ret = new Pair<Integer, String>(-1, "Error writing response.");
            }
        }
        return ret;
    }
}
