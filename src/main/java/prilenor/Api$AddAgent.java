/*
 * Handles the add-agent command. It parses switch/value pairs over the default agent properties,
 * pauses the engine, and creates a controlled agent either at an explicit point or just inside a
 * door. It then records the agent in the Api's controlled-agent map. performOp returns the new
 * occupant id, writeResponse sends it as one int, and getErrorResponse supplies -1 when any step
 * fails. Exactly one of the location and door switches must be given.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.DoorGeom;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.Engine;
import inferno.sim.OccAgent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

class Api$AddAgent implements Api$IOperation<Integer> {
    @Override
    public Integer performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        // The defaults hold name, avatar, radius and max velocity only. LOC and DOOR are absent
        // unless the client passes them, which is how the checks below tell which placement was
        // asked for.
        Map<Api$AgentProp, Object> occProps = Api.getDefaultOccProps();
        int i = 0;
        try {
            // Switches match case-insensitively and each value is read with ++i, so i ends on the
            // last token consumed. Unrecognised tokens are skipped one at a time. A number that
            // fails to parse throws NumberFormatException, which this catch does not handle.
            for (i = 0; i < args.size(); ++i) {
                String argSwitch = args.get(i);
                if (argSwitch.equalsIgnoreCase(Api$AgentProp.NAME.argSwitch)) {
                    occProps.put(Api$AgentProp.NAME, args.get(++i));
                } else if (argSwitch.equalsIgnoreCase(Api$AgentProp.MODELID.argSwitch)) {
                    occProps.put(Api$AgentProp.MODELID, args.get(++i));
                } else if (argSwitch.equalsIgnoreCase(Api$AgentProp.MAXVEL.argSwitch)) {
                    occProps.put(Api$AgentProp.MAXVEL, Double.parseDouble(args.get(++i)));
                } else if (argSwitch.equalsIgnoreCase(Api$AgentProp.RADIUS.argSwitch)) {
                    occProps.put(Api$AgentProp.RADIUS, Double.parseDouble(args.get(++i)));
                } else if (argSwitch.equalsIgnoreCase(Api$AgentProp.LOC.argSwitch)) {
                    occProps.put(Api$AgentProp.LOC, new Point3d(
                            Double.parseDouble(args.get(++i)),
                            Double.parseDouble(args.get(++i)),
                            Double.parseDouble(args.get(++i))
                            ));
                } else if (argSwitch.equalsIgnoreCase(Api$AgentProp.DOOR.argSwitch)) {
                    occProps.put(Api$AgentProp.DOOR, args.get(++i));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Example: for args ["-name"], get(1) throws while i is 1, so the message names
            // "-name".
            throw new Api$ApiException(String.format("Missing argument after %s%n", args.get(i-1)));
        }

        Engine engine = prob.getEngine();
        // The KB is changed only while the engine is paused. The finally block resumes it even
        // when a validation check below throws.
        engine.pause(true);
        OccAgent newAgent = null;
        try {
            if (occProps.containsKey(Api$AgentProp.LOC) && occProps.containsKey(Api$AgentProp.DOOR)) {
                throw new Api$ApiException(String.format("Location overspecifid: use LOC or DOOR, not both"));
            } else if (!occProps.containsKey(Api$AgentProp.LOC) && !occProps.containsKey(Api$AgentProp.DOOR)) {
                throw new Api$ApiException(String.format("Location underspecified: LOC or DOOR required"));
            } else if (occProps.containsKey(Api$AgentProp.LOC) && !occProps.containsKey(Api$AgentProp.DOOR)) {
                // An explicit location always gets a +Y heading vector.
                newAgent = engine.getKB().addControlledAgent(
                        (String) occProps.get(Api$AgentProp.NAME),
                        (String) occProps.get(Api$AgentProp.MODELID),
                        (Point3d) occProps.get(Api$AgentProp.LOC),
                        (Double) occProps.get(Api$AgentProp.RADIUS),
                        (Double) occProps.get(Api$AgentProp.MAXVEL),
                        new Vector3d(0, 1, 0)
                        );
            } else if (!occProps.containsKey(Api$AgentProp.LOC) && occProps.containsKey(Api$AgentProp.DOOR)) {
                String doorName = (String) occProps.get(Api$AgentProp.DOOR);
                // The door argument may be a numeric animation id or a door name. Zero matches or
                // several same-named doors are both rejected, so the placement is unambiguous.
                Collection<ANode> doorNodes = Api.getDoorNodeByName(engine.getKB(), doorName);
                if (doorNodes.size() != 1) {
                    throw new Api$ApiException(String.format("Invalid Door Name (name=%s, found=%s)",
                            doorName, doorNodes.size()));
                }
                DoorGeom doorGeom = doorNodes.iterator().next().getDoorGeom();
                if (doorGeom == null) {
                    throw new Api$ApiException(String.format("Door is not connected to any mesh triangles."));
                }
                // Takes the point at parameter 0.5 along the door geometry, together with the
                // index of the winged edge that holds it.
                Pair<Integer, Point3d> doorLoc = doorGeom.get(0.5);
                WingedEdge e = doorGeom.edges.get(doorLoc.v1);
                Point3d doorPt = doorLoc.v2;
                // Either adjacent triangle will do. It only decides which side of the door line
                // the agent is placed on.
                Tri tri = (e.t1 != null) ? e.t1 : e.t2;
                if (tri == null) {
                    throw new Api$ApiException(String.format("Door is not connected to any mesh triangles."));
                }
                Vector3d eDir = new Vector3d(e.p1());
                eDir.sub(e.p2());
                Vector3d toTriCtr = new Vector3d(tri.center);
                toTriCtr.sub(doorPt);
                // Worked example: for eDir=(1,0,0), +Z × eDir is (0,1,0), a horizontal normal to
                // the door line. If the triangle centre lies at smaller y, the dot product is
                // negative and -Z × eDir = (0,-1,0) is used instead, so the normal always points
                // toward the triangle.
                Vector3d zPerp = Util3D.cross(GeomConstants.VEC3D_ZPOS, eDir);
                if (Util3D.dot(zPerp, toTriCtr) < 0) { zPerp = Util3D.cross(GeomConstants.VEC3D_ZNEG, eDir);}
                zPerp.normalize();
                double radius = (Double)occProps.get(Api$AgentProp.RADIUS);
                Vector3d agentOffset = new Vector3d(zPerp);
                agentOffset.scale(radius);
                // Moves the point one radius along the normal. With the default radius of 9 inches
                // (0.2286 m) and normal (0,-1,0), the agent starts 0.2286 m off the door line, so
                // its disc just touches the line. The same normal is used as its heading.
                doorPt.add(agentOffset);
                newAgent = engine.getKB().addControlledAgent(
                        (String) occProps.get(Api$AgentProp.NAME),
                        (String) occProps.get(Api$AgentProp.MODELID),
                        doorPt,
                        radius,
                        (Double) occProps.get(Api$AgentProp.MAXVEL),
                        zPerp
                        );
            }
        } finally {
            engine.resume();
        }
        int agentId = -1;
        // Every branch above either throws or sets newAgent. The map entry is what move,
        // remove_agent and get_agent_position later use to find the agent by this id.
        if (newAgent != null) {
            agentId = newAgent.getOcc().id;
            self.d_controlledIdToAgentMap.put(agentId, newAgent);
        }
        // The notification is scheduled after resuming, so the next async update includes the new
        // agent.
        engine.scheduleCallbackNotification();
        assert agentId != -1;
        return agentId;
    }
    @Override
    public Integer getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return -1;
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Integer opRet, OutputStream ostream)
            throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        // One big-endian int, the new id or -1 on error.
        ds.writeInt(opRet);
        ds.flush();
        return new Pair<>(0, "Added agent id=" + opRet);
    }
}
