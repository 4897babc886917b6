/*
 * Enables or disables the selected component elements as one undoable step, after first widening
 * the set with connected objects that must change with them. Each instance observes the data's
 * events and recomputes its own availability from the ENABLED value of the current selection. When
 * run, collectAndValidate gathers the extra objects under a read lock. It may refuse a disable
 * when behavior actions reference the affected objects, offering to select those actions instead,
 * and it asks for confirmation when extras were added. run then writes ENABLED on the combined set
 * under a write lock.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.CachedSupplier;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class EnableAction extends AMerlinOp implements IEventObserver {
    /**
     * Each hook builds its instance when the class loads, and the constructor registers that
     * instance as an observer of the data's events.
     */
    public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), intl("Enable"));
    public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), intl("Disable"));

    /**
     * Target state: true for the Enable action, false for Disable; every method below branches on
     * it.
     */
    private final boolean d_enable;

    public EnableAction(boolean enable) {
        d_enable = enable;
        // Registering before the first updateEnabled lets later selection and ENABLED changes keep
        // availability current; this requires the app and its data to exist when the instance is
        // created.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        updateEnabled();
    }

    @Override
    public void update(Events events) {
        // Only ICompElement events count; a selection or ENABLED change, or any addition or
        // removal, can change what is selected or its state.
        IEventRecord rec = events.getEvents(ICompElement.class);
        if (rec.hasChangedObjs(MerlinData.SELECTION_CHANGED, MerlinData.ENABLED)
                || rec.hasRemovedObjs()
                || rec.hasAddedObjs()) {
            updateEnabled();
        }
    }

    private void updateEnabled() {
        // Availability uses the plain selection, while run works on the deep selection.
        Set<ICompElement> selected = MerlinApp.getApp().getData().selection.getSelected(ICompElement.class);
        // If the selection does not support ENABLED, both actions are unavailable.
        if (!Composite.getPropTypes(0, selected).contains(MerlinData.ENABLED)) {
            setEnabled(false);
        } else {
            Object obj = Composite.getProperty(MerlinData.ENABLED, selected);
            if (d_enable) {
                // Any non-Boolean combined value leaves both actions available; a Boolean makes
                // Enable available only when it is false and Disable only when it is true.
                setEnabled(!(obj instanceof Boolean) || !(Boolean) obj);
            } else {
                setEnabled(!(obj instanceof Boolean) || (Boolean) obj);
            }
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        String actionTitle = d_enable
                ? intl("Enable")
                : intl("Disable");
        // An empty Optional means the user cancelled or the disable was refused, so nothing is
        // written.
        Optional<Set<ICompElement>> opt = collectAndValidate(data.selection.getDeepSelected(ICompElement.class), app, data);
        if (opt.isPresent()) {
            try (WriteLock w = data.lockWrite()) {
                // Undo.begin and Undo.end sit inside the write lock, so the property change on
                // every object becomes one undo entry.
                Undo.begin(actionTitle);
                CompElementActions.setProperty(MerlinData.ENABLED, opt.get(), d_enable);
                Undo.end(data);
            }
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private Optional<Set<ICompElement>> collectAndValidate(Set<ICompElement> objs, MerlinApp app, MerlinData data) {
        Collection<AEgressComp> egressComps = theUtil.filter(objs, AEgressComp.class);
        Collection<OccSourceObj> occSources = theUtil.filter(objs, OccSourceObj.class);
        Collection<EgressAgent> egressAgents = theUtil.filter(objs, EgressAgent.class);
        // Wrapped in a CachedSupplier so that the connection lookups and the behavior-action check
        // can share one dependency snapshot.
        CachedSupplier<MerlinDepSnapshot> snapshot = new CachedSupplier<>(data::takeFullDependencySnapshot);
        IFilteredCollection<ICompElement> extraObjs;
        try (ReadLock r = data.lockRead()) {
            // A LinkedHashSet keeps insertion order and drops objects that several components
            // report.
            Collection<ICompElement> extra = new LinkedHashSet<>();
            for (AEgressComp comp : egressComps) {
                // The raw cast lets the returned collection be added to a collection of
                // ICompElement.
                extra.addAll((Collection) comp.getConnObjectsForEnable(data, snapshot));
            }
            if (d_enable) {
                // Handle occ sources. If the source's component is disabled, the component gets enabled.
                for (OccSourceObj source : occSources) {
                    IEgressComp occParent = (IEgressComp) source.getProperty(OccSourceObj.PROP_COMPONENT);
                    if (occParent != null
                            && occParent instanceof AEgressComp
                            && !((AEgressComp) occParent).isEnabled()){
                        // The disabled component is added as an extra and the source itself is
                        // removed from the extras; it stays in the result only if it was among the
                        // inputs.
                        extra.add((AEgressComp) occParent);
                        extra.remove(source);
                    }
                }

                // Handle agents in room. If occupant is enabled in disabled room, room gets enabled.
                for (EgressAgent agent : egressAgents) {
                    IEgressOccupiable room = agent.getRoom();
                    if (room != null
                            && room instanceof AEgressComp
                            && !((AEgressComp) room).isEnabled()){
                        // Same rule for occupants: a disabled room is added and the occupant is
                        // kept out of the extras.
                        extra.add((AEgressComp) room);
                        extra.remove(agent);
                    }
                }
            }
            // Strike all objects that cannot change
            extraObjs = theUtil.filter(extra, new Predicate<ICompElement>() {
                @Override
                public boolean test(ICompElement obj) {
                    // obj is already typed ICompElement, so this check rejects only null.
                    if (!(obj instanceof ICompElement)) {
                        return false;
                    }
                    // Objects with unsupported or non-uniform ENABLED are skipped, which also
                    // keeps the Boolean cast below from failing on those markers.
                    if (ICompElement.NOT_SUPPORTED.equals(obj.getProperty(MerlinData.ENABLED)) ||
                            ICompElement.NON_UNIFORM.equals(obj.getProperty(MerlinData.ENABLED))) {
                        return false;
                    }
                    //Make sure it is not already in the target state.
                    if (((Boolean) obj.getProperty(MerlinData.ENABLED)) == d_enable) {
                        return false;
                    }
                    //Check if the object was passed in to ensure that the extra objects do not contain any newly selected objects.
                    if (objs.contains(obj)) {
                        // Inputs are dropped so extraObjs holds only additions, and the warning
                        // below counts only objects the user did not pick.
                        return false;
                    }
                    return true;
                }
            });
        }
        // refuse to disable objects that are referenced by behavior actions
        if (!objs.isEmpty() && !d_enable) {
            Set<IBehaviorAction> mayBeShown = new LinkedHashSet<>();
            try (ReadLock r = data.lockRead()) {
                // The filter accepts selected egress components and extras; the callback collects
                // each referencing action once, since the set drops repeats.
                snapshot.get().getObjReferences(IBehaviorAction.class, IEgressComp.class, obj -> egressComps.contains(obj) || obj instanceof AMerlinObj && extraObjs.contains((AMerlinObj) obj), (action, link, comp) -> {
                    mayBeShown.add((IBehaviorAction) action);
                });
                snapshot.get().getObjReferences(IBehaviorAction.class, Elevator.class, obj -> objs.contains(obj), (action, link, elevator) -> {
                    mayBeShown.add((IBehaviorAction) action);
                });
            }
            if (!mayBeShown.isEmpty()) {
                guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Objects cannot be disabled"), 17);
                GridBagHelper gbl = new GridBagHelper(dlg.getDialogPane());
                gbl.addRow(String.format(Intl.intl("Objects cannot be disabled, because they are referenced by %d behavior actions."), mayBeShown.size()));
                gbl.addRow(Intl.intl("Select referencing behavior actions?"));
                // When the dialog returns 1, the selection is replaced by the referencing actions
                // as an undoable step that restores the earlier selection.
                if (dlg.doModal() == 1) {
                    try (WriteLock w = data.lockWrite()) {
                        Undo.begin(Intl.intl("Select Referencing Behaviors"));
                        Undo.insertUndoEntry_restoreSelection(data);
                        data.selection.clear();
                        data.selection.selectAll(mayBeShown);
                        Undo.end(data);
                    }
                }
                // Returns empty whether or not the actions were selected, so nothing is disabled.
                return Optional.empty();
            }
        }
        // Warn if extra items has any items
        if (!extraObjs.isEmpty()) {
            Collection<EgressAgent> stripAgent = theUtil.filter(extraObjs, EgressAgent.class);
            Collection<EgressRoom> stripRoom = theUtil.filter(extraObjs, EgressRoom.class);
            Collection<EgressCorridor> stripCorridor = theUtil.filter(extraObjs, EgressCorridor.class);
            Collection<EgressDoor> stripDoor = theUtil.filter(extraObjs, EgressDoor.class);
            Collection<OccSourceObj> stripSource = theUtil.filter(extraObjs, OccSourceObj.class);
            String extraDesc = "";
            boolean ct = false;
            if (!stripAgent.isEmpty()) {
                extraDesc += String.format(stripAgent.size() == 1 ? intl("%d occupant") : intl("%d occupants"), stripAgent.size());
                ct = true;
            }
            if (!stripRoom.isEmpty()) {
                if (ct) extraDesc += ", ";
                extraDesc += String.format(stripRoom.size() == 1 ? intl("%d room") : intl("%d rooms"), stripRoom.size());
                ct = true;
            }
            if (!stripCorridor.isEmpty()) {
                if (ct) extraDesc += ", ";
                extraDesc += String.format(stripCorridor.size() == 1 ? intl("%d stair/ramp") : intl("%d stairs/ramps"), stripCorridor.size());
                ct = true;
            }
            if (!stripDoor.isEmpty()) {
                if (ct) extraDesc += ", ";
                extraDesc += String.format(stripDoor.size() == 1 ? intl("%d door") : intl("%d doors"), stripDoor.size());
                ct = true;
            }
            if (!stripSource.isEmpty()) {
                if (ct) extraDesc += ", ";
                extraDesc += String.format(stripSource.size() == 1 ? intl("%d occupant source") : intl("%d occupant sources"), stripSource.size());
            }
            String pattern = "";
            String title;
            if (d_enable) {
                pattern = intl("Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?");
                title = intl("Enable?");
            } else {
                pattern = intl("Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?");
                title = intl("Disable?");
            }
            String text = String.format(pattern, extraDesc);
            // data.ui returns the dialog's result; any reply other than Yes, including closing the
            // dialog, cancels.
            int reply = data.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), text, title, JOptionPane.YES_NO_OPTION));
            if (reply != JOptionPane.YES_OPTION) {
                return Optional.empty();
            }
        }
        // Inputs come first, then extras; the set drops any repeat.
        Set<ICompElement> post = new LinkedHashSet<>(objs);
        extraObjs.forEach(obj -> post.add((ICompElement) obj));
        return Optional.of(post);
    }
}
