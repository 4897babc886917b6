/*
 * Builds the binary updates sent to clients, producing two broadcasts on each run. The first
 * carries only what changed: agents, agent relations and dynamic geometry added or removed since
 * the previous run, found through trackers that persist between runs. The second, tagged
 * UPDATE_ID, carries the current server state, agent and timing statistics, every active agent and
 * all animated geometry. Each message is framed by MessageStream as a 16-byte header (body size,
 * message id, sim time) plus body, and the size is back-filled once the body is written. Each
 * tracker's beginUpdate and endUpdate bracket the sends that use its lists.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.IAnimSrc;
import inferno.data2.Occupant;
import inferno.data2.ai.ControlledOccGoal;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.ObjectTracker;
import inferno.sim.OccAgent;
import inferno.sim.OccTracker;
import inferno.sim.OccTracker$Changes;
import inferno.sim.output.GeomVisWriter;
import inferno.sim.output.OccVisWriter;
import inferno.sim.output.OccVisWriter.Relation;
import inferno.sim.output.OccVisWriter.RelationTracker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Responsible for preparing messages to send asynchronously to clients.
 *
 */
public class AsyncUpdates implements Runnable {
    /**
     * Compared only by identity. It tags the second broadcast so it can be told apart from the
     * first, which passes null.
     */
    public static final Object UPDATE_ID = new Object();

    private Engine d_engine;
    private IServer d_asyncServer;
    
    /**
     * These trackers live as long as this object, so each run's added and removed lists are
     * relative to the previous run.
     */
    private final OccTracker d_occs;
    private final RelationTracker d_occRelations;
    private final ObjectTracker<IAnimSrc,Void> d_geomTracker;
    
    public AsyncUpdates(Engine engine,
            IServer asyncServer,
            OccTracker occTracker) {
        d_engine = engine;
        d_asyncServer = asyncServer;
        d_occs = occTracker;
        d_occRelations = new OccVisWriter.RelationTracker();
        d_geomTracker = new ObjectTracker<IAnimSrc, Void>();
    }

    /**
     * The numeric id, not the ordinal, is what begin writes on the wire. find returns null for an
     * unknown id.
     */
    public static enum Message {
        UPDATE_AGENTS(1),
        ADD_AGENTS(2),
        REMOVE_AGENTS(3),
        UPDATE_GEOM(4),
        UPDATE_STATS(5),
        ADD_GEOMS(6),
        REMOVE_GEOMS(7),
        ADD_AGENT_RELATIONS(8),
        REMOVE_AGENT_RELATIONS(9),
        UPDATE_STATE(10),
        AGENTS_CHANGED(11),
        ;
        
        int id;
        
        Message(int id) {
            this.id = id;
        }
        
        public static Message find(int id) {
            for (Message m : values()) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }
    }
    
