/*
 * Edge-crossing kinds; the terminal BOUNDARY kind ends the walk at once.
 */
package inferno.geom;

public enum ConnectedMesh$EdgeCrossing$Type {
	
	BOUNDARY(true), CROSS(false);
	
	public final boolean terminal;
	
	private ConnectedMesh$EdgeCrossing$Type(boolean terminal) {
		this.terminal = terminal;
	}
	
}
