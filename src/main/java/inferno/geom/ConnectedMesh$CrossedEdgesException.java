/*
 * Thrown by getCrossedEdges when its search stack empties without reaching the end point.
 */
package inferno.geom;

public class ConnectedMesh$CrossedEdgesException extends Exception {
	private static final long serialVersionUID = -6392981793385238755L;
	
	@Override
	public String getLocalizedMessage() {
		return "Could not finish edge crossing";
	}
	
}
