/*
 * Adds generated occupants to the occupiable rooms that are selected when the action starts. The
 * action is enabled only while the deep selection holds an IEgressOccupiable, and it reuses one
 * OccupancyPanel in a modal dialog to collect the count, profile and behavior distributions and
 * the group name. generateOccupants and generate run an OccGenerator and ask the user what to do
 * through option dialogs when the space falls short. A CancelledException from any of those
 * dialogs ends the run before anything is written. Only after generation finishes is the write
 * lock taken, and the placed occupants are distributed as one undo step.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Objects;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.gui.OccupancyPanel;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.IUrn;

public class AddOccupants extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
        new AddOccupants(),
        Intl.intl("&Add Occupants...,-,Add occupants to the selected rooms."),
        EntryPointFactory.occupantGroupIcon
    );
    
    /**
     * Seeded with 0 once per instance, so the first run in each session draws the same sequence
     * and later runs continue it.
     */
    private Random d_rgen = new Random(0L);

    /**
     * Passed unchanged to OccGenerator as its search time limit, one eighth of a second.
     */
    public static final UnitDouble searchTimeout = new UnitDouble(1/8d, SI.SECOND);

    /**
     * Passed unchanged to OccGenerator as its limit on placement attempts.
     */
    public static final int maxNumTries = 200;
    
    /**
     * Proposes default group names with a fixed prefix, and run registers a name only after
     * occupants were actually added under it.
     */
    private final NameGenerator d_nameGenerator = new NameGenerator(Intl.intl("AddToRoomTool") + "_");
    
    /**
     * Built lazily by getOccupancyPanel and kept, so the dialog shows the previous run's entries
     * again.
     */
    private OccupancyPanel d_occPanel;
    
    public AddOccupants() {
        // Registers for selection changes that involve occupiable objects, and update(null) sets
        // the enabled state before the first change arrives.
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();

        setEnabled(!data.selection.isDeepEmpty(IEgressOccupiable.class));
    }
    
    private OccupancyPanel getOccupancyPanel(MerlinApp app, MerlinData data) {
        if (d_occPanel == null) {
            d_occPanel = new OccupancyPanel(app, data, true);
        }
        
        return d_occPanel;
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data) {
        // Captured before the dialog opens, so the occupants go to the rooms that were selected
        // when the action started.
        Collection<IEgressOccupiable> oldSelection = 
                             data.selection.getDeepSelected(IEgressOccupiable.class);
        
        if (oldSelection.isEmpty()) {
            return;
        }
        
        final OccupancyPanel occPanel = getOccupancyPanel(app, data);
        
        // A fresh default name is proposed on each run, and the user may overwrite it in the
        // panel.
        occPanel.setGroupName(d_nameGenerator.generateName());
                
        Integer result = data.ui(() -> {
            guiDialog dialog = new guiDialog(app.getMainFrame(), Intl.intl("Add Occupants"), 9);
            dialog.getDialogPane().setLayout(new BorderLayout());
            dialog.getDialogPane().add(occPanel, BorderLayout.CENTER);
            return dialog.doModal();
        });
        
        // Only a dialog result of 1 counts as acceptance; any other result leaves the model
        // untouched.
        if (result == 1) {
            IUrn<OccProfile> profile = occPanel.getProfileDist();
            IUrn<Behavior> behavior = occPanel.getBehaviorDist();
            String groupName = occPanel.getGroupName();
            
            // A name that is already registered is replaced by a variant from the generator, so
            // two groups never end up sharing a registered name.
            if (d_nameGenerator.isRegistered(groupName)) {
                groupName = d_nameGenerator.generateValidName(groupName);
            }

            try {
                addOccupants(app, data, d_rgen, searchTimeout, maxNumTries, OccGenerator.getModels(oldSelection), occPanel.get(), profile, behavior, groupName);

                // The name is registered only when it equals the generator's current default, so
                // accepting the proposed default is recorded and a custom name is not.
                if (groupName.equals(d_nameGenerator.generateName())) {
                    d_nameGenerator.registerName(groupName);
                }
            } catch (CancelledException e) {
                return;
            }
        }
    }
    
    /**
     * Static, so occupants can be added without the dialog. Generation and all its prompts happen
     * outside the lock, and only the final distribution is locked and undoable.
     */
    public static void addOccupants(MerlinApp app, MerlinData data, Random rgen, UnitDouble searchTimeout, int maxNumTries, Collection<Model> models, OccupancySpec amount, IUrn<OccProfile> profile, IUrn<Behavior> behavior, String newName) throws CancelledException {
        UnitDouble maxRadius = OccGenerator.getMaxDiam(profile);

        OccGenerator generator;
        generator = new OccGenerator(data, rgen, models, maxRadius, searchTimeout, maxNumTries, profile, behavior);

        generateOccupants(app, data, generator, amount);

        // finalizeData gathers the placed positions that distributeAgents turns into agents in the
        // named group.
        Collection occPos = generator.finalizeData();

        // Undo.begin and Undo.end sit inside the write lock so the whole distribution forms a
        // single undo entry.
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(Intl.intl("New Occupants"));

            OccGenerator.distributeAgents(data, occPos, newName);

            Undo.end(data);
        }
    }

    private static void generateOccupants(MerlinApp app, MerlinData data, OccGenerator generator, OccupancySpec amount) throws CancelledException {
        // The requested count may depend on area, so the generator's total area is supplied
        // lazily. The result is capped at Integer.MAX_VALUE so the later int casts cannot wrap; a
        // request of 3,000,000,000 becomes 2,147,483,647.
        long numOccs = Math.min(
            amount.getOccCount().getNumOccs(() -> new UnitDouble(generator.getTotalArea(), Geometry.AREA_UNIT)),
            Integer.MAX_VALUE
        );

        // Capacity without overlap, which is compared against the request below.
        int maxNumOccs = generator.getMaxNumOccs();

        // An empty request skips this check, but any positive request with no capacity at all
        // shows an error and cancels.
        if (numOccs > 0) {
            if (maxNumOccs <= 0) {
                String title = Intl.intl("Insufficient space");
                String message = Intl.intl("There is insufficient space to place any occupants.");

                JOptionPane.showMessageDialog(app.getActiveFrame(), message, title, JOptionPane.ERROR_MESSAGE);
                throw new CancelledException();
            }
        }

        // Matching the dialog texts, a spacing of 1 means random placement, 0 means uniform
        // placement, and anything other than 1 takes the uniform branches.
        int sp = amount.getSpacing();
        int overlapping = 0;
    
        // When the request exceeds capacity, the non-overlapping choices generate at once and
        // return, so they skip generate's shortfall dialogs. The overlap choice falls through with
        // OPT_OVERLAP set.
        if (numOccs > maxNumOccs) {
            if (sp == 1) {
                String title = Intl.intl("Occupant Error");
                String message = String.format(Intl.intl("The specified area cannot support the requested occupant density\nwithout overlapping occupants. What action would you like to take?"));
    
                String uni = Intl.intl("Uniformly add as many occupants as possible without overlapping");
                String ran = Intl.intl("Randomly add as many occupants as possible without overlapping");
                String ovr = Intl.intl("Add at the requested density, allowing overlap");
                Object[] options = {ovr, uni, ran};
    
                Object result = JOptionPane.showInputDialog(
                    app.getActiveFrame(), message, title, JOptionPane.QUESTION_MESSAGE,
                    null, options, ovr
                );
    
                if (Objects.equals(result, ran)) {
                    generator.generate((int)numOccs, sp, 0);
                    return;
                } else if (Objects.equals(result, uni)) {
                    generator.generate((int)numOccs, 0, 0);
                    return;
                } else if (Objects.equals(result, ovr)) {
                    overlapping = OccGenerator.OPT_OVERLAP;
                } else {
                    throw new CancelledException();
                }
            } else {
                String title = Intl.intl("Occupant Error");
                String message = String.format(Intl.intl("The specified area cannot support the requested occupant density\nwithout overlapping occupants. What action would you like to take?"));
    
                String wo = Intl.intl("Add as many occupants as possible without overlapping");
                String ovr = Intl.intl("Add at the requested density, allowing overlap");
                Object[] options = {ovr, wo};
    
                Object result = JOptionPane.showInputDialog(
                    app.getActiveFrame(), message, title, JOptionPane.QUESTION_MESSAGE,
                    null, options, ovr
                );
    
                if (Objects.equals(result, wo)) {
                    generator.generate((int)numOccs, 0, 0);
                    return;
                } else if (Objects.equals(result, ovr)) {
                    overlapping = OccGenerator.OPT_OVERLAP;
                } else {
                    throw new CancelledException();
                }
            }
        }
    
        // Reached when the request fits, or when the user chose overlap above.
        generate(app, generator, (int)numOccs, sp, overlapping);
    }
    
    private static void generate(
        MerlinApp app, OccGenerator generator, int numOccs, int sp, int overlapping
    ) throws CancelledException {
        generator.generate(numOccs, sp, overlapping);
        // A shortfall after the first attempt lets the user retry, overlap, keep the partial
        // result or cancel.
        if (generator.getNumOccupants() < numOccs) {
            if (sp == 1) {   
                String title = Intl.intl("Occupant Error");
                String message = String.format(Intl.intl("Could not randomly place %d occupants in requested area.\nWhat action would you like to take?"), numOccs);
    
                String uni = Intl.intl("Try again using uniform spacing");
                String ovr = Intl.intl("Add remaining occupants, allowing them to overlap");
                String nowt = String.format(Intl.intl("Keep %d generated occupants"), generator.getNumOccupants());
                Object[] options = {uni, ovr, nowt};

                Object result = JOptionPane.showInputDialog(
                    app.getActiveFrame(), message, title, JOptionPane.QUESTION_MESSAGE,
                    null, options, uni
                );
    
                // reset discards the partial result. The retry passes spacing 0, so a second
                // shortfall lands in the uniform branch and cannot loop back to random placement.
                if (Objects.equals(result, uni)) {
                    generator.reset();
                    generate(app, generator, numOccs, 0, 0);
                    return;
                } else if (Objects.equals(result, ovr)) {
                    // Only the missing count is added, on top of those already placed; with 100
                    // requested and 80 placed, 20 more are generated with overlap allowed.
                    generator.generate(numOccs - generator.getNumOccupants(), sp, OccGenerator.OPT_OVERLAP);
                } else if (Objects.equals(result, nowt)) {
                    return;
                } else {
                    throw new CancelledException();
                }
            } else { // Uniform spacing
                String title = Intl.intl("Occupant Error");
                String message = String.format(Intl.intl("Could not uniformly place %d occupants in requested area.\nWhat action would you like to take?"), numOccs);
                
                String ovr = Intl.intl("Add remaining occupants, allowing them to overlap");
                String nowt = Intl.intl("Add as many occupants as possible without overlapping");
                Object[] options = {nowt, ovr};

                Object result = JOptionPane.showInputDialog(
    app.getActiveFrame(), message, title, JOptionPane.QUESTION_MESSAGE,
    null, options, nowt
);

                if (Objects.equals(result, nowt)) {
                    // Keeps the partial uniform result without the final confirmation below.
                    return;
                } else if (Objects.equals(result, ovr)) {
                    // Unlike the random branch, which tops up the existing placements, this one
                    // regenerates the full count from scratch with overlap allowed.
                    generator.reset();
                    generator.generate(numOccs, sp, OccGenerator.OPT_OVERLAP);
                } else {
                    throw new CancelledException();
                }
            }
        }
        
        // Reached only when there was no shortfall or an overlap branch ran. If the count is still
        // short, zero placed is an error and a partial result must be confirmed, or the run is
        // cancelled.
        if (generator.getNumOccupants() < numOccs) {
            if (generator.getNumOccupants() == 0) {
                String message;
                message = String.format(Intl.intl("There is insufficient space to place any occupants."));
                JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), message, Intl.intl("Insufficient Space"), JOptionPane.ERROR_MESSAGE);
                throw new CancelledException();    
            } else {
                String message;
                message = String.format(Intl.intl("Could not place %1$d occupants in requested area. Do you want to keep\nthe %2$d generated occupants?"), numOccs, generator.getNumOccupants());
                
                if (JOptionPane.showConfirmDialog(
                    app.getActiveFrame(), message, Intl.intl("Occupant Error"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
                ) != JOptionPane.YES_OPTION) {
                    throw new CancelledException();
                }
            }
        }
    }
}
