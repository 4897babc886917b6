/*
 * NavMeshGen sends these by ordinal, so reordering them changes the method ids.
 */
package merlin.actions;

enum NavMeshGen$Methods {
	addTri,
	buildNavMesh;
}
