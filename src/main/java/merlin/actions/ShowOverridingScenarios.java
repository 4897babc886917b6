/*
 * Lists the non-default scenarios that customize at least one selected object in a modeless
 * dialog. The action registers with SelectionObserver for IMerlinObj, and update keeps it enabled
 * only while the selection holds some IMerlinObj.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.gui.ShowObjectsDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ShowOverridingScenarios extends AMerlinOp implements IEventObserver
{	public static final UIHook UI_HOOK = new UIHook( new ShowOverridingScenarios(), Intl.intl( "Show Customizing Scenarios...,Show a list of scenarios where properties of the selected objects are customized.,Show a list of scenarios where properties of the selected objects are customized." ) );
	

	public ShowOverridingScenarios()
	{	SelectionObserver.add( this, IMerlinObj.class );		
		// Sets the initial enabled state before any selection event arrives.
		update(null);
	}

	/**
	 * Keeps a scenario as soon as any of its customized objects is selected, and skips the default
	 * scenario. Returns an empty set when nothing matches, and order is unspecified because the
	 * result comes from Collectors.toSet.
	 */
	static public Set<Scenario> getOverriding( MerlinData data )
	{
		Collection<Scenario> scenarios = data.scenarios.flatten( Scenario.class );

		Set<Scenario> overriding = scenarios.stream()
		.filter( s -> !s.isDefault() )
		.filter( s -> s.getCustomizedObjects().stream().anyMatch( obj -> data.selection.isSelected( obj ) ) )
		.collect( Collectors.toSet() );

		return overriding;
	}


	@Override
	public void run(MerlinApp app, MerlinData data)
	{	Set<Scenario> overriding = getOverriding( data );
		new ShowObjectsDlg(app.getActiveFrame(),data, Intl.intl( "Show Customizing Scenarios" ), "", false, true, overriding ).doModeless();
	}


	@Override
	public void update(Events event)
	{
		setEnabled( !MerlinApp.getApp().getData().selection.isDeepEmpty(IMerlinObj.class) );
	}

}
