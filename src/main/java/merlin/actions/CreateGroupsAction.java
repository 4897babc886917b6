/*
 * Turns the selected occupants into movement groups built from user-chosen templates. run first
 * checks that templates exist and that the occupants share one behavior, then shows the shared
 * dialog. It asks before profiles change or before occupants leave groups they already belong to.
 * It then clusters the occupants with SizeConstrainedKMeans inside a long read task, either all at
 * once or room by room. After a cancel it can keep partial results, and it lets the user select or
 * delete occupants that ended up without a cluster. Finally, under a write lock, assignGroups
 * creates the groups, sets profiles, detaches members from their old groups, and deletes groups
 * left empty, all inside one undo transaction. The constructor registers for selection changes so
 * update can keep the action enabled only while occupants are selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;

public class CreateGroupsAction extends AMerlinOp implements IEventObserver {

    static final String actionName = Intl.intl("New Movement Group(s) from Template");

    public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(), actionName + "...");

    /**
     * One dialog shared by every instance of this action; newCreateGroupsDlg creates it on first
     * use.
     */
    private static CreateGroupsAction$CreateGroupsDlg s_createGroupsDlg;

    public CreateGroupsAction() {
        // Registers for EgressAgent selection events, and update(null) sets the enabled state
        // right away instead of waiting for the first event.
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void run(MerlinApp a, MerlinData d) {
        // Collects unclustered occupants across every per-room result, in insertion order, for the
        // prompt and for assignGroups.
        Set<EgressAgent> unClusteredOccs = new LinkedHashSet<>();
        boolean selectOccupants = false, deleteOccupants = false;

        // Check to see if there are any available group types
        if (d.occGroupTypes.flatten(OccGroupTypeObj.class).isEmpty()) {
            JOptionPane.showMessageDialog(a.getActiveFrame(),
                    "<html>"
                            + Intl.intl("No movement group templates are defined.<br> Please define at least one movement group template first.")
                            + "</html>",
                    Intl.intl("No Movement Group Templates Defined"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Get selected agents
        Set<EgressAgent> occupants = d.selection.getDeepSelected(EgressAgent.class);

        // Check selected agents have the same behavior
        if (!verifySingleBehavior(occupants, a))
            return;

        // Show wizard dialog; 1 means the dialog was confirmed
        CreateGroupsAction$CreateGroupsDlg wizard = newCreateGroupsDlg(a.getActiveFrame(), d);
        if (wizard.doModal() != 1)
            return;

        // Ask the user if they want to continue
        for (OccGroupTypeObj g : wizard.getGroupTemplates().getWeights().keySet()) {
            if (!g.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
                continue;

            if (JOptionPane.showConfirmDialog(a.getActiveFrame(),
                    "<html>"
                            + Intl.intl("This action will change profiles of selected occupants.<br> Do you want to continue?")
                            + "</html>",
                    Intl.intl("Profile Change"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                return;

            break;
        }

        // Check for old group deletion
        if (!verifyDeletingEmptyGroups(occupants, a))
            return;

        // Calculate clustering results
        TaskProgress progress = new TaskProgress();

        // Carries the results, the last clustering instance and the cancel flag out of the task
        // lambda, which cannot assign the method's locals.
        class KMeansResult {
            private final Collection<SizeConstrainedKMeans.ClusteringResult> results;
            private final SizeConstrainedKMeans kmeans;
            private final boolean cancelled;

            private KMeansResult(Collection<SizeConstrainedKMeans.ClusteringResult> results,
                    SizeConstrainedKMeans kmeans, boolean cancelled) {
                this.results = results;
                this.kmeans = kmeans;
                this.cancelled = cancelled;
            }
        }

        KMeansResult r = execLongReadTaskNoThrow(wizard, d, Intl.intl("Creating Movement Groups"), progress, () -> {

            Collection<SizeConstrainedKMeans.ClusteringResult> result = null;
            SizeConstrainedKMeans kmeans = null;

            try {
                InfernoUtil.InfernoGetter infernoGetter = new InfernoUtil.InfernoGetter();
                // Prepares A* pathing for every distinct occupant radius before clustering starts.
                infernoGetter.initKBForAStar(d, collectAllGeomRadii(occupants));

                if (!wizard.isRestrictRooms()) {
                    // A fixed seed makes a repeated run on the same selection give the same
                    // groups.
                    Random rng = new Random(1L);
                    kmeans = new SizeConstrainedKMeans(new ArrayList<>(occupants),
                            wizard.isExactCalc(), wizard.getHeightMultiplier(), rng, wizard.getGroupTemplates(),
                            infernoGetter, progress);
                    result = Collections.singletonList(kmeans.cluster());
                } else {
                    // Calculate room Map
                    Map<IEgressOccupiable, List<EgressAgent>> roomMap = calcRoomMap(occupants);

                    // Do the clustering roomwise
                    result = new ArrayList<>();
                    // Rooms get seeds 1, 2, 3 and so on, following the room map's insertion order;
                    // for example, the third room first seen in the selection is clustered with
                    // seed 3.
                    long seed = 1L;
                    for (IEgressOccupiable room : roomMap.keySet()) {
                        Random rng = new Random(seed++);
                        kmeans = new SizeConstrainedKMeans(new ArrayList<>(roomMap.get(room)),
                                wizard.isExactCalc(), wizard.getHeightMultiplier(), rng, wizard.getGroupTemplates(),
                                infernoGetter, progress);
                        kmeans.room = room;
                        result.add(kmeans.cluster());
                    }
                }
            } catch (CancellationException e) {
                // task cancelled
                return new KMeansResult(result, kmeans, true);
            }

            return new KMeansResult(result, kmeans, false);
        });

        Collection<SizeConstrainedKMeans.ClusteringResult> results = r.results;

        // Check if extra deletion is required if canceled
        if (r.cancelled) {
            // Nothing finished and no best solution exists for the interrupted run, so there is
            // nothing to keep and the method returns without a prompt.
            if ((results == null || results.isEmpty())
                    && (r.kmeans == null || r.kmeans.getCurrentBestSolution() == null)) {
                return;
            } else if (JOptionPane.showConfirmDialog(a.getActiveFrame(),
                    Intl.intl("Would you like to keep the partially created movement groups?"),
                    Intl.intl("Keep Partially Created Movement Groups?"), JOptionPane.YES_NO_OPTION)
                            == JOptionPane.NO_OPTION) {
                return;
            } else {
                if (r.kmeans != null) {
                    Collection<SizeConstrainedKMeans.ClusteringResult> myResults =
                            r.results;
                    // The interrupted run's best solution so far is appended to the finished
                    // results, using a new list when the single-run path left none.
                    SizeConstrainedKMeans.ClusteringResult best = r.kmeans.getCurrentBestSolution();
                    if (best != null) {
                        if (myResults == null) {
                            myResults = new ArrayList<>();
                        }
                        myResults.add(best);
                    }
                    // Rebuilt as not cancelled; results is reassigned below so assignGroups
                    // receives the appended best solution.
                    r = new KMeansResult(myResults, r.kmeans, false);
                }

                if (r.results == null) {
                    return;
                } else {
                    results = r.results;
                }
            }
        }

        // Check if any occupants are left without an assigned cluster
        for (SizeConstrainedKMeans.ClusteringResult result : r.results) {
            unClusteredOccs.addAll(result.unClusteredOccs);
        }

        if (!unClusteredOccs.isEmpty()) {
            String txtSelectOccupantsButton =
                    unClusteredOccs.size() > 1 ? Intl.intl("Select Occupants") : Intl.intl("Select Occupant");
            String txtDeleteOccupantsButton =
                    unClusteredOccs.size() > 1 ? Intl.intl("Delete Occupants") : Intl.intl("Delete Occupant");
            String txtAlwaysContinueButton = Intl.intl("Continue");
            String txtCancelButton = Intl.intl("Cancel");
            Object[] options = {txtSelectOccupantsButton, txtDeleteOccupantsButton, txtAlwaysContinueButton,
                    txtCancelButton};

            String msg;
            if (unClusteredOccs.size() > 1) {
                msg = String.format(
                        Intl.intl("There are %d occupants left without a movement group. How would you like to proceed?"),
                        unClusteredOccs.size());
            } else {
                msg = Intl.intl("There is 1 occupant left without a movement group. How would you like to proceed?");
            }

            // Option indices map as 0 select, 1 delete, 2 continue, 3 cancel. Closing the dialog
            // returns -1, which falls to default and proceeds like Continue.
            int w = JOptionPane.showOptionDialog(a.getActiveFrame(), msg, Intl.intl("Remaining Occupants"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

            switch (w) {
                case 0:
                    selectOccupants = true;
                    break;
                case 1:
                    deleteOccupants = true;
                    break;
                case 2:
                    break;
                case 3:
                    return;
                default:
                    break;
            }
        }

        // Perform writing to d
        try (MerlinData.WriteLock writeLock = d.lockWrite()) {
            assignGroups(results, d, selectOccupants, deleteOccupants, unClusteredOccs);
        }
    }

    /**
     * Create a List of all occupant radii.
     */
    private List<Double> collectAllGeomRadii(Set<EgressAgent> occupants) {
        // The set removes duplicate radii. For example, shoulder widths of 0.5, 0.5 and 0.6 m give
        // radii of 0.25 and 0.3.
        Set<Double> radii = new LinkedHashSet<>();

        for (EgressAgent occ : occupants) {
            double r = 0.5 * occ.getGeomShoulderWidth(false).getValue(SI.METER);
            radii.add(r);
        }

        return new ArrayList<Double>(radii);
    }

    /**
     * Checks if the selected occupants are already assigned to a movement group. If so, ask the
     * user if they want to continue. Assigning a new movement group will remove the occupants from
     * their current movement group and delete the old movement group if it is empty.
     * 
     * @param occupants
     *            - Selected occupants
     * @param a
     *            - MerlinApp
     * @return True if a new movement group can be created
     */
    public static boolean verifyDeletingEmptyGroups(Set<EgressAgent> occupants, MerlinApp a) {
        // Only the first occupant with a group triggers the question, and its answer decides the
        // result. Closing the prompt counts as a refusal because only YES_OPTION passes; an empty
        // set or one with no grouped occupants returns true.
        for (EgressAgent occ : occupants) {
            if (occ.getMovementGroup() == null)
                continue;

            // An occupant is already assigned to a movement group; hence, old groups may be deleted
            if (JOptionPane.showConfirmDialog(a.getActiveFrame(),
                    "<html>"
                            + Intl.intl("Selected occupants are already assigned to a movement group.<br> Assigning a new movement group will remove occupants from their<br> current group and delete the old group if it is empty.<br> Do you want to continue?")
                            + "</html>",
                    Intl.intl("Movement Group Already Assigned"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return false;

            return true;
        }

        return true;
    }

    /**
     * Check if selected occupants have the same behavior.
     * 
     * @param occupants
     *            Collection of occupants
     * @param a
     *            MerlinApp
     * @return True, if all occupants share the same behavior
     */
    public static boolean verifySingleBehavior(Collection<EgressAgent> occupants, MerlinApp a) {
        Behavior behavior = null;

        // Behaviors are compared by reference. The first non-null behavior becomes the baseline,
        // and any later occupant that differs, including one with a null behavior, stops the
        // action.
        for (EgressAgent occ : occupants) {
            if (behavior == null) {
                behavior = occ.getBehavior();
            } else if (occ.getBehavior() != behavior) {
                JOptionPane.showMessageDialog(a.getActiveFrame(),
                        "<html>"
                                + Intl.intl("All selected occupants have to share the same behavior.<br> Please change the behavior of selected occupants first.")
                                + "</html>",
                        Intl.intl("Inconsistent Behaviors"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }

    /**
     * Calculate a map mapping rooms to their occupants.
     * 
     * @param occupants
     *            Collection of occupants (should not contain duplicates)
     * 
     * @return Map of form (room, occs)
     */
    private Map<IEgressOccupiable, List<EgressAgent>> calcRoomMap(Set<EgressAgent> occupants) {
        Map<IEgressOccupiable, List<EgressAgent>> roomMap = new LinkedHashMap<>();

        for (EgressAgent occ : occupants) {
            IEgressOccupiable room = occ.getLocation().room;
            // Groups occupants by the room of their current location; the LinkedHashMap keeps
            // rooms in the order they are first seen, which fixes the seed order in run.
            roomMap.compute(room, (r, occsList) -> {
                if (occsList == null) {
                    occsList = new ArrayList<>();
                }
                occsList.add(occ);

                return occsList;
            });
        }

        return roomMap;
    }

    /**
     * Assigns movement groups to the occupants.
     */
    private void assignGroups(Collection<SizeConstrainedKMeans.ClusteringResult> results,
            MerlinData d, boolean selectOccupants, boolean deleteOccupants,
            Set<EgressAgent> unClusteredOccs) {
        // Identity sets hold the old groups and moved occupants so that later membership checks
        // compare objects, not equals.
        Set<OccGroupObj> oldGroups = new LinkedIdentityHashSet<>();
        Set<EgressAgent> movedOccs = new LinkedIdentityHashSet<>();
        Set<OccGroupObj> groups = new LinkedHashSet<>();

        // One undo transaction spans group creation, profile changes, proxy removal, deletions and
        // leader resets, so a single undo reverts the whole action.
        Undo.begin("Create Group");
        Undo.insertUndoEntry_restoreSelection(d);

        for (SizeConstrainedKMeans.ClusteringResult result : results) {
            // Assign movement groups
            for (SizeConstrainedKMeans.Cluster cl : result.clusters) {
                if (cl.groupTemplate == d.occGroupTypes.NO_GROUP_TYPE)
                    continue;

                // Sort occupants
                List<EgressAgent> members = new ArrayList<>(cl.getMembers());
                // Sorting by name only orders the new group's members; assignProfiles iterates the
                // cluster's own member order.
                Collections.sort(members, (a, b) -> a.getName().compareTo(b.getName()));

                // Assign profiles
                assignProfiles(cl, d);

                for (EgressAgent occ : members) {
                    // Only occupants that already had a group are recorded, so oldGroups lists
                    // just the groups that may have lost members.
                    if (occ.getMovementGroup() == null)
                        continue;

                    oldGroups.add(occ.getMovementGroup());
                    movedOccs.add(occ);
                    removeAgentFromCurrentMovementGroup(occ, d);
                }

                // Instantiate new group from group type
                OccGroupObj group = OccGroupObj.newGroup(cl.groupTemplate.createNewGroupName(),
                        members, cl.groupTemplate.getProperty(OccGroupObj.PROP_COLOR), null);
                group.loadTemplate(cl.groupTemplate, members);
                groups.add(group);
            }
        }

        // New groups are appended after the existing children of d.occGroups.
        AddObject.add(d, d.occGroups, d.occGroups.getChildren().size(), groups);

        // Select unclustered occs if option is selected
        if (selectOccupants) {
            d.selection.clear();
            d.selection.selectAll(unClusteredOccs);
        }

        // Delete unclustered occs if option is selected
        if (deleteOccupants) {
            Delete.headlessDelete(d, unClusteredOccs, true);
        }

        // Reset the group leader of previous groups
        resetOldGroupLeaders(oldGroups, movedOccs, d);

        // Delete old groups if they are empty
        deleteOldGroupsIfEmpty(oldGroups, d);

        Undo.end(d);
    }

    /**
     * Deletes old groups if they are empty.
     */
    public static void deleteOldGroupsIfEmpty(Set<OccGroupObj> oldGroups, MerlinData d) {

        if (oldGroups.isEmpty())
            return;

        Set<OccGroupObj> toBeDeleted = new LinkedIdentityHashSet<>();

        for (OccGroupObj old : oldGroups) {
            // A group counts as empty when it has no children left after its member proxies were
            // removed.
            if (old.getChildren().isEmpty())
                toBeDeleted.add(old);
        }

        Delete.headlessDelete(d, toBeDeleted, true);
    }

    /**
     * Resets the group leader of each group if the group leader was one of the moved occupants. Undo
     * entries are added for the changed properties; the caller is responsible for beginning and
     * ending the undo transaction.
     * 
     * @param groups
     *            the groups
     * @param movedOccs
     *            the occupants that were moved
     */
    public static void resetOldGroupLeaders(Collection<OccGroupObj> groups,
            Collection<EgressAgent> movedOccs, MerlinData d) {
        for (OccGroupObj group : groups) {
            EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
            if (leader != null && movedOccs.contains(leader)) {
                // Both properties get undo entries before they change, so undo restores the leader
                // and the requires-leader flag together.
                Undo.insertUndoEntry_propRestore(d, Arrays.asList(group),
                        OccGroupObj.PROP_GROUP_LEADER);
                Undo.insertUndoEntry_propRestore(d, Arrays.asList(group),
                        OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
                group.setProperty(OccGroupObj.PROP_GROUP_LEADER, null);
                group.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, Boolean.FALSE);
            }
        }
    }

    /**
     * Removes the occupant from their old movement group if they were part of one.
     */
    public static void removeAgentFromCurrentMovementGroup(EgressAgent occ, MerlinData d) {
        // An occupant may have several proxies; each one parented by a movement group is removed
        // after an undo entry records it.
        for (Proxy proxy : d.proxies.getProxies(occ)) {
            Object parent = d.hierarchy.getParent(proxy);

            if (parent instanceof OccGroupObj) {
                Undo.insertUndoEntry_insert(d, proxy);
                ((OccGroupObj) parent).remove(proxy);
            }
        }
    }

    /**
     * Assign occupant profiles.
     */
    private static void assignProfiles(SizeConstrainedKMeans.Cluster cl, MerlinData d) {
        if (!cl.groupTemplate.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
            return;

        assert (cl.profilePrefCounts != null);

        // One iterator is shared by both loops, so each member receives at most one profile:
        // minimum counts first, then the surplus of preferred over minimum. For example, min {A:1,
        // B:0} and pref {A:2, B:1} with four members gives A, A, B, and the fourth member keeps
        // its profile.
        Iterator<EgressAgent> members = cl.getMembers().iterator();

        // Records every member's parent profile before any change, so undo restores all of them,
        // including members that end up unchanged.
        Undo.insertUndoEntry_propRestore(d, cl.getMembers(), EgressAgent.PARENT_PROFILE);

        // Assign min counts
        for (OccProfile p : cl.profileMinCounts.keySet()) {
            int minCount = cl.profileMinCounts.get(p);

            // This loop has no hasNext check, so the cluster must have at least as many members as
            // the sum of the minimum counts.
            for (int i = 0; i < minCount; i++) {
                members.next().setProfileParent(p);
            }
        }

        // Assign preferred counts
        for (OccProfile p : cl.profilePrefCounts.keySet()) {
            // Every key in profilePrefCounts must also appear in profileMinCounts, or unboxing the
            // missing count fails.
            int prefCount = cl.profilePrefCounts.get(p) - cl.profileMinCounts.get(p);

            for (int i = 0; i < prefCount; i++) {
                // Sometimes n_group > n_occs; if so, we have run out of occs to assign
                if (!members.hasNext())
                    return;

                members.next().setProfileParent(p);
            }
        }
    }

    @Override
    public void update(Events events) {
        MerlinApp a = MerlinApp.getApp();
        // The events argument is ignored; the action is enabled whenever the deep selection holds
        // at least one EgressAgent.
        setEnabled(!a.getData().selection.isDeepEmpty(EgressAgent.class));
    }

    private CreateGroupsAction$CreateGroupsDlg newCreateGroupsDlg(final JFrame parent, final MerlinData d) {
        // Created only once; later calls ignore parent and d and return the same dialog, so
        // earlier choices are still selected.
        if (s_createGroupsDlg == null)
            s_createGroupsDlg = new CreateGroupsAction$CreateGroupsDlg(parent, d);

        return s_createGroupsDlg;
    }
}
