/*
 * Links a ScenarioSetupEditor to the scenario override state of the selected objects in the active
 * scenario. initFromProp reads that state under a lock and shows it, and forceCommit writes the
 * control's value back. update keeps the control disabled while the default scenario is active.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.ScenarioSetupEditor;

import thunderheadeng.util.Events;

public class SelectionEditorPanel$ScenarioOverridePropConn
        extends SelectionEditorPanel$APropConnection<ScenarioSetupEditor> {
    public SelectionEditorPanel$ScenarioOverridePropConn(final ScenarioRoot scenarios, final ScenarioSetupEditor control) {
        // Any value change in the control goes to onControlChanged, which is inherited.
        super(control, true);
        d_scenarioComp = scenarios;
        control.addValueListener((e) -> onControlChanged());
    }// ScenarioOverridePropConn()
    
    @Override
    protected void forceCommit() {
        // The default scenario takes no overrides, so nothing is written while it is active. The
        // modified flag below is still cleared, so a pending edit made there is dropped.
        if (!d_scenarioComp.getActive().isDefault()) {
            ScenarioUtil.applyScenarioOverrideState(
                    MerlinApp.getAppData(),
                    d_scenarioComp.getActive(),
                    getObjs(),
                    (ScenarioUtil.MixedOverrideState) d_control.getValue());
        }// if()
            
        setModified(d_control, false);
    }// forceCommit()
    
    @Override
    protected void initFromProp() {
        runWhileLocked(() -> {
            final ScenarioUtil.MixedOverrideState overrides = ScenarioUtil.getScenarioOverrideState(
                    d_scenarioComp.getActive(),
                    getObjs());
            
            // The control's available entries are refreshed before the value is set.
            // setModified(false) comes last, so the freshly loaded value is not taken for a user
            // edit.
            d_control.updateAvailable();
            
            d_control.setValue(overrides);
            d_control.setModified(false);
        });// runWhileLocked();
    }// initFromProp();
    
    @Override
    public void update(Events tweaks) {
        super.update(tweaks);
        // Disabling here for the default scenario matches the guard in forceCommit.
        d_control.setEnabled(!d_scenarioComp.getActive().isDefault());
    }// update();
    
    private final ScenarioRoot d_scenarioComp;
}// ScenarioOverridePropConn
