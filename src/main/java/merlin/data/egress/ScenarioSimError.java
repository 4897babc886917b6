/*
 * Pairs a SimError with the Scenario it arose in, so warning info can also give the scenario's
 * name.
 */
package merlin.data.egress;

import merlin.data.scenario.Scenario;
import merlin.gui.guiUtil;

import thunderheadeng.util.IWarning;

public class ScenarioSimError implements IWarning
{
    public static final int WARNINGINFO_SCENARIO = 3;
    
    public final Scenario scenario;
    public final SimError error;
    
    public ScenarioSimError(Scenario scenario, SimError error)
    {
        this.scenario = scenario;
        this.error = error;
    }

    @Override
    public Comparable<?> getWarningInfo(int index)
    {
        // Index 3 gives the HTML-escaped scenario name. Every other index goes to the wrapped
        // error, so SimError's index 2 for cause objects still works through this wrapper.
        if(index == WARNINGINFO_SCENARIO)
        {
            return guiUtil.escapeHTML(scenario.getName());
        }
        return error.getWarningInfo(index);
    }
}
