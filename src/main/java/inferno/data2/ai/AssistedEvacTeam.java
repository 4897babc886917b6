package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.BehaviorSim;
import inferno.sim.BehaviorSim$BehaviorInProgress;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * An assisted evacuation team contains a list of assistants and clients. When a client
 * can't evacuate under its own ability, it is added as a client to a team. Assitants
 * then each help or wait for a client according to the client-role assignment order
 * of the AssistedEvacTeam.
 */
public class AssistedEvacTeam implements Serializable {
    private static final long serialVersionUID = 1l;

    public final String teamName;
    public final int teamId;

    /**
     * Order of assistance. Maps team index to client order
     */
    public final Map<Integer, Integer> clientOrder;

    /**
     * Sorting pending adds by id before insertion fixes the insertion order into this map
     * regardless of call order.
     */
    public final Map<OccAgent, AssistedEvacTeam$AssistInfo> clients = new LinkedIdentityHashMap<>(); // must remove mappings in d_clientsToRemove first
    /**
     * Callers only queue changes here; nothing takes effect until the next update. Each queue is
     * guarded by its own lock.
     */
    private final List<AssistedEvacTeam$AssistInfo> d_clientsToAdd = new ArrayList<>();
    private final List<OccAgent> d_clientsToRemove = new ArrayList<>();

    public final Set<OccAgent> assistants = new LinkedIdentityHashSet<>();
    private final List<OccAgent> d_assistantsToAdd = new ArrayList<>();
    private final List<OccAgent> d_assistantsToRemove = new ArrayList<>();

    /**
     * Recomputed at the end of every update, so it lags queued changes by one update.
     */
    private boolean d_finished = false;

    /**
     * Caching dictionary for whether a: (BehaviorSim, goalIndex) can end up with
     * a WaitForAssistanceGoal.
     *
     * Cache is filled while computing d_finished.
     */
    private transient Map<Pair<BehaviorSim,Integer>, Boolean> d_mightBecomeClientCache = null;

    public AssistedEvacTeam(String teamName, List<Integer> clientOrder, int teamId) {
        this.teamName = teamName;
        this.teamId = teamId;
        this.clientOrder = new HashMap<>();
        setAssistOrder(clientOrder);
    }

    /**
     * Replaces the whole order. Maps each listed value to its position, e.g. [2, 0, 1] gives {2→0,
     * 0→1, 1→2}. If a value is listed twice, its later position wins.
     */
    public void setAssistOrder(List<Integer> assistOrder) {
        this.clientOrder.clear();
        for (int i = 0; i < assistOrder.size(); i++) {
            this.clientOrder.put(assistOrder.get(i), i);
        }
    }

    public void addClient(AssistedEvacTeam$AssistInfo info) {
        synchronized (d_clientsToAdd) {
            d_clientsToAdd.add(info);
        }
    }

    public void removeClient(OccAgent agent) {
        synchronized (d_clientsToRemove) {
            d_clientsToRemove.add(agent);
        }
    }

    public void addAssistant(OccAgent agent) {
        synchronized (d_assistantsToAdd) {
            d_assistantsToAdd.add(agent);
        }
    }

    public void removeAssistant(OccAgent agent) {
        synchronized (d_assistantsToRemove) {
            d_assistantsToRemove.add(agent);
        }
    }

    public boolean isFinished() { return d_finished; }

