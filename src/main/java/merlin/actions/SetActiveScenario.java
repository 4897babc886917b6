/*
 * Switches the active scenario as one undoable step, recording only the root's active-scenario
 * property so that undo restores the previous choice. The change runs through UIHook under the
 * write lock, with the application's active frame as the parent.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;

public class SetActiveScenario {
    public static void setActiveScenario(Component parent, final Scenario newScenario){
        MerlinOpImpl op = new MerlinOpImpl((app, data) -> {
            try(MerlinData.WriteLock wl = data.lockWrite()){
                Undo.begin(Intl.intl("Set Active Scenario"));
                Undo.insertUndoEntry_propRestore(data, Collections.singleton(data.scenarios), ScenarioRoot.ACTIVE_SCENARIO);
                data.scenarios.setActive(newScenario);
                Undo.end(data);
            }
        });
        
        UIHook.run(MerlinApp.getApp().getActiveFrame(), "ScenarioComboModel.setSelectedItem", op, 0);
    }
}
