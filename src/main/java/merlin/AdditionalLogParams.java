package merlin;

import java.util.List;

import merlin.data.SimParams;

import thunderheadeng.gui.IAdditionalLogParams;

/**
 * Additional simulation parameters to include in the log file
 *
 */
public class AdditionalLogParams implements IAdditionalLogParams {

	/**
	 * Shared stateless instance. Logs which behavior mode the run used: Steering when reactive
	 * steering is on, otherwise SFPE.
	 */
	public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();

	@Override
	public void getAdditionalParams(List<String> sections) {
		// add agent behavior
		String behaviorStr = MerlinApp.getApp().getData().simParams.get(SimParams.REACTIVE_STEERING) ? Intl.intl("Steering") : Intl.intl("SFPE");
		sections.add(Intl.intl("Behavior Mode") + ": " + behaviorStr);
	}
}
