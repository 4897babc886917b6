/*
 * Names the native renderer's operations; AgentRenderer sends each constant's ordinal, so their
 * order matters.
 */
package merlin.mv.displays;

/** MUST match native enum values exactly! */
enum AgentRendererMethods {
	addAgents,
	removeAgents,
	agentsUpdated,
	updateAgentSelection,
	updateAgentXformAnims,
	setAgentType,
	setAgentColorBy,
	forceImmediateMode,
	enableHardwareSkinning,
	setVBSize,
	pickAgent,
	getAgentBoundingBox,
	updateAnims,
	notifyAnimDatabaseModified,
}