    /**
     * Applies all queued changes in a fixed order: client removals, then dropping finished
     * clients, client adds, assistant changes, assistant goal updates, and finally the finished
     * check. Each pending list is sorted by agent id first, so the outcome does not depend on the
     * order of the add and remove calls.
     */
    public void update(KB kb) {
        // ---------------------------- //
        //   Update client membership    //
        // ---------------------------- //

        Comparator<OccAgent> comparator = (a, b) -> Integer.compare(a.getId(), b.getId());

        List<OccAgent> clientsToRemove;
        List<AssistedEvacTeam$AssistInfo> clientsToAdd;
        List<OccAgent> assistantsToRemove;
        List<OccAgent> assistantsToAdd;
        synchronized (d_clientsToRemove) { clientsToRemove = new ArrayList<>(d_clientsToRemove); }
        synchronized (d_clientsToAdd) { clientsToAdd = new ArrayList<>(d_clientsToAdd); }
        synchronized (d_assistantsToRemove) { assistantsToRemove = new ArrayList<>(d_assistantsToRemove); }
        synchronized (d_assistantsToAdd) { assistantsToAdd = new ArrayList<>(d_assistantsToAdd); }

        // Remove. Use the removed list for clearing assistant goals
        List<OccAgent> removed = new ArrayList<>(clientsToRemove.size());
        // Sorting makes the order of the removed list follow agent ids.
        Collections.sort(clientsToRemove, comparator);
        for (OccAgent agent : clientsToRemove) {
            // Only agents that were actually clients go into removed. Unknown agents and duplicate
            // entries are ignored.
            if (clients.remove(agent) != null) {
                removed.add(agent);
            }
        }

        // Clients that are done, or whose client module will end, are dropped and treated as
        // removed, so persisting assistants clear their goals for them too.
        BiConsumer<Collection<OccAgent>, Collection<OccAgent>> filterClients = (toFilter, tmpWillComplete) -> {
            for (Iterator<OccAgent> it = toFilter.iterator(); it.hasNext(); ) {
                OccAgent agent = it.next();
                // Filter by (will) done status
                if (agent.isDone() || agent.getAssistedEvacClientModule().map(x -> x.willEnd()).orElse(false)) {
                    it.remove();
                    tmpWillComplete.add(agent);
                }
            }
        };
        // Removing through the key set iterator also removes the mapping from clients.
        filterClients.accept(clients.keySet(), removed);

        // Add. Use the added list for block clock of assistant goals.
        List<AssistedEvacTeam$AssistInfo> added = new ArrayList<>(clientsToAdd.size());
        Collections.sort(clientsToAdd, (a, b) -> Integer.compare(a.agent.getId(), b.agent.getId()));
        for (AssistedEvacTeam$AssistInfo info : clientsToAdd) {
            AssistedEvacTeam$AssistInfo prev = clients.put(info.agent, info);
            // Re-adding a present client trips the assertion. With assertions off, the new info
            // replaces the old one but is not counted as added.
            assert prev == null : "Clients must be removed before being re-added to a team";
            if (prev == null) added.add(info);
        }

        // ---------------------------- //
        //  Update assistant membership  //
        // ---------------------------- //

        // Remove
        Collections.sort(assistantsToRemove, comparator);
        assistants.removeAll(assistantsToRemove);
        // Filter by done status
        assistants.removeIf(agent -> agent.isDone());

        // Add
        Collections.sort(assistantsToAdd, comparator);
        // Holds only agents that were not already assistants. Re-adding a current assistant does
        // not make it new.
        Set<OccAgent> newAdds = new LinkedIdentityHashSet<>(assistantsToAdd.size());
        for (OccAgent agent : assistantsToAdd) {
            if (assistants.add(agent)) newAdds.add(agent);
        }
        // Assistants that were present before this update and are still present.
        Collection<OccAgent> sameAssistants = theUtil.filter(assistants, Filters.reject(newAdds));

        // ----------------------------- //
        // Clear and add assist op list  //
        // ----------------------------- //

        // Clear the assist operations of removed clients from the persisting assistants
        if (!removed.isEmpty()) {
            // Only persisting assistants need this. New assistants receive clients.values(), which
            // already excludes removed clients.
            sameAssistants.stream()
                .map(agent -> agent.getCurrentGoalInstance(kb))
                .filter(goal -> (goal instanceof AssistOccupantsGoal.Instance))
                .forEach(goal -> ((AssistOccupantsGoal.Instance)goal).removeGoals(removed));
        }

        // Mark new clients for assistance
        added.forEach(client -> client.agent.initAssistedEvacClientModule(kb));

        // New assistants get all clients; persisting assistants get only the newly added clients
        BiConsumer<Collection<OccAgent>, Collection<AssistedEvacTeam$AssistInfo>> updateOccs = (occs, agents) -> {
            for (OccAgent occ : occs) {
                IGoalInstance goal = occ.getCurrentGoalInstance(kb);
                if (goal instanceof AssistOccupantsGoal.Instance) {
                    ((AssistOccupantsGoal.Instance)goal).addGoals(agents);
                }
            }
        };
        // New assistants get every current client, including this update's adds. Persisting
        // assistants get only the adds, so no assistant is given the same client twice.
        updateOccs.accept(newAdds, clients.values());
        updateOccs.accept(sameAssistants, added);

        // Clear out the diff statements

        synchronized (d_clientsToRemove) { d_clientsToRemove.subList(0, clientsToRemove.size()).clear(); }
        // The queues are emptied only after all changes are applied.
        synchronized (d_clientsToAdd) { d_clientsToAdd.subList(0, clientsToAdd.size()).clear(); }
        synchronized (d_assistantsToRemove) { d_assistantsToRemove.subList(0, assistantsToRemove.size()).clear(); }
        synchronized (d_assistantsToAdd) { d_assistantsToAdd.subList(0, assistantsToAdd.size()).clear(); }

        // Calc whether finished
        d_finished = calcIsFinish(kb);
    }

