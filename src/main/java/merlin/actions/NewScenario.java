/*
 * Sets up the generic NewObject action for scenarios. Names must pass the scenario name predicate,
 * and because no selection is required, new scenarios always go into the scenario root.
 */
package merlin.actions;

import java.util.EnumSet;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.NewScenarioDlg;
import merlin.gui.ScenariosDlg;

import thunderheadeng.util.theUtil;

public class NewScenario {

	/**
	 * A fresh scenario is built with an empty name, which newObj then overwrites with the accepted
	 * name; a copied base scenario gets a new midrange color so it differs from the original.
	 */
	public static final NewObject<Scenario, NewScenarioDlg<Scenario>> NEW_SCENARIO_OP =
		new NewObject<>(
			Scenario.class,
			d->d.scenarios,
			d->d.scenarioNameGen,
			ScenarioUtil.getValidScenarioNamePredicate(),
			NewScenarioDlg::new,
			(m,s)->{
				ScenariosDlg dlg = new ScenariosDlg(MerlinApp.getApp().getMainFrame());
				dlg.init(MerlinApp.getApp().getData(), m, s);
				dlg.doModal();
			},
			Intl.intl("New Scenario"),
			Scenario.NAME,
			ScenarioRoot.class,
			d->{ return new Scenario(""); },
			(d,s)->{ Scenario scen = s.clone(); scen.setColor(theUtil.newMidrangeColor()); return scen; },
			(MerlinData d,Scenario s,NewScenarioDlg<Scenario> dlg)->{
				// Runs after the scenario is added; the scenario becomes active only when the
				// new-scenario dialog reports its set-active choice.
				if (dlg.setActive()) {
					SetActiveScenario.setActiveScenario(null, s);
				}
			},
			false,
			EnumSet.noneOf(NewObject.Option.class)
		);

}
