/*
 * EgressState reads BLOCKAGE_ACTIVATE as active and every other value as inactive.
 */
package merlin.legacy.v0029.data.egress.geom;

public enum EgressScript$EventType
{
	BLOCKAGE_ACTIVATE,
	BLOCKAGE_DEACTIVATE
}
