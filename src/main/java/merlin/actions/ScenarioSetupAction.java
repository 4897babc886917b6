/*
 * Wraps a caller-supplied handler in a Swing action whose tooltip and icon follow the active
 * scenario. The constructor sets the icon once and registers for model events, and update
 * refreshes only the tooltip when the active scenario changes or is renamed.
 */
package merlin.actions;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * A wrapper action whose tooltip is synced with the currently active scenario
 */
public class ScenarioSetupAction extends AbstractAction implements IEventObserver
{
    private static final long serialVersionUID = 1L;

    /** The function that runs when the action is actually performed */
    private final Consumer<ActionEvent> func;

    public ScenarioSetupAction(Consumer<ActionEvent> actionPerformed)
    {
        super(Intl.intl("Scenario Setup..."));
        func = actionPerformed;
        // Set small icon
        Scenario active = MerlinApp.getAppData().scenarios.getActive();
        // The icon is chosen once here and only for a non-default scenario; later scenario changes
        // do not update it.
        if(!active.isDefault()) putValue(Action.SMALL_ICON, active.newDecaratorIcon());
        sync();
        MerlinApp.getAppData().getEvents().addObserver(this);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        func.accept(evt);
    }

    protected void sync()
    {
        Scenario active = MerlinApp.getAppData().scenarios.getActive();
        // The default scenario clears the tooltip with null; any other scenario shows its name
        // through MerlinUtil.getName.
        putValue(SHORT_DESCRIPTION, active.isDefault() ? null
                : String.format(Intl.intl("Configure properties for Scenario: %s"),
                        MerlinUtil.getName(active)));
    }

    @Override
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getAppData();
        // Both a switch of active scenario and a rename of the current one change the tooltip
        // text, so either event triggers sync.
        if(events.isChanged(data.scenarios, ScenarioRoot.ACTIVE_SCENARIO)
                || events.isChanged(data.scenarios.getActive(), Scenario.NAME))
        {
            sync();
        }
    }
}