    /**
     * Sent on every run, even when no agents are active, and it covers all active agents, not only
     * the changed ones.
     */
    private void sendAgentUpdate(
            MessageStream str, 
            KB kb, 
            Collection<OccAgent> activeAgents) {
        try {
            str.begin(Message.UPDATE_AGENTS, kb.getCurrentSimTime());
            OccVisWriter.writeAgentUpdate(str, d_occs, kb.getCurrentSimTime(), activeAgents);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void sendGeomUpdate(MessageStream str, KB kb) {
        Collection<? extends IAnimSrc> animObjs = GeomVisWriter.getAnimatedObjs(kb); 
        if (animObjs.isEmpty()) {
            return;
        }
        try {
            str.begin(Message.UPDATE_GEOM, kb.getCurrentSimTime());
            GeomVisWriter.writeGeomUpdate(str, animObjs);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Controlled occupants are left out of both counts. Exited agents are summed over the total
     * usage sets of exit doors. With 40 uncontrolled active agents and 10 through exit doors, the
     * message carries 50 and 10, then two doubles, giving a 24-byte body.
     */
    private void sendStatsUpdate(MessageStream str, Engine engine) {
        try {
            KB kb = engine.getKB();
            
            int numExitedAgents = 0;
            for (ANode door : kb.getNodes()) {
                if (door.isDoor() && door.doorQueue.isExitDoor()) {
                    for (Occupant occ : door.getTotalUsageSet()) {
                        if (!isControlled(occ)) {
                            numExitedAgents++;
                        }
                    }
                }
            }
            
            int numActiveAgents = 0;
            for (OccAgent occAgent : kb.getActiveAgents()) {
                if (!isControlled(occAgent.getOcc())) {
                    numActiveAgents++;
                }
            }
            
            int totalAgents = numActiveAgents + numExitedAgents;
            
            str.begin(Message.UPDATE_STATS, engine.getKB().getCurrentSimTime());
            str.writeInt(totalAgents);
            str.writeInt(numExitedAgents);
            str.writeDouble(engine.getCurrentDt()); // current dt
            str.writeDouble(engine.getPreviousWallDt());
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    private void sendStateUpdate(MessageStream str, Engine engine) {
        try {
            ServerState state = ServerState.get(engine); 
            str.begin(Message.UPDATE_STATE, engine.getKB().getCurrentSimTime());
            str.writeInt(state.ordinal());
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Skipped only when all three sources are empty. Tracked objects are written before the added
     * agents in the same body.
     */
    private void sendAgentAdded(
            MessageStream str, 
            KB kb, 
            Collection<OccAgent> occsAdded, 
            OccTracker$Changes occGrpChanges) {
        if (occsAdded.isEmpty() 
                && occGrpChanges.addedTrackedObjs.isEmpty()
                && occGrpChanges.addedVehicleProxies.isEmpty()) {
            return;
        }
        try {
            str.begin(Message.ADD_AGENTS, kb.getCurrentSimTime());
            OccVisWriter.writeTrackedObjs(str, d_occs, occGrpChanges.addedTrackedObjs);
            OccVisWriter.writeAgentsAdded(str, d_occs, occsAdded, occGrpChanges.addedVehicleProxies);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void sendAgentRemoved(
            MessageStream str, 
            KB kb, 
            Collection<OccAgent> occsRemoved, 
            OccTracker$Changes occGrpChanges) {
        if (occsRemoved.isEmpty() && occGrpChanges.removedVehicleProxies.isEmpty()) {
            return;
        }
        try {
            str.begin(Message.REMOVE_AGENTS, kb.getCurrentSimTime());
            OccVisWriter.writeAgentsRemoved(str, d_occs, occsRemoved, occGrpChanges.removedVehicleProxies);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void sendAgentChanged(MessageStream str, KB kb, OccTracker$Changes occGrpChanges) {
        // Nothing is sent for agent changes.
    }

    /**
     * An occupant with no goals also counts as controlled, so it is excluded from the statistics.
     */
    private static boolean isControlled(Occupant occ) {
        return occ.behavior.goals.isEmpty()
        || occ.behavior.get(0) instanceof ControlledOccGoal;
    }

    private void sendAgentRelationsAdded(
            MessageStream str,
            KB kb, 
            Collection<Relation> addedRelations) {
        if (addedRelations.isEmpty()) {
            return;
        }
        try {
            str.begin(Message.ADD_AGENT_RELATIONS, kb.getCurrentSimTime());
            OccVisWriter.writeRelationsAdded(str, addedRelations);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void sendAgentRelationsRemoved(
            MessageStream str, 
            KB kb, 
            Collection<Relation> removedRelations) {
        if (removedRelations.isEmpty()) {
            return;
        }
        try {
            str.begin(Message.REMOVE_AGENT_RELATIONS, kb.getCurrentSimTime());
            OccVisWriter.writeRelationsRemoved(str, removedRelations);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void sendGeomAdded(
            MessageStream str, 
            KB kb, 
            Collection<? extends IAnimSrc> animGeoms) {
        if (animGeoms.isEmpty()) {
            return;
        }
        try {
            str.begin(Message.ADD_GEOMS, kb.getCurrentSimTime());
            GeomVisWriter.writeGeomsAdded(str, animGeoms);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void sendGeomRemoved(
            MessageStream str, 
            KB kb, 
            Collection<? extends IAnimSrc> animGeoms) {
        if (animGeoms.isEmpty()) {
            return;
        }
        try {
            str.begin(Message.REMOVE_GEOMS, kb.getCurrentSimTime());
            GeomVisWriter.writeGeomsRemoved(str, animGeoms);
            str.end();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Accumulates a batch of framed messages in memory. begin and end must alternate, because one
     * field remembers where the open message starts.
     */
    static class MessageStream extends DataOutputStream {
        public MessageStream() {
            super(new SeekableByteOutputStream());
        }
        
        /**
         * 4 bytes of body size, 4 of message id and 8 of sim time.
         */
        private static int getHeaderSize() {
            return 16;
        }
        
        private int d_messageBegin = 0;
        
        public void begin(Message message, double simTime) throws IOException {
            SeekableByteOutputStream sbos = (SeekableByteOutputStream)out;
            d_messageBegin = sbos.size();
            writeInt(0); // placeholder for the body size, filled in by end()
            writeInt(message.id);
            writeDouble(simTime);
        }
        
        /**
         * Patches the placeholder. A message started at byte 40, with the stream now at 80, gets
         * 80 - 40 - 16 = 24 written at bytes 40..43, and the position then returns to 80. This
         * works because size() reports the highest byte written, not the current position.
         */
        public void end() throws IOException {
            SeekableByteOutputStream sbos = (SeekableByteOutputStream)out;
            int size = sbos.size();
            
            int headerSize = getHeaderSize();
            sbos.seek(d_messageBegin);
            writeInt(size - d_messageBegin - headerSize);
            sbos.seek(size);
        }
        
        /**
         * An empty batch sends nothing. The backing array is handed over uncopied together with
         * the valid length, since the array can be longer than size.
         */
        public void broadcast(IServer server, Object updId) {
            SeekableByteOutputStream sbos = (SeekableByteOutputStream)out;
            int size = sbos.size();
            if (size == 0) {
                return;
            }
            byte[] buf = sbos.getBuffer();
            server.broadcast(buf, 0, size, updId);
        }
    }
    
    /**
     * seek moves the write position (count). size remembers the furthest position ever reached, so
     * seeking back to overwrite a header does not shorten the content. reset clears both.
     */
    static class SeekableByteOutputStream extends ByteArrayOutputStream {
        private int size = 0;
        
        public synchronized byte[] getBuffer() {
            return buf;
        }
        
        public synchronized void seek(int i) {
            count = i;
        }

        @Override
        public synchronized void write(int ch) {
            super.write(ch);
            if (count > size) {
                size = count;
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            if (count > size) {
                size = count;
            }
        }
        
        @Override
        public synchronized int size() {
            return size;
        }
        
        @Override
        public synchronized void reset() {
            super.reset();
            size = 0;
        }
    }

    @Override
    public void run() {
        // The incremental batch is built first: agents, then relations, then geometry, each with
        // added before removed.
        KB kb = d_engine.getKB();
        
        MessageStream str = new MessageStream();

        // Agents
        ArrayList<OccAgent> agentsAdded = new ArrayList<OccAgent>();
        ArrayList<OccAgent> agentsRemoved = new ArrayList<OccAgent>();
        OccTracker$Changes occGrpChanges = 
            d_occs.beginUpdate(kb.getActiveAgents(), agentsAdded, agentsRemoved);
        sendAgentAdded(str, kb, agentsAdded, occGrpChanges);
        sendAgentRemoved(str, kb, agentsRemoved, occGrpChanges);
        sendAgentChanged(str, kb, occGrpChanges);
        // endUpdate runs only after the added and removed messages are written, keeping the
        // tracker's state in step with what clients were sent.
        d_occs.endUpdate(agentsRemoved);
        
        Set<Relation> curRelations = OccVisWriter.getRelations(kb.getActiveAgents());
        ArrayList<Relation> relationsAdded = new ArrayList<Relation>();
        ArrayList<Relation> relationsRemoved = new ArrayList<Relation>();
        d_occRelations.beginUpdate(curRelations, relationsAdded, relationsRemoved);
        sendAgentRelationsAdded(str, kb, relationsAdded);
        sendAgentRelationsRemoved(str, kb, relationsRemoved);
        d_occRelations.endUpdate(relationsRemoved);
        
        // Geometry
        ArrayList<IAnimSrc> geomAdded = new ArrayList<IAnimSrc>();
        ArrayList<IAnimSrc> geomRemoved = new ArrayList<IAnimSrc>();
        d_geomTracker.beginUpdate(GeomVisWriter.getDynamicGeom(kb), geomAdded, geomRemoved);
        sendGeomAdded(str, kb, geomAdded);
        sendGeomRemoved(str, kb, geomRemoved);
        d_geomTracker.endUpdate(geomRemoved);
        
        str.broadcast(d_asyncServer, null);
        // A fresh stream keeps the full-state batch separate from the change batch, so each
        // reaches clients as its own broadcast.
        str = new MessageStream();
        sendStateUpdate(str, d_engine);
        sendStatsUpdate(str, d_engine);
        sendAgentUpdate(str, kb, kb.getActiveAgents());
        sendGeomUpdate(str, kb);
        str.broadcast(d_asyncServer, UPDATE_ID);
    }
    

}
