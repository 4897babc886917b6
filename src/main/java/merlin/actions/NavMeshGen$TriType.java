/*
 * NavMeshGen.addTri sends these by ordinal, so their order is part of the native interface.
 */
package merlin.actions;

public enum NavMeshGen$TriType {FLOOR, OBSTRUCTION, BOTH}
