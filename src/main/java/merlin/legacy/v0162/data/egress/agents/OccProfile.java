/*
 * Declares a public class with no fields, methods or constructors.
 */
package merlin.legacy.v0162.data.egress.agents;

public class OccProfile {
}
