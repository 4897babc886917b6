/*
 * Binds an AgentDropper's location to the inherited location widget. updateFromProps reads the
 * location into it, and updateToProps writes it back through props() rather than through the
 * argument it is passed.
 */
package merlin.mv.gui;

import merlin.builders.AgentDropper;

class NewAgentPanel$LocPanel extends LocationPanel<AgentDropper> {
	private static final long serialVersionUID = 3376930554778086182L;

	public NewAgentPanel$LocPanel() {
		super(6, AgentDropper.LOC_CHANGED);
	}

	@Override
	protected void updateToProps(@SuppressWarnings("unused") AgentDropper nope) {
		props().setLocation(getValue());
	}

	@Override
	protected void updateFromProps(AgentDropper argDropper) {
		setValue(argDropper.getLocation());
	}
}
