/*
 * Shows two buttons for the selected occupants. "More..." opens the advanced dialog on the current
 * selection and, when it returns 1, saves it through runCommitOp. "Reset..." asks for
 * confirmation, then removes every locally defined profile value from the affected agents. The
 * panel keeps its own copy of the bound selection. The reset button is enabled only while some
 * selected agent, directly or through a proxy, has local values, and this is rechecked on bind and
 * on every data event.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashSet;

class OccEditorPanel$AdvancedPnl extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 3299495978619698103L;

    private final JButton d_advancedPropsBtn;
    private final JButton d_resetPropsBtn;

    /**
     * Starts empty so updateEnabled and resetParams see no agents before the first bind and after
     * release.
     */
    private Collection<ICompElement> d_currObjs = Collections.emptyList();

    public OccEditorPanel$AdvancedPnl() {
        d_advancedPropsBtn = new JButton(Intl.intl("More..."));
        d_advancedPropsBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editAdvanced();
            }
        });

        d_resetPropsBtn = new JButton(Intl.intl("Reset..."));
        d_resetPropsBtn.setToolTipText(Intl.intl("Clear customized parameters"));
        d_resetPropsBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(OccEditorPanel$AdvancedPnl.this),
                        Intl.intl("Are you sure you want to clear all customized parameters?"),
                        Intl.intl("Clear Custom Parameters?"),
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }

                resetParams();
            }
        });

        GridBagHelper helper = new GridBagHelper(this);
        helper.addRow(d_advancedPropsBtn, 1., 0);
        helper.addRow(d_resetPropsBtn, 1., 0);
    }

    @Override
    public void bind(Collection<ICompElement> objs) {
        super.bind(objs);
        // Takes a copy of the bound collection so later changes to the caller's collection do not
        // alter what the buttons act on.
        d_currObjs = new ArrayList<>(objs);
        updateEnabled();
    }

    @Override
    public void release() {
        super.release();
        d_currObjs = Collections.emptyList();
    }

    @Override
    public void update(Events events) {
        // Another edit can add or remove local values, so every data event rechecks whether reset
        // has anything to clear.
        updateEnabled();
    }

    private void updateEnabled() {
        d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
    }

    protected void editAdvanced() {
        // This panel is passed as the dialog's editor so the dialog's override checkboxes belong
        // to it.
        OccEditorPanel$AdvancedDlg dlg = new OccEditorPanel$AdvancedDlg(MerlinApp.getApp().getActiveFrame(), OccEditorPanel$AdvancedPnl.this);
        dlg.load(d_currObjs);
        int ret = dlg.doModal();
        // Only a return of 1 saves the dialog; any other result drops its edits, since the dialog
        // only changed its own controls.
        if (ret == 1) {
            SelectionEditorPanel.runCommitOp(getClass(), "editAdvanced", true, null,
                    (app, data) -> dlg.save(d_currObjs));
        }
    }

    /**
     * Collects the agents whose profile has a non-zero local count, found either directly in the
     * selection or as the target of a selected proxy. With no matching proxies the direct list is
     * returned as is; otherwise both sources are merged into one set so each agent is held once,
     * in insertion order.
     */
    private static Collection<EgressAgent> getResetAgents(Collection<ICompElement> objs) {
        Collection<EgressAgent> agents =
                MerlinUtil.flatten(objs, EgressAgent.class, a -> a.getProfile().getNumLocal() != 0);
        Collection<Proxy> proxies = MerlinUtil.flatten(objs, Proxy.class,
                proxy ->
                {
                    ICompElement obj = proxy.getObj();
                    if (!(obj instanceof EgressAgent)) {
                        return false;
                    }
                    return ((EgressAgent) obj).getProfile().getNumLocal() != 0;
                });

        if (proxies.isEmpty()) {
            return agents;
        } else {
            //  fuse sets elements.
            Set<EgressAgent> merged = new LinkedIdentityHashSet<EgressAgent>(agents);
            for (Proxy proxy : proxies) {
                merged.add((EgressAgent) proxy.getObj());
            }
            return merged;
        }
    }

    /**
     * Resets in one undo step: the restore entry is recorded before anything changes so undo can
     * bring back each agent's prior state, then every profile property defined locally on each
     * agent is removed, with data updates paused throughout.
     */
    protected void resetParams() {
        MerlinData data = MerlinApp.getApp().getData();
        data.pauseUpdates();
        Collection<EgressAgent> agents = getResetAgents(d_currObjs);
        Undo.begin(Intl.intl("Reset Occupant Params"));
        Undo.insertUndoEntry_restore(data, agents);
        for (EgressAgent agent : agents) {
            OccProfile.streamProfileProps()
                    .filter(prop -> agent.getProfile().isDefinedLocally(prop.asProp()))
                    .forEach(p -> agent.removeProfileValue(p));
        }
        Undo.end(data);
        data.resumeUpdates();
    }
}