    /**
     * If there are clients or clients who might become clients, returns false.
     */
    private boolean calcIsFinish(KB kb) {
        // Any client with a client module that is not fully occupied keeps the team running.
        // Clients without a module do not count.
        if (clients.keySet().stream().anyMatch(agent -> agent.getAssistedEvacClientModule().isPresent() && !agent.getAssistedEvacClientModule().get().isFullyOccupied())) {
            return false;
        }

        // Check for agents who might become clients of the team
        if (d_mightBecomeClientCache == null) {
            // The cache is transient, so it is null again after deserialization. It is never
            // cleared, so a result for a (behavior, goal index) pair is kept for the team's
            // lifetime.
            d_mightBecomeClientCache = new HashMap<>();
        }

        // Only WaitForAssistanceGoals that list this team count.
        Predicate<WaitForAssistanceGoal> isMemberCheck = g -> g.teams.contains(this);

        // Check active occ sources

        for (OccSource source : kb.getActiveOccSources()) {
            // Sources whose finish time has already passed can no longer spawn clients.
            if (source.getFinishTime() < kb.getCurrentSimTime()) continue;
            for (BehaviorSim behavior : source.getBehaviors()) {
                // Behaviors of new occupants are checked from goal index 0.
                if (d_mightBecomeClientCache
                    .computeIfAbsent(new Pair<>(behavior, 0), p -> {
                        Collection<WaitForAssistanceGoal> goals = p.v1.deepFlatten(
                            WaitForAssistanceGoal.class, p.v1, p.v2, isMemberCheck, true);
                        return !goals.isEmpty();
                    })) {
                    return false;
                }
            }
        }

        // Check active agents
        for (OccAgent agent : kb.getActiveAgents()) {
            // Active agents are checked from their current behavior and goal index, the top of the
            // behavior stack.
            BehaviorSim$BehaviorInProgress behavior = agent.getOcc().behaviorStack.peek();

            if (d_mightBecomeClientCache
                .computeIfAbsent(new Pair<>(behavior.behavior, behavior.goalIndex), p -> {
                    Collection<WaitForAssistanceGoal> clients = agent.getOcc().behavior.deepFlatten(WaitForAssistanceGoal.class,
                        p.v1, p.v2, isMemberCheck, true);
                    return !clients.isEmpty();
                })) {
                return false;
            }
        }

        // Reached only when no client needs more help and no source or agent can still produce
        // one.
        return true;
    }

    @Override
    public String toString() {
        return String.format("AssistedEvacTeam: %s", teamName);
    }
}
